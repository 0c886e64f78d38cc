/*
 * Binds a list of User objects to RecyclerView rows. Each row shows the user's nickname, profile
 * picture and the total claps over that user's posts. onCreateViewHolder inflates friend_layout.
 * onBindViewHolder passes the user at that position to setFriendInfo, which starts an asynchronous
 * Firestore query for the clap total, sets the nickname and click handler, and then has Glide load
 * the picture. The activity given to the constructor is used to launch profile screens and as the
 * Glide context.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.FriendsViewHolder> {
    /**
     * Used both to start activities on click and as the Glide context; when null,
     * setProfilePicture returns early, so the picture is not loaded and the progress bar stays
     * visible.
     */
    private Activity mActivity;
    /**
     * Kept by reference rather than copied, so rows reflect whatever list the caller passed;
     * getItemCount treats null as an empty list.
     */
    private List<User> mFriends;

    public UsersAdapter(Activity activity, List<User> friends) {
        mActivity = activity;
        this.mFriends = friends;
    }

    @NonNull
    @Override
    public FriendsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_layout, parent, false);
        return new FriendsViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendsViewHolder holder, int position) {
        User friend = mFriends.get(position);
        holder.setFriendInfo(friend);

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never called with it.
        if (mFriends == null)
            return 0;
        return mFriends.size();
    }

    class FriendsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced on every bind; the query callback compares its captured id with this field to
         * notice that the row was rebound before the result arrived.
         */
        User mFriend;
        View mView;
        /**
         * Each holder fetches the posts collection reference once, when it is constructed.
         */
        private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();
        CircleImageView mProfilePicView;
        TextView mNicknameView;
        TextView mStatClapsView;
        private ProgressBar mProgressBarProfile;


        FriendsViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
            mProfilePicView = mView.findViewById(R.id.friend_profile_pic);
            mNicknameView = mView.findViewById(R.id.friend_nickname);
            mStatClapsView = mView.findViewById(R.id.stat_claps);
            mProgressBarProfile = mView.findViewById(R.id.progress_bar_profile);
        }

        void setFriendInfo(User friend) {
            mFriend = friend;

            // Captured as finals so the query callback and click handler use the values from this
            // bind, not from a later rebind of the same holder.
            final String id = mFriend.id;
            final String nickname = mFriend.nickname;
            // Stays visible until the Glide listener hides it on success or failure.
            mProgressBarProfile.setVisibility(View.VISIBLE);

            mPostsRef.whereEqualTo("publisherID", id).get().addOnCompleteListener(task -> {
                // A row bound meanwhile to another user keeps that user's total.
                if (!id.equals(mFriend.id)) {
                    return;
                }
                // If the query fails, the total stays 0 and the row shows "0"; posts with 3, 0 and
                // 5 claps show "8".
                int sumClaps = 0;
                if (task.isSuccessful()) {
                    for (DocumentSnapshot doc : task.getResult()) {
                        // Null or non-existent snapshots are skipped and add nothing to the total.
                        if (doc != null && doc.exists()) {
                            Post currentPost = doc.toObject(Post.class);
                            sumClaps += currentPost.numOfClaps;
                        }
                    }
                }
                mStatClapsView.setText(String.valueOf(sumClaps));
            });
            mNicknameView.setText(nickname);
            mView.setOnClickListener(v -> {
                Intent intent;
                // The signed-in user's own row opens MainActivity on the profile tab; any other
                // user opens FriendsProfileActivity with that user's id and nickname.
                if (FirebaseUtils.isConnectedUser(id)) {
                    intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra("NavSelected", R.id.navigation_profile);
                    mActivity.startActivity(intent);
                } else {
                    intent = new Intent(mActivity, FriendsProfileActivity.class);
                    intent.putExtra("friendID", id);
                    intent.putExtra("friendNickname", nickname);
                    mActivity.startActivity(intent);
                }
            });
            setProfilePicture();
        }

        private void setProfilePicture() {
            if (mActivity == null)
                return;
            String pictureId = mFriend.profilePhotoID;
            // The storage location is built from both the user id and the photo id.
            StorageReference storageReference = FirebaseUtils.getProfilePicRef(mFriend.id, pictureId);

            // Shown through error() when the storage image cannot be loaded.
            Drawable defaultDrawable = mActivity.getResources().getDrawable(R.drawable.ic_profile);
            GlideApp.with(mActivity)
                    .load(storageReference)
                    .error(defaultDrawable)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            mProgressBarProfile.setVisibility(View.GONE);
                            // Returning false lets Glide continue its default handling, which here
                            // puts the error drawable into the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            mProgressBarProfile.setVisibility(View.GONE);
                            // Returning false lets Glide set the loaded drawable into
                            // mProfilePicView itself.
                            return false;
                        }
                    })
                    .into(mProfilePicView);
        }
    }
}
