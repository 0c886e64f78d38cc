/*
 * Shows another user's profile, chosen by the "friendID" and "friendNickname" intent extras, and
 * lets the signed-in user follow or unfollow them. onCreate wires the views and then starts
 * separate asynchronous Firestore reads: the user document (read once for the photos and once for
 * the watched series), their posts, their challenges, their following and followers
 * subcollections, and the signed-in user's own following entry for this profile. Each read fills
 * its own stat or list when it completes, so results arrive in no fixed order. Following writes
 * one document under the current user's following subcollection and one under the friend's
 * followers subcollection. The follower counter is kept in mNumOfFollowers and changed locally.
 * Pull-to-refresh repeats the profile reads but not the follow reads.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.PosterSeriesAdapter;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.ItemOffsetDecoration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsProfileActivity extends AppCompatActivity
{
	/**
	 * Holds the series list of the user document, handed as-is to the poster adapter.
	 */
	private List<SmallSeries> mWatchedSeries;
	/**
	 * Both come from intent extras. onCreate leaves the screen if either is missing, so every
	 * later method can assume both are non-null.
	 */
	private String mFriendID, mFriendNickname;
	private PostsAdapter mPostsAdapter;
	private PosterSeriesAdapter mPosterSeriesAdapter;
	private ImageView mCoverPhotoView;
	private CircleImageView mProfilePicView;
	private StorageReference mProfileRef, mCoverRef;
	private RecyclerView mPostsRecyclerView, mSeriesRecyclerView;
	private ProgressBar mProgressBarProfile, mProgressBarCover;
	private TextView mNicknameView, mStatPosts, mStatSeries, mStatChallenges, mStatClaps;
	/**
	 * Set by whichever user-document read completes last. It is still null until one of them
	 * succeeds.
	 */
	private User mFriend;
	private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
	private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();
	private FirebaseAuth mAuth = FirebaseAuth.getInstance();
	private SwipeRefreshLayout pullToRefresh;
	/**
	 * Starts at 0, is replaced by the real count in setNumFollowers, and is then moved by one on
	 * each follow or unfollow without re-reading Firestore.
	 */
	private int mNumOfFollowers = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_profile);



		mProfilePicView = findViewById(R.id.profile_image);
		mCoverPhotoView = findViewById(R.id.cover_photo);
		mNicknameView = findViewById(R.id.user_nickname);
		mStatPosts = findViewById(R.id.stat_posts);
		mStatSeries = findViewById(R.id.stat_series);
		mStatClaps = findViewById(R.id.stat_claps);
		mStatChallenges = findViewById(R.id.stat_challenges);
		mFriendID = getIntent().getStringExtra("friendID");
		mFriendNickname = getIntent().getStringExtra("friendNickname");
		mProgressBarProfile = findViewById(R.id.progress_bar_profile);
		mProgressBarCover = findViewById(R.id.progress_bar_cover);

		// Without both extras every query below would use a null ID, so the user is sent to
		// MainActivity and the rest of setup is skipped by the return.
		if (mFriendID == null || mFriendNickname == null)
		{
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}


		handleFabs();

		// Must run before setProfileData, because the callbacks it starts set adapters on the two
		// RecyclerView fields assigned here.
		setupRecyclerView();

		setupSwipeToRefresh();

		setProfileData();

		setFollowLogic();

		//set action bar color to black
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

		ifComeFromNotification();

	}

	/**
	 * The update is not awaited, and its result is ignored.
	 */
	private void ifComeFromNotification()
	{
		String notificationID = getIntent().getStringExtra("notificationId");
		if (notificationID == null) // Does the current user come from a notification?
			return;

		// If so, change the seen field of that notification to true.
		mUsersRef.document(mAuth.getUid())
				.collection("Notifications")
				.document(notificationID)
				.update("seen", true);
	}

	/**
	 * Both progress bars are shown here. Only the Glide listeners in setProfilePicture and
	 * setCoverPhoto hide them again.
	 */
	private void setProfileData()
	{
		mProgressBarProfile.setVisibility(View.VISIBLE);
		mProgressBarCover.setVisibility(View.VISIBLE);
		setUserInfo();
		handleSeries();
		handlePosts();
		handleChallenges();
	}

	/**
	 * Counts every challenge whose state is not PENDING. For example, three documents with one
	 * PENDING show "2". A failed read leaves the stat unchanged.
	 */
	private void handleChallenges()
	{
		mUsersRef.document(mFriendID)
				.collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
				.get()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful())
						return;
					int numChallenges = 0;
					for (DocumentSnapshot document : task.getResult())
					{
						Challenge challenge = document.toObject(Challenge.class);
						// Documents that map to null are skipped and are not counted.
						if (challenge != null && !challenge.challengeState.equals(ChallengeState.PENDING))
							numChallenges++;
					}
					mStatChallenges.setText(String.valueOf(numChallenges));
				});
	}
	/**
	 * Set onClick for the chat fab button.
	 */
	private void handleFabs()
	{
		// The chat button only shows a toast; it opens no screen.
		findViewById(R.id.chat_fab).setOnClickListener(v -> Toast.makeText(FriendsProfileActivity.this, "Go to chat activity", Toast.LENGTH_SHORT).show());
	}


	/**
	 * Set layout manager and itemDecoration to the recyclerViews.
	 */
	private void setupRecyclerView()
	{
		// Handle posts
		mPostsRecyclerView = findViewById(R.id.list_view);
		mPostsRecyclerView.setNestedScrollingEnabled(true);
		mPostsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.item_offset);
		mPostsRecyclerView.addItemDecoration(itemDecoration);
		// Tells RecyclerView that adapter changes don't resize the view itself, so it can skip a
		// full relayout.
		mPostsRecyclerView.setHasFixedSize(true);
		// Keeps up to 20 off-screen item views ready before they are sent back to the recycled
		// pool.
		mPostsRecyclerView.setItemViewCacheSize(20);
		mPostsRecyclerView.setScrollBarSize(20);

		// Handle series
		mSeriesRecyclerView = findViewById(R.id.series_list_view);
		mSeriesRecyclerView.setNestedScrollingEnabled(true);
		// Lays out the series posters as a single horizontal row.
		mSeriesRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

		mSeriesRecyclerView.setHasFixedSize(true);
		mSeriesRecyclerView.setHasFixedSize(true);
		mSeriesRecyclerView.setItemViewCacheSize(20);
		mSeriesRecyclerView.setScrollBarSize(20);
	}

	/**
	 * Set all top info of the current load profile (nickname, profile picture, cover photo).
	 */
	private void setUserInfo()
	{
		// Title and nickname come straight from the intent, so they appear before the user
		// document arrives.
		setTitle(mFriendNickname);
		mNicknameView.setText(mFriendNickname);

		mUsersRef.document(mFriendID).get().addOnCompleteListener(task -> {
			if (!task.isSuccessful())
			{
				DebugUtils.errorTaskNotSuccessful(task.getException());
				return;
			}
			DocumentSnapshot doc = task.getResult();
			if (doc == null || !doc.exists())
			{
				DebugUtils.errorNoSuchDocument();
				return;
			}
			// The storage references depend on the photo IDs in this document. That is why both
			// image loads are started from inside this callback rather than from setProfileData.
			mFriend = task.getResult().toObject(User.class);
			if (mFriend == null) return;
			mProfileRef = FirebaseUtils.getProfilePicRef(mFriendID, mFriend.profilePhotoID);
			mCoverRef = FirebaseUtils.getCoverPhotoRef(mFriendID, mFriend.coverPhotoID);
			setProfilePicture();
			setCoverPhoto();
		});
	}

	/**
	 * Loads the profile image from its storage reference and falls back to the ic_profile drawable
	 * on error. Both listener callbacks return false so that Glide still places the image or the
	 * error drawable into the view. Any exception thrown while building the request is caught and
	 * dropped.
	 */
	private void setProfilePicture()
	{
		try {
			Drawable errorPic = getResources().getDrawable(R.drawable.ic_profile);
			GlideApp.with(this)
					.load(mProfileRef)
					.error(errorPic)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							mProgressBarProfile.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							mProgressBarProfile.setVisibility(View.GONE);
							return false;
						}
					})
					.into(mProfilePicView);
		}
		catch (Exception e) {}
	}

	/**
	 * Same flow as setProfilePicture, but with default_cover as the fallback and no try/catch
	 * around it.
	 */
	private void setCoverPhoto(){
		Drawable errorPic = getResources().getDrawable(R.drawable.default_cover);
		GlideApp.with(this)
				.load(mCoverRef)
				.error(errorPic)
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						mProgressBarCover.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						mProgressBarCover.setVisibility(View.GONE);
						return false;
					}
				})
				.into(mCoverPhotoView);
	}

	/**
	 * Set and show all current load profile's posts up to date.
	 */
	private void handlePosts()
	{
		// Fetches every post with this publisherID, newest first by timeStamp.
		mPostsRef.whereEqualTo("publisherID", mFriendID)
				.orderBy("timeStamp", Query.Direction.DESCENDING)
				.get()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful())
						return;

					ArrayList<Post> postsWithoutSpoilers = new ArrayList<>();
					int numPosts = 0;
					int numClaps=0;
					// Every post counts toward the totals, but only posts that are not a spoiler
					// to the connected user go into the list. For example, five posts with claps
					// 3, 0, 4, 1, 2, two of them spoilers, give claps "10" and "Posts (3/5 Without
					// Spoilers)".
					for (DocumentSnapshot document : task.getResult())
					{
						Post post = document.toObject(Post.class);
						if (post == null) continue;
						numPosts++;
						numClaps+=post.numOfClaps;
						if (!post.IsSpoilerToConnectedUser())
							postsWithoutSpoilers.add(post);
					}
					mStatClaps.setText(String.valueOf((numClaps)));
					int numPostsWithoutSpoilers = postsWithoutSpoilers.size();
					// With zero posts the label is hidden instead of showing "0/0".
					if (numPosts > 0) {
						mStatPosts.setVisibility(View.VISIBLE);
						mStatPosts.setText("Posts (" + numPostsWithoutSpoilers + "/" + numPosts + " Without Spoilers)");
					} else
						mStatPosts.setVisibility(View.GONE);

					// A new adapter is built on every load, so a refresh replaces the whole list.
					mPostsAdapter = new PostsAdapter(
							this,
							postsWithoutSpoilers,
							false,
							null,
							null,
							false);
					mPostsRecyclerView.setAdapter(mPostsAdapter);
				});
	}

	/**
	 * Set and show all current load profile's series up to date.
	 */
	private void handleSeries()
	{
		// Reads the user document again on its own, separately from setUserInfo, just for the
		// series list.
		mUsersRef.document(mFriendID).get().addOnCompleteListener(task -> {
			if (!task.isSuccessful())
			{
				DebugUtils.errorTaskNotSuccessful(task.getException());
				return;
			}
			DocumentSnapshot doc = task.getResult();
			if (doc == null || !doc.exists())
			{
				DebugUtils.errorNoSuchDocument();
				return;
			}
			mFriend = task.getResult().toObject(User.class);
			if (mFriend == null) return;
			mWatchedSeries = mFriend.series;
			// Expects the document's series list to be present. An empty list hides the label but
			// still sets an empty adapter.
			int numSeries = mWatchedSeries.size();
			if (numSeries > 0) {
				mStatSeries.setVisibility(View.VISIBLE);
				mStatSeries.setText("Series (" + numSeries + ")");
			}
			else
				mStatSeries.setVisibility(View.GONE);
			mPosterSeriesAdapter = new PosterSeriesAdapter(FriendsProfileActivity.this, mWatchedSeries);
			mSeriesRecyclerView.setAdapter(mPosterSeriesAdapter);
		});
	}

	/**
	 * Set the pull to refresh with refresh to load's profile.
	 */
	private void setupSwipeToRefresh()
	{
		pullToRefresh = findViewById(R.id.pullToRefresh);
		// Reloads the profile data. setRefreshing(false) runs right away because the reads are
		// asynchronous, so the spinner stops before the new data arrives.
		pullToRefresh.setOnRefreshListener(() -> {
			setProfileData();
			pullToRefresh.setRefreshing(false);
		});

	}

	/**
	 * Updates the screen first: it swaps the icon, points the click to unfollowUser and bumps the
	 * counter. The button stays disabled until both Firestore writes have completed.
	 */
	public void followUser(View view)
	{
		FloatingActionButton followFab = findViewById(R.id.follow_fab);
		followFab.setEnabled(false);
		followFab.setImageResource(R.drawable.already_follows);
		followFab.setOnClickListener(this::unfollowUser);

		//handle the counter increment
		mNumOfFollowers++;
		TextView statFollowers = findViewById(R.id.stat_followers);
		statFollowers.setText(String.valueOf(mNumOfFollowers));

		String currentUserID = mAuth.getUid();
		String otherUserID = mFriendID;

		// The document ID is the other user's ID, so following twice overwrites the same entry
		// rather than adding a second one. The followers write starts in the completion listener,
		// which fires on failure as well as on success.
		mUsersRef.document(currentUserID)
				.collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
				.document(otherUserID)
				.set(new User(otherUserID))
				.addOnCompleteListener(task -> {
					mUsersRef.document(otherUserID)
							.collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
							.document(currentUserID)
							.set(new User(currentUserID))
							.addOnCompleteListener(task2 -> {
								followFab.setEnabled(true);
							});
				});

				// The toast and the notification fire at once, without waiting for either write.
				Toast.makeText(this, "Following " + mFriendNickname, Toast.LENGTH_SHORT).show();
		// Sends the notification from the cached signed-in user to mFriend, which is only filled
		// once a user-document read has succeeded.
		NotificationSender.getInstance().newFollowerNotification(CacheManager.getInstance().user,mFriend);

	}

	/**
	 * Mirror of followUser: it deletes the same two documents in the same order and sends no
	 * notification.
	 */
	public void unfollowUser(View view)
	{
		FloatingActionButton followFab = findViewById(R.id.follow_fab);
		followFab.setEnabled(false);
		followFab.setImageResource(R.drawable.add_follow);
		followFab.setOnClickListener(this::followUser);

		//handle the counter decrement
		mNumOfFollowers--;
		TextView statFollowers = findViewById(R.id.stat_followers);
		statFollowers.setText(String.valueOf(mNumOfFollowers));

		String currentUserID = mAuth.getUid();
		String otherUserID = mFriendID;

		mUsersRef.document(currentUserID)
				.collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
				.document(otherUserID)
				.delete()
				.addOnCompleteListener(task -> {
					mUsersRef.document(otherUserID)
							.collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
							.document(currentUserID)
							.delete()
							.addOnCompleteListener(task2 -> {
								followFab.setEnabled(true);
							});
				});

		Toast.makeText(this, "Unfollowing " + mFriendNickname, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Marks current profile load fab as following.
	 */
	private void setFollowFab()
	{
		FloatingActionButton followFab = findViewById(R.id.follow_fab);
		followFab.setImageResource(R.drawable.already_follows);
		followFab.setOnClickListener(this::unfollowUser);
	}

	/**
	 * Gets the number of followings of the current profile load and set it to stat_following.
	 */
	private void setNumFollowing()
	{
		mUsersRef.document(mFriendID)
				.collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
				.get()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful())
						return;
					int followings = 0;
					// Counts by walking the snapshot documents one by one. A failed read leaves
					// the stat as it was.
					for (DocumentSnapshot ignored : task.getResult()) { followings++; }
					TextView statFollowings = findViewById(R.id.stat_following);
					statFollowings.setText(String.valueOf(followings));
				});
	}

	/**
	 * Gets the number of followers of the current profile load and set it to stat_followers.
	 */
	private void setNumFollowers()
	{
		mUsersRef.document(mFriendID)
				.collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
				.get()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful())
						return;
					int followers = 0;
					for (DocumentSnapshot ignored : task.getResult()) { followers++; }
					// Stored so that follow and unfollow adjust from the real count. A tap made
					// before this completes works from 0, and this callback then overwrites it.
					mNumOfFollowers = followers;
					TextView statFollowers = findViewById(R.id.stat_followers);
					statFollowers.setText(String.valueOf(followers));
				});
	}

	/**
	 * Handles the follow button logic.
	 */
	private void setFollowLogic()
	{
		FloatingActionButton followFab = findViewById(R.id.follow_fab);

		setNumFollowing();
		setNumFollowers();

		// If a document with the friend's ID exists in the signed-in user's following
		// subcollection, the button switches to the unfollow state. Otherwise it keeps whatever
		// the layout gave it.
		mUsersRef.document(mAuth.getUid())
				.collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
				.document(mFriendID)
				.get()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful())
						return;

					boolean alreadyInFollowings = task.getResult().exists();
					if (alreadyInFollowings)
					{
						followFab.setEnabled(false);
						setFollowFab();
						followFab.setEnabled(true);
					}
				});
	}


	/**
	 * Opens FollowActivity on the following tab. The extra keys, spaces included, are passed
	 * exactly as written.
	 */
	public void openFollowingTab(View view)
	{
		Intent intent = new Intent(this, FollowActivity.class);
		intent.putExtra("requested tab", "Following");
		intent.putExtra("Nickname", mFriendNickname);
		intent.putExtra("User ID", mFriendID);
		startActivity(intent);
	}

	/**
	 * Same as openFollowingTab, but it asks for the followers tab.
	 */
	public void openFollowersTab(View view)
	{
		Intent intent = new Intent(this, FollowActivity.class);
		intent.putExtra("requested tab", "Followers");
		intent.putExtra("Nickname", mFriendNickname);
		intent.putExtra("User ID", mFriendID);
		startActivity(intent);
	}

	/**
	 * Hands the friend's ID and nickname to ChallengeFriendActivity, using keys that differ from
	 * the ones this activity reads.
	 */
	public void challengeFabClick(View view) {
		Intent intent = new Intent(this, ChallengeFriendActivity.class);
		intent.putExtra("FriendId", mFriendID);
		intent.putExtra("FriendNickname", mFriendNickname);
		startActivity(intent);
	}

    /**
     * Opens the challenges screen for this profile's user ID, not for the signed-in user.
     */
    public void openChallengesActiviry(View view){
		Intent intent = new Intent(this, ChallengesTabbedActivity.class);
		intent.putExtra("userId",mFriendID);
		startActivity(intent);
    }
}
