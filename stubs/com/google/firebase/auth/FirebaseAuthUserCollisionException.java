/* Stand-in for Firebase Authentication's failure (see FirebaseAuth): an email already taken. */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    /**
     * Lacks Firebase's getEmail and getUpdatedCredential.
     */
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
