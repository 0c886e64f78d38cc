/*
 * Opens EpisodeActivity on an episode fetched from Tvdb and checks its three tab fragments: the
 * about tab with its watched button, the posts tab and the list of followed users who watched the
 * episode. Users are seeded through follower, which stores a user following series "121361" with
 * the given watched episodes. Posts are written straight into the posts collection. Toggling
 * watched must update the stored user and refresh the other two fragments. Further tests cover a
 * user who does not follow the series and tearing the screen down before its lists load.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EpisodeActivity;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.fragments.EpisodeAboutFragment;
import com.dorreno.seriesly.fragments.EpisodePostsFragment;
import com.dorreno.seriesly.fragments.EpisodeWhoWatchedFragment;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.FirebaseUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The episode screen: about with the watched toggle, its posts and who watched it. */
public class EpisodeTest extends AppTest
{
    /**
     * Two users have watched the episode, but only the one the viewer follows may appear among the
     * watchers.
     */
    @Test
    public void showsEpisodeAndTogglesWatched()
    {
        User buddy = follower("Buddy", "121361008");
        follower("Unknown", "121361008");
        User me = follower("Viewer");
        // This document in the viewer's following subcollection is what marks the first user as
        // followed.
        FirebaseUtils.getDatabaseUsersRef().document(me.id).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .document(buddy.id).set(new User(buddy.id));
        signIn(me);
        Episode fogSignal = episode(1, 5);
        post("p1", buddy, fogSignal);
        post("p2", me, fogSignal);
        EpisodeActivity screen = start(EpisodeActivity.class, new Intent().putExtra("episode", fogSignal));

        View about = view(screen, EpisodeAboutFragment.class);
        assertEquals("Fog Signal", screen.getTitle().toString());
        assertEquals("S01E05\t\u25CF\t 2016-04-03", text(about, R.id.episode_info));
        assertEquals("No overview for this episode", text(about, R.id.overview));
        // The tab title counts all posts on the episode, whoever wrote them.
        assertEquals("POSTS (2)", ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).getText());
        View posts = view(screen, EpisodePostsFragment.class);
        // Before the viewer has watched, only one of the two posts counts as without spoilers, and
        // this rises to two after marking.
        assertEquals("1 Post Without Spoilers", text(posts, R.id.without_spoilers));
        RecyclerView watchers = view(screen, EpisodeWhoWatchedFragment.class).findViewById(R.id.list_view);
        // Only the followed user is listed. The other user has watched too but is not followed.
        assertEquals(1, watchers.getAdapter().getItemCount());

        about.findViewById(R.id.button_watched).performClick();
        idle();
        assertEquals("Mark as unwatched", text(about, R.id.button_watched));
        // Marking stores the episode id in the viewer's watched list for the followed series.
        assertEquals(List.of("121361008"), stored(me).series.get(0).watchedEpisodes);
        assertEquals("2 Posts Without Spoilers", text(posts, R.id.without_spoilers));
        // Once marked, the viewer counts among the watchers too, so the count rises from 1 to 2
        // and falls back after unmarking.
        assertEquals(2, watchers.getAdapter().getItemCount());

        about.findViewById(R.id.button_watched).performClick();
        idle();
        assertEquals("Mark as watched", text(about, R.id.button_watched));
        assertTrue(stored(me).series.get(0).watchedEpisodes.isEmpty());
        assertEquals(1, watchers.getAdapter().getItemCount());
    }

    /**
     * A user who follows nothing still sees the overview, but cannot mark the episode.
     */
    @Test
    public void overviewShownAndWatchedRefusedWhileNotFollowed()
    {
        User me = signUp("Passerby");
        signIn(me);
        EpisodeActivity screen = start(EpisodeActivity.class, new Intent().putExtra("episode", episode(1, 1)));
        View about = view(screen, EpisodeAboutFragment.class);
        assertTrue(text(about, R.id.overview).startsWith("Mara Quill returns to Saltmere"));
        about.findViewById(R.id.button_watched).performClick();
        idle();
        assertEquals("You first need to follow the series", ShadowToast.getTextOfLatestToast());
        assertEquals("Mark as watched", text(about, R.id.button_watched));
        // The refused toggle adds no series to the stored user.
        assertTrue(stored(me).series.isEmpty());
        TextView noWatchers = view(screen, EpisodeWhoWatchedFragment.class).findViewById(R.id.no_following);
        assertEquals("Nobody you follow has watched this episode", noWatchers.getText().toString());
    }

    @Test
    public void leavingBeforeWatchersLoadDoesNotCrash()
    {
        signIn(signUp("Leaver"));
        Intent intent = new Intent().putExtra("episode", episode(1, 2));
        // The activity is paused, stopped and destroyed before idle lets pending loads finish, so
        // any callbacks arrive after destruction. The test passes if nothing throws.
        Robolectric.buildActivity(EpisodeActivity.class, intent).setup().pause().resume().pause().stop().destroy();
        idle();
    }

    /** A user following Harbor Lights, having watched the given episodes. */
    private static User follower(String nickname, String... watched)
    {
        // The user is signed up, then rewritten with the series attached.
        User user = signUp(nickname);
        SmallSeries series = new SmallSeries("121361", "Harbor Lights");
        series.watchedEpisodes.addAll(List.of(watched));
        user.series.add(series);
        FirebaseUtils.getDatabaseUsersRef().document(user.id).set(user);
        idle();
        return user;
    }

    /** The episode as the app gets it from TVDB. */
    private static Episode episode(int season, int number)
    {
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        waitFor(() -> Tvdb.getInstance().authToken != null);
        // The result reaches the callback later, so it is held in an AtomicReference and polled
        // with waitFor.
        AtomicReference<ArrayList<ArrayList<Episode>>> seasons = new AtomicReference<>();
        Tvdb.getInstance().getEpisodes("121361", seasons::set);
        waitFor(() -> seasons.get() != null);
        // The outer list is indexed by the season number as given and the inner list by episode
        // number minus one. So episode(1, 5) takes index 4 of list 1.
        return seasons.get().get(season).get(number - 1);
    }

    private static void post(String id, User publisher, Episode episode)
    {
        // The post's series carries only the episode's series id, with an empty name.
        FirebaseUtils.getDatabasePostsRef().document(id).set(new Post(id, publisher.id, "text " + id, null, 1, 0,
                new SmallSeries(episode.seriesID, ""), episode));
        idle();
    }
}
