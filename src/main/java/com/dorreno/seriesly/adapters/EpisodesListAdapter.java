/*
 * Lists a series' episodes, each row with name, padded season and episode code, air date, and a
 * checkbox for watched state. The checkbox mirrors the cached user's watched list in the entry
 * found by looking up a SmallSeries built from the series id and an empty name. Clicking the
 * checkbox adds or removes the episode id in that cached entry and writes the user's whole series
 * list to their database document. Clicking the row opens EpisodeActivity for the episode. If the
 * series is not followed, the checkbox is reset and a toast asks the user to follow first.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EpisodeActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.util.ArrayList;

public class EpisodesListAdapter extends RecyclerView.Adapter<EpisodesListAdapter.EpisodeViewHolder> {

    /**
     * Series whose id locates the user's followed entry for every checkbox read and write.
     */
    private Series mSeries;

    private Activity mActivity;

    private ArrayList<Episode> mEpisodes;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    public EpisodesListAdapter(
            Activity activity, Series series, ArrayList<Episode> episodes) {
        this.mEpisodes = episodes;
        this.mActivity = activity;
        this.mSeries = series;

    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_item, parent, false);
        EpisodeViewHolder vh = new EpisodeViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        holder.addSeasonInfo(mEpisodes.get(position));
    }

    @Override
    public int getItemCount() {
        return mEpisodes.size();
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {

        View mView;
        /**
         * Episode currently bound, read by both click listeners at click time.
         */
        Episode mEpisode;

        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * Sets the box only when the series is followed; otherwise the box keeps whatever state it
         * already had.
         */
        private void toggleCheckbox() {
            User user = CacheManager.getInstance().user;
            if (user.series.contains(new SmallSeries(mSeries.id, ""))) {
                if (user.series.get(user.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes.contains(mEpisode.id)) {
                    CheckBox c = mView.findViewById(R.id.checkBox);
                    c.setChecked(true);
                } else {
                    CheckBox c = mView.findViewById(R.id.checkBox);
                    c.setChecked(false);
                }
            }
        }



        void addSeasonInfo(Episode episode) {
            mEpisode = episode;
            StringBuilder episodeNumberString = new StringBuilder();
            episodeNumberString.append("S");
            // Season 7 becomes "S07", season 10 stays "S10".
            episodeNumberString.append(episode.airedSeason > 9 ? "" : "0");
            episodeNumberString.append(episode.airedSeason);
            episodeNumberString.append("E");
            // Episode 5 gives "E05" and episode 23 gives "E23", so season 7 episode 5 reads
            // "S07E05".
            episodeNumberString.append(episode.airedEpisodeNumber <= 9 ? "0" : "");
            episodeNumberString.append(episode.airedEpisodeNumber);

            ((TextView) mView.findViewById(R.id.episode_name)).setText(episode.name);
            ((TextView) mView.findViewById(R.id.episode_number)).setText(episodeNumberString.toString());
            ((TextView) mView.findViewById(R.id.released_date)).setText(episode.firstAired);


            // Captured at bind time; the follow check in the checkbox listener reads this object,
            // while the updates use localUser fetched at click time.
            User user = CacheManager.getInstance().user;

            toggleCheckbox();

            mView.setOnClickListener((v) -> {
                Intent intent = new Intent(mActivity, EpisodeActivity.class);
                // putExtra accepts the Episode only because it is Serializable or Parcelable;
                // EpisodeActivity reads it back under the key "episode".
                intent.putExtra("episode", mEpisode);
                mActivity.startActivity(intent);

            });

            // A click listener rather than a checked-change listener, so the setChecked calls in
            // toggleCheckbox and below never trigger a database write.
            mView.findViewById(R.id.checkBox).setOnClickListener((v) -> {
                User localUser = CacheManager.getInstance().user;

                if (localUser.series == null) {
                    localUser.series = new ArrayList<>();
                }
                if (!user.series.contains(new SmallSeries(mSeries.id, ""))) {
                    ((CheckBox) v).setChecked(false);
                    Toast.makeText(mActivity, "You first need to follow the series", Toast.LENGTH_SHORT).show();
                } else {
                    // After a click, isChecked holds the new state: checked means the episode was
                    // just marked watched, unchecked means it was just cleared.
                    if (((CheckBox) v).isChecked()) {

                        localUser.series.get(localUser.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes.add(mEpisode.id);
                    } else {
                        localUser.series.get(localUser.series.indexOf(new SmallSeries(mSeries.id, ""))).watchedEpisodes.remove(mEpisode.id);
                    }
                    // Overwrites the user document's "series" field with the full local list,
                    // without waiting for or checking the result.
                    FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", localUser.series);
                }
            });


        }

    }
}
