/*
 * Covers SeriesActivity and SeasonActivity against the TVDB client and the user documents stored
 * through FirebaseUtils. The screen tests check the about, seasons and posts tabs, following and
 * unfollowing, and marking episodes watched. They also check that marking is refused while the
 * series is not followed. Further tests call the Tvdb singleton directly: a request sent before
 * the login token arrives must wait for it, and it must fail if the login fails. Another test
 * checks that a missing cached user and unloaded series info lead to no follow. open logs in,
 * starts the screen and waits for mSeries. post seeds posts tied to an episode, and row lays out a
 * list to reach its view holders.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SeasonActivity;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.fragments.SeriesAboutFragment;
import com.dorreno.seriesly.fragments.SeriesPostsFragment;
import com.dorreno.seriesly.fragments.SeriesSeasonsFragment;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.FirebaseUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The series screen, its seasons, SeasonActivity and the watched episodes. */
public class SeriesTest extends AppTest
{
    @Test
    public void showsSeriesAndFollowsIt()
    {
        User me = signUp("Follower");
        User other = signUp("Spoiler");
        signIn(me);
        // Each episode ID starts with its six-character series ID, which post() copies into the
        // series field. So p1 and p2 belong to series 121361, and p3 belongs to 300100.
        post("p1", me, "121361004", 1);
        post("p2", other, "121361005", 2);
        post("p3", other, "300100001", 3);
        // fromSearch true adds the "FROM SearchActivity" extra. With it, the test expects the
        // screen to set RESULT_OK once the series is followed.
        SeriesActivity series = open("121361", true);

        View about = view(series, SeriesAboutFragment.class);
        assertEquals("Harbor Lights", ((CollapsingToolbarLayout) series.findViewById(R.id.toolbar_layout)).getTitle());
        assertEquals("Northwind TV\t \u25CF\t TV-14", text(about, R.id.network));
        assertEquals("Drama, Mystery", text(about, R.id.genres));
        assertTrue(text(about, R.id.overview).startsWith("The keeper of an old lighthouse"));
        RecyclerView actors = about.findViewById(R.id.recycler_view);
        // The cast fills in after the series info, so the test waits for the adapter before
        // expecting four actors.
        waitFor(() -> actors.getAdapter() != null);
        assertEquals(4, actors.getAdapter().getItemCount());
        assertEquals("Ada Brennan", text(row(actors, 0), R.id.actor_name));
        assertEquals("Mara Quill", text(row(actors, 0), R.id.actor_role));
        waitFor(() -> series.findViewById(R.id.series_image).getTag() != null); // the best fanart is loading

        View posts = view(series, SeriesPostsFragment.class);
        // Tab 2 counts only the two posts on episodes of this series. Spoiler's p3 belongs to
        // another series.
        assertEquals("Posts (2)", ((TabLayout) series.findViewById(R.id.tab_layout)).getTabAt(2).getText());
        assertEquals("1 Post Without Spoilers", text(posts, R.id.without_spoilers));
        assertEquals(1, ((RecyclerView) posts.findViewById(R.id.list_view)).getAdapter().getItemCount());

        View add = series.findViewById(R.id.add_series_button);
        // Following should hide the button, show a toast and store the series in the user's
        // document, which stored() reads back.
        add.performClick();
        idle();
        assertEquals(View.GONE, add.getVisibility());
        assertEquals("Following Harbor Lights", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(series).getResultCode());
        assertEquals("Harbor Lights", stored(me).series.get(0).name);

        // Unfollowing goes through onOptionsItemSelected with the menu item's ID. It must bring
        // the button back and empty the stored series list.
        series.onOptionsItemSelected(new RoboMenuItem(R.id.unfollow_action));
        idle();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(stored(me).series.isEmpty());
    }

    @Test
    public void seasonsAndEpisodesMarkedWatched()
    {
        User me = signUp("Watcher");
        // The stored user document already lists the series, so the seasons tab lets episodes be
        // marked.
        me.series.add(new SmallSeries("121361", "Harbor Lights"));
        FirebaseUtils.getDatabaseUsersRef().document(me.id).set(me);
        signIn(me);
        SeriesActivity series = open("121361", false);
        View seasons = view(series, SeriesSeasonsFragment.class);
        RecyclerView list = seasons.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        // Four rows are expected: Specials at row 0, then seasons 1 to 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Specials", text(row(list, 0), R.id.season_number));
        assertEquals("Season 3", text(row(list, 3), R.id.season_number));
        assertEquals("0/10", text(row(list, 1), R.id.watched_fraction));

        Button all = seasons.findViewById(R.id.button_watched_all);
        assertEquals("Mark all as watched", all.getText().toString());
        // Marking all is expected to store 31 episode IDs for the series and show 10/10 for season
        // 1. A second press clears them all.
        all.performClick();
        idle();
        assertEquals("Mark all as unwatched", all.getText().toString());
        assertEquals(31, stored(me).series.get(0).watchedEpisodes.size());
        assertEquals("10/10", text(row(list, 1), R.id.watched_fraction));
        all.performClick();
        idle();
        assertEquals("Mark all as watched", all.getText().toString());
        assertTrue(stored(me).series.get(0).watchedEpisodes.isEmpty());

        // Row 1, season 1, should start SeasonActivity. The recorded intent is then started to get
        // that activity.
        row(list, 1).performClick();
        Intent intent = nextScreen(series);
        assertEquals(SeasonActivity.class.getName(), intent.getComponent().getClassName());
        SeasonActivity season = start(SeasonActivity.class, intent);
        assertEquals("Season 1", season.getTitle().toString());
        RecyclerView episodes = season.findViewById(R.id.recycler_view);
        View first = row(episodes, 0);
        assertEquals("S01E01", text(first, R.id.episode_number));
        assertEquals("The Keeper", text(first, R.id.episode_name));
        assertEquals("2016-03-06", text(first, R.id.released_date));
        // Checking one episode's box stores exactly its ID and nothing else.
        first.findViewById(R.id.checkBox).performClick();
        idle();
        assertEquals(List.of("121361004"), stored(me).series.get(0).watchedEpisodes);
        first.performClick();
        assertEquals("The Keeper", ((Episode) nextScreen(season).getSerializableExtra("episode")).name);
    }

    @Test
    public void watchedRefusedWhileNotFollowed()
    {
        User me = signUp("Stranger");
        signIn(me);
        // The user follows nothing, so series 300200 is not followed.
        SeriesActivity series = open("300200", false);
        View seasons = view(series, SeriesSeasonsFragment.class);
        RecyclerView list = seasons.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        // Without a follow, the mark-all button only shows a toast.
        seasons.findViewById(R.id.button_watched_all).performClick();
        assertEquals("You first need to follow the series", ShadowToast.getTextOfLatestToast());

        row(list, 0).performClick();
        SeasonActivity season = start(SeasonActivity.class, nextScreen(series));
        CheckBox box = row(season.findViewById(R.id.recycler_view), 0).findViewById(R.id.checkBox);
        // The button's toast is cleared first, so the assertion below sees the one raised by the
        // checkbox.
        ShadowToast.reset();
        box.performClick();
        idle();
        // The box must stay unchecked, and the stored user must still follow nothing.
        assertFalse(box.isChecked());
        assertEquals("You first need to follow the series", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(me).series.isEmpty());
    }

    @Test
    public void episodesComeFromEveryPageAndImagesByRating()
    {
        loginTvdb();
        // These calls go straight to the Tvdb singleton, with no screen. Each callback stores its
        // result in an AtomicReference, and the test polls until all three are set.
        AtomicReference<ArrayList<ArrayList<Episode>>> seasons = new AtomicReference<>();
        Tvdb.getInstance().getEpisodes("300100", seasons::set);
        AtomicReference<ArrayList<String>> fanarts = new AtomicReference<>();
        Tvdb.getInstance().getSeriesFanart("121361", fanarts::set);
        AtomicReference<String> poster = new AtomicReference<>();
        Tvdb.getInstance().getSeriesPoster("300200", poster::set);
        waitFor(() -> seasons.get() != null && fanarts.get() != null && poster.get() != null);
        // Series 300100 is expected to give five season lists. The 22nd episode of the last one is
        // checked, so an incomplete list fails.
        assertEquals(5, seasons.get().size());
        assertEquals(22, seasons.get().get(4).size());
        assertEquals("Last Call", seasons.get().get(4).get(21).name);
        // Fanart and poster results come back as full URLs built on Tvdb.BANNERS_URL. The first
        // fanart is the one expected to rank highest.
        assertEquals(Tvdb.BANNERS_URL + "fanart/original/121361-2.jpg", fanarts.get().get(0));
        assertEquals(Tvdb.BANNERS_URL + "posters/300200-1.jpg", poster.get());
    }

    /** A request sent right after getAuth, as ChallengeActivity's poster request is, waits for the token. */
    @Test
    public void requestSentBeforeTheTokenWaitsForIt()
    {
        signIn(signUp("Early"));
        // getAuth is not awaited, so the screen's series request may go out before the token
        // exists. mSeries arriving shows the request waited for it.
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class);
        intent.putExtra("series SeriesID", "121361");
        ActivityController<SeriesActivity> controller = Robolectric.buildActivity(SeriesActivity.class, intent).setup();
        waitFor(() -> controller.get().mSeries != null);
        assertEquals("Harbor Lights", controller.get().mSeries.name);

        // Re-created, as on a rotation, the restored tabs show the series.
        SeriesActivity series = controller.recreate().get();
        // The recreated activity is a new instance, so its mSeries is awaited again before the
        // restored about tab is read.
        waitFor(() -> series.mSeries != null);
        idle();
        assertEquals("Drama, Mystery", text(view(series, SeriesAboutFragment.class), R.id.genres));
    }

    /** No cached user (which onCreate allows) and series info that has not come: no crash, no follow. */
    @Test
    public void noCachedUserNorSeriesInfo()
    {
        User me = signUp("Hasty");
        signIn(me);
        // Clearing the cached user after sign-in leaves the screen without one.
        CacheManager.getInstance().user = null;
        loginTvdb();
        // mSeries is not awaited, so the follow click comes without series info.
        SeriesActivity series = start(SeriesActivity.class, new Intent().putExtra("series SeriesID", "999999"));
        series.findViewById(R.id.add_series_button).performClick();
        idle();
        // The stored user must not have gained a series.
        assertTrue(stored(me).series.isEmpty());
    }

    /** With the TVDB out of reach at login, a request waiting for the token fails instead of waiting forever. */
    @Test
    public void requestFailsWhenTheLoginFails()
    {
        // The default selector is saved here and restored in finally, so later tests can reach the
        // TVDB again.
        ProxySelector reachable = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                // Every connection goes through a proxy on port 1 of the local host, so the login
                // cannot reach the TVDB.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
        try
        {
            Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
            AtomicBoolean failed = new AtomicBoolean();
            // This request waits for the token. When the login fails, its callback must receive
            // null, which sets the flag waitFor polls.
            Tvdb.getInstance().getSeriesFanart("121361", fanarts -> failed.set(fanarts == null));
            waitFor(failed::get);
        }
        finally
        {
            ProxySelector.setDefault(reachable);
        }
    }

    private static void loginTvdb()
    {
        // getAuth starts the login, and the token field is polled until it is set.
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        waitFor(() -> Tvdb.getInstance().authToken != null);
    }

    /** Opens the series screen as SearchSeriesAdapter does and waits for its info. */
    private static SeriesActivity open(String id, boolean fromSearch)
    {
        loginTvdb();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class);
        intent.putExtra("series SeriesID", id);
        // Only the search path adds this extra. Its value is empty, so only its presence carries
        // meaning.
        if (fromSearch)
            intent.putExtra("FROM SearchActivity", "");
        SeriesActivity series = start(SeriesActivity.class, intent);
        // mSeries is set once the series info has arrived, and idle() then lets the tabs take it
        // in.
        waitFor(() -> series.mSeries != null);
        idle();
        return series;
    }

    /**
     * Stores a post about one episode. The series ID is the first six characters of the episode
     * ID, so "300100001" gives "300100". The series name is left empty.
     */
    private static void post(String id, User publisher, String episodeId, long time)
    {
        Episode episode = new Episode();
        episode.id = episodeId;
        episode.seriesID = episodeId.substring(0, 6);
        FirebaseUtils.getDatabasePostsRef().document(id).set(new Post(id, publisher.id, "text " + id, null, time, 0,
                new SmallSeries(episode.seriesID, ""), episode));
        idle();
    }

    private static View row(RecyclerView list, int position)
    {
        // Measures and lays out the list at 1080×1920 so RecyclerView creates the view holders
        // that findViewHolderForAdapterPosition returns.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
