/*
 * RecyclerView adapter over a list of fanart URL strings. Each row is a single ImageView that
 * Glide fills from its URL, and a tap passes that URL back through ChooseCoverCallback. The list
 * is stored as given.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.utils.ChooseCoverCallback;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.List;

/**
 * Lists a series' fanart images by URL. A tap hands the URL to the ChooseCoverCallback.
 */
public class ChooseCoverAdapter extends RecyclerView.Adapter<ChooseCoverAdapter.ChooseCoverViewHolder> {

    private Activity mActivity;
    private ChooseCoverCallback mCallback;
    private List<String> mFanarts;

    public ChooseCoverAdapter(Activity activity, ChooseCoverCallback callback, List<String> fanarts) {
        mActivity = activity;
        mCallback = callback;
        mFanarts = fanarts;
    }

    @NonNull
    @Override
    public ChooseCoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.choose_cover_item_layout, parent, false);
        return new ChooseCoverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChooseCoverViewHolder holder, int position) {
        holder.setCover(mFanarts.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        if (mFanarts == null) {
            return 0;
        }
        return mFanarts.size();
    }

    public class ChooseCoverViewHolder extends RecyclerView.ViewHolder {
        ImageView mCoverView;

        ChooseCoverViewHolder(@NonNull View itemView) {
            super(itemView);
            mCoverView = itemView.findViewById(R.id.cover_image);
        }

        void setCover(String url) {
            // default_cover shows while the image loads; no separate error image is set.
            GlideApp.with(mActivity)
                    .load(url)
                    .placeholder(R.drawable.default_cover)
                    .into(mCoverView);

            // Replaced on each bind, so a recycled view reports the URL it now shows.
            mCoverView.setOnClickListener(v -> mCallback.choseCover(url));
        }
    }
}
