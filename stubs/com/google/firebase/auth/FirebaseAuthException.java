/* Stand-in for Firebase Authentication's failure (see FirebaseAuth): an unknown email on sign-in. */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    /**
     * Message only; Firebase's takes an error code too, read by getErrorCode.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
