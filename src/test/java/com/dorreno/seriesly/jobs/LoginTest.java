/*
 * Drives LoginActivity through its nickname and password fields. A right pair signs in and opens
 * MainActivity; empty fields set field errors; wrong pairs and a failing lookup show toasts and
 * leave the user signed out; an already signed-in user is sent on at once. signUp leaves the new
 * user signed in, so tests that need the login screen sign out first.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.widget.EditText;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.LoginActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.classes.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in by nickname and password. */
public class LoginTest extends AppTest
{
    @Test
    public void rightNicknameAndPasswordOpenMain()
    {
        User user = signUp("Logger");
        // Signing out keeps the screen open instead of forwarding at once.
        FirebaseAuth.getInstance().signOut();
        LoginActivity screen = start(LoginActivity.class, new Intent());
        submit(screen, "Logger", PASSWORD);
        assertEquals(user.id, FirebaseAuth.getInstance().getUid());
        assertEquals(MainActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void refusals()
    {
        signUp("Refused");
        FirebaseAuth.getInstance().signOut();
        LoginActivity screen = start(LoginActivity.class, new Intent());
        EditText nickname = screen.findViewById(R.id.editText_nickname);
        EditText password = screen.findViewById(R.id.editText_password);

        submit(screen, "", PASSWORD);
        assertEquals(screen.getString(R.string.please_fill_nickname), nickname.getError().toString());
        submit(screen, "Refused", "");
        assertEquals(screen.getString(R.string.please_fill_password), password.getError().toString());
        // An unknown nickname and a wrong password get the same message.
        submit(screen, "Nobody", PASSWORD);
        assertEquals(screen.getString(R.string.error_wrong_credentials), ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next assert proves a new toast was shown rather than the
        // one from the unknown nickname.
        ShadowToast.reset();
        submit(screen, "Refused", "wrong-password");
        assertEquals(screen.getString(R.string.error_wrong_credentials), ShadowToast.getTextOfLatestToast());
        // A failed nickname lookup says so and lets the user try again.
        FirebaseFirestore.failUnder = "Users";
        submit(screen, "Refused", PASSWORD);
        // Cleared before the assert, so a failing assert does not leave reads failing.
        FirebaseFirestore.failUnder = null;
        assertEquals(screen.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());

        // After all the refusals nobody is signed in, no screen was opened and the button is
        // usable again.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(screen));
        assertTrue(screen.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void signedInUserSkipsTheScreen()
    {
        // No signOut here: signUp's session makes the screen finish and open MainActivity.
        signUp("Already");
        LoginActivity screen = start(LoginActivity.class, new Intent());
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    private static void submit(LoginActivity screen, String nickname, String password)
    {
        ((EditText) screen.findViewById(R.id.editText_nickname)).setText(nickname);
        ((EditText) screen.findViewById(R.id.editText_password)).setText(password);
        screen.findViewById(R.id.button_login).performClick();
        // Idles twice so that tasks started from the first round of callbacks also finish before
        // the caller asserts.
        idle();
        idle();
    }
}
