package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.ChooseEpisodeAdapter;
import com.dorreno.seriesly.adapters.ChooseSeasonAdapter;
import com.dorreno.seriesly.adapters.ChooseSeriesAdapter;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbGetEpisodesCallback;
import com.dorreno.seriesly.utils.ChooseSeriesCalback;

import java.util.ArrayList;

/**
 * <p>
 * Choose a series, season and episode to tag
 * </p>
*/
public class ChooseSeriesActivity extends AppCompatActivity implements TvdbGetEpisodesCallback, ChooseSeriesCalback {
    private RecyclerView mRecyclerView;
    private ArrayList<ArrayList<Episode>> mEpisodes;
    /**
     * -1 means no season is open; onBackPressed uses this and mSeries to decide which level Back
     * returns to.
     */
    private int mSeasonPosition = -1;
    public SmallSeries mSeries;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_series);
        mRecyclerView = findViewById(R.id.recycler_view);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setTitle("Choose a series to tag");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the app keeps the season or episode list that was open.
        if (mSeries != null)
            return;
        ChooseSeriesAdapter adapter = new ChooseSeriesAdapter(this, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void choseSeries(SmallSeries series) {
        mSeries = series; //save the series for return intent
        Tvdb.getInstance().getEpisodes(series.seriesID, this);
        // The series list is removed while episodes load, so it cannot be tapped again before
        // getEpisodes arrives.
        mRecyclerView.setAdapter(null);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    public void choseSeason(int position) {
        mSeasonPosition = position; //save position in case we pressed back
        // mEpisodes holds one list per season, in the same order the season adapter shows them. It
        // must already be filled by getEpisodes.
        ChooseEpisodeAdapter adapter = new ChooseEpisodeAdapter(mEpisodes.get(position), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
    }

    public void choseEpisode(Episode episode) {
        Intent intent = new Intent();
        // The caller reads the result under the "series" and "episode" keys.
        intent.putExtra("series", mSeries);
        intent.putExtra("episode", episode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void getEpisodes(ArrayList<ArrayList<Episode>> episodes) {
        // Back was pressed while the episodes loaded: the series list stays.
        if (mSeries == null)
            return;
        //get rid of progress bar
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

        //save episodes incase we pressed back
        mEpisodes = episodes;

        //create adapter. after that parent activity will be notified with the result
        ChooseSeasonAdapter adapter = new ChooseSeasonAdapter(episodes, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back steps up one level at a time: episode list to season list, then season list to
        // series list, and only then leaves the screen.
        if (mSeasonPosition != -1) {
            mSeasonPosition = -1; //reset so no loop
            // Going back to seasons fetches the episodes for mSeries again rather than reusing
            // mEpisodes.
            choseSeries(mSeries); //go back to seasons instead of whole screen
        } else if (mSeries != null) {
            mSeries = null;
            findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
            // Rebuilds the series adapter to show the series list again; the activity itself is
            // not restarted.
            onStart(); //go back to series choices instead of whole screen
        }else super.onBackPressed();
    }
}
