/*
 * Lists users whose nickname matches the toolbar search text. onCreateView runs an empty search,
 * and every SearchView text change calls handleUsers again with the new text. mSearchQuery holds
 * the latest text, which lets handleUsers drop results from older requests. The progress bar is
 * shown before each search and hidden when a current search succeeds.
 */
package com.dorreno.seriesly.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.UsersAdapter;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to contain functions for searching users in a given dataset.
 */
public class SearchUsersFragment extends Fragment {

    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    private RecyclerView mRecyclerView;
    public ProgressBar mProgressBar;
    private UsersAdapter mFilteredUsersAdapter;
    private View mRootView;
    private SearchView searchView;
    private TextView mNoUsers;
    /**
     * Compared by value, so if the same text is searched twice in a row, whichever of those two
     * fetches finishes last sets the list.
     */
    private String mSearchQuery;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search, container, false);
        setHasOptionsMenu(true);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mRecyclerView = mRootView.findViewById(R.id.recycler_view);
        mNoUsers = mRootView.findViewById(R.id.no_results);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Every nickname contains the empty string, so the first load shows all users.
        handleUsers("");
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // As in the series search, the framework's search_plate is found by name and given a
        // transparent background.
        int plateId = getResources().getIdentifier("android:id/search_plate", null, null);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint("Search Users ...");
        ViewGroup searchPlate = searchView.findViewById(plateId);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
        Log.wtf("dev_onCreateOptionsMenu", "users " + searchView.getQuery());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // A new fetch starts on each keystroke; earlier fetches still complete but are
                // discarded by the check in handleUsers.
                mProgressBar.setVisibility(View.VISIBLE);
                mNoUsers.setVisibility(View.INVISIBLE);
                handleUsers(s);
                return false;
            }
        });
    }

    /**
     * Fetches the whole users collection ordered by nickname and filters it on the device with a
     * case-insensitive substring match; "ab" matches both "Abby" and "Gabe". Each call fills its
     * own list, and when calls overlap only the one for the latest search text sets the adapter.
     */
    private void handleUsers(String searchQuery) {
        mSearchQuery = searchQuery;
        // Created outside the listener so each call collects only its own matches.
        List<User> usersList = new ArrayList<>();
        mUsersRef.orderBy("nickname").get().addOnCompleteListener(task -> {
            // The fetch can finish after the user left the screen (getString and the adapter need
            // the activity) or after a newer search started.
            if (getActivity() == null || !searchQuery.equals(mSearchQuery)) return;
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    User user = document.toObject(User.class);
                    if (user != null && user.nickname.toLowerCase().contains(searchQuery.toLowerCase())) {
                        usersList.add(user);
                    }
                }
                // Shows the no-users message only when nothing matched; otherwise the view is
                // removed from layout.
                if (usersList.size() == 0) {
                    mNoUsers.setVisibility(View.VISIBLE);
                    mNoUsers.setText(getString(R.string.no_users));
                } else {
                    mNoUsers.setVisibility(View.GONE);
                }
                // Reached only on success, so a failed fetch leaves the previous list and the
                // spinner as they were.
                mProgressBar.setVisibility(View.GONE);
                mFilteredUsersAdapter = new UsersAdapter(getActivity(), usersList);
                mRecyclerView.setAdapter(mFilteredUsersAdapter);
            }
        });
    }

    /**
     * Clearing a non-empty query through setIconified(true) triggers onQueryTextChange with an
     * empty string, so the list is refilled with all users.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (searchView != null) {
            Log.wtf("dev_onDestroyOptionsMenu", "users " + searchView.getQuery());
        }
        if (searchView != null && !searchView.getQuery().toString().isEmpty()) {
            searchView.setIconified(true);
        }
    }
}
