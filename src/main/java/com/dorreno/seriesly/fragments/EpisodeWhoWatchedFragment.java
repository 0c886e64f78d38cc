/*
 * Shows which of the people the logged-in user follows, plus that user, have marked the current
 * episode as watched. Loading runs in two asynchronous steps. handleMyFriends rebuilds the id list
 * from the cached user and the user's following subcollection. filterMyFriends then reads every
 * user document and keeps those whose id is in that list and whose followed-series entry contains
 * the episode id. The list reloads on setEpisode once a view exists, on every resume and on
 * pull-to-refresh, and each load replaces the adapter.
 */
package com.dorreno.seriesly.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.UsersAdapter;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.util.ArrayList;
import java.util.List;

public class EpisodeWhoWatchedFragment extends Fragment {

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private FirebaseUser mUser = mAuth.getCurrentUser();
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();

    private RecyclerView mRecyclerView;
    private UsersAdapter mUsersAdapter;
    private List<String> mFollowingList;
    private SwipeRefreshLayout pullToRefresh;
    private Episode mEpisode;
    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d("talporat@#$%", "onCreateView");

        mRootView = inflater.inflate(R.layout.fragment_friends, container, false);

        if(mEpisode != null) {
            setEpisode(mEpisode);
        }

        // setEpisode may start a load before the list is set up. The results only arrive in a
        // later callback, after these setup calls have run.
        setupSwipeToRefresh();
        setupRecyclerView();

        return mRootView;
    }

    public void setEpisode(Episode episode) {
        Log.d("talporat@#$%", "setEpisode");

        mEpisode = episode;

        if(mRootView == null) {    // wait for view creation
            return;
        }

        handleMyFriends();
    }

    @Override
    public void onResume() {
        super.onResume();

        handleMyFriends();
    }

    private void setupRecyclerView() {
        mRecyclerView = mRootView.findViewById(R.id.list_view);

        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);
    }

    /**
     * Returns false when the user's series list is null, or when it has no entry for the episode's
     * series.
     */
    private boolean isUserWatchedEpisode(User user, Episode episode) {
        if (user.series != null && user.series.contains(new SmallSeries(episode.seriesID, ""))) {
            return user.series.get(user.series.indexOf(new SmallSeries(episode.seriesID, ""))).watchedEpisodes.contains(episode.id);
        }
        return false;
    }

    private void handleMyFriends() {
        if (mEpisode == null) {
            return;
        }

        // The id list starts empty on each load, and the following query's callback appends to it.
        mFollowingList = new ArrayList<>();


        User loggedUser = CacheManager.getInstance().user;
        if(loggedUser != null) {
            // The cached user is added first so that the logged-in user's own watch is counted.
            mFollowingList.add(loggedUser.id);
        }

        // With no signed-in user, the load stops here and no query runs.
        String uid = mAuth.getUid();
        if(uid == null) {
            return;
        }

        mUsersRef.document(uid)
                .collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            if(!uid.equals(documentSnapshot.getId()))   // the logged user was already added above
                                mFollowingList.add(documentSnapshot.getId());
                        }

                        filterMyFriends();
                    }
                });
    }

    private void filterMyFriends() {
        List<User> users = new ArrayList<>();

        // Reads the whole users collection and filters on the device against the id list and the
        // episode.
        mUsersRef.get().addOnCompleteListener(task -> {
            // The read can finish after the user left the screen; getString and the adapter need
            // the activity.
            if (getActivity() == null) return;
            if (task.isSuccessful()) {
                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                    User curr = documentSnapshot.toObject(User.class);

                    if(curr == null)    // failed parsing
                        continue;

                    if (mFollowingList.contains(curr.id) && isUserWatchedEpisode(curr, mEpisode)) {
                        users.add(curr);
                    }
                }
            }

            // An empty result, which also covers a failed read, shows the no-watchers text in
            // place of the list.
            if(users.size() == 0) {
                mRootView.findViewById(R.id.no_following).setVisibility(View.VISIBLE);
                ((TextView) mRootView.findViewById(R.id.no_following)).setText(getString(R.string.no_watchers));
            } else {
                mRootView.findViewById(R.id.no_following).setVisibility(View.GONE);
            }

            mUsersAdapter = new UsersAdapter(getActivity(), users);
            mRecyclerView.setAdapter(mUsersAdapter);
        });
    }

    private void setupSwipeToRefresh() {
        pullToRefresh = mRootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            handleMyFriends();

            // The refresh indicator is cleared at once, before the asynchronous reads finish.
            pullToRefresh.setRefreshing(false);
        });
    }
}
