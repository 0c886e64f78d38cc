/*
 * Shows one episode's details (a season and episode code, the air date and the overview), buttons
 * that open the episode on IMDb and TheTVDB, and a button that toggles whether the logged-in user
 * watched it. The episode may be set before the view exists: setEpisode stores it, and
 * onCreateView replays it. Watched state is read from the cached user's followed series. Changes
 * are written back by updating that user's series field in Firestore, after which the host
 * EpisodeActivity is asked to refresh its posts and watchers. The button label doubles as its
 * state and names the action still available.
 */
package com.dorreno.seriesly.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EpisodeActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;

public class EpisodeAboutFragment extends Fragment {
    private Episode mEpisode;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private View mRootView;
    private Button mButtonWatched;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_episode_about, container, false);

        if(mEpisode != null) {
            setEpisode(mEpisode);
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mEpisode != null) {
            changeButton();
        }
    }

    public void setEpisode(Episode episode) {
        mEpisode = episode;

        if(mRootView == null) {    // wait for view creation
            return;
        }

        handleWatchedButton();

        // Builds a code such as S03E12 from season 3 and episode 12. Values of 9 or less get a
        // leading zero, and 10 or more are used as they are.
        String airing = "";
        airing += "S";
        if(mEpisode.airedSeason <= 9) {  // add zero
            airing += "0";
        }
        airing += mEpisode.airedSeason;
        airing += "E";
        if(mEpisode.airedEpisodeNumber <= 9) {  // add zero
            airing += "0";
        }
        airing += mEpisode.airedEpisodeNumber;

        TextView episodeInfo = mRootView.findViewById(R.id.episode_info);
        // The code and the air date are joined by a tab, a bullet and a tab.
        episodeInfo.setText(airing + "\t●\t " + mEpisode.firstAired);

        // Compares against the literal text "null", which shows the placeholder string. Any other
        // value is shown as it is.
        if(mEpisode.overview.equals("null"))
            ((TextView)mRootView.findViewById(R.id.overview)).setText(getString(R.string.no_overview));
        else
            ((TextView)mRootView.findViewById(R.id.overview)).setText(mEpisode.overview);

        setButtonsToDBs();
    }

    private void setButtonsToDBs() {
        Button imdb_button = mRootView.findViewById(R.id.imdb_button);
        Button tvdb_button = mRootView.findViewById(R.id.tvdb_button);

        imdb_button.setOnClickListener(v -> {
            Toast.makeText(getActivity(), "Opening IMDB", Toast.LENGTH_SHORT).show();

            String url = "https://www.imdb.com/title/" + mEpisode.imdbId;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            startActivity(i);
        });

        tvdb_button.setOnClickListener(v -> {
            Toast.makeText(getActivity(),"Opening Tvdb",Toast.LENGTH_SHORT).show();

            String url = "http://thetvdb.com/?tab=episode&seriesid=" + mEpisode.seriesID + "&id=" + mEpisode.id;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            startActivity(i);
        });
    }

    /**
     * Finds the user's entry for this series with a probe SmallSeries built from the series id and
     * an empty string, then checks that entry's watched list for the episode id. Returns false and
     * logs when the series isn't followed.
     */
    private boolean isEpisodeWatchedByUser() {
        String seriesID = mEpisode.seriesID;
        User user = CacheManager.getInstance().user;

        if (user.series.contains(new SmallSeries(seriesID, ""))) {
            return user.series.get(user.series.indexOf(new SmallSeries(seriesID, ""))).watchedEpisodes.contains(mEpisode.id);
        }
        else {
            DebugUtils.logWithTAGGuy("isWatchedByUser failed");
            return false;
        }
    }

    /**
     * Shows the look for an episode already watched, where the button offers to unmark it. Returns
     * early when detached, because getResources and getString need an attached fragment.
     */
    private void changeToUnWatchedButton() {
        if(getActivity() == null) {    // fragment isn't attached to activity
            return;
        }

        mButtonWatched = mRootView.findViewById(R.id.button_watched);

        mButtonWatched.setTextColor(getResources().getColor(R.color.colorPrimary));
        mButtonWatched.setBackgroundResource(R.drawable.button_style);
        mButtonWatched.setText(getString(R.string.unwatched));
    }

    private void changeToWatchedButton() {
        if(getActivity() == null) {    // fragment isn't attached to activity
            return;
        }

        mButtonWatched = mRootView.findViewById(R.id.button_watched);

        mButtonWatched.setTextColor(getResources().getColor(R.color.colorSecondaryText));
        mButtonWatched.setBackgroundResource(R.drawable.button_style_2);
        mButtonWatched.setText(getString(R.string.watched));
    }

    /**
     * Watched episodes get the unwatched label and unwatched episodes the watched label, so the
     * label always names the opposite state.
     */
    private void changeButton() {
        if (isEpisodeWatchedByUser()) {
            changeToUnWatchedButton();
        } else {
            changeToWatchedButton();
        }
    }

    private void handleWatchedButton() {
        mButtonWatched = mRootView.findViewById(R.id.button_watched);

        changeButton();

        // Clicks are refused until the series is followed. After that, the current label picks the
        // action: the watched label marks the episode watched, any other label unmarks it, and the
        // label then flips.
        mButtonWatched.setOnClickListener(view -> {
            User user = CacheManager.getInstance().user;
            String seriesID = mEpisode.seriesID;

            if (!user.series.contains(new SmallSeries(seriesID, ""))) {
                Toast.makeText(getActivity(),"You first need to follow the series",Toast.LENGTH_SHORT).show();
            }
            else {
                if(mButtonWatched.getText().equals(getString(R.string.watched))) {
                    setWatched();

                    changeToUnWatchedButton();
                } else {
                    setUnWatched();

                    changeToWatchedButton();
                }
            }
        });
    }

    /**
     * Adds the episode id to the cached series entry and writes the user's whole series list to
     * Firestore. The write isn't awaited, so the activity refreshes run at once. The series must
     * be followed, which the click handler checks, and the host must be an EpisodeActivity for the
     * casts.
     */
    private void setWatched() {
        User user = CacheManager.getInstance().user;
        String seriesID = mEpisode.seriesID;

        user.series.get(user.series.indexOf(new SmallSeries(seriesID, ""))).watchedEpisodes.add(mEpisode.id);
        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", user.series);
        ((EpisodeActivity) getActivity()).refreshEpisodePosts();
        ((EpisodeActivity) getActivity()).refreshWhoWatched();
    }

    /**
     * Mirrors setWatched: removes the episode id from the cached entry, writes the whole series
     * list and asks the host to refresh.
     */
    private void setUnWatched() {
        User user = CacheManager.getInstance().user;
        String seriesID = mEpisode.seriesID;

        user.series.get(user.series.indexOf(new SmallSeries(seriesID, ""))).watchedEpisodes.remove(mEpisode.id);
        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).update("series", user.series);
        ((EpisodeActivity) getActivity()).refreshEpisodePosts();
        ((EpisodeActivity) getActivity()).refreshWhoWatched();
    }
}
