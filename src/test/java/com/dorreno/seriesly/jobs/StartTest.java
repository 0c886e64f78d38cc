/*
 * Runs SplashActivity in several sign-in states and checks which screen it opens next and what it
 * puts in CacheManager. Users are made through signUp, or directly through FirebaseAuth when no
 * user document is wanted. Firestore reads are made to fail with the failUnder switch, which is
 * reset right after the splash starts.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.SplashActivity;
import com.dorreno.seriesly.activities.WelcomeActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The splash screen opens Welcome when nobody is signed in, else fills the cache and opens Main. */
public class StartTest extends AppTest
{
    @Test
    public void nobodySignedInOpensWelcome()
    {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertEquals(WelcomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void signedInFillsCacheAndOpensMain()
    {
        User user = signUp("Splashy");
        // The document written by signUp is overwritten with these picture IDs, so the splash has
        // pictures to fetch.
        user.profilePhotoID = "p1";
        user.coverPhotoID = "c1";
        FirebaseUtils.getDatabaseUsersRef().document(user.id).set(user);
        // Different sizes, 3 by 3 for the profile and 8 by 4 for the cover, let the width checks
        // tell which bitmap went where.
        FirebaseUtils.getProfilePicRef(user.id, "p1").putBytes(png(3, 3));
        FirebaseUtils.getCoverPhotoRef(user.id, "c1").putBytes(png(8, 4));
        idle();
        CacheManager cache = CacheManager.getInstance();

        // buildActivity is used instead of start to keep the controller, which is needed to
        // destroy the splash below.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        assertEquals(MainActivity.class.getName(), nextScreen(controller.get()).getComponent().getClassName());
        assertEquals("Splashy", cache.user.nickname);
        // The splash is finished at once and destroyed while the pictures still load.
        controller.pause().stop().destroy();
        // The cache fills after the splash is gone, so the picture loads must not depend on the
        // activity staying alive.
        waitFor(() -> cache.hasProfile() && cache.hasCover());
        assertEquals(3, cache.profileBitmap.getWidth());
        assertEquals(8, cache.coverBitmap.getWidth());
    }

    @Test
    public void userWithoutPicturesLeavesBitmapsEmpty()
    {
        signUp("Plain");
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertEquals("Plain", CacheManager.getInstance().user.nickname);
        // Without pictures, the profile bitmap stays null rather than holding a placeholder.
        assertNull(CacheManager.getInstance().profileBitmap);
    }

    @Test
    public void missingOrUnreadUserDocumentStillOpensMain()
    {
        // An account with no Users document, because the direct call skips everything else signUp
        // writes.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("nodoc@example.com", PASSWORD);
        idle();
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());

        signUp("Offline");
        FirebaseFirestore.failUnder = "Users";
        // A failed read of the user document must still lead to Main.
        splash = start(SplashActivity.class, new Intent());
        FirebaseFirestore.failUnder = null;
        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    private static byte[] png(int width, int height)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect, and the bytes decode to a
        // bitmap of exactly the given size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
