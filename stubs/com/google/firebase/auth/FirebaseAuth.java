/*
 * Stand-in for Firebase Authentication (the sign-in service), written for this app from its calls:
 * accounts by email and password, kept in memory for the life of the process. Results arrive through
 * play-services Tasks completed on the main thread, as Firebase's do.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    // Both keyed by the email in lower case; only touched on the main thread.
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private volatile FirebaseUser currentUser;

    /**
     * No FirebaseApp setup is needed here, unlike Firebase, whose getInstance throws when the
     * default app is not initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The signed-in user's uid, or null when signed out. */
    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    /** Creates the account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // An empty or null email or password fails inside the task here; Firebase's method throws
        // IllegalArgumentException at the call.
        return onMainThread(() -> {
            String key = email.toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(email).matches()) {
                throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
            }
            if (password.length() < 6) {
                throw new FirebaseAuthWeakPasswordException("The password must be 6 characters long or more.");
            }
            if (users.containsKey(key)) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key);
            users.put(key, user);
            passwords.put(key, password);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return onMainThread(() -> {
            String key = email.toLowerCase(Locale.ROOT);
            FirebaseUser user = users.get(key);
            if (user == null) {
                // An unknown email fails with the base FirebaseAuthException here; Firebase
                // reports it as FirebaseAuthInvalidUserException.
                throw new FirebaseAuthException("There is no user record corresponding to this identifier.");
            }
            if (!passwords.get(key).equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("The password is invalid.");
            }
            return signIn(user);
        });
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }

    private static <T> Task<T> onMainThread(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
