/*
 * Shows the home feed: the signed-in user's profile picture, a new-post bar that slides as the
 * page scrolls, and a list of posts filtered for spoilers. Posts load through two chained
 * Firestore reads: setupRecyclerView collects the ids the user follows into mFollowingList, then
 * handlePosts reads all posts newest first, keeps those that canSeeThePost allows (or every post
 * when MainActivity's spoilers flag is on), and installs a fresh PostsAdapter. setProfilePicture
 * separately loads the user document into mLoggedUser and only then makes the new-post bar
 * clickable. Pull-to-refresh, scrollOrRefresh and refreshFeed all rerun both loads.
 */
package com.dorreno.seriesly.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.NewPostActivity;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FeedFragment extends Fragment {
    /**
     * User document of the signed-in user, set by setProfilePicture; onNewPostClick reads its
     * series list, which is why the new-post click handler is attached only after this is set.
     */
    private User mLoggedUser;
    private RecyclerView mRecyclerView;
    private PostsAdapter mPostsAdapter;
    private CircleImageView mProfilePicView;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Uids the user follows, with their own uid left out; setupRecyclerView rebuilds it before
     * each handlePosts run, and canSeeThePost reads it.
     */
    private ArrayList<String> mFollowingList;

    protected TextView mNoPosts;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance(); //  Get authentication instance
    /**
     * Read once, when the fragment object is created; setProfilePicture uses this uid, while
     * setupRecyclerView asks FirebaseAuth again.
     */
    private FirebaseUser mUser = mAuth.getCurrentUser(); //  Get the user that is logged in.
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    private CacheManager mCache = CacheManager.getInstance();
    private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();

    private View rootView;
    private ConstraintLayout mNewPostLayout;
    private static final int DEFAULT_OFFSET = 0;
    /**
     * Request code for NewPostActivity; MainActivity reloads the feed and explore lists on its RESULT_OK.
     */
    private static final int REQUEST_REFRESH_FEED = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.fragment_feed, container, false);


        mNewPostLayout = rootView.findViewById(R.id.new_post_layout);
        mRecyclerView =  rootView.findViewById(R.id.list_view);
        mNoPosts = rootView.findViewById(R.id.no_post_text);
        ItemOffsetDecoration offset = new ItemOffsetDecoration(getActivity(), DEFAULT_OFFSET);
        mRecyclerView.addItemDecoration(offset);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        NestedScrollView scrollView = rootView.findViewById(R.id.scroll_view);

        // Moves the new-post bar with the outer scroll view: it rises by a third of the scroll
        // distance while scrolling down, drops by half of it while scrolling back, and snaps to
        // y=26 at the very top. Example: at y=26, scrolling down by 30 gives t=26-10=16; scrolling
        // up by 20 from there gives t=16+10=26, which is not below 26, so the bar stays at 16
        // until the top resets it.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int dy = scrollY - oldScrollY;
                Log.d("talporat42343", "" + dy);

                //scroll down - hide layout
                if (dy > 0)
                {
                    float t=mNewPostLayout.getY() - dy /3f;
                    // A step that would reach -200 or beyond is skipped entirely, so the bar stays
                    // where it was rather than being clamped.
                    if(t>-200) mNewPostLayout.setY(t);

                }
                if (dy < 0)
                {
                    float t=mNewPostLayout.getY()- dy/2f;
                    if (t<26) mNewPostLayout.setY(t);
                }
                // At the top of the scroll the bar returns to its resting position, whatever the
                // steps above did.
                if (scrollView.getScrollY()==0) mNewPostLayout.setY(26f);
                Log.d("talporat42343", "new y="+ mNewPostLayout.getY());
            }
        });

        // Scrolling is left to the NestedScrollView, whose listener above moves the bar.
        mRecyclerView.setNestedScrollingEnabled(false);
        mProfilePicView = rootView.findViewById(R.id.profile_image);

        // Setup refresh listener which triggers new data loading
        setupSwipeToRefresh();
        // Needs pullToRefresh, which setupSwipeToRefresh assigns just above. The call is posted so
        // the spinner turns on after the view is laid out; it stays on until handlePosts clears
        // it.
        pullToRefresh.post(() -> pullToRefresh.setRefreshing(true));
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_REFRESH_FEED &&
                resultCode == Activity.RESULT_OK){
            setupRecyclerView();
        }
    }

    private void setProfilePicture(){
        // A detached fragment skips the whole setup, since the click handler below casts the
        // activity to MainActivity.
        if(getActivity() == null) return;

        // On click - open the user profile
        mProfilePicView.setOnClickListener(view -> {
            MainActivity main = (MainActivity) getActivity();
            main.mNavigation.setSelectedItemId(R.id.navigation_profile);
        });

        // A cached bitmap is shown at once, so the picture is not blank while the user document
        // loads.
        if(mCache.hasProfile()) {
            mProfilePicView.setImageBitmap(mCache.profileBitmap);
        }
        mUsersRef.document(mUser.getUid()).get().addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                DocumentSnapshot userDoc = task.getResult();
                if(userDoc == null || !userDoc.exists()){
                    DebugUtils.errorNoSuchDocument();
                    return;
                }

                // Kept for onNewPostClick, which reads its series list.
                mLoggedUser = task.getResult().toObject(User.class);
                Log.d("talporat!!!!", "Feed " + mLoggedUser.profilePhotoID);
                StorageReference imageReference = FirebaseUtils.getProfilePicRef(mUser.getUid(), mLoggedUser.profilePhotoID);
                // The read can finish after the fragment is detached; the resources and Glide
                // below need the activity.
                if(getActivity() == null) return;

                Drawable defaultProfilePic;
                if (mCache.hasProfile()) {
                    defaultProfilePic = new BitmapDrawable(getResources(), mCache.profileBitmap);
                } else {
                    defaultProfilePic = getResources().getDrawable(R.drawable.ic_profile);
                }

                // Glide shows the cached bitmap, or the default icon, until the stored profile
                // photo arrives.
                GlideApp.with(getActivity())
                        .load(imageReference)
                        .placeholder(defaultProfilePic)
                        .into(mProfilePicView);

                // The bar becomes clickable only here, after mLoggedUser is set, so onNewPostClick
                // can rely on it.
                rootView.findViewById(R.id.new_post_layout).setOnClickListener(view -> {
                    onNewPostClick();
                });
            }else{
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the bar that onNewPostClick disabled, so it can be tapped again after
        // returning; the picture is also reloaded on every resume.
        rootView.findViewById(R.id.new_post_layout).setEnabled(true);
        setProfilePicture();
    }

    public void setupRecyclerView(){
        // Auth is read again here; with no signed-in user nothing is loaded.
        mAuth = FirebaseAuth.getInstance(); //  Get authentication instance
        String currentUserUid = mAuth.getUid();
        if(currentUserUid == null) return;

        mUsersRef.document(currentUserUid)
                .collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION).get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        mFollowingList = new ArrayList<>();
                        for (DocumentSnapshot document : task.getResult()) {
                            // The user's own uid is skipped if it appears among the followed ids;
                            // their own posts pass canSeeThePost through IsLoggedUserPost instead.
                            if (!currentUserUid.equals(document.getId())) {
                                mFollowingList.add(document.getId());
                            }
                        }
                        // Posts are read only after the following list is complete, because
                        // canSeeThePost reads it; a failed read goes no further.
                        handlePosts();
                    }
                });
    }

    private void onNewPostClick(){
        // Posting needs at least one followed series; without one a toast explains this and
        // nothing opens.
        if(mLoggedUser.series.isEmpty()){
            Toast.makeText(getActivity(),
                    "You first have to follow a series",Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled so a second tap cannot launch a second screen; onResume enables it again.
        mNewPostLayout.setEnabled(false);
        Intent newPostActivity = new Intent(getActivity(), NewPostActivity.class);
        // Started from the activity, so the REQUEST_REFRESH_FEED result is delivered to the
        // activity's onActivityResult.
        getActivity().startActivityForResult(newPostActivity, REQUEST_REFRESH_FEED);
        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    private void handlePosts(){
        // Reads every post, newest first by timeStamp; the filtering happens on the device.
        mPostsRef.orderBy("timeStamp", Query.Direction.DESCENDING)
                .get().addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                ArrayList<Post> visiblePosts = new ArrayList<>();
                // Counts every post that could be read, whether shown or not, so setNoPostsText
                // can tell an empty database from a feed that filtering emptied.
                int postsCount = 0;
                for(QueryDocumentSnapshot postDoc: task.getResult()){
                    Post post = postDoc.toObject(Post.class);
                    if(post == null) continue;

                    postsCount++;
                    // With no activity, or with MainActivity's spoilers flag on, every post is
                    // shown; otherwise canSeeThePost decides.
                    if(getActivity() == null || ((MainActivity) getActivity()).spoilers) {
                        visiblePosts.add(post);
                    }else if(canSeeThePost(post)){
                        visiblePosts.add(post);
                    }

                    // Logging only. For posts that have a series and an episode, it logs whether
                    // the cached user follows that series and has watched that episode; the
                    // continue skips only this logging.
                    if(post.series!=null && post.episode!= null) {
                        Log.d("talporat", post.series.name + " " + post.episode.airedSeason + " " + post.episode.airedEpisodeNumber);
                        if (mCache.user == null) continue;

                        Log.d("talporat", mCache.user.series.contains(post.series)+"");
                        if (mCache.user.series.indexOf(post.series) != -1) {
                            Log.d("talporat", mCache.user.series.get(mCache.user.series.indexOf(post.series))
                                    .watchedEpisodes.contains(post.episode.id)+"");
                        }
                    }
                }

                int queryResults = visiblePosts.size();
                // Example: reading 5 posts with none visible calls setNoPostsText(0, 5) and shows
                // the without-spoilers text; reading 0 posts shows the no-posts text.
                if(queryResults == 0){
                    mNoPosts.setVisibility(View.VISIBLE);
                    // getString in setNoPostsText needs the activity, gone if the user left first.
                    if(getActivity() != null) setNoPostsText(queryResults, postsCount);
                }

                else {
                    mNoPosts.setVisibility(View.GONE);
                }

                // Every load builds a new adapter. Its callback passes a number; the lambda counts
                // all posts with a separate unordered read and, when the number is 0, sets the
                // empty-state text the same way as above.
                mPostsAdapter = new PostsAdapter(getActivity(), visiblePosts, true, postsNumber -> {
                    mPostsRef.get().addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            int allPosts = 0;
                            for (QueryDocumentSnapshot document : task1.getResult()) {
                                allPosts++;
                            }

                            if (postsNumber == 0) {
                                mNoPosts.setVisibility(View.VISIBLE);
                                if(getActivity() != null) setNoPostsText(postsNumber, allPosts);
                            } else {
                                mNoPosts.setVisibility(View.GONE);
                            }

                        }
                    });

                } , null  , false);
                mRecyclerView.setAdapter(mPostsAdapter);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setItemViewCacheSize(20);
                mRecyclerView.setScrollBarSize(20);
            }
            // Runs whether or not the read succeeded, ending the spinner started by onCreateView,
            // scrollOrRefresh or pull-to-refresh.
            pullToRefresh.setRefreshing(false);
        });
    }

    /**
     * An empty database takes priority over a feed that filtering emptied. When posts are showing,
     * the text is left unchanged, and the callers hide the view instead.
     */
    protected void setNoPostsText(int postsNumber, int allPosts){
        if(allPosts == 0){
            mNoPosts.setText(getString(R.string.no_posts));
        }
        else if (postsNumber == 0){
            mNoPosts.setText(getString(R.string.no_posts_without_spoilers_by_friends));
        }
    }

    /**
     * The user's own posts are always visible; other posts are visible only if the publisher is
     * followed and the post is not a spoiler for the signed-in user. Reads mFollowingList, so it
     * runs only after setupRecyclerView's read.
     */
    protected boolean canSeeThePost(Post post) {
        return post.IsLoggedUserPost() || (mFollowingList.contains(post.publisherID) && !post.IsSpoilerToConnectedUser());
    }

    private void setupSwipeToRefresh() {
        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
        // The spinner is cleared right away here, while both reloads run in the background.
        pullToRefresh.setOnRefreshListener(() -> {
            refreshFeed();
            pullToRefresh.setRefreshing(false);
        });
    }

    public void scrollOrRefresh(){
        // rootView is null until onCreateView has run, so an earlier call does nothing.
        if(rootView == null) return;

        NestedScrollView nestedScrollView = rootView.findViewById(R.id.scroll_view);
        // Either scroll up or refresh
        if (nestedScrollView.getScrollY() == 0) {
            pullToRefresh.post(() -> pullToRefresh.setRefreshing(true));
            // Fetching data from server
            refreshFeed();
        }else{
            nestedScrollView.post(() ->
                    nestedScrollView.smoothScrollTo(0, mRecyclerView.getTop()));
        }
    }

    /**
     * Refresh feed posts using new queries to the DB
     */
    public void refreshFeed() {
        setProfilePicture();
        setupRecyclerView();
    }
}
