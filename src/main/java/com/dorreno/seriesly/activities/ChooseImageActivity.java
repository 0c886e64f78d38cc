/*
 * Runs a two-step image picker: the user chooses a series, then either a character image or a
 * fanart cover from it. The chosen item goes back to the caller as the activity result. An
 * "image_type" extra equal to "profile" selects characters; any other value, or no extra, selects
 * fanart. choseSeries starts the Tvdb request and shows progress, and getActors or getFanarts then
 * fills the list or shows the empty text. Back in the second step returns to the series list.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.ChooseActorAdapter;
import com.dorreno.seriesly.adapters.ChooseCoverAdapter;
import com.dorreno.seriesly.adapters.ChooseSeriesAdapter;
import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbGetFanartCallback;
import com.dorreno.seriesly.tvdb.TvdbSeriesActorsCallback;
import com.dorreno.seriesly.utils.ChooseActorCallback;
import com.dorreno.seriesly.utils.ChooseCoverCallback;
import com.dorreno.seriesly.utils.ChooseSeriesCalback;

import java.util.ArrayList;

public class ChooseImageActivity extends AppCompatActivity implements ChooseSeriesCalback, TvdbSeriesActorsCallback, ChooseActorCallback, TvdbGetFanartCallback, ChooseCoverCallback {

    private RecyclerView mRecyclerView;
    private SmallSeries mSeries;
    /**
     * true means the character step for a profile picture. It stays false, the fanart step, when
     * the extra is missing.
     */
    private boolean profileOrCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_actor_image);

        mRecyclerView = findViewById(R.id.recycler_view);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // A missing extras bundle or key throws here, and the empty catch leaves profileOrCover
        // false, so the screen falls back to fanart.
        try {
            profileOrCover = getIntent().getExtras().getString("image_type").equals("profile");
        } catch (Exception e) {
        }
    }

    /**
     * Resets the screen to the series list; onBackPressed also calls it to leave the second step.
     * Coming back to the app while in the second step keeps that step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mSeries != null)
            return;
        findViewById(R.id.no_actors_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        this.setTitle("Choose a series");
        // The activity is both context and selection callback, so a tap on a series reaches
        // choseSeries.
        ChooseSeriesAdapter chooseSeriesAdapter = new ChooseSeriesAdapter(this, this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(chooseSeriesAdapter);
    }

    @Override
    public void choseSeries(SmallSeries series) {
        // A non-null mSeries marks the second step. onStart and onBackPressed both branch on it.
        mSeries = series;
        if (profileOrCover) {
            Tvdb.getInstance().getActors(series.seriesID, this);

            // Emptying the list while the Tvdb request runs keeps series rows from being tapped
            // again.
            mRecyclerView.setAdapter(null);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            this.setTitle("Choose a character");
        } else {
            Tvdb.getInstance().getSeriesFanart(series.seriesID, this);
            mRecyclerView.setAdapter(null);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            this.setTitle("Choose a fanart");
        }
    }

    @Override
    public void getActors(ArrayList<Actor> actors) {
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        // A null list shows the no_actors text. getFanarts reuses the same view for a missing
        // fanart list.
        if(actors != null) {
            ChooseActorAdapter chooseActorAdapter = new ChooseActorAdapter(this, this, actors);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(chooseActorAdapter);
            findViewById(R.id.no_actors_text).setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.no_actors_text).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void getFanarts(ArrayList<String> fanart) {
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        if (fanart != null) {
            ChooseCoverAdapter chooseCoverAdapter = new ChooseCoverAdapter(this, this, fanart);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(chooseCoverAdapter);
            findViewById(R.id.no_actors_text).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.no_actors_text).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void choseActor(Actor actor) {
        // The Actor goes back under the key "actor"; choseCover below uses "cover" with the fanart
        // URL.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("actor", actor);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void choseCover(String url) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("cover", url);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Going back from the second step clears the series and calls onStart directly to rebuild
        // the series list, rather than closing the screen.
        if (mSeries != null) {
            mSeries = null;
            onStart();
        } else {
            super.onBackPressed();
        }
    }
}
