/*
 * Lists a series' episodes by season and lets the user mark all of them watched or unwatched.
 * onCreateView takes the series from the hosting SeriesActivity. updateInfo asks Tvdb for the
 * episodes with this fragment as the callback and shows a progress bar. getEpisodes then builds
 * the adapter and wires the watched-all button. Watched state lives in the cached user's
 * SmallSeries entry for this series. Each change edits that cached list, writes the whole series
 * list to the user's document and triggers the activity's post refresh. updateInfo needs the view
 * to exist, since it uses mRootView without a check.
 */
package com.dorreno.seriesly.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.adapters.SeasonsAdapter;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbGetEpisodesCallback;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;
import com.dorreno.seriesly.utils.RefreshSeriesPostsCallback;

import java.util.ArrayList;
import java.util.HashSet;

public class SeriesSeasonsFragment extends Fragment implements TvdbGetEpisodesCallback{

    private View mRootView;
    private Series mSeries;
    private ArrayList<ArrayList<Episode>> mEpisodes;
    private RecyclerView mRecyclerView;
    private SeasonsAdapter mSeasonsAdapter;
    private Button buttonWatchedAll;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    /**
     * Set in onCreateView, which runs before onStart calls it.
     */
    private RefreshSeriesPostsCallback mRefreshSeriesPostsCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_series_seasons, container, false);

        mRecyclerView = mRootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);

        Log.d("talporat", "onCreateView");
        // If the activity has no series yet, episodes load only when the activity later calls
        // updateInfo.
        mSeries = ((SeriesActivity) getActivity()).mSeries;

        mRefreshSeriesPostsCallback = () -> ((SeriesActivity)getActivity()).refreshSeriesPosts();
        if (mSeries != null) {
            updateInfo(mSeries);
        }

        return mRootView;
    }

    /**
     * Needs mSeasonsAdapter, so it runs only after getEpisodes has built it.
     */
    private void changeButton() {
        if (mSeasonsAdapter.isAllWatched()){
            changeToUnWatchedAllButton();
        } else{
            changeToWatchedAllButton();
        }
    }

    private void handleWatchedAllButton() {
        buttonWatchedAll = mRootView.findViewById(R.id.button_watched_all);

        changeButton();

        buttonWatchedAll.setOnClickListener(view -> {
            // Marking requires the series to be among the cached user's followed series. The probe
            // SmallSeries carries only the id and an empty string, so the match depends on how
            // SmallSeries defines equality.
            if (!CacheManager.getInstance().user.series.contains(new SmallSeries(mSeries.id, "")))
            {
                Toast.makeText(getActivity(), "You first need to follow the series", Toast.LENGTH_SHORT).show();
                return;
            }

            // The button's current label decides the action, so the label must stay in step with
            // the change-to methods below.
            if (buttonWatchedAll.getText().equals(getString(R.string.watched_all))) {
                setAllWatched();
                changeToUnWatchedAllButton();
            }
            else {
                setAllUnWatched();
                changeToWatchedAllButton();
            }
        });
    }

    private void changeToUnWatchedAllButton() {
        // Returns when detached, because getResources and getString need an attached context.
        if (getActivity() == null) return;

        buttonWatchedAll = mRootView.findViewById(R.id.button_watched_all);
        buttonWatchedAll.setTextColor(getResources().getColor(R.color.colorPrimary));
        buttonWatchedAll.setBackgroundResource(R.drawable.button_style);
        buttonWatchedAll.setText(getString(R.string.unwatched_all));
    }

    private void changeToWatchedAllButton() {
        if (getActivity() == null) return;

        buttonWatchedAll = mRootView.findViewById(R.id.button_watched_all);
        buttonWatchedAll.setTextColor(getResources().getColor(R.color.colorSecondaryText));
        buttonWatchedAll.setBackgroundResource(R.drawable.button_style_2);
        buttonWatchedAll.setText(getString(R.string.watched_all));
    }

    public void updateInfo(Series series) {
        Log.wtf("talporat", "updateInfo");

        if (series == null) {
            return;
        }

        Log.wtf("talporat", "updateInfo2");

        mSeries = series;

        // Results arrive in getEpisodes, which hides the progress bar again and shows the button.
        Tvdb.getInstance().getEpisodes(mSeries.id, this);

        mRootView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.button_watched_all).setVisibility(View.INVISIBLE);
    }

    /**
     * Also replayed from onStart with the cached episodes to rebuild the adapter and the button
     * state.
     */
    @Override
    public void getEpisodes(ArrayList<ArrayList<Episode>> episodes) {
        Log.wtf("talporat", "getEpisodes");
        mRootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        mRootView.findViewById(R.id.button_watched_all).setVisibility(View.VISIBLE);
        mEpisodes = episodes;
        mSeasonsAdapter = new SeasonsAdapter(getActivity(), mSeries, mEpisodes, mRefreshSeriesPostsCallback);
        mRecyclerView.setAdapter(mSeasonsAdapter);

        handleWatchedAllButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On restart, the adapter is rebuilt from episodes already fetched instead of being
        // fetched again.
        if (mEpisodes != null) {
            getEpisodes(mEpisodes);
        }
        mRefreshSeriesPostsCallback.refreshPosts();
    }

    private void setAllWatched() {
        User user = CacheManager.getInstance().user;

        // Builds a union: the ids already watched are kept and every fetched episode id is added,
        // with duplicates dropped. For example, watched [a, b] plus episodes a and c gives {a, b,
        // c}. The resulting list follows HashSet order.
        HashSet<String> watchedIds = new HashSet<>(user.series.get(user.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes);
        for (ArrayList<Episode> episodes : mEpisodes) {
            for (Episode episode : episodes) {
                watchedIds.add(episode.id);
            }
        }

        user.series.get(user.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes = new ArrayList<>(watchedIds);
        // Writes the entire series list into the "series" field of the user's document, not just
        // this entry.
        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", user.series);

        mRefreshSeriesPostsCallback.refreshPosts();
        mSeasonsAdapter.notifyDataSetChanged();
    }

    private void setAllUnWatched() {
        User user = CacheManager.getInstance().user;

        // Clears every watched id for this series, including ids not in the fetched episodes.
        user.series.get(user.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes = new ArrayList<>();

        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", user.series);

        mRefreshSeriesPostsCallback.refreshPosts();
        mSeasonsAdapter.notifyDataSetChanged();
    }

    public void unfollow() {
        // Resets the button label first, so a later tap means "watched all" again.
        changeToWatchedAllButton();

        User user = CacheManager.getInstance().user;

        // Removal uses the one-argument SmallSeries constructor and relies on equality, as the
        // lookups above do.
        user.series.remove(new SmallSeries(mSeries.id));

        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", user.series);


        mRefreshSeriesPostsCallback.refreshPosts();

        // The adapter is null if the episodes have not arrived yet.
        if (mSeasonsAdapter != null) {
            mSeasonsAdapter.notifyDataSetChanged();
        }


    }
}
