/*
 * Shows one user's challenges in a given state as a live list, backed by a Firestore query on that
 * user's challenges subcollection filtered by state and sorted by deadline, earliest first.
 * setParams may be called before or after the view exists. It always stores the state and user id,
 * but builds the list, adapter and empty-state text only once a root view exists, so onCreateView
 * repeats the wiring when a user id was stored earlier. The adapter listens to the query between
 * onStart and onStop, and restartAdapter subscribes it again on demand.
 */
package com.dorreno.seriesly.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Query;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.ChallengesAdapter;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.utils.FirebaseUtils;

public class ChallengesFragment extends Fragment {

    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser mUser = mAuth.getCurrentUser();
    CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();

    RecyclerView mRecyclerView;
    ChallengesAdapter mChallengesAdapter;
    ChallengeState mChallengeState;
    View mRootView;
    protected TextView mNoChallenges;

    private String mUserId;

    private void setupRecyclerView() {
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);
    }

    /**
     * Returns this so calls can be chained. With no view yet it only stores the two values, and
     * onCreateView later calls back in with them.
     */
    public ChallengesFragment setParams(ChallengeState challengeState, String userId) {
        mChallengeState = challengeState;
        mUserId = userId;

        if (mRootView == null)
            return this;

        mRecyclerView = mRootView.findViewById(R.id.list_view);
        mNoChallenges = mRootView.findViewById(R.id.no_challenges);
        Query query = getRelevantQuery();

        FirestoreRecyclerOptions<Challenge> options = new FirestoreRecyclerOptions.Builder<Challenge>()
                .setQuery(query, Challenge.class)
                .build();

        // The adapter receives the empty-state text view and the state so it can update the
        // no-challenges message itself.
        mChallengesAdapter = new ChallengesAdapter(options, mNoChallenges, mChallengeState);
        setupRecyclerView();
        mRecyclerView.setAdapter(mChallengesAdapter);

        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.challenges_fragment, container, false);

        // If setParams was already called prior to onCreateView, instantiate dynamic fields from there.
        if (mUserId != null)
            setParams(mChallengeState, mUserId);

        return mRootView;
    }

    private Query getRelevantQuery() {
        return mUsersRef.document(mUserId)
                .collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .whereEqualTo("challengeState", mChallengeState)
                .orderBy("deadLine", Query.Direction.ASCENDING);
    }

    /**
     * Stopping and then starting makes the adapter subscribe to its query again. Does nothing
     * until setParams has run with a view, since only that creates the adapter.
     */
    public void restartAdapter() {
        if (mChallengesAdapter == null)
            return;

        mChallengesAdapter.stopListening();
        mChallengesAdapter.startListening();
        mChallengesAdapter.setNoChallengesMsg();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter is null until setParams has run with a view, so there is nothing to start
        // yet.
        if (mChallengesAdapter == null)
            return;

        mChallengesAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mChallengesAdapter == null)
            return;

        mChallengesAdapter.stopListening();
    }
}
