/*
 * Drives MainActivity's Feed and Explore fragments (tags "2" and "3") against seeded users and
 * posts, and checks which posts each list shows, in what order, and which empty message appears.
 * Each test signs users up, writes user, following and post documents through FirebaseUtils, signs
 * one user in and starts MainActivity. A load is then started in one of two ways: by calling the
 * SwipeRefreshLayout listener through reflection, or by returning a result from NewPostActivity.
 * Every write and load is followed by idle() so callbacks run before views are read, and the
 * helpers lay the RecyclerView out so each row has a holder.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.activities.NewPostActivity;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Feed and Explore tabs list the posts the user may see, newest first. */
public class FeedTest extends AppTest
{
    @Test
    public void feedAndExploreShowVisiblePostsNewestFirst() throws Exception
    {
        User bob = signUp("Bob");
        User carol = signUp("Carol");
        // Alice follows Bob only, and her one followed series has only e1 watched, so Carol is a
        // stranger to her. The user document is rewritten so the followed series is stored before
        // she signs in.
        User alice = signUp("Alice");
        alice.series.add(series("e1"));
        FirebaseUtils.getDatabaseUsersRef().document(alice.id).set(alice);
        FirebaseUtils.getDatabaseUsersRef().document(alice.id).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .document(bob.id).set(new User(bob.id));
        signIn(alice);

        MainActivity main = start(MainActivity.class, new Intent());
        Fragment feed = main.getSupportFragmentManager().findFragmentByTag("2");
        Fragment explore = main.getSupportFragmentManager().findFragmentByTag("3");
        // With no posts at all both tabs show the same text; emptyText also fails unless that text
        // view is visible.
        assertEquals("No posts yet", emptyText(feed));
        assertEquals("No posts yet", emptyText(explore));

        // A friend's post on an episode Alice has not watched is hidden in both tabs.
        post("p1", bob, "unwatched", "e2", 1000);
        // Each fragment is reloaded on its own. The two messages differ by tab, one naming friends
        // and the other all posts, though both hide the same post.
        pullToRefresh(feed);
        pullToRefresh(explore);
        assertEquals("Your friends' posts are all spoilers for you", emptyText(feed));
        assertEquals("All posts here are spoilers for you", emptyText(explore));

        // Trace for the lists asserted below: p2 (Carol, e1 watched) is a stranger's post, so Feed
        // drops it and Explore keeps it. p3 (Bob, e1) passes both. p4 is Alice's own post on
        // unwatched e2 and is still shown. p5 is on a series Alice does not follow and appears in
        // neither.
        post("p2", carol, "stranger watched", "e1", 2000);
        post("p3", bob, "friend watched", "e1", 3000);
        post("p4", alice, "own unwatched", "e2", 4000);
        post("p5", bob, "other series", null, 5000);
        // A friend's post naming Alice's series but no episode is kept from her.
        FirebaseUtils.getDatabasePostsRef().document("p6").set(new Post("p6", bob.id, "no episode", null, 6000, 0, series("e1"), null));

        // The new-post button opens NewPostActivity; its result refreshes both lists.
        feed.getView().findViewById(R.id.new_post_layout).performClick();
        // nextScreen returns the intent the click started. receiveResult hands RESULT_OK back to
        // MainActivity, and that alone reloads both fragments, with no pull to refresh.
        Intent newPost = nextScreen(main);
        assertEquals(NewPostActivity.class.getName(), newPost.getComponent().getClassName());
        shadowOf(main).receiveResult(newPost, Activity.RESULT_OK, null);
        idle();
        // Order follows the times: p4 at 4000, then p3 at 3000, then p2 at 2000, so the newest
        // post comes first.
        assertEquals(Arrays.asList("own unwatched", "friend watched"), shown(feed));
        assertEquals(Arrays.asList("own unwatched", "friend watched", "stranger watched"), shown(explore));
        // Once rows exist the empty text is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, feed.getView().findViewById(R.id.no_post_text).getVisibility());
    }

    @Test
    public void newPostNeedsAFollowedSeries()
    {
        signIn(signUp("Dave"));
        MainActivity main = start(MainActivity.class, new Intent());
        main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.new_post_layout).performClick();
        assertEquals("You first have to follow a series", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextScreen(main));
    }

    @Test
    public void feedListsPostsBeforeTheUserIsCached() throws Exception
    {
        // Erin follows Frank and no series. With the cached user cleared, the feed must still list
        // Frank's post after the refresh.
        User frank = signUp("Frank");
        User erin = signUp("Erin");
        FirebaseUtils.getDatabaseUsersRef().document(erin.id).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .document(frank.id).set(new User(frank.id));
        signIn(erin);
        MainActivity main = start(MainActivity.class, new Intent());
        Fragment feed = main.getSupportFragmentManager().findFragmentByTag("2");
        post("p6", frank, "friend posted", "e2", 6000);
        CacheManager.getInstance().user = null; // not loaded yet
        pullToRefresh(feed);
        // The rows are read before the cleanup, so the delete cannot change what is asserted.
        List<String> shown = shown(feed);
        FirebaseUtils.getDatabasePostsRef().document("p6").delete(); // the other cases count all posts
        idle();
        assertEquals(Arrays.asList("friend posted"), shown);
    }

    @Test
    public void leavingBeforeTheFeedLoadsDoesNotCrash()
    {
        signIn(signUp("Gina"));
        // Runs the whole lifecycle with no idling in between, so the feed's pending reads are
        // answered only after destroy. The idle() afterwards is what would surface a crash from
        // such a late callback.
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup().pause().resume().pause().stop().destroy();
        idle();
    }

    @Test
    public void reportTappedBeforeTheRowHasLoaded() throws Exception
    {
        User eve = signUp("Eve");
        eve.series.add(series("e1"));
        FirebaseUtils.getDatabaseUsersRef().document(eve.id).set(eve);
        signIn(eve);
        post("q1", eve, "Early", "e1", 1000);
        MainActivity main = start(MainActivity.class, new Intent());
        View feed = main.getSupportFragmentManager().findFragmentByTag("2").getView();
        RecyclerView list = feed.findViewById(R.id.list_view);
        // The current adapter is kept so the loop below can tell when the refresh has installed a
        // new one.
        RecyclerView.Adapter<?> loaded = list.getAdapter();
        // A pull to refresh gives new rows; the tap comes before their own reads are answered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.findViewById(R.id.pullToRefresh))).onRefresh();
        // Runs main-looper tasks one at a time and stops as soon as the adapter changes, which
        // leaves the new rows' own reads still queued. Calling idle() here would answer them all.
        while (list.getAdapter() == loaded)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A fixed 1080 px width with unspecified height makes the list lay out its rows, so
        // position 0 has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.report_button).performClick();
        // The tap and the work it starts finish before the toast is checked.
        idle();
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Harbor Lights with one watched episode id. Used both for the signed-in user's followed
     * series and for a post's series.
     */
    private static SmallSeries series(String watchedEpisode)
    {
        SmallSeries series = new SmallSeries("121361", "Harbor Lights");
        series.watchedEpisodes.add(watchedEpisode);
        return series;
    }

    /**
     * Writes a post document and waits for it. A null episodeId gives a post on the other series,
     * Station Nine, episode e9, which the tests use as a series the viewer does not follow.
     */
    private static void post(String id, User publisher, String text, String episodeId, long time)
    {
        Episode episode = new Episode();
        episode.id = episodeId == null ? "e9" : episodeId;
        SmallSeries series = episodeId == null ? new SmallSeries("300100", "Station Nine") : new SmallSeries("121361", "Harbor Lights");
        FirebaseUtils.getDatabasePostsRef().document(id).set(new Post(id, publisher.id, text, null, time, 0, series, episode));
        idle();
    }

    private static void pullToRefresh(Fragment fragment) throws Exception
    {
        // SwipeRefreshLayout keeps its OnRefreshListener in the private field mListener. Calling
        // it directly does what a swipe gesture would, since setting the refreshing state from
        // code does not call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.pullToRefresh))).onRefresh();
        idle();
    }

    private static String emptyText(Fragment fragment)
    {
        // Fails the test unless the empty text is visible, so a returned message always means the
        // list is showing it.
        TextView text = fragment.getView().findViewById(R.id.no_post_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    /** The texts of the rows the fragment's list shows. */
    private static List<String> shown(Fragment fragment)
    {
        RecyclerView list = fragment.getView().findViewById(R.id.list_view);
        // Height UNSPECIFIED lets the list lay out every row, so findViewHolderForAdapterPosition
        // is non-null for each position below getItemCount().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        idle();
        List<String> texts = new ArrayList<>();
        // Rows are read in adapter order, so the returned list also checks the sort.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.post_text)).getText().toString());
        }
        return texts;
    }
}
