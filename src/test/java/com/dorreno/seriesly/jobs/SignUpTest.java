/*
 * Drives SignUpActivity's form under Robolectric and checks what ends up in Firebase
 * Authentication, Firestore and Storage. Each test starts the screen and may first feed it a
 * picked picture through pickPicture. It then fills and submits the three fields through submit.
 * storedUser reads the Users document under the signed-in uid, so it only finds the new user while
 * that account is still signed in. The refusal test reuses one screen for many submits in a row
 * and relies on submit clearing the old field errors each time.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.SignUpActivity;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.ConstantsUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up checks its fields, uploads the optional picture, writes the user and opens Main. */
public class SignUpTest extends AppTest
{
    /**
     * The profile ID is expected to be "p" followed by the new uid. The cover was never picked, so
     * it stays NO_PICTURE, and the last check finds the picture's bytes stored under the profile
     * ID.
     */
    @Test
    public void signUpWithPictureWritesUserAndOpensMain()
    {
        SignUpActivity screen = start(SignUpActivity.class, new Intent());
        pickPicture(screen);
        submit(screen, "Newbie", "newbie@example.com", PASSWORD);

        assertEquals(MainActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        User user = storedUser();
        assertEquals("Newbie", user.nickname);
        assertEquals("newbie@example.com", user.email);
        assertTrue(user.profilePhotoID.startsWith("p" + user.id));
        assertEquals(ConstantsUtils.NO_PICTURE, user.coverPhotoID);
        assertNotNull(FirebaseUtils.getProfilePicRef(user.id, user.profilePhotoID).getStoredBytes());
    }

    @Test
    public void clearedPictureIsNotUploaded()
    {
        SignUpActivity screen = start(SignUpActivity.class, new Intent());
        pickPicture(screen);
        // Clearing after picking must drop the picture, so the document keeps NO_PICTURE and
        // nothing is uploaded under that ID.
        screen.findViewById(R.id.clear_profile).performClick();
        submit(screen, "Faceless", "faceless@example.com", PASSWORD);

        User user = storedUser();
        assertEquals(ConstantsUtils.NO_PICTURE, user.profilePhotoID);
        assertNull(FirebaseUtils.getProfilePicRef(user.id, ConstantsUtils.NO_PICTURE).getStoredBytes());
    }

    @Test
    public void refusalsShowOnTheirFields()
    {
        signUp("Taken");
        // signUp leaves its account signed in; signing out lets the final null check show that
        // none of the refused submits created an account.
        FirebaseAuth.getInstance().signOut();
        SignUpActivity screen = start(SignUpActivity.class, new Intent());

        submit(screen, "", "a@example.com", PASSWORD);
        assertError(screen, R.id.nickname, R.string.please_choose_nickname);
        // The nickname check ignores case: "tAKEN" is refused because "Taken" exists.
        submit(screen, "tAKEN", "a@example.com", PASSWORD);
        assertError(screen, R.id.nickname, R.string.error_nickname_taken);
        submit(screen, "Other", "", PASSWORD);
        assertError(screen, R.id.email, R.string.please_fill_email);
        submit(screen, "Other", "a@example.com", "");
        assertError(screen, R.id.password, R.string.please_fill_password);
        submit(screen, "Other", "a@example.com", "123");
        assertError(screen, R.id.password, R.string.error_weak_password);
        submit(screen, "Other", "taken@example.com", PASSWORD);
        assertError(screen, R.id.email, R.string.error_email_taken);
        submit(screen, "Other", "not-an-email", PASSWORD);
        assertError(screen, R.id.email, R.string.error_invalid_email);
        // A failed read of the users says so and lets the user try again.
        FirebaseFirestore.failUnder = "Users";
        submit(screen, "Other", "a@example.com", PASSWORD);
        // failUnder is reset right after the submit so that later reads in this and other tests
        // succeed.
        FirebaseFirestore.failUnder = null;
        assertEquals(screen.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.button_lets_start).isEnabled());

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(screen));
    }

    /**
     * Builds a 5x5 PNG, serves it at a content URI through the shadow ContentResolver, and answers
     * the picker intent the screen starts with RESULT_OK and that URI. The supplier gives a new
     * stream on each call, so the screen can open the URI more than once.
     */
    private static void pickPicture(SignUpActivity screen)
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        screen.findViewById(R.id.edit_profile_picture).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Clears each field's old error before pressing start, so assertError sees only this submit's
     * error. idle runs twice so that work posted by the first pass's callbacks, such as
     * FirebaseAuth's main-looper tasks, also runs before the caller asserts.
     */
    private static void submit(SignUpActivity screen, String nickname, String email, String password)
    {
        ((EditText) screen.findViewById(R.id.nickname)).setText(nickname);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.nickname)).setError(null);
        ((EditText) screen.findViewById(R.id.email)).setError(null);
        ((EditText) screen.findViewById(R.id.password)).setError(null);
        screen.findViewById(R.id.button_lets_start).performClick();
        idle();
        idle();
    }

    private static void assertError(Activity screen, int field, int message)
    {
        // getError may be null; String.valueOf turns it into "null", so the check fails on the
        // text instead of throwing.
        assertEquals(screen.getString(message), String.valueOf(((EditText) screen.findViewById(field)).getError()));
    }

    private static User storedUser()
    {
        // A one-element array because the lambda can only write through an effectively final
        // variable. It stays null when the read fails, since the listener then never runs.
        User[] user = new User[1];
        FirebaseUtils.getDatabaseUsersRef().document(FirebaseAuth.getInstance().getUid()).get()
                .addOnSuccessListener(document -> user[0] = document.toObject(User.class));
        // Lets the queued get complete and its listener fill the array before the array is read.
        idle();
        return user[0];
    }
}
