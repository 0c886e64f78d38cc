/*
 * Shows a row of series posters from a given list. Each holder asks the Tvdb singleton for its
 * series' poster URL and loads it with Glide. The holder remembers which series it shows, so a URL
 * that arrives after the row is rebound is ignored. Tapping a poster opens SeriesActivity for that
 * series.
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

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.List;

public class PosterSeriesAdapter extends
        RecyclerView.Adapter<PosterSeriesAdapter.PosterSeriesViewHolder> {

    /**
     * May be null. In that case getItemCount reports no items and onBindViewHolder is never
     * reached.
     */
    private final List<SmallSeries> mWatchedSeries;
    private Activity mActivity;

    /**
     *
     * @param activity an activity to load the glide into
     * @param watchedSeries a list of series to load posters for
     */
    public PosterSeriesAdapter(Activity activity, List<SmallSeries> watchedSeries) {
        mActivity = activity;
        mWatchedSeries = watchedSeries;
    }

    @NonNull
    @Override
    public PosterSeriesAdapter.PosterSeriesViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.poster_layout, parent, false);
        return new PosterSeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PosterSeriesViewHolder holder, int position) {
        holder.setPoster(mWatchedSeries.get(position));
    }

    @Override
    public int getItemCount() {
        if (mWatchedSeries == null) {
            return 0;
        }
        return mWatchedSeries.size();
    }

    public class PosterSeriesViewHolder extends RecyclerView.ViewHolder
            implements TvdbSeriesPosterCallback {

        View mView;
        ImageView mPosterView;
        /**
         * The series the row shows now. A poster that arrives for a series the row showed before is
         * not loaded.
         */
        String mSeriesID;

        PosterSeriesViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
            mPosterView = mView.findViewById(R.id.series_poster);
        }

        void setPoster(SmallSeries series) {
            mSeriesID = series.seriesID;
            // Requests an auth token when the singleton holds none, before the poster request is
            // made.
            if (Tvdb.getInstance().authToken == null) {
                Tvdb.getInstance().getAuth(mActivity);
            }

            // The URL comes back through getPoster on this holder, unless the row shows another
            // series by then.
            Tvdb.getInstance().getSeriesPoster(series.seriesID, url -> {
                // Drops poster URLs that arrive late. For example, if a row bound to series A is
                // rebound to B, then A's URL finds mSeriesID set to B and is ignored.
                if (series.seriesID.equals(mSeriesID)) {
                    getPoster(url);
                }
            });

            //Set the anonymous listener
            mPosterView.setOnClickListener(view -> {
                // The series id goes under the "series SeriesID" key.
                Intent intent = new Intent(mActivity, SeriesActivity.class);
                intent.putExtra("series SeriesID", series.seriesID);
                mActivity.startActivity(intent);
            });
        }

        @Override
        public void getPoster(String url) {
            // The default poster is shown until the URL's image has loaded.
            GlideApp.with(mActivity).load(url)
                    .placeholder(R.drawable.default_poster).into(mPosterView);
        }

    }
}
