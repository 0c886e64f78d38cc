/*
 * Stand-in for Firestore's FirebaseFirestoreException (see FirebaseFirestore in this folder): the
 * failure of an update of a missing document, or of a read a test made fail.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
