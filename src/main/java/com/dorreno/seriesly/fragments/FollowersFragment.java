/*
 * Supplies the follower list for FriendsFragment. The profile shown is the one named by the
 * hosting activity's "User ID" extra, or the signed-in user when there is no such extra. That
 * user's followers subcollection, ordered by id, feeds a FriendsByIdAdapter in "followers" mode.
 * The adapter must be assigned here because FriendsFragment.onStart starts it.
 */
package com.dorreno.seriesly.fragments;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Query;
import com.dorreno.seriesly.adapters.FriendsByIdAdapter;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

public class FollowersFragment extends FriendsFragment{

    @Override
    protected void handleMyFriends(){
        // mUser must be non-null even when the extra supplies the id, since its uid is read first.
        String currentUserUid = mUser.getUid();
        String userID;
        if (getActivity().getIntent().hasExtra("User ID")) {
            userID = getActivity().getIntent().getStringExtra("User ID");
        } else {
            userID = currentUserUid;
        }

        CollectionReference followersRef = mUsersRef.document(userID).collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION);
        Query query = followersRef.orderBy("id");

        FirestoreRecyclerOptions<User> options = new FirestoreRecyclerOptions.Builder<User>()
                .setQuery(query, User.class)
                .build();

        mFriendsAdapter = new FriendsByIdAdapter(options, "followers", mNoFollowing, mNoFollowers);
        setupRecyclerView();
        mRecyclerView.setAdapter(mFriendsAdapter);
    }
}
