/*
 * Supplies the following list for FriendsFragment. It uses the user named by the activity's "User
 * ID" extra, or the signed-in user when there is none. That user's following subcollection,
 * ordered by id, backs a FriendsByIdAdapter in "following" mode. The adapter is assigned here
 * because FriendsFragment.onStart starts listening on it.
 */
package com.dorreno.seriesly.fragments;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Query;
import com.dorreno.seriesly.adapters.FriendsByIdAdapter;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

public class FollowingFragment extends FriendsFragment{

    @Override
    protected void handleMyFriends(){
        // Read before the extra is checked, so a signed-in user is needed even when viewing
        // someone else.
        String currentUserUid = mUser.getUid();
        String userID;
        if (getActivity().getIntent().hasExtra("User ID")) {
            userID = getActivity().getIntent().getStringExtra("User ID");
        } else {
            userID = currentUserUid;
        }

        CollectionReference followingRef = mUsersRef.document(userID).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION);
        Query query = followingRef.orderBy("id");

        FirestoreRecyclerOptions<User> options = new FirestoreRecyclerOptions.Builder<User>()
                .setQuery(query, User.class)
                .build();

        mFriendsAdapter = new FriendsByIdAdapter(options, "following", mNoFollowing, mNoFollowers);
        setupRecyclerView();
        mRecyclerView.setAdapter(mFriendsAdapter);
    }
}
