/*
 * Stand-in for Firestore's ListenerRegistration (see FirebaseFirestore in this folder).
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    // After this the listener is not called again.
    void remove();
}
