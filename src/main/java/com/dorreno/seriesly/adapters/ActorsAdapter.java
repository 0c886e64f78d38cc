/*
 * RecyclerView adapter over a list of Actor supplied by the caller. Each row is inflated from
 * actor_item_layout and filled by the holder's setActor, which sets the name and role texts and
 * has Glide load the picture. The list reference is stored as given, so later changes to it show
 * only after the adapter is notified.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.List;

/**
 * Shows each actor of a series with the character image, the actor's name and the role.
 */
public class ActorsAdapter extends RecyclerView.Adapter<ActorsAdapter.ActorViewHolder> {

    /**
     * Passed to GlideApp.with, which ties the image loads to this activity's lifecycle.
     */
    private Activity mActivity;
    private List<Actor> mActors;

    public ActorsAdapter(Activity activity, List<Actor> actors) {
        mActivity = activity;
        mActors = actors;
    }

    @NonNull
    @Override
    public ActorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.actor_item_layout, parent, false);
        return new ActorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ActorViewHolder holder, int position) {
        // setActor looks its views up by id on every bind; the holder keeps only the row view.
        holder.setActor(mActors.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (mActors == null) {
            return 0;
        }
        return mActors.size();
    }

    /**
     * Public so that ChooseActorAdapter can bind through it and add its own click listener.
     */
    public class ActorViewHolder extends RecyclerView.ViewHolder {
        View mView;

        ActorViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        void setActor(Actor actor) {
            ((TextView) mView.findViewById(R.id.actor_name)).setText(actor.name);
            ((TextView) mView.findViewById(R.id.actor_role)).setText(actor.role);

            // ic_profile shows until the image loads, and stays if it cannot.
            GlideApp.with(mActivity)
                    .load(actor.image)
                    .placeholder(R.drawable.ic_profile)
                    .error(R.drawable.ic_profile)
                    .into((ImageView) mView.findViewById(R.id.actor_image));
        }
    }
}
