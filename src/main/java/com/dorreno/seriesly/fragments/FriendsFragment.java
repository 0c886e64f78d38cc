/*
 * Base for the follower and following lists. onCreateView inflates the shared layout, finds the
 * list and both empty-state views, then calls the subclass's handleMyFriends, which must build
 * mFriendsAdapter and attach it. The adapter then listens to Firestore between onStart and onStop,
 * so the list updates live without any manual reload.
 */
package com.dorreno.seriesly.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.FriendsByIdAdapter;
import com.dorreno.seriesly.utils.FirebaseUtils;

public abstract class FriendsFragment extends Fragment {

    View mRootView;
    RecyclerView mRecyclerView;
    FirebaseAuth mAuth = FirebaseAuth.getInstance(); //  Get authentication instance
    /**
     * Captured when the fragment is created; subclasses read its uid, so a signed-in user is
     * required.
     */
    FirebaseUser mUser = mAuth.getCurrentUser(); //  Get the user that is logged in.
    CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    FriendsByIdAdapter mFriendsAdapter;
    private SwipeRefreshLayout pullToRefresh;

    /**
     * Both empty-state views go to every adapter, whichever list it shows.
     */
    protected TextView mNoFollowing;
    protected TextView mNoFollowers;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){

        mRootView = inflater.inflate(R.layout.fragment_friends, container, false);

        mRecyclerView = mRootView.findViewById(R.id.list_view);

        mNoFollowing = mRootView.findViewById(R.id.no_following);
        mNoFollowers = mRootView.findViewById(R.id.no_followers);

        setupSwipeToRefresh();

        // Must come last, because it uses mRecyclerView and both empty-state views found above.
        handleMyFriends();

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs the adapter that handleMyFriends built, which is in place because onCreateView
        // runs before onStart.
        mFriendsAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        mFriendsAdapter.stopListening();
    }

    abstract protected void handleMyFriends();

    protected void setupRecyclerView() {
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);
    }

    private void setupSwipeToRefresh() {
        pullToRefresh = mRootView.findViewById(R.id.pullToRefresh);
        // Only clears the spinner, since the listening adapter already keeps the list current.
        pullToRefresh.setOnRefreshListener(() -> {
            pullToRefresh.setRefreshing(false);
        });
    }
}
