/*
 * Lists the signed-in user's notifications, newest first, from the Notifications subcollection of
 * their user document. A FirestoreRecyclerAdapter supplies the rows and listens for changes
 * between onStart and onStop. Each row shows its text and time at once, then loads the notifier's
 * user document to fill in the avatar and the tap targets: the avatar opens that user's profile,
 * and the row opens the post or challenge the notification points to. Pull-to-refresh replaces the
 * adapter with a new one on the same query.
 */
package com.dorreno.seriesly.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChallengeActivity;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.PostActivity;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.classes.Notification;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;
import com.dorreno.seriesly.utils.TimeUtiles;

import de.hdodenhof.circleimageview.CircleImageView;

public class NotificationsFragment extends Fragment{
    private RecyclerView mRecyclerView;
    private PostsAdapter mPostsAdapter;
    private View mRootView;
    private Series mSeries;
    private TextView mWithoutSpoilersView;
    /**
     * Replaced by every setupRecyclerView call; onCreateView builds the first one before onStart
     * starts it.
     */
    private FirestoreRecyclerAdapter<Notification, NotificationHolder> mFirestoreAdapter;
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance(); //  Get authentication instance
    private SwipeRefreshLayout pullToRefresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_notification, container, false);
        mRecyclerView = mRootView.findViewById(R.id.recycler_view);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemOffsetDecoration offset = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        mRecyclerView.addItemDecoration(offset);

        setupRecyclerView();
        // The adapter already exists by the time a refresh can stop it.
        setupSwipeToRefresh();

        return mRootView;
    }

    @Override
    public void onStart() {
        // Relies on onCreateView having built the adapter; the fragment lifecycle runs that first.
        mFirestoreAdapter.startListening();
        Log.d("talporat123432", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        mFirestoreAdapter.stopListening();
        Log.d("talporat123432", "onStop");
        super.onStop();
    }

    private void setupSwipeToRefresh() {
        pullToRefresh = mRootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            // The old adapter is stopped before setupRecyclerView replaces it, so it stops
            // listening; the new one is started right away because the fragment is already
            // running.
            mFirestoreAdapter.stopListening();
            setupRecyclerView();
            mFirestoreAdapter.startListening();
            pullToRefresh.setRefreshing(false);
        });
    }

    public void setupRecyclerView(){
        // Needs a signed-in user, because the uid from FirebaseAuth is passed straight to
        // document().
        Query query = mUsersRef.document(mAuth.getUid()).
                collection("Notifications").orderBy("timestamp", Query.Direction.DESCENDING);
        FirestoreRecyclerOptions<Notification> options = new FirestoreRecyclerOptions.Builder<Notification>()
                .setQuery(query, Notification.class)
                .build();

        // Each bind passes the model to NotificationHolder.setText, which does all of the row's
        // work.
        mFirestoreAdapter =new FirestoreRecyclerAdapter<Notification, NotificationHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull NotificationHolder holder, int position, @NonNull Notification model) {
                holder.setText(model);
            }

            @NonNull
            @Override
            public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
                return new NotificationHolder(view);
            }
        };

        // Setting the new adapter detaches the previous one from the list.
        mRecyclerView.setAdapter(mFirestoreAdapter);
    }

    /**
     * An inner (non-static) class, so each row can reach the fragment's mUsersRef, mAuth and
     * getActivity().
     */
    public class NotificationHolder extends RecyclerView.ViewHolder{
        View mView;
        Notification mNotification; // the one bound last
        NotificationHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }
        /**
         * Text and time are set right away. The avatar and both click handlers wait for the
         * notifier's user document to load; until then a recycled row shows the default avatar
         * and ignores taps.
         */
        public void setText(Notification notification){
            // Recorded first, so the load callback below can tell whether this row has been
            // rebound since.
            mNotification = notification;
            TextView text = mView.findViewById(R.id.text);
            text.setText(notification.text);
            TextView time = mView.findViewById(R.id.time);
            time.setText(TimeUtiles.getTimeFormat(notification.timestamp));
            CircleImageView image = mView.findViewById(R.id.image);
            // Cancels any Glide load still running for this view, so an earlier notification's
            // avatar cannot land on the row later.
            GlideApp.with(image).clear(image);
            image.setImageResource(R.drawable.ic_profile);
            image.setOnClickListener(null);
            mView.setOnClickListener(null);
            // notification.userId is the notifier, whose document supplies the avatar and the
            // profile to open.
            mUsersRef.document(notification.userId).get().
                    addOnCompleteListener(task -> {
                        // A late result for a notification this row no longer shows is dropped.
                        if (mNotification != notification) return;
                        if (task.isSuccessful()) {
                            DocumentSnapshot userDoc = task.getResult();
                            // If the notifier's document is missing, stop here and leave the
                            // default avatar and no click handlers.
                            if(userDoc == null || !userDoc.exists()){
                                return;
                            }

                            User user = task.getResult().toObject(User.class);
                            String profilePhotoID = user.profilePhotoID;
                            StorageReference imageReference = FirebaseUtils.getProfilePicRef(user.id,
                                    profilePhotoID);
                            // A row can be bound while the fragment is detaching, and the handlers
                            // and Glide below need the activity.
                            if(getActivity() == null) return;
                            mView.findViewById(R.id.image).setOnClickListener(v -> {
                                // Tapping one's own avatar switches MainActivity to the profile
                                // tab instead of opening a friend's profile. TextUtils.equals also
                                // treats two nulls as equal.
                                if (!TextUtils.equals(user.id, mAuth.getUid())) {
                                    Intent friendsProfileIntent = new Intent(getActivity(),
                                            FriendsProfileActivity.class);
                                    //  Send the friend's ID and nickname to the new activity.
                                    friendsProfileIntent.putExtra("friendID", user.id);
                                    friendsProfileIntent.putExtra("friendNickname", user.nickname);
                                    getActivity().startActivity(friendsProfileIntent);
                                }else {
                                    MainActivity main = (MainActivity) getActivity();
                                    main.mNavigation.setSelectedItemId(R.id.navigation_profile);
                                }
                            });

                            mView.setOnClickListener(v -> {
                                // Comment and clap notifications carry a post id in data, and
                                // challenge notifications carry a challenge id plus a nickname. A
                                // tap on any other type does nothing.
                                if (notification.notificationType.equals("POST_COMMENT") ||
                                        notification.notificationType.equals("POST_CLAP")) {
                                    // Send the post Id to PostActivity
                                    Intent postIntent = new Intent(getActivity(), PostActivity.class);
                                    postIntent.putExtra("postId", notification.data);
                                    getActivity().startActivity(postIntent);
                                } else if(notification.notificationType.equals("CHALLENGE")){
                                    Intent challengeActivity = new Intent(getActivity(), ChallengeActivity.class);
                                    challengeActivity.putExtra("challengeId", notification.data);
                                    challengeActivity.putExtra("idToLook", mAuth.getUid());
                                    challengeActivity.putExtra("challengedNickname", notification.nickname);
                                    getActivity().startActivity(challengeActivity);
                                }
                            });

                            // Placeholder shown while Glide fetches the photo from Storage.
                            Drawable defaultProfilePic = getActivity().getResources().getDrawable(R.drawable.ic_profile);

                            GlideApp.with(getActivity())
                                    .load(imageReference)
                                    .placeholder(defaultProfilePic)
                                    .into((CircleImageView) mView.findViewById(R.id.image));
                        }
                    });
        }
    }
}
