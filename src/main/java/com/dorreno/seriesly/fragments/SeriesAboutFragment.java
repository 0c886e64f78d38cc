/*
 * Shows a series' network, rating, genres and overview, and a horizontal strip of its actors.
 * updateInfo stores the series in mSeries and fills the views; onCreateView refills them from a
 * series already stored. Actors are requested from the Tvdb singleton and come back through the
 * getActors callback, which installs a fresh adapter. Two buttons open the series' IMDb and
 * TheTVDB pages through ACTION_VIEW intents.
 */
package com.dorreno.seriesly.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.ActorsAdapter;
import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesActorsCallback;

import java.util.ArrayList;

/**
 * Fragment to show general information and actors of a series
 */
public class SeriesAboutFragment extends Fragment implements TvdbSeriesActorsCallback {

  private RecyclerView mActorsRecyclerView;
  private ActorsAdapter mActorsAdapter;
  private View mRootView;
  private Series mSeries;

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_series_about, container,
        false);

    mActorsRecyclerView = mRootView.findViewById(R.id.recycler_view);
    mActorsRecyclerView.setNestedScrollingEnabled(true);
    mActorsRecyclerView.setLayoutManager(
        new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
    );
    mActorsRecyclerView.setHasFixedSize(true);
    mActorsRecyclerView.setItemViewCacheSize(20);
    mActorsRecyclerView.setScrollBarSize(20);
    mActorsRecyclerView.setHasFixedSize(true);

    // When an earlier updateInfo already stored a series, the new view is filled from it right
    // away.
    if (mSeries != null) {
      updateInfo(mSeries);
    }

    return mRootView;
  }

  /**
   * Reads views from mRootView, so it needs onCreateView to have run first.
   */
  public void updateInfo(Series series) {
    mSeries = series;
    TextView networkView = mRootView.findViewById(R.id.network);
    // A network N and rating R display as N, tab, space, a filled circle, tab, space, R.
    String visibleText = series.network + "\t \u25CF\t " + series.rating;
    networkView.setText(visibleText);

    // For example, genres Drama and Crime become "Drama, Crime".
    String joinedGenres = TextUtils.join(", ", series.genres);
    TextView genresView = mRootView.findViewById(R.id.genres);
    genresView.setText(joinedGenres);

    TextView overviewView = mRootView.findViewById(R.id.overview);
    overviewView.setText(series.overview);

    Tvdb tvdb = Tvdb.getInstance();
    // Each call requests the actor list again; the answer arrives later through getActors.
    tvdb.getActors(mSeries.id, this);

    // The click handlers read mSeries when clicked, so they always open the most recently stored
    // series.
    setButtonsToDBs();
  }

  private void setButtonsToDBs() {
    Button imdbButton = mRootView.findViewById(R.id.imdb_button);
    Button tvdbButton = mRootView.findViewById(R.id.tvdb_button);

    imdbButton.setOnClickListener((View view) -> {
          Toast.makeText(getActivity(), "Opening IMDB", Toast.LENGTH_SHORT).show();
          // The IMDb page is addressed by the series' imdbId, while the TheTVDB link below uses
          // the series' own id.
          String url = "https://www.imdb.com/title/" + mSeries.imdbId;
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
        }
    );

    tvdbButton.setOnClickListener((View view) -> {
          Toast.makeText(getActivity(), "Opening Tvdb", Toast.LENGTH_SHORT).show();
          String url = "https://www.thetvdb.com/?tab=series&id=" + mSeries.id;
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
        }
    );
  }

  /**
   * Callback from Tvdb with the actors of the requested series; each call replaces the adapter
   * rather than updating the old one.
   */
  @Override
  public void getActors(ArrayList<Actor> actors) {
    mActorsAdapter = new ActorsAdapter(getActivity(), actors);
    mActorsRecyclerView.setAdapter(mActorsAdapter);
  }
}
