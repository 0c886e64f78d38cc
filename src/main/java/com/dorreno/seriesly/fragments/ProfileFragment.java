/*
 * Builds the signed-in user's profile screen from Firestore and Firebase Storage. onCreateView
 * inflates the layout and shows any cached profile and cover bitmaps at once. It then wires the
 * two lists, the pull-to-refresh gesture and the edit button, and calls setProfileData.
 * setProfileData starts separate asynchronous reads: the user document (fetched twice, for series
 * and for nickname and photos), the user's posts, the challenges subcollection and the following
 * and followers subcollections. Each completion listener writes only its own views, so results can
 * land in any order. onResume, pull-to-refresh and scrollOrRefresh all re-run the same set of
 * reads.
 */
package com.dorreno.seriesly.fragments;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EditProfileActivity;
import com.dorreno.seriesly.adapters.PosterSeriesAdapter;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show the user logged information
 */
public class ProfileFragment extends Fragment {

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Captured once when the fragment object is created; later reads use both this user's UID and
     * mAuth.getUid().
     */
    private FirebaseUser mUser = mAuth.getCurrentUser();
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();
    /**
     * Null until setUserInfo receives the user document and builds it from the UID and the stored
     * photo ID.
     */
    private StorageReference mProfileRef;
    private StorageReference mCoverRef;
    private CircleImageView mProfilePicView;
    private ImageView mCoverPhotoView;
    private TextView mNicknameView;
    private FloatingActionButton mEditButtonView;
    private RecyclerView mSeriesRecyclerView;
    private RecyclerView mPostsRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mStatPosts;
    private TextView mStatSeries;
    private TextView mStatClaps;
    private TextView mStatChallenges;
    private PosterSeriesAdapter mPosterSeriesAdapter;
    private PostsAdapter mPostsAdapter;
    /**
     * Written by both handleMySeries and setUserInfo, so it holds whichever copy of the user
     * document arrived last.
     */
    private User mLoggedUser;
    private SwipeRefreshLayout pullToRefresh;
    private View mRootView;
    /**
     * Shared singleton that supplies the cached profile and cover bitmaps and the cached user
     * whose nickname is shown.
     */
    private CacheManager mCache = CacheManager.getInstance();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

        mProfilePicView = mRootView.findViewById(R.id.profile_image);
        mCoverPhotoView = mRootView.findViewById(R.id.cover_photo);
        mNicknameView = mRootView.findViewById(R.id.user_nickname);
        mEditButtonView = mRootView.findViewById(R.id.edit_profile);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mStatPosts = mRootView.findViewById(R.id.stat_posts);
        mStatSeries = mRootView.findViewById(R.id.stat_series);
        mStatClaps = mRootView.findViewById(R.id.stat_claps);
        mStatChallenges = mRootView.findViewById(R.id.stat_challenges);

        // A recycled bitmap throws when an ImageView tries to draw it, so a cached bitmap is shown
        // only while it is still usable.
        if (mCache.hasProfile()) {
            if(!mCache.profileBitmap.isRecycled()) {
                mProfilePicView.setImageBitmap(mCache.profileBitmap);
            }
        }
        if (mCache.hasCover()) {
            if(!mCache.coverBitmap.isRecycled()) {
                mCoverPhotoView.setImageBitmap(mCache.coverBitmap);
            }
        }

        /* Init views */
        setupSwipeToRefresh();
        // The lists and buttons must be wired before setProfileData, whose callbacks set adapters
        // and text on these views.
        setupRecyclerView();
        handleEditButton();

        setProfileData();
        return mRootView;
    }

    /**
     * Sets up the series list as a horizontal strip and the posts as a vertical list; both keep up
     * to 20 off-screen rows bound so scrolling back does not rebind them.
     */
    private void setupRecyclerView() {
        mSeriesRecyclerView = mRootView.findViewById(R.id.series_list_view);
        mSeriesRecyclerView.setNestedScrollingEnabled(true);
        mSeriesRecyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        );
        mSeriesRecyclerView.setHasFixedSize(true);
        mSeriesRecyclerView.setItemViewCacheSize(20);
        mSeriesRecyclerView.setScrollBarSize(20);

        mPostsRecyclerView = mRootView.findViewById(R.id.list_view);
        mPostsRecyclerView.setNestedScrollingEnabled(true);
        mPostsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPostsRecyclerView.setHasFixedSize(true);
        mPostsRecyclerView.setItemViewCacheSize(20);
        mPostsRecyclerView.setScrollBarSize(20);
        // The spacing decoration is built from the activity, so it is skipped when the fragment is
        // not attached to one.
        if (getActivity() != null) {
            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(),
                    R.dimen.item_offset);
            mPostsRecyclerView.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Each call only starts a request; none waits for another, and the order here says nothing
     * about the order in which the views update.
     */
    private void setProfileData() {
        handleMySeries();
        handleMyPosts();
        handleMyChallenges();
        setUserInfo();
        setFollowLogic();
    }

    /**
     * Counts the user's challenges that are no longer PENDING. For example, documents in states
     * PENDING, A and B give "2". Documents that do not map to a Challenge are skipped, and a
     * failed read leaves the previous number on screen.
     */
    private void handleMyChallenges() {
        mUsersRef.document(mAuth.getUid())
                .collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        int numOfChallenges = 0;
                        for (DocumentSnapshot challengeDocument : task.getResult()) {
                            Challenge challenge = challengeDocument.toObject(Challenge.class);
                            if (challenge != null && !challenge.challengeState.equals(ChallengeState.PENDING)) {
                                numOfChallenges++;
                            }
                        }
                        mStatChallenges.setText(String.valueOf(numOfChallenges));
                    }
                });
    }

    /**
     * Reloads everything each time the screen returns, so edits made in EditProfileActivity
     * appear. On first display this runs right after onCreateView has already called
     * setProfileData, so the reads are issued twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        setProfileData();
    }

    /**
     * Reads the user document and shows its series list with a header such as "Your Series (4)".
     * With zero series, both header and list are hidden; a missing document or failed read is only
     * reported to DebugUtils.
     */
    private void handleMySeries() {
        mUsersRef.document(mUser.getUid()).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot result = task.getResult();
                if (result != null && result.exists()) {
                    mLoggedUser = task.getResult().toObject(User.class);
                    if (mLoggedUser == null) return;
                    List<SmallSeries> userSeries = mLoggedUser.series;
                    int found = userSeries.size();
                    mStatSeries.setText("Your Series (" + found + ")");
                    if (userSeries.size() > 0) {
                        mStatSeries.setVisibility(View.VISIBLE);
                        mSeriesRecyclerView.setVisibility(View.VISIBLE);
                        mPosterSeriesAdapter = new PosterSeriesAdapter(getActivity(), userSeries);
                        mSeriesRecyclerView.setAdapter(mPosterSeriesAdapter);
                    } else {
                        mStatSeries.setVisibility(View.GONE);
                        mSeriesRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    DebugUtils.errorNoSuchDocument();
                }
            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });
    }

    /**
     * Loads the user's posts newest first by matching publisherID to the UID, counting posts and
     * summing their claps. For example, posts with 3, 0 and 5 claps show claps "8" and header
     * "Your Posts (3)". A new adapter replaces the old one on every load.
     */
    private void handleMyPosts() {
        mPostsRef.whereEqualTo("publisherID", mAuth.getUid())
                .orderBy("timeStamp", Query.Direction.DESCENDING).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        List<Post> postsList = new ArrayList<>();
                        int numOfPosts = 0;
                        int numOfClaps = 0;
                        for (DocumentSnapshot postDocument : task.getResult()) {
                            Post post = postDocument.toObject(Post.class);
                            if (post != null) {
                                numOfPosts++;
                                numOfClaps += post.numOfClaps;
                                postsList.add(post);
                            }
                        }

                        mStatClaps.setText(String.valueOf(numOfClaps));

                        if (numOfPosts > 0) {
                            mStatPosts.setVisibility(View.VISIBLE);
                            mStatPosts.setText("Your Posts (" + numOfPosts + ")");
                        } else {
                            mStatPosts.setVisibility(View.GONE);
                        }

                        mPostsAdapter = new PostsAdapter(getActivity(), postsList, false,
                                count -> {
                                    if (count == 0) {
                                        mStatPosts.setVisibility(View.GONE);
                                    }
                                    mStatPosts.setText("Your Posts (" + count + ")");
                                }, null, true);
                        mPostsRecyclerView.setAdapter(mPostsAdapter);
                    }
                    // Hidden whether or not the query succeeded, which ends the spinner that
                    // scrollOrRefresh shows.
                    mProgressBar.setVisibility(View.GONE);
                });
    }

    /**
     * Opens the profile editor; coming back triggers onResume, which reloads the profile.
     */
    private void handleEditButton() {
        mEditButtonView.setOnClickListener(
                view -> startActivity(new Intent(getActivity(), EditProfileActivity.class)));
    }

    /**
     * Fetches the user document again to set the nickname and to build the Storage references for
     * both photos. The references must be assigned before setProfilePicture and setCoverPhoto,
     * which load them.
     */
    private void setUserInfo() {
        mUsersRef.document(mUser.getUid()).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot result = task.getResult();
                if (result != null && result.exists()) {
                    mLoggedUser = task.getResult().toObject(User.class);
                    setNickname();
                    mProfileRef = FirebaseUtils.getProfilePicRef(mUser.getUid(),
                            mLoggedUser.profilePhotoID);
                    mCoverRef = FirebaseUtils.getCoverPhotoRef(mUser.getUid(),
                            mLoggedUser.coverPhotoID);
                    setProfilePicture();
                    setCoverPhoto();
                } else {
                    DebugUtils.errorNoSuchDocument();
                }
            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });
    }

    /**
     * Takes the nickname from the cached user in CacheManager, not from the document just fetched.
     */
    private void setNickname() {
        mNicknameView.setText(mCache.user.nickname);
    }

    private void setProfilePicture() {
        // getResources needs an attached context, and this runs from an async callback that can
        // fire after the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        Drawable defaultPic = getResources().getDrawable(R.drawable.ic_profile);
        // Uses the cached bitmap as the placeholder when one exists, so the picture does not flash
        // back to the default icon while Glide loads from Storage.
        Drawable currentPic = defaultPic;
        if (mCache.hasProfile()) {
            currentPic = new BitmapDrawable(getResources(), mCache.profileBitmap);
        }
        GlideApp.with(this)
                .load(mProfileRef)
                .placeholder(currentPic)
                .into(mProfilePicView);
    }

    /**
     * Same pattern as setProfilePicture: a cached cover bitmap, or the default cover, is shown
     * until the Storage image arrives.
     */
    private void setCoverPhoto() {
        if (getActivity() == null) {
            return;
        }
        Drawable defaultCover = getResources().getDrawable(R.drawable.default_cover);
        Drawable currentCover = defaultCover;
        if (mCache.hasCover()) {
            currentCover = new BitmapDrawable(getResources(), mCache.coverBitmap);
        }
        GlideApp.with(this)
                .load(mCoverRef)
                .placeholder(currentCover)
                .into(mCoverPhotoView);
    }

    private void setupSwipeToRefresh() {
        pullToRefresh = mRootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(() -> {
            setProfileData();
            // The spinner is cleared as soon as the reads are started, not when they finish.
            pullToRefresh.setRefreshing(false);
        });
    }

    /**
     * At the top of the scroll view this shows the progress bar and reloads all data; anywhere
     * else it only scrolls smoothly back to the top. The scroll is posted so it runs on the view's
     * message queue.
     */
    public void scrollOrRefresh() {
        NestedScrollView scrollView = mRootView.findViewById(R.id.scroll_view);
        if (scrollView.getScrollY() == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            setProfileData();
        } else {
            scrollView.post(() -> scrollView.smoothScrollTo(0, 0));
        }
    }

    /**
     * Counts documents in the following subcollection, skipping any whose ID isConnectedUser
     * accepts. For example, five documents with one accepted ID show "4". A failed read leaves the
     * old number.
     */
    private void setNumFollowing() {
        mUsersRef.document(mAuth.getUid()).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                int followingCount = 0;
                for (DocumentSnapshot followingDocument : task.getResult()) {
                    if (!FirebaseUtils.isConnectedUser(followingDocument.getId())) {
                        followingCount++;
                    }
                }
                TextView followingView = mRootView.findViewById(R.id.stat_following);
                followingView.setText(String.valueOf(followingCount));
            }
        });
    }

    /**
     * Same counting rule as setNumFollowing, applied to the followers subcollection.
     */
    private void setNumFollowers() {
        mUsersRef.document(mAuth.getUid()).collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                int followersCount = 0;
                for (DocumentSnapshot followerDocument : task.getResult()) {
                    if (!FirebaseUtils.isConnectedUser(followerDocument.getId())) {
                        followersCount++;
                    }
                }
                TextView followersView = mRootView.findViewById(R.id.stat_followers);
                followersView.setText(String.valueOf(followersCount));
            }
        });
    }


    /**
     * Fills in the following and followers counts; each runs as its own asynchronous read.
     */
    private void setFollowLogic() {
        FloatingActionButton followFab = mRootView.findViewById(R.id.follow_fab);
        setNumFollowing();
        setNumFollowers();
    }
}
