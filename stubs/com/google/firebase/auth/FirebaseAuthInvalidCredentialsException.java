/* Stand-in for Firebase Authentication's failure (see FirebaseAuth): a malformed email, or a wrong password. */
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    /**
     * Message only, with no error code as Firebase's has.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
