/*
 * Shows the episodes of one season in a vertical list. The episode list and the series come in
 * through the starting intent as Serializable extras. The action bar title is taken from the first
 * episode's season number. An EpisodesListAdapter built in onCreate fills the RecyclerView, and
 * onStart asks it to rebind so the rows show current data whenever the screen becomes visible.
 */
package com.dorreno.seriesly.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.EpisodesListAdapter;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;

import java.util.ArrayList;

public class SeasonActivity extends AppCompatActivity
{
    /*****       FIELDS       *****/

    //ui
    private RecyclerView mRecyclerView;
    /**
     * Built in onCreate; onStart rebinds it, so it must stay a field rather than a local.
     */
    private EpisodesListAdapter mEpisodesListAdapter;

    //data
    private Series mSeries;


    /*****     LIFECYCLE      *****/

    @Override
    protected void onStart()
    {
        super.onStart();

        // The null check lets onStart skip the rebind if the adapter has not been built yet.
        if (mEpisodesListAdapter != null)
            mEpisodesListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season);
        
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //episodesList is passed in the intent as Serializable
        ArrayList<Episode> episodesList = (ArrayList<Episode>) getIntent()
                .getSerializableExtra("season");
        mSeries = (Series) getIntent().getSerializableExtra("series");

        //setting action bar title as season title
        if (episodesList != null && episodesList.size() > 0)
        {
            // The title comes from the first episode only, so the list is expected to hold one
            // season. Season 0 is titled "Specials"; for example, airedSeason 3 gives "Season 3".
            // An empty or missing list leaves the default title.
            if (episodesList.get(0).airedSeason == 0)
                setTitle("Specials");

            else
                setTitle("Season " + episodesList.get(0).airedSeason);
        }

        //initializing adapter for rv of episodes
        mEpisodesListAdapter = new EpisodesListAdapter(this,
                mSeries, episodesList);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mEpisodesListAdapter);
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));
        mRecyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound, so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);

        // 0xFF000000 is ARGB with full alpha, which gives an opaque black bar.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF000000));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow enabled above only closes this screen; it does not build a new parent
        // activity.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
