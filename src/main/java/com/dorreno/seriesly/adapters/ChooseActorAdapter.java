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
import com.dorreno.seriesly.utils.ChooseActorCallback;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.List;

/**
 * Lists a series' characters, each with its image, role and actor. A tap hands the Actor to the
 * ChooseActorCallback.
 */
public class ChooseActorAdapter extends RecyclerView.Adapter<ChooseActorAdapter.ChooseActorViewHolder> {

    private Activity mActivity;
    private ChooseActorCallback mCallback;
    private List<Actor> mActors;

    public ChooseActorAdapter(Activity activity, ChooseActorCallback callback, List<Actor> actors) {
        mActivity = activity;
        mCallback = callback;
        mActors = actors;
    }

    @NonNull
    @Override
    public ChooseActorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.choose_actor_item_layout, parent, false);
        return new ChooseActorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChooseActorViewHolder holder, int position) {
        holder.setActor(mActors.get(position));
    }

    @Override
    public int getItemCount() {
        if (mActors == null) {
            return 0;
        }
        return mActors.size();
    }

    public class ChooseActorViewHolder extends RecyclerView.ViewHolder {
        View mView;

        ChooseActorViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        void setActor(Actor actor) {
            ((TextView) mView.findViewById(R.id.actor_role)).setText(actor.role);
            ((TextView) mView.findViewById(R.id.actor_name)).setText(actor.name);

            GlideApp.with(mActivity)
                    .load(actor.image)
                    .placeholder(R.drawable.ic_profile)
                    .error(R.drawable.ic_profile)
                    .into((ImageView) mView.findViewById(R.id.actor_image));

            mView.setOnClickListener(v -> mCallback.choseActor(actor));
        }
    }
}
