/*
 * Shows the series the cached user follows as rows with a name and a poster, and reports a tapped
 * row's SmallSeries to a ChooseSeriesCalback. The constructor copies the user's list once, so
 * later follows or unfollows do not appear in this adapter. Each bind starts an asynchronous
 * poster lookup through Tvdb. The result is drawn with Glide only if the row still shows the same
 * series when the URL arrives.
 */
package com.dorreno.seriesly.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.ChooseSeriesCalback;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class ChooseSeriesAdapter extends RecyclerView.Adapter<ChooseSeriesAdapter.SearchResultViewHolder> {

    /**
     * Receiver of choseSeries for a tapped row; any implementer of ChooseSeriesCalback works, not
     * only an activity.
     */
    private ChooseSeriesCalback mActivity;

    /**
     * Context handed to Glide when posters load.
     */
    private Context mContext;

    private List<SmallSeries> mSeries;

    public ChooseSeriesAdapter(
            ChooseSeriesCalback activity, Context context) {
        this.mActivity = activity;
        CacheManager cm = CacheManager.getInstance();
        // A new ArrayList, so this adapter's rows stay fixed even if the cached user's series list
        // changes afterwards.
        mSeries = new ArrayList<>(cm.user.series);
        this.mContext = context;
    }

    @NonNull
    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_search_result_layout, parent, false);
        SearchResultViewHolder vh = new SearchResultViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        holder.addSeriesInfo(mSeries.get(position));
    }

    @Override
    public int getItemCount() {
        if (mSeries == null) {
            return 0;
        }
        return mSeries.size();
    }


    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements TvdbSeriesPosterCallback {
        View mView;
        /**
         * Id of the series this holder was last bound to, compared against each poster result so a
         * late reply for an earlier binding is dropped.
         */
        String mSeriesID;

        SearchResultViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        void addSeriesInfo(SmallSeries series) {
            ((TextView) mView.findViewById(R.id.series_name)).setText(series.name);
            // The poster URL arrives through getPoster on this holder, unless the row shows
            // another series by then.
            mSeriesID = series.seriesID;
            Tvdb.getInstance().getSeriesPoster(series.seriesID, url -> {
                if (series.seriesID.equals(mSeriesID)) {
                    getPoster(url);
                }
            });

            mView.findViewById(R.id.series_result_holder).setOnClickListener((v) -> {
                // The listener is replaced on every bind, so a recycled row always reports the
                // series it currently shows.
                mActivity.choseSeries(series);
            });
        }

        @Override
        public void getPoster(String posterUrl) {
            // Shows default_poster until the URL's image arrives; mContext comes from the
            // adapter's constructor, not from this row's view.
            GlideApp.with(mContext)
                    .load(posterUrl)
                    .placeholder(R.drawable.default_poster)
                    .into(((ImageView) mView.findViewById(R.id.series_image)));
        }
    }
}
