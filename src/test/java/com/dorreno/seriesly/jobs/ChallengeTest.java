/*
 * Runs the challenge flow end to end through the activities and the service. It covers sending a
 * challenge from ChallengeFriendActivity, listing it in ChallengesTabbedActivity's four tabs,
 * answering it in ChallengeActivity, and settling it when the deadline alarm runs
 * ChallengeService. Each test creates its own users and writes challenge documents directly with
 * store, under both users' Challenges subcollections. It then checks outcomes by reading those
 * subcollections and the Notifications subcollections back through stored, state and texts. Every
 * challenge targets episode 5005 of series 121361, and watch marks exactly that episode as seen.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChallengeActivity;
import com.dorreno.seriesly.activities.ChallengeFriendActivity;
import com.dorreno.seriesly.activities.ChallengesTabbedActivity;
import com.dorreno.seriesly.activities.ChooseSeriesActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Notification;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.Alarm;
import com.dorreno.seriesly.utils.ChallengeService;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Challenge a friend, the challenges list, the challenge screen and the deadline check. */
public class ChallengeTest extends AppTest
{
    @Test
    public void challengeFriend()
    {
        // Bob is created first, so Alice's sign-up leaves her as the current auth user; signIn
        // then fills the cache with her.
        User bob = signUp("Bob");
        User alice = signUp("Alice");
        signIn(alice);
        Tvdb.getInstance().getAuth(app()); // as MainActivity does
        Bitmap mine = cachedPicture();
        Intent intent = new Intent().putExtra("FriendId", bob.id).putExtra("FriendNickname", "Bob");
        ChallengeFriendActivity screen = start(ChallengeFriendActivity.class, intent);
        assertEquals("Bob", text(screen, R.id.textView_challenged_name));
        // Only the signed-in user's side may show the cached picture.
        assertEquals(mine, picture(screen, R.id.circleImageView_challenger_profile_picture));
        assertNotEquals(mine, picture(screen, R.id.circleImageView_challenged_profile_picture));

        // The first send is refused with a toast because no episode is tagged yet.
        shadowOf(screen).clickMenuItem(R.id.action_send_challenge);
        assertEquals("You must tag an episode!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.tag_episode_btn_lay).performClick();
        // Tapping the tag area starts ChooseSeriesActivity; receiveResult then delivers a series
        // and an episode as that screen's result.
        Intent choose = nextScreen(screen);
        assertEquals(ChooseSeriesActivity.class.getName(), choose.getComponent().getClassName());
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK, new Intent()
                .putExtra("series", new SmallSeries("121361", "Harbor Lights")).putExtra("episode", episode()));
        // The label has the series name, the quoted episode name and the padded code, so season 1,
        // episode 5 gives S01E05.
        assertEquals("Harbor Lights\n\"Fog Signal\"\nS01E05", text(screen, R.id.tag_episode_txt));

        shadowOf(screen).clickMenuItem(R.id.action_send_challenge);
        // No deadline has been picked yet; after that, yesterday is refused in the same way.
        assertEquals("Please choose a vaild deadline!", ShadowToast.getTextOfLatestToast());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(screen, day);
        // Cleared so that the next assertion sees the toast raised by the following send, not the
        // earlier one.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_send_challenge);
        assertEquals("Please choose a vaild deadline!", ShadowToast.getTextOfLatestToast());

        // Yesterday plus two days gives tomorrow, which is accepted.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(screen, day);
        ((EditText) screen.findViewById(R.id.spoiler_text)).setText("The lamp goes out");
        // While failUnder names Bob's Challenges path, the send fails: the screen stays open and
        // Alice is left with no copy either.
        FirebaseFirestore.failUnder = "Users/" + bob.id + "/Challenges";
        shadowOf(screen).clickMenuItem(R.id.action_send_challenge);
        idle();
        FirebaseFirestore.failUnder = null;
        assertFalse(screen.isFinishing());
        assertEquals(0, challenges(alice).size());
        // With failUnder cleared, the same screen sends again, succeeds and closes.
        shadowOf(screen).clickMenuItem(R.id.action_send_challenge);
        idle();
        assertTrue(screen.isFinishing());
        // Both users' copies must carry the same state, spoiler and episode.
        for (User user : new User[]{alice, bob})
        {
            Challenge challenge = challenges(user).get(0);
            assertEquals(ChallengeState.PENDING, challenge.challengeState);
            assertEquals("The lamp goes out", challenge.spoiler);
            assertEquals("5005", challenge.goalEpidose.id);
        }
        Notification notification = stored(bob, "Notifications", Notification.class).get(0);
        assertEquals("Alice challenged you", notification.text);
        // The notification's data holds the id of the challenge it is about.
        assertEquals(challenges(bob).get(0).id, notification.data);
    }

    @Test
    public void challengesListTabsLiveAndTap()
    {
        User lena = signUp("Lena");
        User mike = signUp("Mike");
        signIn(lena);
        // The controller is kept so the screen can be paused, stopped and destroyed later in the
        // test.
        ActivityController<ChallengesTabbedActivity> controller = Robolectric.buildActivity(ChallengesTabbedActivity.class,
                new Intent().putExtra("userId", lena.id)).setup();
        idle();
        ChallengesTabbedActivity screen = controller.get();
        assertEquals("Challenges of Lena", text(screen, R.id.title));
        ViewPager pager = screen.findViewById(R.id.view_pager);
        String[] titles = {"ACTIVE", "PENDING", "WON", "LOST"};
        String[] empty = {"No active challenges", "No pending challenges", "No challenges won", "No challenges lost"};
        // Page i pairs titles[i] with empty[i]; with no challenges stored, all four empty messages
        // show.
        for (int i = 0; i < 4; i++)
        {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            assertEquals(empty[i], text(pager.getChildAt(i), R.id.no_challenges));
            assertEquals(View.VISIBLE, pager.getChildAt(i).findViewById(R.id.no_challenges).getVisibility());
        }

        // Lena challenges Mike with a deadline in two days, then Mike challenges Lena with one due
        // in a day. Both are pending, so both land on Lena's PENDING page at pager position 1.
        store(lena, mike, ChallengeState.PENDING, "", 2);
        Challenge sooner = store(mike, lena, ChallengeState.PENDING, "", 1);
        // The live query updates the open page without the screen being reopened.
        View page = ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        assertEquals(View.GONE, page.findViewById(R.id.no_challenges).getVisibility());
        RecyclerView list = page.findViewById(R.id.list_view);
        // Measured and laid out by hand so the RecyclerView creates holders; without this,
        // findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // The test expects the challenge due sooner at position 0.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Mike", text(first, R.id.challenge_friend_nickname));
        assertEquals("Harbor Lights S01E05", text(first, R.id.challenge_episode));
        assertEquals("Deadline: " + new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date(sooner.deadLine)),
                text(first, R.id.challenge_deadline));
        first.performClick();
        Intent challenge = nextScreen(screen);
        assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        // Lena is the challenged side of sooner, so the row shows Mike, idToLook is Lena's own id
        // and the challenged nickname is hers, taken from the cache.
        assertEquals(lena.id, challenge.getStringExtra("idToLook"));
        assertEquals(sooner.id, challenge.getStringExtra("challengeId"));
        assertEquals("Lena", challenge.getStringExtra("challengedNickname"));
        // In the other row Lena is the challenger, so the challenged nickname is Mike's.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Mike", nextScreen(screen).getStringExtra("challengedNickname"));

        // Once the screen is closed, a new challenge no longer brings its lists back to life.
        controller.pause().stop().destroy();
        store(lena, mike, ChallengeState.PENDING, "", 3);
        // After destroy the adapters have stopped listening, so the count is 0 rather than 3.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void acceptThenDeadlineDecides()
    {
        User carol = signUp("Carol");
        User dave = signUp("Dave");
        // Two pending challenges from Carol to Dave, due in one day and in two.
        Challenge challenge = store(carol, dave, ChallengeState.PENDING, "", 1);
        Challenge second = store(carol, dave, ChallengeState.PENDING, "", 2);
        signIn(dave);
        // Dave is the challenged user, so the accept and decline buttons show.
        ChallengeActivity screen = open(dave, challenge, "Dave");
        assertEquals("You've been challenged to watch:", text(screen, R.id.challenge_episode_title));
        ViewGroup response = screen.findViewById(R.id.response_layout);
        assertEquals(View.VISIBLE, response.getVisibility());
        // Child 0 is accept: both copies become ACTIVE, Carol is notified and the screen closes.
        response.getChildAt(0).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(ChallengeState.ACTIVE, state(carol, challenge));
        assertEquals(ChallengeState.ACTIVE, state(dave, challenge));
        assertEquals("Dave accepted your challenge", texts(carol).get(0));
        // The second is accepted before the screen has read the two users.
        Tvdb.getInstance().getAuth(app());
        // Only create, start and resume are run, with no idle, so the reads are still pending. The
        // loop then runs one task at a time until the buttons appear.
        ChallengeActivity early = Robolectric.buildActivity(ChallengeActivity.class, new Intent()
                .putExtra("idToLook", dave.id).putExtra("challengeId", second.id)).create().start().resume().get();
        while (early.findViewById(R.id.response_layout).getVisibility() != View.VISIBLE)
            shadowOf(Looper.getMainLooper()).runOneTask();
        ((ViewGroup) early.findViewById(R.id.response_layout)).getChildAt(0).performClick();
        idle();
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Each accept schedules one alarm, two in all; the next to fire is the one-day challenge's
        // deadline.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals((long) challenge.deadLine, alarm.triggerAtTime);

        // At the deadline Dave has not watched the episode, so Carol wins.
        shadowOf(alarmManager).fireAlarm(alarm);
        idle();
        // Firing the alarm started ChallengeService; the test runs the service itself with that
        // same intent.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(ChallengeService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ChallengeService.class, service).create().startCommand(0, 1);
        idle();
        assertEquals(ChallengeState.WON, state(carol, challenge));
        assertEquals(ChallengeState.LOST, state(dave, challenge));
        // Only the challenge named in the alarm is settled; the second stays ACTIVE.
        assertEquals(ChallengeState.ACTIVE, state(dave, second));
        // Comparing the whole list's string proves Dave has exactly one notification.
        assertEquals("[You lost a challenge against Carol]", texts(dave).toString());
        assertTrue(texts(carol).contains("You won a challenge against Dave"));

        // An ended challenge is left alone.
        Robolectric.buildService(ChallengeService.class, service).create().startCommand(0, 2);
        idle();
        // Running the same intent again with start id 2 changes no state and adds no notification.
        assertEquals(ChallengeState.WON, state(carol, challenge));
        assertEquals(1, texts(dave).size());
    }

    @Test
    public void deadlineWatchedWinsForChallenged()
    {
        User erin = signUp("Erin");
        User frank = signUp("Frank");
        // Frank has watched episode 5005 before the check, so the challenged side wins.
        watch(frank);
        Challenge challenge = store(erin, frank, ChallengeState.ACTIVE, "", 1);
        Challenge second = store(erin, frank, ChallengeState.ACTIVE, "", 2);
        Bundle data = new Bundle();
        data.putSerializable("challengeObj", challenge);
        // Alarm.onReceive takes the challenge from a Bundle under "challengeObj" inside the "data"
        // extra, and starts the service.
        new Alarm().onReceive(app(), new Intent().putExtra("data", data));
        // Kept in a variable so that both start commands reach the same service instance.
        ChallengeService service = Robolectric.buildService(ChallengeService.class).create().get();
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        // A second alarm starts the same service before the first check's reads are back.
        Bundle secondData = new Bundle();
        secondData.putSerializable("challengeObj", second);
        service.onStartCommand(new Intent().putExtra("data", secondData), 0, 2);
        // A single idle completes both checks, and both end as WON for Frank, so neither run
        // overwrites the other's result.
        idle();
        assertEquals(ChallengeState.WON, state(frank, challenge));
        assertEquals(ChallengeState.LOST, state(erin, challenge));
        assertEquals(ChallengeState.WON, state(frank, second));
        assertEquals("You won a challenge against Erin", texts(frank).get(0));
        assertEquals("You lost a challenge against Frank", texts(erin).get(0));
        // The notifier is the opponent: the list shows that user's picture.
        assertEquals(frank.id, stored(erin, "Notifications", Notification.class).get(0).userId);
    }

    @Test
    public void declineRemovesForBoth()
    {
        User gina = signUp("Gina");
        User hank = signUp("Hank");
        Challenge challenge = store(gina, hank, ChallengeState.PENDING, "", 1);
        signIn(hank);
        // Hank is signed in and is the challenged user, so his cached picture must appear on the
        // challenged side only.
        Bitmap mine = cachedPicture();
        ChallengeActivity screen = open(hank, challenge, "Hank");
        assertEquals(mine, picture(screen, R.id.circleImageView_challenged_profile_picture));
        assertNotEquals(mine, picture(screen, R.id.circleImageView_challenger_profile_picture));
        ((ViewGroup) screen.findViewById(R.id.response_layout)).getChildAt(1).performClick();
        idle();
        // Child 1 is decline: the screen closes and both copies are deleted, not moved to another
        // state.
        assertTrue(screen.isFinishing());
        assertEquals(0, challenges(gina).size());
        assertEquals(0, challenges(hank).size());
        assertEquals("Hank declined your challenge", texts(gina).get(0));
    }

    @Test
    public void completeWonWhenWatchedWithSpoiler()
    {
        User ivy = signUp("Ivy");
        User jack = signUp("Jack");
        // Active, with a spoiler, due in one day.
        Challenge challenge = store(ivy, jack, ChallengeState.ACTIVE, "The lamp goes out", 1);
        signIn(jack);
        ChallengeActivity screen = open(jack, challenge, "Jack");
        ViewGroup completed = screen.findViewById(R.id.completed_layout);
        assertEquals(View.VISIBLE, completed.getVisibility());
        // Child 0 of completed_layout is pressed before Jack has watched anything, so it shows a
        // toast and the state stays ACTIVE.
        completed.getChildAt(0).performClick();
        assertEquals("You haven't watched this episode yet", ShadowToast.getTextOfLatestToast());
        assertEquals(ChallengeState.ACTIVE, state(jack, challenge));

        watch(jack);
        // watch changed the same User object, so putting it in the cache makes the watched episode
        // visible to the screen.
        CacheManager.getInstance().user = jack;
        completed.getChildAt(0).performClick();
        idle();
        assertEquals(ChallengeState.WON, state(jack, challenge));
        assertEquals(ChallengeState.LOST, state(ivy, challenge));
        // On a win, the spoiler text and its headline become visible.
        assertEquals("The lamp goes out", text(screen, R.id.spoilerAlert));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.spoiler_headline).getVisibility());
        assertEquals("You won a challenge against Ivy", texts(jack).get(0));
        assertEquals("You lost a challenge against Jack", texts(ivy).get(0));

        // Reopened, the won challenge shows the spoiler; the challenger has no button.
        assertEquals("The lamp goes out", text(open(jack, challenge, "Jack"), R.id.spoilerAlert));
        signIn(ivy);
        // Ivy is the challenger here: the title reads differently and the completed buttons are
        // hidden.
        screen = open(ivy, challenge, "Jack");
        assertEquals("You challenged Jack to watch:", text(screen, R.id.challenge_episode_title));
        assertEquals(View.GONE, screen.findViewById(R.id.completed_layout).getVisibility());
    }

    @Test
    public void missingExtrasOrChallengeOpenTheList()
    {
        User kim = signUp("Kim");
        signIn(kim);
        // With no extras, the screen opens the signed-in user's challenges list.
        ChallengeActivity screen = start(ChallengeActivity.class, new Intent());
        Intent list = nextScreen(screen);
        assertEquals(ChallengesTabbedActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(kim.id, list.getStringExtra("userId"));
        // An unknown challenge id also opens the list, and the screen finishes.
        screen = start(ChallengeActivity.class, new Intent().putExtra("idToLook", kim.id).putExtra("challengeId", "gone"));
        assertEquals(ChallengesTabbedActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // A failed read of the user's challenges finishes the screen with an error toast.
        FirebaseFirestore.failUnder = "Users/" + kim.id + "/Challenges";
        screen = start(ChallengeActivity.class, new Intent().putExtra("idToLook", kim.id).putExtra("challengeId", "c1"));
        FirebaseFirestore.failUnder = null;
        assertTrue(screen.isFinishing());
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the deadline picker, sets the date and confirms it, then idles so the screen handles
     * the chosen date.
     */
    private static void pickDate(ChallengeFriendActivity screen, Calendar day)
    {
        screen.findViewById(R.id.deadline).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The single episode every challenge uses; airedSeason 1 and airedEpisodeNumber 5 give the
     * S01E05 labels checked above.
     */
    private static Episode episode()
    {
        Episode episode = new Episode();
        episode.id = "5005";
        episode.seriesID = "121361";
        episode.name = "Fog Signal";
        episode.airedSeason = 1;
        episode.airedEpisodeNumber = 5;
        return episode;
    }

    /**
     * Puts a new 9 by 9 bitmap in the cache and returns that same object, so an ImageView's bitmap
     * can be compared with it by identity.
     */
    private static Bitmap cachedPicture()
    {
        CacheManager.getInstance().profileBitmap = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        return CacheManager.getInstance().profileBitmap;
    }

    private static Bitmap picture(Activity activity, int id)
    {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        // Null for any drawable that is not a BitmapDrawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Searches the whole window, including views inside fragments.
     */
    private static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The challenge as ChallengeFriendActivity stores it for both users, due in the given days. */
    private static Challenge store(User challenger, User challenged, ChallengeState state, String spoiler, int days)
    {
        Challenge challenge = new Challenge();
        challenge.challengerId = challenger.id;
        challenge.challengedId = challenged.id;
        // The 1000L makes the last multiplication long; for 1 day the offset is 86,400,000 ms.
        challenge.deadLine = System.currentTimeMillis() + days * 24 * 3600 * 1000L;
        challenge.goalEpidose = episode();
        challenge.goalSmallSeries = new SmallSeries("121361", "Harbor Lights");
        // Adding System.nanoTime gives two challenges between the same users and episode different
        // ids.
        challenge.id = challenger.id + challenged.id + "5005" + System.nanoTime();
        challenge.challengeState = state;
        challenge.spoiler = spoiler;
        // The same object, with the same id, is written under both users, so each has a copy.
        for (User user : new User[]{challenger, challenged})
        {
            FirebaseUtils.getDatabaseUsersRef().document(user.id).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                    .document(challenge.id).set(challenge);
        }
        idle();
        return challenge;
    }

    /** The user follows the series and has watched the challenge's episode. */
    private static void watch(User user)
    {
        SmallSeries series = new SmallSeries("121361", "Harbor Lights");
        // Marks episode 5005 as watched in a followed series, then overwrites the whole user
        // document.
        series.watchedEpisodes.add("5005");
        // The User passed in is changed as well, so a caller can put it in the cache afterwards.
        user.series.add(series);
        FirebaseUtils.getDatabaseUsersRef().document(user.id).set(user);
        idle();
    }

    /** The challenge screen as a notification tap opens it for the viewer. */
    private static ChallengeActivity open(User viewer, Challenge challenge, String challengedNickname)
    {
        // Authenticates the Tvdb client first, as challengeFriend does before opening its screen.
        Tvdb.getInstance().getAuth(app());
        return start(ChallengeActivity.class, new Intent().putExtra("idToLook", viewer.id)
                .putExtra("challengeId", challenge.id).putExtra("challengedNickname", challengedNickname));
    }

    private static ChallengeState state(User user, Challenge challenge)
    {
        // Finds that user's copy by id; get throws if the user holds no copy.
        return challenges(user).stream().filter(stored -> stored.id.equals(challenge.id)).findFirst().get().challengeState;
    }

    private static List<Challenge> challenges(User user)
    {
        return stored(user, FirebaseUtils.CHALLENGES_SUBCOLLECTION, Challenge.class);
    }

    private static List<String> texts(User user)
    {
        List<String> texts = new ArrayList<>();
        stored(user, "Notifications", Notification.class).forEach(notification -> texts.add(notification.text));
        return texts;
    }

    /**
     * Reads the whole subcollection once; idle lets the success listener fill the list before it
     * is returned, and a failed read leaves it empty.
     */
    private static <T> List<T> stored(User user, String collection, Class<T> type)
    {
        List<T> result = new ArrayList<>();
        FirebaseUtils.getDatabaseUsersRef().document(user.id).collection(collection).get()
                .addOnSuccessListener(snapshot -> snapshot.forEach(doc -> result.add(doc.toObject(type))));
        idle();
        return result;
    }
}
