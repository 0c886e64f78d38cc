/*
 * Starts MainActivity in several states and checks the fragment shown for each bottom-navigation
 * tab, the stored instance-id token, the notification icon, the search bar and the options menu.
 * Tabs are switched by clicking navigation items, and assertShown checks all four fragment tags at
 * once, so exactly one is visible. Firestore reads go through storedUser, which idles until the
 * snapshot callback has run. Menu items are fired through the shadow PopupMenu's listener.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.CreditActivity;
import com.dorreno.seriesly.activities.LoginActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.SearchActivity;
import com.dorreno.seriesly.activities.WelcomeActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Notification;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, token, notification icon and search bar, and its menu. */
public class MainScreenTest extends AppTest
{
    @Test
    public void mainScreenAfterLogIn()
    {
        User user = signUp("Mainer");  // signed in as LoginActivity leaves it: the cache still empty
        MainActivity main = start(MainActivity.class, new Intent());

        // Starting the activity fills the cache from the stored user document.
        assertEquals("Mainer", CacheManager.getInstance().user.nickname);
        // A one-element array so the lambda can set it. The token MainActivity stored must match
        // the current instance-id token.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> token[0] = r.getToken());
        idle();
        assertEquals(token[0], storedUser(user.id).get("token"));

        // The feed (tag 2) is the tab shown at start.
        assertShown(main, "2");
        tab(main, R.id.navigation_explore);
        assertShown(main, "3");
        tab(main, R.id.navigation_profile);
        assertShown(main, "1");
        tab(main, R.id.navigation_feed);
        assertShown(main, "2");
        // Re-selecting the tab at the top of its list reloads it.
        RecyclerView feedList = fragment(main, "2").getView().findViewById(R.id.list_view);
        RecyclerView.Adapter before = feedList.getAdapter();
        assertNotNull(before);
        tab(main, R.id.navigation_feed);
        // A new adapter object shows that the list was reloaded.
        assertNotSame(before, feedList.getAdapter());

        main.findViewById(android.support.v7.appcompat.R.id.search_src_text).performClick();
        assertEquals(SearchActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void navSelectedExtraOpensThatTab()
    {
        signUp("Navver");
        MainActivity main = start(MainActivity.class,
                new Intent().putExtra("NavSelected", R.id.navigation_profile));
        assertShown(main, "1");
        // The extra also selects the matching navigation item, not only the fragment.
        assertEquals(R.id.navigation_profile, main.mNavigation.getSelectedItemId());
    }

    @Test
    public void unseenNotificationsSwitchTheIconUntilTheTabIsOpened()
    {
        User user = signUp("Notified");
        MainActivity main = start(MainActivity.class, new Intent());
        MenuItem item = main.mNavigation.getMenu().findItem(R.id.navigation_notification);
        // getCreatedFromResId tells which drawable the icon was loaded from.
        assertEquals(R.drawable.ic_notifications_black_24dp, shadowOf(item.getIcon()).getCreatedFromResId());

        CollectionReference notifications = FirebaseUtils.getDatabaseUsersRef().document(user.id).collection("Notifications");
        Notification notification = new Notification();
        notification.userId = user.id;
        notification.notificationType = "FOLLOWER";
        notification.text = "someone follows you";
        notification.timestamp = 1;
        notifications.document("n1").set(notification);
        // n1 is written unseen and n2 seen; one unseen notification is enough to switch the icon.
        notification.seen = true;
        notifications.document("n2").set(notification);
        idle();
        assertEquals(R.drawable.ic_action_notification, shadowOf(item.getIcon()).getCreatedFromResId());

        // Opening the tab marks n1 as seen in Firestore and switches the icon back.
        tab(main, R.id.navigation_notification);
        assertShown(main, "4");
        boolean[] seen = new boolean[1];
        notifications.document("n1").get().addOnSuccessListener(d -> seen[0] = d.getBoolean("seen"));
        idle();
        assertTrue(seen[0]);
        assertEquals(R.drawable.ic_notifications_black_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    @Test
    public void menuAboutAndLogout()
    {
        User user = signUp("Leaver");
        MainActivity main = start(MainActivity.class, new Intent());

        menu(main, R.id.action_about);
        assertEquals(CreditActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        menu(main, R.id.action_logout);
        // Logout clears the auth session, the cached user and the stored token, then opens
        // WelcomeActivity and finishes.
        assertEquals(WelcomeActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(CacheManager.getInstance().user);
        assertNull(storedUser(user.id).get("token"));
    }

    @Test
    public void withoutSignInOrUserDocument()
    {
        // With nobody signed in, MainActivity finishes and opens LoginActivity.
        MainActivity main = start(MainActivity.class, new Intent());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        // Signed in, but the user document is missing: the follow tabs wait for it, logout works.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("nodoc@example.com", PASSWORD);
        idle();
        main = start(MainActivity.class, new Intent());
        // With no user document the follow tabs open nothing; null is passed as the clicked view.
        main.openFollowersTab(null);
        main.openFollowingTab(null);
        assertNull(nextScreen(main));
        menu(main, R.id.action_logout);
        assertEquals(WelcomeActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    private static void menu(MainActivity main, int itemId)
    {
        // The options text opens a PopupMenu. Its click listener, taken from the shadow, is called
        // with the item just as a tap would call it.
        main.findViewById(R.id.textViewOptions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static void tab(MainActivity main, int itemId)
    {
        main.findViewById(itemId).performClick();
        idle();
    }

    private static Fragment fragment(MainActivity main, String tag)
    {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Only the fragment with the tag is visible (MainActivity's tags: 1 profile, 2 feed, 3 explore, 4 notifications). */
    private static void assertShown(MainActivity main, String tag)
    {
        // Every tag must be hidden except the one given; the message names the tab that fails.
        for (String t : new String[]{"1", "2", "3", "4"})
            assertEquals("tab " + t, t.equals(tag), !fragment(main, t).isHidden());
    }

    private static DocumentSnapshot storedUser(String id)
    {
        // A holder array for the lambda. The result is null if the read has not succeeded by the
        // end of idle().
        DocumentSnapshot[] document = new DocumentSnapshot[1];
        FirebaseUtils.getDatabaseUsersRef().document(id).get().addOnSuccessListener(d -> document[0] = d);
        idle();
        return document[0];
    }
}
