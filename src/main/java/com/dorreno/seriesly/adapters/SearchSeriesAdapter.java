/*
 * Holds series search results for a list on the activity passed in. updateAdapter stores the query
 * and hands it, together with this adapter, to the Tvdb singleton. setNewSeriesSearchResult stores
 * a result list, hides the activity's progress bar, shows a no-results message when the list is
 * empty, and refreshes the rows. Each row sets the series name, loads its poster asynchronously
 * and drops posters for series it no longer shows, and opens SeriesActivity for a result when the
 * row is tapped.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.ArrayList;

public class SearchSeriesAdapter extends RecyclerView.Adapter<SearchSeriesAdapter.SearchResultViewHolder> {

    private Activity mActivity;
    private ArrayList<Series> mSeries;
    private String mQuery;

    public SearchSeriesAdapter(Activity activity) {
        mActivity = activity;
        mQuery = "";
    }

    /**
     * The adapter itself is passed to the search. The list only changes when
     * setNewSeriesSearchResult is called.
     */
    public void updateAdapter(String query) {
        mQuery = query;
        Tvdb.getInstance().searchSeries(mQuery, this);
    }

    @NonNull
    @Override
    public SearchSeriesAdapter.SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.series_search_result_layout, parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        // mSeries is non-null here, because getItemCount returns 0 while it is null.
        holder.addSeriesInfo(mSeries.get(position));

    }

    @Override
    public int getItemCount() {
        if(mSeries == null) {
            return 0;
        }
        return mSeries.size();
    }

    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements TvdbSeriesPosterCallback {

        View mView;
        String mSeriesID;

        SearchResultViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
            // Clears any Glide request on the poster view when the holder is created.
            GlideApp.with(mActivity).clear((ImageView)mView.findViewById(R.id.series_image));
        }

        void addSeriesInfo(final Series series) {
            ((TextView)mView.findViewById(R.id.series_name)).setText(series.name);

            //download poster for this series asynchronously; it is dropped if the row shows
            //another series by the time it arrives
            mSeriesID = series.id;
            Tvdb.getInstance().getSeriesPoster(series.id, url -> {
                if (series.id.equals(mSeriesID)) {
                    getPoster(url);
                }
            });

            //click listener to open series activity
            mView.findViewById(R.id.series_result_holder).setOnClickListener(v -> {
                Intent intent = new Intent(mActivity, SeriesActivity.class);
                intent.putExtra("series SeriesID", series.id);
                // The extra's key marks that SeriesActivity was opened from search. Its value is
                // empty.
                intent.putExtra("FROM SearchActivity", "");

                // Opened with request code 1, so any result goes back to mActivity.
                mActivity.startActivityForResult(intent, 1);
            });

        }

        @Override
        public void getPoster(String url) {
            // Clears the earlier Glide request on this view before starting the new one.
            GlideApp.with(mActivity).clear((ImageView)mView.findViewById(R.id.series_image));
            GlideApp.with(mActivity).load(url)
                    .placeholder(R.drawable.default_poster)
                    .into((ImageView)mView.findViewById(R.id.series_image));

        }
    }

    /**
     * Called with search results. The progress bar and no-results views are looked up on the
     * activity, so its layout must contain both; once the screen is closed they are gone.
     */
    public void setNewSeriesSearchResult(ArrayList<Series> series) {
        // Stored before the destroyed check, so the list is kept even when the views can't be
        // updated.
        mSeries =  series;
        if (mActivity.isDestroyed()) {
            return;
        }
        // Hidden once results arrive, whether or not any were found.
        mActivity.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        if(series == null || series.isEmpty()) {
            mActivity.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            ((TextView)mActivity.findViewById(R.id.no_results)).setText(R.string.no_series);
        }
        // Refreshes every row after the list is replaced.
        notifyDataSetChanged();
    }
}
