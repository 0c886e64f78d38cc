/*
 * Shows the posts tagged with one series in a list, under a header that counts how many are
 * visible without spoilers. The series comes either through updateInfo or, at view creation, from
 * the hosting SeriesActivity. updateInfo only stores it until the view exists, and onCreateView
 * then does the loading. handlePosts queries the posts collection for that series, newest first,
 * hides some spoilers and replaces the adapter with what remains. Pull to refresh and the
 * adapter's refresh callback both hand reloading to the activity's refreshSeriesPosts.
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

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;

import java.util.ArrayList;

public class SeriesPostsFragment extends Fragment {

    private View mRootView;
    private Series mSeries;

    private RecyclerView mRecyclerView;
    private PostsAdapter mPostsAdapter;

    private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();

    private TextView mWithoutSpoilersView;
    private SwipeRefreshLayout pullToRefresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_series_posts, container, false);

        mRecyclerView = mRootView.findViewById(R.id.list_view);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);

        mWithoutSpoilersView = mRootView.findViewById(R.id.without_spoilers);

        Log.d("talporat1", "onCreateView");

        // A series stored by an earlier updateInfo is loaded now. Otherwise the activity's series
        // goes through updateInfo, which, because mRootView is now set, also asks the activity for
        // the total post count before loading. The cast requires the host to be a SeriesActivity.
        if (mSeries != null)
            handlePosts();
        else if (((SeriesActivity)getActivity()).mSeries != null) {
            updateInfo(((SeriesActivity)getActivity()).mSeries);
        }

        setupSwipeToRefresh();

        return mRootView;
    }

    private void setupSwipeToRefresh() {
        // Lookup pull to refresh layout
        pullToRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.pullToRefresh);
        // The spinner is cleared right after asking the activity to refresh, not when the reload
        // completes.
        pullToRefresh.setOnRefreshListener(() -> {
            ((SeriesActivity) (getActivity())).refreshSeriesPosts();
            pullToRefresh.setRefreshing(false);
        });
    }

    public void updateInfo(Series series) {
        Log.d("talporat1", "updateInfo");

        mSeries = series;
        if (mRootView == null)    // wait for view creation; onCreateView loads the posts
            return;
        ((SeriesActivity)getActivity()).handleTotalPostNum();
        handlePosts();

    }

    private void handlePosts() {
        if (mSeries == null)
            return;
        // Matches documents whose nested series.seriesID equals this series id, ordered by
        // timeStamp with the newest first. If the task fails, the header and list keep their
        // previous state.
        mPostsRef.whereEqualTo("series.seriesID", mSeries.id).orderBy("timeStamp", Query.Direction.DESCENDING).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ArrayList<Post> posts = new ArrayList<>();
                        int totalPostCount = 0;
                        for (DocumentSnapshot document : task.getResult()) {
                            Post post = document.toObject(Post.class);
                            // Documents that deserialize to null are skipped and are not counted.
                            if (post == null)
                                continue;
                            // A post is hidden only when it is not the logged user's own and
                            // IsSpoilerToConnectedUser is true. Hidden posts still count toward
                            // the total. For example, 5 documents with 2 such spoilers give a
                            // total of 5, a list of 3 and the header "3 Posts Without Spoilers".
                            if (!post.IsLoggedUserPost() && post.IsSpoilerToConnectedUser()) {
                                totalPostCount++;
                            }
                            else {
                                posts.add(post);
                                totalPostCount++;
                            }
                        }

                        int withoutSpoilersCount = posts.size();

                        // The header appears whenever any post exists, even if all are hidden,
                        // giving "0 Posts Without Spoilers". Only a count of exactly 1 uses the
                        // singular "Post".
                        if (totalPostCount > 0) {
                            mRootView.findViewById(R.id.no_post_text).setVisibility(View.GONE);
                            mWithoutSpoilersView.setVisibility(View.VISIBLE);
                            String s = withoutSpoilersCount == 1 ? "" : "s";
                            String text = withoutSpoilersCount + " Post" + s + " Without Spoilers";

                            mWithoutSpoilersView.setText(text);
                        } else {
                            mWithoutSpoilersView.setVisibility(View.GONE);
                            mRootView.findViewById(R.id.no_post_text).setVisibility(View.VISIBLE);
                        }

                        // A new adapter is built on every load rather than updating the old one.
                        mPostsAdapter = new PostsAdapter(getActivity(), posts, false, null,
                                () -> ((SeriesActivity)getActivity()).refreshSeriesPosts(), false);
                        mRecyclerView.setAdapter(mPostsAdapter);
                    }
                });


    }

}
