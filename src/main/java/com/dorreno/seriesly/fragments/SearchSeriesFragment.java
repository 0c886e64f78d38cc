/*
 * Hosts series search. The list's SearchSeriesAdapter is seeded with an empty query when the view
 * is created, and every text change in the toolbar SearchView is passed to its updateAdapter.
 * Before each update the fragment shows the progress bar and hides the no-results view.
 * mProgressBar is public, so it can be reached from outside this class.
 */
package com.dorreno.seriesly.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.SearchSeriesAdapter;
import com.dorreno.seriesly.tvdb.Tvdb;

/**
 * Fragment to contain functions for searching series in a dataset.
 */
public class SearchSeriesFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private SearchSeriesAdapter mSearchSeriesAdapter;
    public ProgressBar mProgressBar;
    private SearchView searchView;
    private View mRootView;
    private Tvdb tvdb;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search, container, false);
        setHasOptionsMenu(true);
        tvdb = Tvdb.getInstance();
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mRecyclerView = mRootView.findViewById(R.id.recycler_view);
        mSearchSeriesAdapter = new SearchSeriesAdapter(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mSearchSeriesAdapter);
        mSearchSeriesAdapter.updateAdapter("");
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The framework's search_plate ID is not in the public R class, so it is looked up by name
        // at runtime; making it transparent removes the plate's background.
        int plateId = getResources().getIdentifier("android:id/search_plate", null, null);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint("Search Series ...");
        ViewGroup searchPlate = searchView.findViewById(plateId);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling; results
                // already follow every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke starts a new update with the full current text.
                mProgressBar.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.no_results).setVisibility(View.INVISIBLE);
                mSearchSeriesAdapter.updateAdapter(s);
                return false;
            }
        });
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (searchView != null) {
            Log.wtf("dev_onDestroyOptionsMenu", "series " + searchView.getQuery());
        }
        if (searchView != null && !searchView.getQuery().toString().isEmpty()) {
            searchView.setIconified(true);
        }
    }
}
