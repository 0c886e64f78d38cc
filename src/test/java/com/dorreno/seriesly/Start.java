/*
 * Follows the launch chain. Starting from the package's launch intent, it builds each activity,
 * runs its posted tasks, and takes the next started activity's intent, until a screen opens
 * nothing more. The last activity built is the one reported.
 */
package com.dorreno.seriesly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tvdbstub.TvdbServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the activity that the manifest's MAIN/LAUNCHER intent names,
 * follows the screens it opens, and prints the one that shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        TvdbServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Stops once an activity starts no further screen.
        while (intent != null)
        {
            System.out.println("Starting " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(loadClass(intent), intent).setup().get();
            // Idling lets the screen's asynchronous checks decide where to go before the next
            // intent is read.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen showing: " + activity.getClass().getSimpleName()
                + " (" + activity.getTitle() + ")");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent)
    {
        try
        {
            // The class name comes from the intent's component, so the class is loaded by name;
            // the cast is unchecked.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
