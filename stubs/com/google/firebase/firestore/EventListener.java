/*
 * Stand-in for Firestore's EventListener (see FirebaseFirestore in this folder).
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    // This stand-in never reports errors: value is always set and error always null.
    void onEvent(T value, FirebaseFirestoreException error);
}
