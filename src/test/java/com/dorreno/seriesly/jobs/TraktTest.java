/*
 * Checks Trakt.searchSeries end to end by signing in, fetching the TVDB and Trakt tokens, and
 * running two searches into a SearchSeriesAdapter bound to a RecyclerView on SearchActivity. The
 * screen's progress bar is the finish signal: the test shows it before each search and waits until
 * the search hides it again.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SearchActivity;
import com.dorreno.seriesly.adapters.SearchSeriesAdapter;
import com.dorreno.seriesly.tvdb.Trakt;
import com.dorreno.seriesly.tvdb.Tvdb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Trakt.searchSeries hands the shows, with their TVDB ids, to a SearchSeriesAdapter. */
public class TraktTest extends AppTest
{
    @Test
    public void searchGivesShowsWithTvdbIds()
    {
        signIn(signUp("Trakter"));
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        waitFor(() -> Tvdb.getInstance().authToken != null);
        Trakt.getInstance().getAuth(RuntimeEnvironment.getApplication());
        SearchActivity search = start(SearchActivity.class, new Intent());
        View progress = search.findViewById(R.id.progress_bar);
        // Waits for the screen's own startup load to end, so that load cannot hide the bar in the
        // middle of the test's first search.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        SearchSeriesAdapter adapter = new SearchSeriesAdapter(search);
        RecyclerView list = new RecyclerView(search);
        list.setLayoutManager(new LinearLayoutManager(search));
        list.setAdapter(adapter);

        progress.setVisibility(View.VISIBLE);
        Trakt.getInstance().searchSeries("orbit lane", adapter);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(1, adapter.getItemCount());
        // RecyclerView makes view holders only when measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Orbit Lane", ((TextView) row.findViewById(R.id.series_name)).getText().toString());
        row.performClick();
        // The clicked row opens a screen whose extra carries the show's TVDB id as a string.
        assertEquals("300300", nextScreen(search).getStringExtra("series SeriesID"));

        progress.setVisibility(View.VISIBLE);
        Trakt.getInstance().searchSeries("no such show", adapter);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(0, adapter.getItemCount());
        assertEquals("No series found", ((TextView) search.findViewById(R.id.no_results)).getText().toString());
    }
}
