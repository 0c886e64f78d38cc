/*
 * Binds a live Firestore query of comments, through FirebaseUI's FirestoreRecyclerAdapter, to rows
 * showing text, time, author nickname and profile picture. Author details are read per row from
 * the users collection each time a row is bound. When FirebaseUtils.isConnectedUser accepts a
 * comment's publisher, an options button appears that confirms and then deletes that comment's
 * document from its post's comments subcollection. Adds and removes from the query ask the hosting
 * PostActivity to refresh its comment count. The context is captured from the first view holder
 * created and cast to PostActivity, so the adapter must sit inside that activity.
 */
package com.dorreno.seriesly.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.PostActivity;
import com.dorreno.seriesly.classes.Comment;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.TimeUtiles;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentsAdapter extends FirestoreRecyclerAdapter<Comment, CommentsAdapter.CommentViewHolder> {

    /**
     * Set by every CommentViewHolder constructor from its view's context; it stays null until the
     * first holder is created.
     */
    private Context mActivity;

    /**
     * Holder most recently bound; handlePopUpMenu reads this instead of taking a parameter.
     */
    private CommentViewHolder mHolder;

    /**
     * Posts collection under which each comment document is deleted.
     */
    private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();

    public CommentsAdapter(@NonNull FirestoreRecyclerOptions<Comment> options) {
        super(options);

    }

    @Override
    public void onChildChanged(@NonNull ChangeEventType type, @NonNull DocumentSnapshot snapshot, int newIndex, int oldIndex) {
        // Lets the base class handle the change before the extra insert notification and count
        // refresh below.
        super.onChildChanged(type, snapshot, newIndex, oldIndex);
        switch (type) {
            case ADDED:
                notifyItemInserted(newIndex);
                break;

        }
        // Only additions and removals change the count, so modifications and moves skip the
        // refresh.
        if(type == ChangeEventType.ADDED || type == ChangeEventType.REMOVED) {

            // Skipped while no holder has been created yet, because mActivity is still null then.
            if (mActivity != null) {
                ((PostActivity) mActivity).setNumOfComments();
            }
        }

    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_layout, parent, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentViewHolder holder, int position, @NonNull final Comment comment) {
        // Must be assigned before handlePopUpMenu, which configures whatever mHolder points to.
        mHolder = holder;
        handlePopUpMenu(comment);
        holder.addCommentInfo(comment);
    }

    private void handlePopUpMenu(Comment comment) {

        // The options button is shown only when FirebaseUtils.isConnectedUser returns true for
        // this comment's publisher, and hidden otherwise so recycled rows lose it.
        if (!FirebaseUtils.isConnectedUser(comment.publisherID)) {
            mHolder.buttonViewOption.setVisibility(View.GONE);
        } else {
            mHolder.buttonViewOption.setVisibility(View.VISIBLE);
        }

        // Re-set on each bind, so the lambda always deletes the comment currently bound to this
        // holder.
        mHolder.buttonViewOption.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setTitle("Are you sure you want to delete this comment?");
            alertDialog.setPositiveButton("Yes", (dialog, which) -> {
                ((PostActivity) mActivity).setNumOfComments();
                Toast.makeText(mActivity, "Comment Deleted", Toast.LENGTH_SHORT).show();
                // Deletes posts/{postID}/{comments subcollection}/{commentID}, using the ids
                // stored inside the comment itself.
                mPostsRef.document(comment.postID).collection(FirebaseUtils.COMMENTS_SUBCOLLECTION).document(comment.commentID).delete();

            });
            alertDialog.setNegativeButton("No", (dialog, which) -> {
            });
            alertDialog.create().show();


        });
    }


    public class CommentViewHolder extends RecyclerView.ViewHolder {

        /**
         * The comment last bound here; the author lookup checks its publisherID to discard replies
         * meant for an earlier binding.
         */
        Comment mComment;
        View rootView;
        private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
        private CircleImageView mProfilePicView;
        TextView buttonViewOption;

        CommentViewHolder(View v) {
            super(v);

            // Writes the outer adapter's mActivity, which the count refresh, dialogs and intents
            // all use.
            mActivity = v.getContext();
            rootView = itemView;
            mProfilePicView = rootView.findViewById(R.id.profile_image);

            buttonViewOption = rootView.findViewById(R.id.textViewOptionsComments);
        }

        void addCommentInfo(Comment comment) {
            this.mComment = comment;

            // Starts the asynchronous author lookup first. Text and time fill in immediately, and
            // the nickname and picture follow when the read completes.
            loadInfoFromFirebase();

            // Empty text hides the text view so a comment without text leaves no blank line.
            if (comment.text.length() != 0) {
                rootView.findViewById(R.id.comment_text).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.comment_text)).setText(comment.text);
            } else {
                rootView.findViewById(R.id.comment_text).setVisibility(View.GONE);
            }
            ((TextView) rootView.findViewById(R.id.comment_time)).setText(TimeUtiles.getTimeFormat(comment.timeStamp));

        }

        private void loadInfoFromFirebase() {
            final String publisherID = mComment.publisherID;
            // One users-collection read per bind; results are not cached between binds.
            Task<DocumentSnapshot> publisherSnapshotTask = mUsersRef.document(publisherID).get();

            publisherSnapshotTask.addOnCompleteListener(task -> {
                // A row bound meanwhile to a comment by someone else keeps that author's info.
                if (!publisherID.equals(mComment.publisherID)) {
                    return;
                }
                if (task.isSuccessful()) {
                    DocumentSnapshot document = publisherSnapshotTask.getResult();
                    // A missing or null document is logged and the row's nickname and picture are
                    // left as they were.
                    if (document != null && document.exists()) {
                        User publisherUser = publisherSnapshotTask.getResult().toObject(User.class);

                        // If the document can't be mapped to User, the row is left unchanged.
                        if (publisherUser == null) {
                            return;
                        }

                        final String nickname = publisherUser.nickname;

                        ((TextView) rootView.findViewById(R.id.user_nickname)).setText(nickname);
                        mProfilePicView.setOnClickListener(v -> {
                            // Tapping one's own picture opens MainActivity on the profile tab.
                            // Tapping anyone else's opens FriendsProfileActivity with their id and
                            // the nickname read here.
                            if (FirebaseUtils.isConnectedUser(publisherID)) {
                                Intent intent = new Intent(mActivity, MainActivity.class);
                                intent.putExtra("NavSelected", R.id.navigation_profile);
                                mActivity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(mActivity, FriendsProfileActivity.class);
                                intent.putExtra("friendID", publisherID);
                                intent.putExtra("friendNickname", nickname);
                                mActivity.startActivity(intent);
                            }
                        });
                        // The picture path is built from the publisher id and their
                        // profilePhotoID; ic_profile is shown until the image loads.
                        StorageReference profilePicRef = FirebaseUtils.getProfilePicRef(publisherID, publisherUser.profilePhotoID);
                        Drawable defaultPic = mActivity.getResources().getDrawable(R.drawable.ic_profile);
                        GlideApp.with(mActivity)
                                .load(profilePicRef)
                                .placeholder(defaultPic)
                                .into(mProfilePicView);

                    } else {
                        DebugUtils.errorNoSuchDocument();
                    }
                } else {
                    // Failed reads are only logged, leaving the author fields as they were.
                    DebugUtils.errorTaskNotSuccessful(task.getException());
                }
            });
        }


    }
}
