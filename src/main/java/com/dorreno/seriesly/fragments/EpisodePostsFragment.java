/*
 * Lists the posts about one episode, newest first. Posts that would spoil the logged-in user are
 * hidden unless that user wrote them. The episode can be set before or after the view exists. Each
 * load runs a one-time Firestore query and builds a new adapter from the result. Pull-to-refresh
 * reloads the list and asks the host EpisodeActivity to update its post count. A banner reports
 * how many posts are still visible, or a no-posts text appears when the episode has none.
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

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EpisodeActivity;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;

import java.util.ArrayList;
import java.util.List;

public class EpisodePostsFragment extends Fragment {

    private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();

    private Episode mEpisode;
    private PostsAdapter mPostsAdapter;
    private View mRootView;
    private RecyclerView mRecyclerView;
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

        // used to get padding between cards
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        mRecyclerView.addItemDecoration(itemDecoration);

        // setHasFixedSize tells the list that its own size doesn't change with the adapter's
        // content.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);

        mWithoutSpoilersView = mRootView.findViewById(R.id.without_spoilers);

        setupSwipeToRefresh();

        if(mEpisode != null) {
            setEpisode(mEpisode);
        }

        return mRootView;
    }

    public void setEpisode(Episode episode) {
        mEpisode = episode;

        if(mRootView == null) {    // wait for view creation
            return;
        }

        handlePosts();
    }

    private void setupSwipeToRefresh() {
        pullToRefresh = mRootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            handlePosts();

            // The refresh indicator is cleared at once, before the asynchronous query returns.
            pullToRefresh.setRefreshing(false);

            ((EpisodeActivity) getActivity()).handleTotalPostNum();
        });
    }

    private void handlePosts() {
        if (mEpisode == null) {
            return;
        }

        // Filters on the nested episode id and orders by timestamp. Firestore serves an equality
        // filter combined with an order on a different field only when a matching composite index
        // exists.
        mPostsRef.whereEqualTo("episode.id", mEpisode.id)
                .orderBy("timeStamp", Query.Direction.DESCENDING)
                .get().addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {
                        List<Post> posts = new ArrayList<>();
                        int totalPosts = 0;
                        for (DocumentSnapshot postDocument : task.getResult()) {
                            Post post = postDocument.toObject(Post.class);

                            if(post == null)    // failed parsing
                                continue;

                            // A post is kept when the logged-in user wrote it or when it isn't a
                            // spoiler for that user.
                            if (post.IsLoggedUserPost() || !post.IsSpoilerToConnectedUser())
                                posts.add(post);

                            // Counts every parsed post, hidden ones included. For example, 5
                            // parsed posts with 2 hidden spoilers give a total of 5 and 3 visible.
                            totalPosts++;
                        }

                        int visiblePosts = posts.size();
                        // The banner shows whenever any post exists, even when all are hidden,
                        // which gives "0 Posts Without Spoilers".
                        if(totalPosts > 0) { // show spoilers removed view
                            mRootView.findViewById(R.id.no_post_text).setVisibility(View.GONE);
                            mWithoutSpoilersView.setVisibility(View.VISIBLE);

                            // One visible post reads "1 Post Without Spoilers", while 0 or 2 read
                            // "Posts".
                            String plural = "s";
                            if (visiblePosts == 1)
                                plural = "";

                            mWithoutSpoilersView.setText(visiblePosts + " Post" + plural + " Without Spoilers");
                        }
                        else {
                            mWithoutSpoilersView.setVisibility(View.GONE);
                            mRootView.findViewById(R.id.no_post_text).setVisibility(View.VISIBLE);
                        }

                        // The adapter's callback makes the host activity reload the posts. A
                        // failed query leaves the previous list and banner as they were.
                        mPostsAdapter = new PostsAdapter(getActivity(), posts, false, null,
                                () -> ((EpisodeActivity)getActivity()).refreshEpisodePosts(), false);
                        mRecyclerView.setAdapter(mPostsAdapter);
                    }
                });
    }
}
