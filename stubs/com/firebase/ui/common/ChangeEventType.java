/*
 * Stand-in for FirebaseUI's ChangeEventType: the kinds of change FirestoreRecyclerAdapter reports.
 */
package com.firebase.ui.common;

public enum ChangeEventType {
    ADDED,
    CHANGED,
    MOVED,
    REMOVED
}
