/*
 * Lists a set of episodes inside ChooseSeriesActivity so the user can pick one, showing each row
 * as name, a padded season and episode code, and air date. A tap hands the episode to the
 * activity's choseEpisode, but only if the cached user's entry for the activity's mSeries already
 * records the episode's id as watched. Otherwise a dialog offers to mark it watched. Accepting
 * changes the shared CacheManager user in place, writes the user's whole series list to their
 * database document, and then chooses the episode.
 */
package com.dorreno.seriesly.adapters;

import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChooseSeriesActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.util.ArrayList;

public class ChooseEpisodeAdapter extends RecyclerView.Adapter<ChooseEpisodeAdapter.EpisodeViewHolder> {

    /**
     * Supplies mSeries, the series each tap is checked against, and receives the chosen episode
     * through choseEpisode.
     */
    private ChooseSeriesActivity mActivity;

    /**
     * Kept by reference, not copied, so getItemCount and onBindViewHolder see whatever the
     * caller's list holds at the time.
     */
    private ArrayList<Episode> mEpisodes;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    public ChooseEpisodeAdapter(
            ArrayList<Episode> episodes, ChooseSeriesActivity mActivity) {
        this.mActivity = mActivity;
        this.mEpisodes = episodes;

    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_episode_item_layout, parent, false);
        EpisodeViewHolder vh = new EpisodeViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        holder.addEpisodeInfo(mEpisodes.get(position));
    }

    @Override
    public int getItemCount() {
        return mEpisodes.size();
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {

        View mView;

        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        void addEpisodeInfo(Episode episode) {
            StringBuilder episodeNumberString = new StringBuilder();
            episodeNumberString.append("S");
            // Pads single-digit seasons with a zero: season 3 becomes "S03", season 12 stays
            // "S12".
            episodeNumberString.append(episode.airedSeason > 9 ? "" : "0");
            episodeNumberString.append(episode.airedSeason);
            episodeNumberString.append("E");
            // Same padding for episodes: episode 9 gives "E09", episode 10 gives "E10", so season
            // 3 episode 9 reads "S03E09".
            episodeNumberString.append(episode.airedEpisodeNumber <= 9 ? "0" : "");
            episodeNumberString.append(episode.airedEpisodeNumber);

            ((TextView) mView.findViewById(R.id.episode_name)).setText(episode.name);
            ((TextView) mView.findViewById(R.id.episode_number)).setText(episodeNumberString.toString());
            ((TextView) mView.findViewById(R.id.released_date)).setText(episode.firstAired);

            mView.setOnClickListener((v)->{
                User user = CacheManager.getInstance().user;
                // contains is checked before indexOf, so get never receives -1. The episode is
                // chosen directly only when its id is already in that entry's watchedEpisodes.
                if (user.series.contains(mActivity.mSeries) && user.series.get(user.series.indexOf(mActivity.mSeries)).watchedEpisodes.contains(episode.id)) {
                    mActivity.choseEpisode(episode);
                }
                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                    alertDialog.setTitle("You must watch the episode first");
                    alertDialog.setMessage("Would you like to mark it as watched?");
                    alertDialog.setPositiveButton("Yes", (dialog, which) -> {
                        if (user.series == null) {
                            user.series = new ArrayList<>();
                        }
                        // A series no longer followed is followed again, so the episode has a
                        // series entry to be marked in.
                        if (!user.series.contains(mActivity.mSeries)) {
                            user.series.add(new SmallSeries(mActivity.mSeries.seriesID, mActivity.mSeries.name));
                        }
                        // Safe to index here because the entry was either found by contains or was
                        // just added. This mutates the cached user that other screens read.
                        user.series.get(user.series.indexOf(mActivity.mSeries)).watchedEpisodes.add(episode.id);
                        // Replaces the stored "series" field of the signed-in user's document with
                        // the full local list. The write is not awaited, so the episode is chosen
                        // whatever the write's outcome.
                        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", user.series);
                        mActivity.choseEpisode(episode);
                    });
                    // Declining only closes the dialog. Nothing is marked and no episode is
                    // chosen.
                    alertDialog.setNegativeButton("No", (dialog, which) -> {
                    });
                    alertDialog.create().show();
                }
            });
        }

    }
}
