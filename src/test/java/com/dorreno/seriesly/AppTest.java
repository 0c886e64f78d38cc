/*
 * Shared setup and helpers for the Robolectric tests. Each test starts signed out with an empty
 * cache, creates accounts with signUp, sets the current user with signIn, opens screens with
 * start, and reads results back with stored, view, text and nextScreen. Each helper that starts a
 * Firestore or auth task idles the main looper before it uses the result. Every account uses
 * PASSWORD and an email built from its nickname, so nicknames must differ within a test.
 */
package com.dorreno.seriesly;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.ConstantsUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import tvdbstub.TvdbServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the TVDB stand-in server runs, nobody is signed in and the cache is empty.
 * The stand-ins keep their data for the life of the JVM, so surefire runs each test class in its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected static final String PASSWORD = "secret1";

    /**
     * Runs before each test; signing out and resetting the cache keep one test's user from
     * carrying into the next.
     */
    @Before
    public void startApp() throws Exception
    {
        TvdbServer.start();
        FirebaseAuth.getInstance().signOut();
        CacheManager.getInstance().reset();
    }

    /** Runs the main looper until the tasks posted to it are done. */
    protected static void idle()
    {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, letting Volley's and Glide's threads deliver, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition)
    {
        // Gives up after ten seconds. Each pass runs the main-looper tasks that are due, then
        // sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // Turns the checked interruption into an unchecked failure, so callers need no
                // throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A new account, signed in, with the user document SignUpActivity writes for it (no pictures). */
    protected static User signUp(String nickname)
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(nickname.toLowerCase() + "@example.com", PASSWORD);
        idle();
        User user = new User(auth.getUid(), nickname.toLowerCase() + "@example.com", ConstantsUtils.NO_PICTURE,
                ConstantsUtils.NO_PICTURE, nickname, 0, null, null);
        // The document is keyed by the auth uid, which the other helpers use as the user's id.
        FirebaseUtils.getDatabaseUsersRef().document(user.id).set(user);
        idle();
        return user;
    }

    /** Signs the user in, as LoginActivity does, with the user in the cache as SplashActivity leaves it. */
    protected static void signIn(User user)
    {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, PASSWORD);
        idle();
        // Set by hand, because no splash screen runs in these tests.
        CacheManager.getInstance().user = user;
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent)
    {
        // setup drives create, start, resume and visible; idle then runs whatever those steps
        // posted.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** The user document as stored now. */
    protected static User stored(User user)
    {
        Task<DocumentSnapshot> task = FirebaseUtils.getDatabaseUsersRef().document(user.id).get();
        idle();
        // Null when the document does not exist; getResult throws if the read failed.
        return task.getResult().toObject(User.class);
    }

    /** The view of the activity's fragment of the given type. */
    protected static View view(FragmentActivity activity, Class<? extends Fragment> type)
    {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
                return fragment.getView();
        }
        // Fails the test, naming the wanted type, when no such fragment is attached.
        throw new AssertionError(type.getName());
    }

    protected static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The intent of the next screen the activity opened, or null. */
    protected static Intent nextScreen(Activity activity)
    {
        // getNextStartedActivity also removes the intent from the queue, so each call returns the
        // next one.
        return shadowOf(activity).getNextStartedActivity();
    }
}
