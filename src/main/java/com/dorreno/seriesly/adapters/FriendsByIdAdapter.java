/*
 * Shows a live Firestore list of users, filling each row through two more reads: the row's user
 * document, then that user's posts to total their claps. Binding passes only the user id to the
 * holder, which then sets nickname, clap total, click handling and the profile picture in the read
 * callbacks. The empty-state message is updated when the adapter is built and after every change
 * event. It uses mType to pick which text view and wording to show. Holders write the shared
 * context field that click handling and picture loading rely on.
 */
package com.dorreno.seriesly.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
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

public class FriendsByIdAdapter extends FirestoreRecyclerAdapter<User, FriendsByIdAdapter.FriendsViewHolder> {

    /**
     * Written by every holder's constructor from its item view, so all rows share the context of
     * the most recently created holder.
     */
    @Nullable
    private Context mActivity;
    /**
     * Chooses the empty-state view and message. "all users" and "following" use the first view,
     * and any other value uses the second. It must be non-null whenever both views are given,
     * since it is compared with equals.
     */
    private String mType;

    private TextView mFirstTextView;
    private TextView mSecondTextView;

    /**
     * Create a new RecyclerView adapter that listens to a Firestore Query.  See {@link
     * FirestoreRecyclerOptions} for configuration options.
     *
     * @param options
     * @param type
     * @param firstTextView holds the text that will be shown when the relevant array is empty.
     * @param secondTextView holds the text that will be shown when the user is looked at his own
     *                       followers. If either view is null, no message is shown.
     */
    public FriendsByIdAdapter(@NonNull FirestoreRecyclerOptions<User> options,
                              String type, TextView firstTextView,
                              TextView secondTextView) {
        super(options);
        mType = type;
        mFirstTextView = firstTextView;
        mSecondTextView = secondTextView;
        // Runs once before any change event so the empty-state view matches the starting item
        // count.
        setNoFriendsMsg();
    }

    @Override
    public void onChildChanged(@NonNull ChangeEventType type, @NonNull DocumentSnapshot snapshot,
                               int newIndex, int oldIndex) {
        // The base class applies the change first, so getItemCount already counts the added or
        // removed item when the message is updated.
        super.onChildChanged(type, snapshot, newIndex, oldIndex);
        setNoFriendsMsg();
    }

    private TextView getRightTextView() {
        if (mType.equals("all users"))
            return mFirstTextView;

        if (mType.equals("following"))
            return mFirstTextView;

        return mSecondTextView;
    }

    private String getRightMsg() {
        if (mType.equals("all users"))
            return "No users";

        if (mType.equals("following"))
            return "Not following anyone yet";

        return "No followers yet";
    }

    /**
     * Does nothing but log when either view is missing. Otherwise only the view picked by mType is
     * touched. For example, with 3 items it is hidden, and with 0 items and type "following" the
     * first view shows "Not following anyone yet".
     */
    private void setNoFriendsMsg() {
        if (mFirstTextView == null || mSecondTextView == null) {
            Log.wtf("guy_isnull", (mFirstTextView == null) + " "
                    + (mSecondTextView == null));
            return;
        }
        if (this.getItemCount() > 0) {
            getRightTextView().setVisibility(View.GONE);
        } else {
            getRightTextView().setVisibility(View.VISIBLE);
            getRightTextView().setText(getRightMsg());
        }
    }

    @NonNull
    @Override
    public FriendsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.friend_layout, parent, false);
        return new FriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendsViewHolder holder, int position,
                                 @NonNull User friend) {
        // Only the id is used, so the row shows a fresh read of the user document rather than the
        // query's own snapshot data.
        holder.setFriendInfo(friend.id);
    }

    public class FriendsViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mNicknameView;
        TextView mStatClapsView;
        CircleImageView mProfilePicView;
        private ProgressBar mProgressBarProfile;

        User mFriend;

        /**
         * Each holder gets its own collection references from the helper.
         */
        private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();
        private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();

        FriendsViewHolder(View itemView) {
            super(itemView);
            // Overwrites the adapter-wide context, which the click listener and picture loading
            // then use.
            mActivity = itemView.getContext();
            mView = itemView;
            mProfilePicView = mView.findViewById(R.id.friend_profile_pic);
            mNicknameView = mView.findViewById(R.id.friend_nickname);
            mStatClapsView = mView.findViewById(R.id.stat_claps);
            mProgressBarProfile = mView.findViewById(R.id.progress_bar_profile);
        }

        void setFriendInfo(String friendID) {
            // Stays visible until Glide reports success or failure in setProfilePicture.
            mProgressBarProfile.setVisibility(View.VISIBLE);

            // adds the info of the friend to the views, and makes them clickable.
            mUsersRef.document(friendID).get().addOnCompleteListener(friendTask -> {
                // If the read fails or the document is missing, this returns before any view is
                // updated. The row keeps its previous contents and the progress bar stays visible.
                if (!friendTask.isSuccessful()) {
                    return;
                }
                // Stored in a field because setProfilePicture reads it. It must be assigned before
                // that call.
                mFriend = friendTask.getResult().toObject(User.class);
                if (mFriend == null) {
                    return;
                }

                // Copied into locals so the posts query and the click listener keep this read's
                // values even if mFriend is replaced by a later bind.
                String id = mFriend.id;
                String nickname = mFriend.nickname;

                // adds stats data
                mPostsRef.whereEqualTo("publisherID", id).get().addOnCompleteListener(task -> {
                    // Starts at zero, so a failed query still shows "0". For example, two posts
                    // with 3 and 5 claps give "8". Documents that are missing or don't map to Post
                    // are skipped.
                    int totalClaps = 0;

                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult()) {
                            if (document == null || !document.exists())
                                continue;

                            Post post = document.toObject(Post.class);
                            if (post == null)
                                continue;

                            totalClaps += post.numOfClaps;
                        }
                    }

                    // Set on completion whether or not the query succeeded.
                    mStatClapsView.setText(String.valueOf(totalClaps));
                });

                // Set right away, without waiting for the clap total to arrive.
                mNicknameView.setText(nickname);

                // Allows to click the user's bar
                mView.setOnClickListener(v -> {
                    // The user is looking at himself
                    if (FirebaseUtils.isConnectedUser(id)) {

                        // Open the MainActivity with the profile view open
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        // Tells MainActivity which navigation item to open, here the profile tab.
                        intent.putExtra("NavSelected", R.id.navigation_profile);
                        mActivity.startActivity(intent);
                    }

                    // The friend is not the current user
                    else {
                        // The friend's profile screen gets both the id and the nickname from this
                        // read as extras.
                        Intent intent = new Intent(mActivity, FriendsProfileActivity.class);
                        intent.putExtra("friendID", id);
                        intent.putExtra("friendNickname", nickname);
                        mActivity.startActivity(intent);
                    }
                });

                // Reached only after mFriend is non-null, which setProfilePicture needs.
                setProfilePicture();
            });
        }

        /**
         * sets the correct profile picture according to the user's choice.
         */
        private void setProfilePicture() {
            // Skips loading when no holder has supplied a context yet.
            if (mActivity == null)
                return;

            // set profile picture
            String photoID = mFriend.profilePhotoID;
            // The storage path is built from the user's id and their chosen photo id.
            StorageReference photoRef =
                    FirebaseUtils.getProfilePicRef(mFriend.id, photoID);

            // Shown by Glide as the error image when the stored photo can't be loaded.
            Drawable defaultPhoto =
                    mActivity.getResources().getDrawable(R.drawable.ic_profile);
            GlideApp.with(mActivity)
                    .load(photoRef)
                    .error(defaultPhoto)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            // Both callbacks hide the spinner. Returning false lets Glide still
                            // put the error drawable into the view.
                            mProgressBarProfile.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource
                                                               dataSource,
                                                       boolean isFirstResource) {
                            // Returning false leaves it to Glide to set the loaded image on the
                            // target.
                            mProgressBarProfile.setVisibility(View.GONE);
                            return false;
                        }

                    })
                    .into(mProfilePicView);
        }
    }
}
