/*
 * Shows one row per inner list of episodes, labelled by that list's season number, and reports the
 * tapped row's index to ChooseSeriesActivity.choseSeason. Each inner list stands for a season, and
 * its first episode supplies the label.
 */
package com.dorreno.seriesly.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChooseSeriesActivity;
import com.dorreno.seriesly.classes.Episode;

import java.util.ArrayList;

public class ChooseSeasonAdapter extends RecyclerView.Adapter<ChooseSeasonAdapter.SeasonViewHolder> {

    private ChooseSeriesActivity mActivity;

    /**
     * Outer index is the row position; each inner list must hold at least one episode, since its
     * first element gives the label.
     */
    private ArrayList<ArrayList<Episode>> mEpisodes;

    public ChooseSeasonAdapter(
            ArrayList<ArrayList<Episode>> episodes, ChooseSeriesActivity mActivity) {
        this.mActivity = mActivity;
        this.mEpisodes = episodes;
    }

    @NonNull
    @Override
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_season_item_layout, parent, false);
        SeasonViewHolder vh = new SeasonViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        holder.addSeaonNumber(position);
    }

    @Override
    public int getItemCount() {
        return mEpisodes.size();
    }

    class SeasonViewHolder extends RecyclerView.ViewHolder {

        View mView;

        SeasonViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        void addSeaonNumber(int position) {

            // Reads the season from the first episode only: a list starting with season 0 shows
            // "Specials", one starting with season 4 shows "Season 4".
            int seasonNumber = (mEpisodes.get(position).get(0).airedSeason);
            if (seasonNumber == 0) {
                ((TextView) mView.findViewById(R.id.season_number)).setText("Specials");
            }
            else {
                ((TextView) mView.findViewById(R.id.season_number)).setText("Season " + seasonNumber);
            }


            // Passes the position captured at bind time, which the activity uses as an index into
            // the same outer list.
            mView.setOnClickListener((v)->{
                mActivity.choseSeason(position);
            });
        }

    }
}
