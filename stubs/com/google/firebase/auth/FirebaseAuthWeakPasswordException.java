/* Stand-in for Firebase Authentication's failure (see FirebaseAuth): a password under 6 characters. */
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    /**
     * Lacks Firebase's getReason.
     */
    public FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
