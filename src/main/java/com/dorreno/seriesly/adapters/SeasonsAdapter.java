package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SeasonActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.RefreshSeriesPostsCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One row per season. Each inner list holds the episodes of a single season.
 */
public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.SeasonViewHolder> {

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private ArrayList<ArrayList<Episode>> mEpisodes;
    private Activity mActivity;
    private Series mSeries;
    private RefreshSeriesPostsCallback mRefreshSeriesPostsCallback;

    /**
     * Returns true only if the series is followed and every episode id in every season is in its
     * watched list. Seasons of 10 and 8 episodes need all 18 ids. A followed series with no
     * episodes gives 0 == 0, which is true.
     */
    public boolean isAllWatched() {
        User user = CacheManager.getInstance().user;
        // Lookups rely on SmallSeries equality matching this probe, which is built from the series
        // id.
        boolean isSeriesFollowed = user.series.contains(new SmallSeries(mSeries.id, ""));
        if(isSeriesFollowed) {
            int watchedCount = 0;
            int totalCount = 0;
            for(int i = 0; i<mEpisodes.size(); i++) {
                // The same watched list is looked up again on every pass of the season loop.
                List<String> idList = user.series.get(user.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes;
                for(Episode ep : mEpisodes.get(i)) {
                    totalCount = totalCount + 1;
                    if(idList.contains(ep.id)){
                        watchedCount = watchedCount + 1;
                    }
                }
            }
            return watchedCount == totalCount;
        }

        return false;
    }

    public SeasonsAdapter(Activity activity, Series series, ArrayList<ArrayList<Episode>> episodes, RefreshSeriesPostsCallback refreshSeriesPostsCallback) {
        mEpisodes = episodes;
        mActivity = activity;
        mSeries = series;
        mRefreshSeriesPostsCallback = refreshSeriesPostsCallback;
    }

    @NonNull
    @Override
    public SeasonsAdapter.SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.season_item, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonsAdapter.SeasonViewHolder holder, int position) {
        holder.addSeasonInfo(mEpisodes.get(position));
    }

    @Override
    public int getItemCount() {
        return mEpisodes.size();
    }

    class SeasonViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ArrayList<Episode> mSeason;

        SeasonViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        void addSeasonInfo(final ArrayList<Episode> season) {
            mSeason = season;
            // Each season list must be non-empty, and its first episode decides the label. Season
            // 0 is shown as "Specials".
            if(season.get(0).airedSeason == 0) {
                ((TextView)mView.findViewById(R.id.season_number)).setText("Specials");
            }
            else {
                ((TextView)mView.findViewById(R.id.season_number)).setText("Season "+season.get(0).airedSeason);
            }

            // onclick on the layout opens the corresponding season activity
            mView.setOnClickListener(v -> {
                Intent intent = new Intent(mActivity, SeasonActivity.class);
                // Both are passed as Intent extras, so Episode and Series must be serializable.
                intent.putExtra("season", mSeason);
                intent.putExtra("series", mSeries);
                mActivity.startActivity(intent);
            });

            // CacheManager's user must be loaded before any row binds.
            User user = CacheManager.getInstance().user;
            // pre-decided the checkbox' and progress bar' states according to the watched and unwatched episodes
            int watchedCount = 0;
            if(user.series.contains(new SmallSeries(mSeries.id, ""))) {
                List<String> idList = user.series.get(user.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes;
                for (Episode ep : season) {
                    if (idList.contains(ep.id)) {
                        watchedCount = watchedCount + 1;
                    }
                }
            }
            ((TextView)mView.findViewById(R.id.watched_fraction)).setText(watchedCount+"/"+season.size());
            if(watchedCount == season.size()) {
                ((CheckBox)mView.findViewById(R.id.check_box)).setChecked(true);
            }
            else {
                ((CheckBox)mView.findViewById(R.id.check_box)).setChecked(false);
            }

            // this method is called whenever checkbox is clicked
            // it sets the episodes as watched or as unwatched according to check status
            mView.findViewById(R.id.check_box).setOnClickListener(v -> {

                // get user cached data instead of reading it from db, save db usage
                User localUser = CacheManager.getInstance().user;

                // Runs on every click, including the not-followed case, which returns early below.
                mRefreshSeriesPostsCallback.refreshPosts(); // posts are out of sync now

                // check status is now *CHECKED*,
                // so unwatched episodes from this season should be marked *WATCHED*
                if(((CheckBox)v).isChecked()) {
                    // The click has already toggled the box. For a series that is not followed it
                    // is reset to unchecked.
                    if(!localUser.series.contains(new SmallSeries(mSeries.id, ""))) {
                        Toast.makeText(mActivity, "You first need to follow the series", Toast.LENGTH_SHORT).show();
                        ((CheckBox)v).setChecked(false);
                        return;
                    } else {
                        //add all the episode's ids to the local user's watched episodes list
                        HashSet<String> idSet = new HashSet<>(localUser.series.get(localUser.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes);
                        for(Episode ep : season) {
                            idSet.add(ep.id);
                        }

                        // sets local user's array of watched episodes for this series to the array calculated above
                        localUser.series.get(localUser.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes =
                                new ArrayList<>(idSet);

                        // sets the progress bar to 100% and sets appropriate progress text
                        ((ProgressBar)mView.findViewById(R.id.progress_bar)).setProgress(100);
                        ((TextView)mView.findViewById(R.id.watched_fraction)).setText(season.size()+"/"+season.size());
                    }
                }

                // check status is now *UNCHECKED*,
                // so watched episodes from this season should be marked *UNWATCHED*
                else {
                    // In both branches, a series that is not followed always ends unchecked.
                    if(!localUser.series.contains(new SmallSeries(mSeries.id, ""))) {
                        Toast.makeText(mActivity, "You first need to follow the series", Toast.LENGTH_SHORT).show();
                        ((CheckBox)v).setChecked(false);
                        return;
                    }
                    else {
                        //remove all the episode's ids from the local user's watched episodes list
                        HashSet<String> idSet = new HashSet<>(localUser.series.get(localUser.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes);
                        for(Episode ep : season) {
                            idSet.remove(ep.id);
                        }

                        // sets local user's array of watched episodes for this series to the array calculated above
                        localUser.series.get(localUser.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes =
                                new ArrayList<>(idSet);

                        // sets the progress bar to 0% and sets appropriate progress text
                        ((ProgressBar)mView.findViewById(R.id.progress_bar)).setProgress(0);
                        ((TextView)mView.findViewById(R.id.watched_fraction)).setText("0/"+season.size());

                    }
                }

                // updates user's data in the database
                FirebaseUtils.getDatabaseUsersRef()
                        .document(mAuth.getUid())
                        .update("series", localUser.series);
            });

            // set the progress bar according to the user's watched episodes for this season
            ((ProgressBar)mView.findViewById(R.id.progress_bar)).setProgress(watchedCount*100/season.size());
        }
    }
}
