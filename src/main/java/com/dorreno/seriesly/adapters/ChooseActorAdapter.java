/*
 * Reuses ActorsAdapter's rows and, on every bind, adds a click listener that reports that row's
 * Actor to the callback.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.utils.ChooseActorCallback;

import java.util.List;

/**
 * Lists a series' characters as ActorsAdapter does. A tap hands the Actor to the ChooseActorCallback.
 */
public class ChooseActorAdapter extends ActorsAdapter {

    private ChooseActorCallback mCallback;
    /**
     * The same list the parent holds, kept here because the parent's field is private.
     */
    private List<Actor> mActors;

    public ChooseActorAdapter(Activity activity, ChooseActorCallback callback, List<Actor> actors) {
        super(activity, actors);
        mCallback = callback;
        mActors = actors;
    }

    @Override
    public void onBindViewHolder(@NonNull ActorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Actor actor = mActors.get(position);
        // The Actor is captured at bind time; a rebind replaces the listener, so a recycled row
        // reports the actor it now shows.
        holder.itemView.setOnClickListener(v -> mCallback.choseActor(actor));
    }
}
