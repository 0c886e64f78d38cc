/*
 * Shows one post with its author, series poster, season and episode, clap count and live comment
 * list, and lets the signed-in user comment, clap or unclap, and delete the post if it is their
 * own. The post arrives either as a serialized "post" extra or only as a "postId" extra. In the
 * second case the comment list is built first and getPost fetches the document, then runs
 * setupOnCreate a second time with mPost filled in. refreshPost, also used by pull-to-refresh,
 * starts several independent Firestore reads whose callbacks fill in the views. The comments
 * adapter is created once in setupRecyclerView and listens only between onStart and onStop.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.adapters.CommentsAdapter;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Comment;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.TimeUtiles;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

//The Single Post Screen
public class PostActivity extends AppCompatActivity implements TvdbSeriesPosterCallback {
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private FirestoreRecyclerAdapter<Comment, CommentsAdapter.CommentViewHolder> mCommentsAdapter;
    /**
     * Whether the signed-in user has clapped this post; read from the server by setNumOfClapSign
     * and flipped locally by onClickClap.
     */
    private Boolean mIsClaped;
    /**
     * Clapper count from the last server read in setNumOfClapers, then moved by one on each local
     * clap or unclap.
     */
    private Integer mNumOfClaps;
    private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();
    private CollectionReference mUsersRef  = FirebaseUtils.getDatabaseUsersRef();
    private Post mPost;
    /**
     * Document id used for every subcollection path; when opened by id it is set from the intent
     * before the post itself has loaded.
     */
    private String mPostId;
    private SwipeRefreshLayout mPullToRefresh;
    /**
     * Guards setupRecyclerView so the second pass of setupOnCreate after getPost keeps the adapter
     * that onStart already started listening on.
     */
    private boolean adapterSetup = false;


    /**
     * Runs from onCreate and, when opened by id, again from getPost's callback. On that first
     * id-only pass it returns early after building the comment list, so the comment box, send
     * button and post views stay unwired until the post arrives.
     */
    private void setupOnCreate(){
                mIsClaped = false;
                mNumOfClaps = 0;
                setTitle("");
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                }
                // This screen already lists the comments; the listener that fillPostInfo puts on
                // this button would open another PostActivity for the same post.
                findViewById(R.id.comment_button).setVisibility(View.GONE);
                mRecyclerView = findViewById(R.id.comments_list_view);
            // On the second pass mPost was set by getPost, so the intent extras are skipped.
            if(mPost == null){
               mPost = (Post)(getIntent().getSerializableExtra("post"));
               if(mPost == null) {
                   mPostId = getIntent().getStringExtra("postId");
                   setupRecyclerView();
                   getPost(mPostId);
                   return;
               }
            }
        // From here on mPost is non-null.
        mPostId = mPost.postID;
        final TextView textView = (TextView)  findViewById(R.id.textView);
        // Shows the send button only while the comment box holds text; the text clearing in
        // addNewCommentToFireStore hides it again through this watcher.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0)
                    findViewById(R.id.send_comment).setVisibility(View.GONE);
                else
                    findViewById(R.id.send_comment).setVisibility(View.VISIBLE);
            }
        });
        // The watcher fires only on changes, so the initial empty state has to be applied here.
        if((((TextView) findViewById(R.id.textView)).getText().length() == 0))
            findViewById(R.id.send_comment).setVisibility(View.GONE);
        findViewById(R.id.send_comment).setOnClickListener(view -> addNewCommentToFireStore());
            findViewById(R.id.report_button).setVisibility(View.GONE);
        findViewById(R.id.post_num_reports).setVisibility(View.GONE);
        findViewById(R.id.dot3).setVisibility(View.GONE);

            // No-op on the second pass, because adapterSetup is already true.
            setupRecyclerView();
        // Marks the notification that opened this screen as seen; it does nothing without a
        // "notificationId" extra.
        ifComeFromNotification();
            refreshPost();
    }


    /**
     * Rebuilds the whole post view from mPost and re-reads the comment and clap counts; it
     * requires mPost to be non-null.
     */
    private void refreshPost(){
        fillPostInfo();
        loadUserPic();
        handlePopUpMenu();
    }

    /**
     * If the read fails or the document is missing, nothing happens and the screen keeps only the
     * comment list.
     */
    private void getPost(String postId){
        mPostsRef.document(postId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            mPost = task.getResult().toObject(Post.class);
                            setupOnCreate();
                        }
                    }
                });
    }

    /**
     * Sets "seen" on the notification document under the signed-in user's "Notifications"
     * subcollection.
     */
    private void ifComeFromNotification(){
        String notificationUid = (getIntent().getStringExtra("notificationId"));
        if(notificationUid == null)
            return;
        mUsersRef.document(mAuth.getUid()).collection("Notifications").document(notificationUid).update("seen",true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        // Must come before onStart, which calls startListening on the adapter that
        // setupRecyclerView creates on either path.
        setupOnCreate();
        setupSwipeToRefresh();
    }

    // After clicking the back button on the toolbar goes here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // getParent returns null unless this activity is embedded in another one, so the usual up
        // action finishes and opens MainActivity.
        if (item.getItemId() == android.R.id.home) {
            if (getParent() == null) {
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Lets the adapter follow live changes to the comments query while the screen is visible.
        mCommentsAdapter.startListening();
    }
    @Override
    protected void onStop() {
        super.onStop();
        mCommentsAdapter.stopListening();
    }

    private void handlePopUpMenu(){
        // Non-owners never see the options view, so its listener below is unreachable for them.
        if (!(FirebaseUtils.isConnectedUser(mPost.publisherID))) // Only the creator of the post can erase it.
            findViewById(R.id.textViewOptions).setVisibility(View.GONE);
        findViewById(R.id.textViewOptions).setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.inflate(R.menu.menu_post);
            popup.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.delete_post) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
                    builder.setTitle("Are you sure you want to delete this post?");
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        Toast.makeText(PostActivity.this, "Post Deleted", Toast.LENGTH_SHORT).show();
                        FirebaseUtils.deletePost(mPost);
                        // RESULT_OK tells the starting activity, if it asked for a result, that
                        // the post was deleted.
                        setResult(RESULT_OK,null);
                        finish();
                    });
                    builder.setNegativeButton("No", (dialog, which) -> { /* Nothing to do here, user decided not to delete post. */ });
                    builder.create().show();
                }
                // Returning false leaves the click unconsumed; any menu item other than delete
                // does nothing.
                return false;
            });
            popup.show();

        });
    }
        /**
         * Loads the signed-in viewer's own user document, not the publisher's, for the picture
         * beside the comment box. It also refreshes the cached user that clap and comment
         * notifications send as the sender, so those notifications depend on this read having
         * finished.
         */
        private void loadUserPic() {
        ImageView profilePic = findViewById(R.id.profile_image_comment);
            mUsersRef.document(mAuth.getUid())
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document != null && document.exists()) {
                                User user = task.getResult().toObject(User.class);
                                //update current user in cache manager
                                CacheManager.getInstance().user = user;
                                profilePic.setOnClickListener(view -> {
                                        Intent intent = new Intent(PostActivity.this, MainActivity.class);
                                        intent.putExtra("NavSelected",R.id.navigation_profile);
                                        startActivity(intent);

                                });
                                StorageReference pathReference = FirebaseUtils.getProfilePicRef(
                                        mAuth.getUid(), user.profilePhotoID);
                                //Get profile pic
                                GlideApp.with(this)
                                        .load(pathReference)
                                        .into(profilePic);
                            } else {
                                DebugUtils.errorNoSuchDocument();
                            }
                        } else {
                            DebugUtils.errorTaskNotSuccessful(task.getException());
                        }
                    });
    }

    /**
     * Loads the publisher's user document to fill in the title, nickname and profile picture, then
     * loads the post image. The progress bar is shown only when the post has an image and is
     * hidden by either Glide callback once that image loads or fails.
     */
    private void loadInfoFromFirebase() {
        String uid = mPost.publisherID;
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        if(!mPost.hasImage())
            progressBar.setVisibility(View.GONE);
        else {
            progressBar.setVisibility(View.VISIBLE);
        }
        ImageView profilePic = findViewById(R.id.profile_image);
        ImageView postImage = findViewById(R.id.post_image);
        Log.d("postdebug45345",""+uid);
        mUsersRef.document(uid)
                .get()
                .addOnCompleteListener(task -> {
           if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document != null && document.exists()) {
                    User user = task.getResult().toObject(User.class);
                    setTitle(user.nickname + "'s post");

                    if(user == null)
                        return;
                    String nickname = user.nickname;
                    TextView userName = findViewById(R.id.user_nickname);
                    userName.setText(nickname);
                    // Tapping the author's picture opens the profile tab of MainActivity for one's
                    // own post, otherwise the friend's profile with their id and nickname.
                    profilePic.setOnClickListener(view -> {
                        if (FirebaseUtils.isConnectedUser(uid)) {
                            Intent intent = new Intent(PostActivity.this, MainActivity.class);
                            intent.putExtra("NavSelected", R.id.navigation_profile);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(PostActivity.this, FriendsProfileActivity.class);
                            intent.putExtra("friendID", uid);
                            intent.putExtra("friendNickname", nickname);
                            startActivity(intent);
                        }
                    });
                    StorageReference pathReference = FirebaseUtils.getProfilePicRef(
                                    uid, user.profilePhotoID);
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_profile);
                    GlideApp.with(this)
                            .load(pathReference)
                            .placeholder(placeholder)
                            .into(profilePic);

                    String imageUid = mPost.imageID;
                    // With no image id no request is made and the progress bar keeps the state set
                    // above.
                    if (imageUid != null) {
                    StorageReference pathReferencePostPic = FirebaseUtils.getPostImageRef(imageUid);
                        GlideApp.with(this)
                                .load(pathReferencePostPic)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        progressBar.setVisibility(View.GONE);
                                        // Returning false lets Glide go on to apply its usual
                                        // failure handling to the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        progressBar.setVisibility(View.GONE);
                                        // Returning false lets Glide still put the drawable into
                                        // postImage.
                                        return false;
                                    }
                                })
                                .into(postImage);
                    }
                } else {
                    DebugUtils.errorNoSuchDocument();
                }
            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
            });
    }

    // Called by the TVDB API when finished loading the series photo
    @Override
    public void getPoster(String posterUrl) {
        //Load the series poster into the series image
        GlideApp.with(this).load(posterUrl)
                .placeholder(R.drawable.default_poster)
                .into((CircleImageView) findViewById(R.id.series_image));
    }

    // Set the number of comments on one post
    public void setNumOfComments() {
        // Counts comments by downloading every comment document; exactly one gives "1 comment",
        // otherwise for example 4 gives "4 comments".
        mPostsRef.document(mPostId).collection(FirebaseUtils.COMMENTS_SUBCOLLECTION)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        int counter = 0;
                        for (QueryDocumentSnapshot ignored : task.getResult()) {
                            counter++;
                        }
                        if (counter == 1) {
                            ((TextView) findViewById(R.id.post_num_comments)).setText(1 + " comment ");
                        } else {
                            ((TextView) findViewById(R.id.post_num_comments)).setText(counter + " comments");
                        }
                    }
                });
    }

    /**
     * Overwrites the local count with the server count; zero leaves the label as it was, normally
     * the "0 claps" set in fillPostInfo.
     */
    private void setNumOfClapers() {
        mPostsRef.document(mPostId).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        int counter = 0;
                        for (QueryDocumentSnapshot ignored : task.getResult()) {
                            counter++;
                        }
                        mNumOfClaps = counter;
                        if (counter == 1) {
                            ((TextView) findViewById(R.id.post_claps)).setText(1 + " clap ");
                        } else if(counter != 0){
                            ((TextView) findViewById(R.id.post_claps)).setText(counter + " claps");
                        }
                    }
                });
    }

    /**
     * The viewer has clapped if a clapper document keyed by their uid exists; the icon follows
     * that.
     */
    private void setNumOfClapSign() {
        mPostsRef.document(mPostId).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(mAuth.getUid())
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        mIsClaped = task.getResult().exists();
                        if (!mIsClaped) {
                            ((ImageView) findViewById(R.id.clap_button)).setImageResource(R.drawable.clapping);
                        } else {
                            ((ImageView) findViewById(R.id.clap_button)).setImageResource(R.drawable.clapping_marked);
                        }
                    }
                });
    }

    //Called when a user wants to clap a post/ unclap it
    private void onClickClap()
    {
        // mIsClaped starts false, so a tap before setNumOfClapSign returns is handled as a new
        // clap.
        if(!mIsClaped )
        {
            ((ImageView) findViewById(R.id.clap_button)).setImageResource(R.drawable.clapping_marked);
            // The presence of this document, keyed by the viewer's uid, is what setNumOfClapSign
            // and setNumOfClapers read back.
            mPostsRef.document(mPostId).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(mAuth.getUid()).set(new Post());
            mIsClaped = true;
            mNumOfClaps++;
            // Sends as the user cached by loadUserPic.
            NotificationSender.getInstance().clapNotification(CacheManager.getInstance().user, mPost);
        }
        else
        {
            ((ImageView) findViewById(R.id.clap_button)).setImageResource(R.drawable.clapping);
            mPostsRef.document(mPostId).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(mAuth.getUid()).delete();
            mIsClaped = false;
            mNumOfClaps--;
        }
        // Shows the locally adjusted total. For example, 3 claps plus one clap gives "4 claps"; 1
        // minus one unclap gives "0 claps". The post stores the number of clappers.
        FirebaseUtils.updateNumOfClaps(mPostId);
        if(mNumOfClaps == 1)
            ((TextView) findViewById(R.id.post_claps)).setText("1" + " clap");
        else
            ((TextView) findViewById(R.id.post_claps)).setText(mNumOfClaps + " claps");
    }



    /**
     * Fills every post view from mPost and starts the asynchronous count, clap-state and poster
     * requests, whose callbacks later replace the placeholder values set here.
     */
    private void fillPostInfo()
    {
        //Generate the post
        loadInfoFromFirebase();
        if(mPost.text == null || mPost.text.length() == 0) {
            findViewById(R.id.post_text).setVisibility( View.GONE);
        }
        else
            ((TextView) findViewById(R.id.post_text)).setText(mPost.text);
        findViewById(R.id.dot1).setVisibility( View.VISIBLE);
        findViewById(R.id.dot2).setVisibility( View.VISIBLE);
        long timeStamp = mPost.timeStamp;
        ((TextView) findViewById(R.id.post_time)).setText(TimeUtiles.getTimeFormat(timeStamp));

        ((TextView) findViewById(R.id.post_num_comments)).setText("0 comments");
        setNumOfComments();
        ((TextView) findViewById(R.id.post_claps)).setText("0 claps");
        ((ImageView) findViewById(R.id.clap_button)).setImageResource(R.drawable.clapping);
        setNumOfClapers();
        setNumOfClapSign();

        //set post text size depending on post text length
        String postText = mPost.text == null ? "" : mPost.text;
        int size;
        // Shorter text gets larger type: 20 characters gives 30sp, 45 gives 25sp, 70 or more gives
        // 20sp.
        if(postText.length() < 30)
            size = 30;
        else if(postText.length() < 70)
            size = 25;
        else
            size = 20;
        ((TextView) findViewById(R.id.post_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP,size);

        ((TextView) findViewById(R.id.series_name)).setText(mPost.series.name);
        // Requests a TVDB token first when none is cached; the poster request then reports back
        // through getPoster.
        if(Tvdb.getInstance().authToken == null)
            Tvdb.getInstance().getAuth(this);
        Tvdb.getInstance().getSeriesPoster(mPost.series.seriesID, this);
        //Set series image listener
        findViewById(R.id.series_image).setOnClickListener(view -> {
            Intent i = new Intent(PostActivity.this, SeriesActivity.class);
            i.putExtra("series SeriesID", mPost.series.seriesID);
            startActivity(i);
        });
        // For example season 2, episode 5 gives "Season 2  episode 5".
        String seasonAndEpisode = "Season " + mPost.episode.airedSeason + "  episode " + mPost.episode.airedEpisodeNumber;
        ((TextView) findViewById(R.id.season_and_episode_numbers)).setText(seasonAndEpisode);
        // Adding a listener to the clap button
        findViewById(R.id.clap_button).setOnClickListener(view -> onClickClap());
        //Set comment listener
        findViewById(R.id.comment_button).setOnClickListener(view -> {
            // Opens this post again by id only, so that instance loads the post through getPost.
            Intent intent = new Intent(PostActivity.this, PostActivity.class);
            intent.putExtra("postId", mPostId);
            startActivity(intent);
        });
    }

    // Adds a new comment to the database
    private void addNewCommentToFireStore() {
        // The comment's time stamp is the current time in milliseconds, which the comment list
        // sorts on.
        Calendar calendar = Calendar.getInstance();
        EditText editText = (EditText) findViewById(R.id.textView);
        String commentText = editText.getText().toString();
        // The Comment object carries its own commentID, used as the document id, so set writes a
        // document with that id.
        Comment comment = new Comment(mPostId, mAuth.getUid(), commentText, calendar.getTimeInMillis());
        mPostsRef.document(mPostId).collection(FirebaseUtils.COMMENTS_SUBCOLLECTION).document(comment.commentID).set(comment)
            .addOnSuccessListener(documentReference -> {
                NotificationSender.getInstance().commentNotification(CacheManager.getInstance().user, mPost, comment);
                NestedScrollView scrollView = findViewById(R.id.scroll_view);
                // Scrolls to the bottom of the comment list only if the view is already scrolled
                // away from the top.
                if (scrollView.getScrollY() != 0)
                    scrollView.post(() -> scrollView.smoothScrollTo(0, mRecyclerView.getBottom()));
            });

        // Clearing the text view where the comment was typed
        ((EditText) findViewById(R.id.textView)).setText("");
    }

    /**
     * Builds the Firestore-backed comment list once; later calls return at once.
     */
    private void setupRecyclerView() {
        if(adapterSetup)
            return;
        adapterSetup = true;
        // Oldest comments first, so new comments appear at the bottom.
        Query query = mPostsRef.document(mPostId).collection(FirebaseUtils.COMMENTS_SUBCOLLECTION).orderBy("timeStamp", Query.Direction.ASCENDING);
        FirestoreRecyclerOptions<Comment> options = new FirestoreRecyclerOptions.Builder<Comment>()
                .setQuery(query, Comment.class)
                .build();
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setScrollBarSize(20);
        mCommentsAdapter = new CommentsAdapter(options);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mCommentsAdapter);
    }

    private void setupSwipeToRefresh(){
        mPullToRefresh = findViewById(R.id.pullToRefreshComments);
        // Redraws from the current mPost and re-reads counts; the spinner is stopped at once
        // rather than when those reads finish.
        mPullToRefresh.setOnRefreshListener(() -> {
            // Opened by id, the post may not have loaded (yet); then there is nothing to refresh.
            if (mPost != null)
                refreshPost();
            mPullToRefresh.setRefreshing(false);
        });
    }
}
