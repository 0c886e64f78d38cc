/*
 * Exercises SearchActivity's two pager pages by typing into the action bar's SearchView. One page
 * finds series through the TVDB client and the other finds users by nickname. The tests check the
 * result lists, the empty-result messages and the intents that clicked rows start. Each test first
 * logs in to the TVDB client with loginTvdb. page and row reach the fragment views and lay out a
 * RecyclerView so its view holders exist. A third test destroys the screen, then hands the series
 * adapter a null result.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.SearchSeriesAdapter;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.SearchActivity;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.tvdb.Tvdb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The search screen finds series on TVDB and users by nickname. */
public class SearchTest extends AppTest
{
    @Test
    public void findsSeriesAndOpensThem()
    {
        // A signed-in user and a TVDB token are both set up before the screen starts.
        signIn(signUp("Finder"));
        loginTvdb();
        SearchActivity search = start(SearchActivity.class, new Intent());
        View seriesTab = page(search, 0);
        TextView noResults = seriesTab.findViewById(R.id.no_results);

        // Page 0 is the series tab. The query "lights" is expected to match exactly one series,
        // Harbor Lights.
        type(search, "lights");
        RecyclerView list = seriesTab.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("Harbor Lights", ((TextView) row.findViewById(R.id.series_name)).getText().toString());
        assertEquals(View.INVISIBLE, noResults.getVisibility());
        waitFor(() -> row.findViewById(R.id.series_image).getTag() != null); // its poster is loading
        row.findViewById(R.id.series_result_holder).performClick();
        // The row's click is expected to start SeriesActivity with the series ID under "series
        // SeriesID".
        Intent intent = nextScreen(search);
        assertEquals(SeriesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("121361", intent.getStringExtra("series SeriesID"));

        // A query with no match must empty the list and switch the no-results text from INVISIBLE
        // to VISIBLE.
        type(search, "nothing like this");
        waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("No series found", noResults.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void findsUsersAndOpensTheirProfiles()
    {
        // Three nicknames begin with "Ros" and one does not. The signed-in Rosemary is among the
        // matches.
        User rosa = signUp("Rosa");
        signUp("Roscoe");
        signUp("Tim");
        User me = signUp("Rosemary");
        signIn(me);
        loginTvdb();
        SearchActivity search = start(SearchActivity.class, new Intent());
        ((ViewPager) search.findViewById(R.id.view_pager_search)).setCurrentItem(1);
        // The switch to page 1, the users tab, is settled with idle() before that fragment's view
        // is read.
        idle();
        View usersTab = page(search, 1);

        // The upper-case query is still expected to find Rosa, Roscoe and Rosemary, so the match
        // ignores case. Tim is left out.
        type(search, "ROS");
        idle();
        RecyclerView list = usersTab.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        // The expected order puts Rosa at row 0 and Rosemary at row 2.
        assertEquals("Rosa", ((TextView) first.findViewById(R.id.friend_nickname)).getText().toString());
        first.performClick();
        Intent intent = nextScreen(search);
        assertEquals(FriendsProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(rosa.id, intent.getStringExtra("friendID"));
        assertEquals("Rosa", intent.getStringExtra("friendNickname"));
        // Row 2 is the signed-in user. Instead of FriendsProfileActivity it opens MainActivity
        // with the profile tab selected.
        row(list, 2).performClick();
        intent = nextScreen(search);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.id.navigation_profile, intent.getIntExtra("NavSelected", 0));

        type(search, "nobody");
        idle();
        TextView noUsers = usersTab.findViewById(R.id.no_results);
        assertEquals(View.VISIBLE, noUsers.getVisibility());
        assertEquals("No users found", noUsers.getText().toString());
        // No row was clicked since the last check, so no further screen should have started.
        assertNull(nextScreen(search));
    }

    @Test
    public void leavingBeforeResultsArriveDoesNotCrash()
    {
        // No user signs in here; the TVDB token alone lets the typed search go out.
        loginTvdb();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup();
        // The series adapter is kept before the screen goes, so a result can still be delivered to
        // it afterwards.
        SearchSeriesAdapter series = (SearchSeriesAdapter) ((RecyclerView) page(search.get(), 0).findViewById(R.id.recycler_view)).getAdapter();
        ((ViewPager) search.get().findViewById(R.id.view_pager_search)).setCurrentItem(1);
        idle();
        type(search.get(), "nobody at all");
        // Runs the full teardown while the typed search may still be unanswered.
        search.pause().stop().destroy();
        idle();
        // The test passes as long as this call does not throw once the activity is destroyed.
        series.setNewSeriesSearchResult(null); // the TVDB answers the search once the screen is gone
    }

    /** MainActivity logs in to TVDB before the search bar can open this screen. */
    private static void loginTvdb()
    {
        // getAuth starts the login. The token field is then polled until it is set.
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        waitFor(() -> Tvdb.getInstance().authToken != null);
    }

    /** The root view of the search fragment on the pager's page. */
    private static View page(SearchActivity search, int position)
    {
        // Relies on the fragment manager listing the pager's fragments in page order, so the list
        // index equals the page position.
        return search.getSupportFragmentManager().getFragments().get(position).getView();
    }

    /** Types the text into the search bar of the action bar, as a user does. */
    private static void type(SearchActivity search, String text)
    {
        // With submit false, the text changes but no query is submitted, so the screen reacts as
        // it does to typing.
        searchView(search.getWindow().getDecorView()).setQuery(text, false);
    }

    /**
     * Searches the view tree depth first and returns the first SearchView found, or null if there
     * is none. type therefore needs the action bar to have built its SearchView.
     */
    private static SearchView searchView(View view)
    {
        if (view instanceof SearchView)
            return (SearchView) view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Measures and lays out the list at 1080×1920 so RecyclerView creates view holders.
     * findViewHolderForAdapterPosition only finds positions that were laid out.
     */
    private static View row(RecyclerView list, int position)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
