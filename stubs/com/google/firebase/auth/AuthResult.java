/* Stand-in for Firebase Authentication's result of a sign-in or sign-up (see FirebaseAuth). */
package com.google.firebase.auth;

public interface AuthResult {

    /**
     * Only the user; Firebase's AuthResult also offers additional user info and the credential.
     */
    FirebaseUser getUser();
}
