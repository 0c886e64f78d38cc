/*
 * Tests the in-app notifications tab, the way NotificationSender merges notification documents in
 * a receiver's Notifications collection, alarms scheduled by NotificationSender.send, and system
 * notifications posted by NotificationService for push messages. Each test builds users with
 * AppTest's signUp and signIn, writes through the sender or straight into the database, and calls
 * idle() so pending asynchronous reads, writes and listeners finish before it asserts. Call order
 * matters: the acting user is signed in before a sender call, and the receiver's collection is
 * read only after idle(). Lists are measured and laid out before rows are inspected, because a
 * RecyclerView creates no view holders until then.
 */
package com.dorreno.seriesly.jobs;

import static org.junit.Assert.assertFalse;
import java.lang.reflect.Field;
import android.support.v4.widget.SwipeRefreshLayout;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChallengeActivity;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.PostActivity;
import com.dorreno.seriesly.classes.Comment;
import com.dorreno.seriesly.classes.Notification;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;
import com.dorreno.seriesly.notification.NotificationService;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications tab and NotificationSender's documents, NotificationSender.send, and push messages. */
public class NotificationsTest extends AppTest
{
    /**
     * One sender instance is shared by every test, and each test signs in as the acting user
     * before calling it.
     */
    private static final NotificationSender SENDER = NotificationSender.getInstance();

    @Test
    public void notificationsTabLiveNewestFirstAndTaps() throws Exception
    {
        User nina = signUp("Nina");
        User oscar = signUp("Oscar");
        // Oscar is signed in so that the clap below is written as coming from him.
        signIn(oscar);
        SENDER.clapNotification(oscar, post("p1", nina));
        // This challenge is built by hand and dated two hours back, so the list has a known older
        // entry below the fresh clap and a fixed "2 hours ago" label.
        Notification older = new Notification();
        older.notificationType = NotificationSender.CHALLENGE;
        older.text = "Oscar challenged you";
        older.data = "c1";
        older.nickname = "Nina";
        older.userId = oscar.id;
        older.timestamp = System.currentTimeMillis() - 2 * 3600 * 1000L;
        // The challenge goes straight into Nina's collection, bypassing the sender, so its text
        // stays exactly as set.
        FirebaseUtils.getDatabaseUsersRef().document(nina.id).collection("Notifications").add(older);
        // Both writes must finish before the user is switched, or Nina's screen could load without
        // them.
        idle();

        signIn(nina);
        // The NavSelected extra opens MainActivity on the notifications tab, and the list is then
        // found in the fragment tagged "4".
        MainActivity main = start(MainActivity.class, new Intent().putExtra("NavSelected", R.id.navigation_notification));
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("4").getView().findViewById(R.id.recycler_view);
        // Without the measure and layout, findViewHolderForAdapterPosition returns null because no
        // rows have been created yet.
        layout(list);
        // Newest first: the clap written just now is at position 0, and the challenge from two
        // hours ago is at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View clap = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Oscar claped your post", text(clap, R.id.text));
        // Only the suffix is checked because the number of seconds depends on how long the test
        // has run.
        assertTrue(text(clap, R.id.time).endsWith("seconds ago"));
        View challenge = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Oscar challenged you", text(challenge, R.id.text));
        assertEquals("2 hours ago", text(challenge, R.id.time));

        clap.performClick();
        // nextScreen returns the intent the tap started; a clap row opens the post by its id.
        Intent post = nextScreen(main);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p1", post.getStringExtra("postId"));
        challenge.performClick();
        Intent opened = nextScreen(main);
        assertEquals(ChallengeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c1", opened.getStringExtra("challengeId"));
        // idToLook carries the signed-in receiver's id, not the notification's userId (Oscar's),
        // while challengedNickname comes from the notification's nickname field.
        assertEquals(nina.id, opened.getStringExtra("idToLook"));
        assertEquals("Nina", opened.getStringExtra("challengedNickname"));
        // A tap on the row's image opens the notifier's profile rather than the notification's
        // target.
        clap.findViewById(R.id.image).performClick();
        Intent profile = nextScreen(main);
        assertEquals(FriendsProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(oscar.id, profile.getStringExtra("friendID"));
        assertEquals("Oscar", profile.getStringExtra("friendNickname"));

        // This notification is written while the tab is already open, so its appearance as the
        // newest row shows the list listens for changes without being reopened.
        SENDER.newFollowerNotification(oscar, nina);
        idle();
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Oscar is now following you", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.text));

        // Pull to refresh rebuilds the list, still live.
        SwipeRefreshLayout pull = main.findViewById(R.id.pullToRefresh);
        // No swipe gesture is simulated; the refresh listener is read by reflection from
        // SwipeRefreshLayout's private field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        idle();
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());
        // The refresh must also clear the spinner once the rebuild is done.
        assertFalse(pull.isRefreshing());

        // A row rebound, before its notifier loads, to a notification from a user since gone keeps no old tap.
        Notification orphan = new Notification();
        orphan.notificationType = "POST_COMMENT";
        orphan.data = "p7";
        // No user document exists for this id, so the lookup of the notifier never succeeds.
        orphan.userId = "gone";
        // The timestamp is a minute in the future, so this becomes position 0 and the list has
        // four rows.
        orphan.timestamp = System.currentTimeMillis() + 60000;
        FirebaseUtils.getDatabaseUsersRef().document(nina.id).collection("Notifications").add(orphan);
        idle();
        layout(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The same holder is bound to row 2 and then, before any notifier lookup finishes, rebound
        // to the orphan at position 0; a late result from the first bind must not leave its tap on
        // the reused holder.
        adapter.bindViewHolder(row, 2);
        adapter.bindViewHolder(row, 0);
        idle();
        row.itemView.performClick();
        // nextScreen gives null when the click started no activity.
        assertNull(nextScreen(main));
    }

    @Test
    public void senderMergesClapsCommentsAndFollowers()
    {
        User quinn = signUp("Quinn");
        User rob = signUp("Rob");
        User sara = signUp("Sara");
        User tom = signUp("Tom");
        Post post = post("p2", quinn);
        // A clap on one's own post writes nothing, so Quinn's collection stays empty.
        assertEquals("[]", by(quinn, () -> SENDER.clapNotification(quinn, post), quinn));
        by(rob, () -> SENDER.clapNotification(rob, post), quinn);
        // A repeat clap by the same user neither adds an entry nor changes the text.
        assertEquals("[Rob claped your post]", by(rob, () -> SENDER.clapNotification(rob, post), quinn));
        // A second, different clapper rewrites the same single entry to name the latest clapper
        // and count the others.
        assertEquals("[Sara and 1 other user claped your post]", by(sara, () -> SENDER.clapNotification(sara, post), quinn));
        // Sara claps again while Tom's unseen comment is listed before her unseen clap: both merge into one.
        Notification toms = new Notification();
        toms.userId = tom.id;
        toms.notificationType = NotificationSender.COMMENT;
        toms.data = post.postID;
        // The fixed id "0" is written straight into the collection with no text, next to Sara's
        // clap entry.
        FirebaseUtils.getDatabaseUsersRef().document(quinn.id).collection("Notifications").document("0").set(toms);
        // Only one text remains afterwards: the comment document and the clap entry are folded
        // into one mixed message.
        assertEquals("[Sara and some other people claped and commented on your post]",
                by(sara, () -> SENDER.clapNotification(sara, post), quinn));

        Post robs = post("p3", rob);
        Comment comment = new Comment("k1", quinn.id, "Nice", System.currentTimeMillis());
        // Merging is per receiver, so comments on Rob's post start a fresh single-name entry in
        // Rob's collection.
        assertEquals("[Quinn commented on your post]", by(quinn, () -> SENDER.commentNotification(quinn, robs, comment), rob));
        assertEquals("[Sara and 1 other user commented on your post]",
                by(sara, () -> SENDER.commentNotification(sara, robs, comment), rob));
        // A clap on a post whose entry is a merged comment turns it into the combined
        // clap-and-comment wording.
        assertEquals("[Tom and some other people claped and commented on your post]",
                by(tom, () -> SENDER.clapNotification(tom, robs), rob));

        assertEquals("[Rob is now following you]", by(rob, () -> SENDER.newFollowerNotification(rob, sara), sara));
        // The follower merge has its own wording, kept here exactly as the sender writes it.
        assertEquals("[Tom and 1 other users started to follow you]",
                by(tom, () -> SENDER.newFollowerNotification(tom, sara), sara));
    }

    @Test
    public void sendPostsSystemNotificationAtTheTime()
    {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        // With a Calendar an hour ahead, send schedules an alarm instead of posting now.
        SENDER.send(app(), "Later", "In an hour", inAnHour);
        ShadowAlarmManager.ScheduledAlarm later = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm uses the elapsed-realtime clock, so the trigger is compared with
        // SystemClock.elapsedRealtime, not with wall time.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, later.type);
        // The 5 s tolerance covers the time between building the Calendar and reading the clock;
        // for example, at an elapsed 10,000 ms the trigger should be near 3,610,000 ms.
        assertTrue(Math.abs(later.triggerAtTime - SystemClock.elapsedRealtime() - 3600 * 1000L) < 5000);

        // The call with no time replaces the alarm not yet fired, and posts at once.
        SENDER.send(app(), "Hello", "Right now", null);
        // One alarm is left, so the second call replaced the pending one rather than adding to it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm now = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(now.triggerAtTime <= SystemClock.elapsedRealtime());
        // Robolectric alarms never fire on their own; firing this one runs the posting path, and
        // idle() lets it finish.
        shadowOf(alarms).fireAlarm(now);
        idle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hello", posted.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Right now", posted.get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
        // The posted notification uses the channel with id "Seriesly".
        assertEquals("Seriesly", manager.getNotificationChannel(posted.get(0).getChannelId()).getId());
    }

    @Test
    public void pushMessageNotificationCarriesThePost() throws Exception
    {
        Map<String, String> data = new HashMap<>();
        data.put("postId", "p9");
        data.put("postPublisherId", "u9");
        data.put("postText", "What an ending");
        // create() runs the service's onCreate, so it is set up before messages arrive.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage(
                new RemoteMessage.Notification("Rob claped your post", "tap here", "OPEN_POST"), data));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Rob claped your post", posted.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent; its action
        // comes from the message's click action and its extras from the data map.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("OPEN_POST", tap.getAction());
        assertEquals("p9", tap.getStringExtra("postId"));
        assertEquals("u9", tap.getStringExtra("postPublisherId"));
        assertEquals("What an ending", tap.getStringExtra("postText"));

        // A later push keeps its own post; a data-only push has nothing to show.
        Thread.sleep(5);
        data.put("postId", "p10");
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Sue claped", "tap", "OPEN_POST"), data));
        // A message with no notification part posts nothing, so the count stays at two.
        service.onMessageReceived(new RemoteMessage(null, data));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The first notification's intent still holds p9, so the second push did not overwrite the
        // first PendingIntent's extras.
        assertEquals("p9", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("postId"));
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    private static Post post(String id, User publisher)
    {
        // The Post exists in memory only; nothing is written to the database.
        return new Post(id, publisher.id, "A post", null, System.currentTimeMillis(), 0, null, null);
    }

    private static void layout(RecyclerView list)
    {
        // Exact sizes force the list to create and bind holders for the rows that fit on a
        // 1080x1920 screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Idling after layout lets the rows' asynchronous loads, such as notifier names, fill in.
        idle();
    }

    private static List<String> texts(User user)
    {
        List<String> texts = new ArrayList<>();
        // Texts are added only in the success listener, so the list is empty until idle() runs the
        // read; a failed read also leaves it empty.
        FirebaseUtils.getDatabaseUsersRef().document(user.id).collection("Notifications").get()
                .addOnSuccessListener(snapshot -> snapshot.forEach(doc -> texts.add(doc.toObject(Notification.class).text)));
        idle();
        return texts;
    }

    /** The receiver's notification texts after the user, signed in, made the sender write. */
    private static String by(User user, Runnable send, User receiver)
    {
        // Sign-in comes first so the sender writes as this user; idle() then lets the write finish
        // before the receiver's texts are read back as a string like "[Rob claped your post]".
        signIn(user);
        send.run();
        idle();
        return texts(receiver).toString();
    }
}
