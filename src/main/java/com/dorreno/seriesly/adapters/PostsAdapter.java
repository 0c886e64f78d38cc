/*
 * Binds a list of Post objects to RecyclerView rows, filling each row from several asynchronous
 * Firestore and Firebase Storage lookups: the publisher's profile, the post image, and counts of
 * claps, reports and comments. onBindViewHolder stores the bound holder in the adapter's shared
 * mHolder field, wires the owner-only delete menu through it, then calls addPostInfo, which resets
 * the row's views and starts every lookup; each callback later writes into that same holder. A
 * post whose reporter count reaches ConstantsUtils.SPOILERS_THRESHOLD is blurred behind a spoiler
 * layout unless the viewer published it, and its "show me" button reveals it. Clapping and
 * reporting each toggle a document keyed by the current user's UID under the post and adjust the
 * shown count locally. Deleting either asks a refresh callback to reload or removes the item from
 * the adapter's list.
 */
package com.dorreno.seriesly.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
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
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EpisodeActivity;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.PostActivity;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.ConstantsUtils;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.GlideOptions;
import com.dorreno.seriesly.utils.PostsMsgCallback;
import com.dorreno.seriesly.utils.RefreshSeriesPostsCallback;
import com.dorreno.seriesly.utils.TimeUtiles;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostViewHolder> {
    /**
     * Text shorter than LARGE_TEXT_LENGTH characters gets LARGE_TEXT_SIZE sp, shorter than
     * MEDIUM_TEXT_LENGTH gets MEDIUM_TEXT_SIZE, otherwise SMALL_TEXT_SIZE; for example 25
     * characters give 30sp, 50 give 25sp and 70 give 20sp.
     */
    private static final int MEDIUM_TEXT_LENGTH = 70;
    private static final int LARGE_TEXT_LENGTH = 30;
    private static final float LARGE_TEXT_SIZE = 30;
    private static final float MEDIUM_TEXT_SIZE = 25;
    private static final float SMALL_TEXT_SIZE = 20;
    /**
     * When true, the row at position 0 gets the extra top margin from firstPost.
     */
    private final boolean mMarginFirstPost;
    /**
     * May be null; deleteFromRecycler reports the remaining item count through it only when it is
     * set.
     */
    private final PostsMsgCallback mPostsMsgCallback;
    /**
     * May be null; when set, a confirmed delete reloads through it instead of removing the row
     * locally.
     */
    private final RefreshSeriesPostsCallback mRefreshSeriesPostsCallback;
    /**
     * Used as the Context for intents, dialogs and Glide, and cast to Activity for
     * startActivityForResult, so it must be an Activity when the comment button is tapped.
     */
    private Context mActivity;
    /**
     * The list passed to the constructor is kept as is; deleteFromRecycler removes from this same
     * list.
     */
    public List<Post> mPosts;
    /**
     * When true, tapping the viewer's own profile picture does nothing instead of opening the
     * profile tab.
     */
    private boolean mFromProfileFragment;
    /**
     * Holder most recently bound; handlePopUpMenu works on this field rather than taking a holder
     * argument, so it must be set first.
     */
    private PostViewHolder mHolder;

    public PostsAdapter(Context activity, List<Post> posts, boolean marginFirstPost, PostsMsgCallback postsMsgCallback, RefreshSeriesPostsCallback refreshSeriesPostsCallback, boolean fromProfileFragment) {
        mActivity = activity;
        mPosts = posts;
        mMarginFirstPost = marginFirstPost;
        mPostsMsgCallback = postsMsgCallback;
        mRefreshSeriesPostsCallback = refreshSeriesPostsCallback;
        mFromProfileFragment = fromProfileFragment;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; passing the parent
        // still gives the row layout params of the right type.
        View listItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_layout, viewGroup, false);
        return new PostViewHolder(listItem,this);
    }

    @Override
    public void onBindViewHolder(@NonNull final PostViewHolder holder, final int position) {
        final Post post = mPosts.get(position);
        // Must be assigned before handlePopUpMenu, which reads mHolder to find the options button.
        mHolder = holder;
        handlePopUpMenu(post, position);
        holder.addPostInfo(post);
        // firstPost replaces the row's layout params outright, while other rows only zero the top
        // margin on the params they already have.
        if (position == 0 && mMarginFirstPost) {
            holder.firstPost();
        } else {
            // A row that showed the first post loses its top margin when it shows another one.
            ((ViewGroup.MarginLayoutParams) holder.rootView.getLayoutParams()).topMargin = 0;
        }
    }

    /**
     * The options button shows only when the connected user published the post, and its click
     * opens menu_post as a popup. The position captured here is the one removed on delete, so it
     * is only as current as the last bind of this row.
     */
    private void handlePopUpMenu(final Post post ,final int position) {
        if (!FirebaseUtils.isConnectedUser(post.publisherID)){
            mHolder.buttonViewOption.setVisibility(View.GONE);
        } else {
            mHolder.buttonViewOption.setVisibility(View.VISIBLE);
        }
        mHolder.buttonViewOption.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.inflate(R.menu.menu_post);
            popup.setOnMenuItemClickListener(item -> {
                // Only the delete item is handled; the listener returns false for every item.
                if (item.getItemId() == R.id.delete_post) {
                    final AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                    ad.setTitle("Are you sure you want to delete this post?");
                    ad.setPositiveButton("Yes", (dialog, which) -> {
                        Toast.makeText(mActivity, "Post Deleted", Toast.LENGTH_SHORT).show();
                        // The Firestore delete is issued before the list is updated, so a reload
                        // by the owner no longer finds the post.
                        FirebaseUtils.deletePost(post);
                        if (mRefreshSeriesPostsCallback != null) {
                            mRefreshSeriesPostsCallback.refreshPosts();
                        } else {
                            deleteFromRecycler(position);
                        }
                    });
                    // The "No" button has an empty listener, so the dialog just closes.
                    ad.setNegativeButton("No", (dialog, which) -> {
                    });
                    ad.create().show();
                }
                return false;
            });
            popup.show();
        });

    }


    /**
     * After removing the item, the range change from the removed position to the list size makes
     * the rows below bind again, so their delete listeners capture their new positions. The
     * remaining count then goes to the message callback, if any.
     */
    private void deleteFromRecycler(int position) {
        mPosts.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mPosts.size());
        if (mPostsMsgCallback != null) {
            mPostsMsgCallback.refreshMsg(mPosts.size());
        }
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    /**
     * Inner, non-static holder, so it reads the adapter's mActivity and mFromProfileFragment
     * directly. Its fields hold per-row state for the post currently shown: the counts, and
     * whether the current user has clapped or reported it. getPoster is its
     * TvdbSeriesPosterCallback.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements TvdbSeriesPosterCallback {
        View rootView;
        private FirebaseAuth mAuth = FirebaseAuth.getInstance();
        Post mPost;
        Integer mNumOfClaps;
        /**
         * Starts at -1 until handleReportedPost or setNumOfReporters stores a count;
         * loadInfoFromFirebase compares it against the spoiler threshold.
         */
        Integer mNumOfReports = -1;
        /**
         * Both flags start false in the constructor and are replaced by setNumOfClapSign and
         * setNumOfReportSign once their reads succeed; onClickClap and onClickReport branch on
         * them.
         */
        Boolean mIsClaped;
        Boolean mIsReported;
        /**
         * Request code that PostActivity's result carries back to the hosting Activity's
         * onActivityResult.
         */
        private final int REQUEST_DELETE_POST = 1;

        /**
         * Collection references are taken once per holder and reused for every post the row shows.
         */
        private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
        private CollectionReference mPostsRef = FirebaseUtils.getDatabasePostsRef();

        private CircleImageView mProfilePicView;
        private ImageView mPostImageView;
        TextView buttonViewOption;
        private TextView mPostText;
        private TextView mPostNumReports;
        private TextView mPostNumClaps;
        private TextView mPostNumComments;

        private ImageView mClapButton;
        private ImageView mReportButton;
        private ImageView mCommentButton;
        /**
         * Assigned only inside handleReportedPost's callback; hidePostInfo and OnShowMeAnyway rely
         * on that assignment having happened.
         */
        private ConstraintLayout mSpoilerMsgLayout;
        private final ProgressBar mProgressBar;
        PostsAdapter mAdapter;


        /**
         * Reads the whole clappers subcollection and counts its documents one by one; the count
         * goes into mNumOfClaps for onClickClap's arithmetic. A count of zero leaves the "0 claps"
         * text set by addPostInfo, and a failed read changes nothing.
         */
        void setNumOfClapers() {
            mPostsRef.document(mPost.postID).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    int counter = 0;
                    for (DocumentSnapshot postSnapshot : task.getResult()) {
                        counter++;
                    }
                    mNumOfClaps = counter;
                    if (counter == 1) {
                        mPostNumClaps.setText("1 clap ");
                    } else if (counter != 0) {
                        mPostNumClaps.setText(counter + " claps");
                    }
                }
            });
        }

        /**
         * Counts reporter documents the same way as setNumOfClapers and stores the result in
         * mNumOfReports; zero keeps the existing text.
         */
        void setNumOfReporters() {
            mPostsRef.document(mPost.postID).collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    int counter = 0;
                    for (DocumentSnapshot postSnapshot : task.getResult()) {
                        counter++;
                    }
                    mNumOfReports = counter;
                    if (counter == 1) {
                        mPostNumReports.setText("1 report ");
                    } else if (counter != 0) {
                        mPostNumReports.setText(counter + " reports");
                    }
                }
            });
        }


        /**
         * A document under the current user's UID in the clappers subcollection marks the post as
         * clapped; its existence sets mIsClaped and picks the plain or marked icon.
         */
        void setNumOfClapSign() {
            mPostsRef.document(mPost.postID).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION)
                    .document(mAuth.getUid()).get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            mIsClaped = task.getResult().exists();
                            if (!mIsClaped) {
                                mClapButton.setImageResource(R.drawable.clapping);
                            } else {
                                mClapButton.setImageResource(R.drawable.clapping_marked);
                            }
                        }
                    });
        }

        /**
         * Same check as setNumOfClapSign, for the reporters subcollection, setting mIsReported and
         * the report icon.
         */
        void setNumOfReportSign() {
            mPostsRef.document(mPost.postID).collection(FirebaseUtils.REPORTERS_SUBCOLLECTION)
                    .document(mAuth.getUid()).get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            mIsReported = task.getResult().exists();
                            if (!mIsReported) {
                                mReportButton.setImageResource(R.drawable.report_sign);
                            } else {
                                mReportButton.setImageResource(R.drawable.report_sign_marked);
                            }
                        }
                    });
        }


        /**
         * Counts comment documents only to set the label; the number is not stored on the holder.
         */
        void setNumOfComments() {
            mPostsRef.document(mPost.postID).collection(FirebaseUtils.COMMENTS_SUBCOLLECTION).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    int counter = 0;
                    for (DocumentSnapshot postSnapshot : task.getResult()) {
                        counter++;
                    }
                    if (counter == 1) {
                        mPostNumComments.setText("1 comment ");
                    } else if (counter != 0) {
                        mPostNumComments.setText(counter + " comments");
                    }
                }
            });
        }

        /**
         * Toggles on mIsClaped: clapping writes an empty Post as the document body under the
         * user's UID and sends a clap notification as the cached user, and unclapping deletes that
         * document. The shown number is mNumOfClaps plus or minus one, so it starts from whatever
         * setNumOfClapers last stored.
         */
        void onClickClap() {
            if (!mIsClaped) {
                mClapButton.setImageResource(R.drawable.clapping_marked);
                mPostsRef.document(mPost.postID).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(mAuth.getUid()).set(new Post());
                mIsClaped = true;
                mNumOfClaps = mNumOfClaps + 1;
                NotificationSender.getInstance().clapNotification(CacheManager.getInstance().user,mPost);
            } else if (mIsClaped) {
                mClapButton.setImageResource(R.drawable.clapping);
                mPostsRef.document(mPost.postID).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(mAuth.getUid()).delete();
                mIsClaped = false;
                mNumOfClaps = mNumOfClaps - 1;
            }
            // The stored total is the clappers counted after this change, not the local count.
            FirebaseUtils.updateNumOfClaps(mPost.postID);
            // One gives the singular; every other value, zero included, gives the plural, for
            // example 2 claps unclapped becomes "1 clap" and 4 clapped becomes "5 claps".
            if (mNumOfClaps == 1) {
                mPostNumClaps.setText("1 clap");
            } else {
                mPostNumClaps.setText(mNumOfClaps + " claps");
            }

        }

        /**
         * Toggles on mIsReported like onClickClap, with a toast only when reporting. The report
         * count view was set GONE in the constructor, so the text set here is not shown there.
         */
        void onClickReport() {

            if (!mIsReported) {
                Toast.makeText(mActivity, "Report sent", Toast.LENGTH_SHORT).show();
                mReportButton.setImageResource(R.drawable.report_sign_marked);
                mPostsRef.document(mPost.postID).collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).document(mAuth.getUid()).set(new Post());
                mIsReported = true;
                mNumOfReports = mNumOfReports + 1;
            } else if (mIsReported) {
                mReportButton.setImageResource(R.drawable.report_sign);
                mPostsRef.document(mPost.postID).
                        collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).document(mAuth.getUid()).delete();
                mIsReported = false;
                mNumOfReports = mNumOfReports - 1;
            }
            // Unlike claps, the locally adjusted count is passed along here rather than recounted.
            FirebaseUtils.updateNumOfReporters(mPost.postID,mNumOfReports);
            if (mNumOfReports == 1) {
                mPostNumReports.setText("1 report");
            } else {
                mPostNumReports.setText(mNumOfReports + " reports");
            }

        }

        /**
         * Looks up every view once, hides the report count and its dot, and sets the clap and
         * report state to not-yet-marked. Any Glide request still targeting the profile picture is
         * cleared before the default icon is set.
         */
        PostViewHolder(@NonNull View itemView, PostsAdapter adapter) {
            super(itemView);
            this.rootView = itemView;
            mAdapter = adapter;
            mProfilePicView = rootView.findViewById(R.id.profile_image);
            mPostImageView = rootView.findViewById(R.id.post_image);

            buttonViewOption = rootView.findViewById(R.id.textViewOptions);
            mClapButton = rootView.findViewById(R.id.clap_button);
            mReportButton = rootView.findViewById(R.id.report_button);
            mCommentButton = rootView.findViewById(R.id.comment_button);
            mPostNumReports = rootView.findViewById(R.id.post_num_reports);
            mPostNumReports.setVisibility(View.GONE);
            rootView.findViewById(R.id.dot3).setVisibility(View.GONE);
            mPostNumClaps = rootView.findViewById(R.id.post_claps);
            mPostNumComments = rootView.findViewById(R.id.post_num_comments);
            mPostText = rootView.findViewById(R.id.post_text);
            mProgressBar = rootView.findViewById(R.id.progress_bar);

            mIsClaped = false;
            mIsReported = false;
            mNumOfClaps = 0;

            GlideApp.with(mActivity).clear(mProfilePicView);
            mProfilePicView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_profile));
        }


        /**
         * Rebinding entry point: handleReportedPost, loadInfoFromFirebase and the count and sign
         * reads all start here, and their callbacks later overwrite the defaults this method sets.
         * Those callbacks run on the main thread after this method returns, so setting "0 claps"
         * after starting setNumOfClapers does not hide a real count.
         */
        void addPostInfo(Post post) {
            mPost = post;
            // Whether the text is shown or hidden behind the spoiler layout is decided only in
            // this call's callback, once the reporter count is known.
            handleReportedPost();
            loadInfoFromFirebase();
            rootView.findViewById(R.id.dot1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dot2).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.post_time)).setText(TimeUtiles.getTimeFormat(post.timeStamp));

            setNumOfClapers();
            mPostNumClaps.setText("0 claps");
            mPostNumReports.setText("0 reports");
            mClapButton.setImageResource(R.drawable.clapping);
            mReportButton.setImageResource(R.drawable.report_sign);
            // A row that showed another post drops its picture, and the colour, height or hiding
            // that a reported text-only post gave the image view.
            GlideApp.with(mActivity.getApplicationContext()).clear(mPostImageView);
            mPostImageView.setVisibility(View.VISIBLE);
            mPostImageView.setBackground(null);
            mPostImageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            mPostNumComments.setText("0 comments");
            setNumOfComments();
            setNumOfClapSign();
            setNumOfReportSign();
            // post.text must not be null, since its length picks the size.
            float textSize = SMALL_TEXT_SIZE;
            if (post.text.length() < LARGE_TEXT_LENGTH ){
                textSize = LARGE_TEXT_SIZE;
            }else if (post.text.length() < MEDIUM_TEXT_LENGTH){
                textSize = MEDIUM_TEXT_SIZE;
            }
            mPostText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);


            // The series name, poster and both click handlers are set only when the post has a
            // series.
            if (post.series != null) {
                ((TextView) rootView.findViewById(R.id.series_name)).setText(post.series.name);
                // An auth token is requested first when none is held, before the poster lookup.
                if (Tvdb.getInstance().authToken == null){
                    Tvdb.getInstance().getAuth(mActivity);
                }
                // The poster URL comes back through getPoster on this holder, unless the row shows
                // another post by then.
                Tvdb.getInstance().getSeriesPoster(post.series.seriesID, url -> {
                    if (post == mPost) {
                        getPoster(url);
                    }
                });
                rootView.findViewById(R.id.series_image).setOnClickListener(v -> {
                    Intent seriesAct = new Intent(mActivity, SeriesActivity.class);
                    // SeriesActivity receives the series ID under the key "series SeriesID".
                    seriesAct.putExtra("series SeriesID", post.series.seriesID);
                    mActivity.startActivity(seriesAct);
                });
                rootView.findViewById(R.id.episode_info_constraint_layout).setOnClickListener(v -> {
                    Intent episodeAct = new Intent(mActivity, EpisodeActivity.class);
                    // The episode is read from mPost when tapped, not from the post captured at
                    // bind time.
                    episodeAct.putExtra("episode", mPost.episode);
                    mActivity.startActivity(episodeAct);
                });
            }
            if (mPost.episode != null) {
                // For season 2, episode 5 this gives "Season 2  episode 5", with two spaces before
                // "episode".
                String seasonAndEpisode = "Season " + mPost.episode.airedSeason + "  episode " + mPost.episode.airedEpisodeNumber;
                ((TextView) rootView.findViewById(R.id.season_and_episode_numbers)).setText(seasonAndEpisode);
            }

            // Listeners are set again on each bind and read mPost when tapped, so they act on the
            // post the row currently shows.
            mClapButton.setOnClickListener(view -> onClickClap());
            mReportButton.setOnClickListener(view -> onClickReport());
            mCommentButton.setOnClickListener(view -> {
                Intent postActivity = new Intent(mActivity, PostActivity.class);
                postActivity.putExtra("post", mPost);
                ((Activity)mActivity).startActivityForResult(postActivity, REQUEST_DELETE_POST);
            });
        }

        /**
         * Loads the post image through BlurTransformation into the same view used for the clear
         * image. Nothing loads when imageID is null, and the progress bar is hidden whether the
         * load succeeds or fails.
         */
        private void blurPostImage() {
            String imageID = mPost.imageID;
            if (imageID != null) {
                final StorageReference imageRef = FirebaseUtils.getPostImageRef(imageID);
                GlideApp.with(mActivity.getApplicationContext())
                        .load(imageRef)
                        .apply(GlideOptions.bitmapTransform(new BlurTransformation(40, 20)))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                mProgressBar.setVisibility(View.GONE);
                                // Returning false leaves Glide's default handling in place, so the
                                // drawable or error image is still set on the view.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                mProgressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(mPostImageView);
            }
        }

        /**
         * Empty text hides the text view instead of showing a blank line.
         */
        private void displayPostTextIfExists() {
            if (mPost.text.length() != 0) {
                mPostText.setVisibility(View.VISIBLE);
                mPostText.setText(mPost.text);
            } else {
                mPostText.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the spoiler layout over a blurred image and hides the clap and comment buttons. A
         * text-only post has no image to blur, so its text is hidden and the empty image view
         * becomes a coloured block 600 pixels tall behind the spoiler message.
         */
        private void hidePostInfo() {
            mSpoilerMsgLayout.setVisibility(View.VISIBLE);
            blurPostImage();
            mClapButton.setVisibility(View.GONE);
            mCommentButton.setVisibility(View.GONE);
            if (mPost.text.length() != 0 && !mPost.hasImage()) { // Post is only text and no image
                mPostText.setVisibility(View.GONE);
                mPostImageView.setBackgroundColor(mActivity.getResources().getColor(R.color.colorPrimaryDark));
                mPostImageView.getLayoutParams().height = 600;
            }

        }

        /**
         * Counts reporters like setNumOfReporters, then decides the row's visibility from that
         * count. The publisher always sees their own post in full; anyone else sees it hidden once
         * the count reaches SPOILERS_THRESHOLD.
         */
        private void handleReportedPost() {
            mPostsRef.document(mPost.postID).collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    int counter = 0;
                    for (DocumentSnapshot postSnapshot : task.getResult()) {
                        counter++;
                    }
                    mNumOfReports = counter;
                    if (counter == 1) {
                        mPostNumReports.setText("1 report ");
                    } else if (counter != 0) {
                        mPostNumReports.setText(counter + " reports");
                    }
                    // First assignment of mSpoilerMsgLayout, made before either branch below uses
                    // it.
                    mSpoilerMsgLayout = rootView.findViewById(R.id.spoiler_msg_layout);
                    if (mNumOfReports < ConstantsUtils.SPOILERS_THRESHOLD
                            || FirebaseUtils.isConnectedUser(mPost.publisherID)) {
                        displayPostTextIfExists();
                        mSpoilerMsgLayout.setVisibility(View.GONE);
                        mClapButton.setVisibility(View.VISIBLE);
                        mCommentButton.setVisibility(View.VISIBLE);
                    }else{
                        // The "show me" button is wired only when the post is hidden.
                        rootView.findViewById(R.id.button_show_me).setOnClickListener( v ->
                                OnShowMeAnyway());
                        hidePostInfo();
                    }
                }
            });

        }

        /**
         * Undoes hidePostInfo: the spoiler layout goes, text and buttons return, and the image
         * loads again without blur, replacing the blurred one. A text-only post hides the image
         * view that hidePostInfo had turned into a coloured block.
         */
        private void OnShowMeAnyway() {
            mSpoilerMsgLayout.setVisibility(View.GONE);
            displayPostTextIfExists();
            mClapButton.setVisibility(View.VISIBLE);
            mCommentButton.setVisibility(View.VISIBLE);
            if (mPost.hasImage()){
                loadPostImageFromFirebase();
            }else{
                mPostImageView.setVisibility(View.GONE);

            }
        }

        /**
         * Loads the unblurred post image from its storage reference; mPost.imageID is expected to
         * be set, and both outcomes hide the progress bar.
         */
        private void loadPostImageFromFirebase() {
            final StorageReference imageRef = FirebaseUtils.getPostImageRef(mPost.imageID);
            GlideApp.with(mActivity.getApplicationContext())
                    .load(imageRef)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mProgressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProgressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(mPostImageView);
        }

        /**
         * Shows the progress bar only when the post has an image, then reads the publisher's user
         * document to fill the nickname, the profile picture and its click target, and finally the
         * post image. The image is skipped when the post counts as reported.
         */
        private void loadInfoFromFirebase() {
            final String publisherID = mPost.publisherID;

            if (!mPost.hasImage()){
                mProgressBar.setVisibility(View.GONE);
            }else{
                mProgressBar.setVisibility(View.VISIBLE);
            }

            mUsersRef.document(publisherID).get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document != null && document.exists()) {
                                User user = task.getResult().toObject(User.class);
                                // A document that maps to no User leaves the nickname, picture and
                                // image as they were.
                                if (user == null) return;
                                final String nickname = user.nickname;
                                ((TextView) rootView.findViewById(R.id.user_nickname)).setText(nickname);
                                mProfilePicView.setOnClickListener(view -> {
                                    // Own picture: opens MainActivity on the profile tab unless
                                    // the list already sits in the profile fragment. Another
                                    // user's picture opens FriendsProfileActivity unless
                                    // mActivity's class is already that activity.
                                    if (FirebaseUtils.isConnectedUser(publisherID)) {
                                        if (!mFromProfileFragment) {
                                            Intent mainAct = new Intent(mActivity, MainActivity.class);
                                            mainAct.putExtra("NavSelected", R.id.navigation_profile);
                                            mActivity.startActivity(mainAct);
                                        }
                                    } else {
                                        if (mActivity.getClass() != FriendsProfileActivity.class) {
                                            Intent friendActivity = new Intent(mActivity, FriendsProfileActivity.class);
                                            friendActivity.putExtra("friendID", publisherID);
                                            friendActivity.putExtra("friendNickname", nickname);
                                            mActivity.startActivity(friendActivity);
                                        }
                                    }
                                });

                                // Loading profile photo.
                                final StorageReference profImageRef = FirebaseUtils.getProfilePicRef(publisherID, user.profilePhotoID);
                                Drawable defaultPropPic = mActivity.getResources().getDrawable(R.drawable.ic_profile);
                                // The default icon is the placeholder, except for the viewer's own
                                // posts when a cached profile bitmap exists.
                                Drawable profPlaceholder = defaultPropPic;
                                if (FirebaseUtils.isConnectedUser(publisherID) && CacheManager.getInstance().hasProfile()) {
                                    Bitmap bitmap = CacheManager.getInstance().profileBitmap;
                                    profPlaceholder = new BitmapDrawable(mActivity.getResources(), bitmap);
                                }
                                GlideApp.with(mActivity.getApplicationContext())
                                        .load(profImageRef)
                                        .placeholder(profPlaceholder)
                                        .into(mProfilePicView);

                                // Reads mNumOfReports as it stands when the user document arrives:
                                // the reporter count if handleReportedPost's query finished first,
                                // otherwise -1 on a fresh holder or the value left by the row's
                                // previous post.
                                if (mNumOfReports >= ConstantsUtils.SPOILERS_THRESHOLD) return;
                                if (mPost.imageID != null) {
                                    loadPostImageFromFirebase();
                                }
                            } else {
                                // A missing user document or a failed read is only logged, leaving
                                // the row's publisher details as they were.
                                DebugUtils.errorNoSuchDocument();
                            }
                        } else {
                            DebugUtils.errorTaskNotSuccessful(task.getException());
                        }
                    });

        }

        /**
         * Builds new ConstraintLayout params, full width and wrapping content, with a 73dp top
         * margin converted to pixels for the screen density; at density 2.0 that is 146 pixels.
         */
        void firstPost() {
            ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73,
                            mActivity.getResources().getDisplayMetrics()),
                    0, 0);
            rootView.setLayoutParams(p);
        }

        /**
         * Callback from the Tvdb poster lookup, which addPostInfo forwards only while the row
         * still shows the same post. Glide is bound to mActivity here, so the request follows that
         * activity's lifecycle; default_poster shows until the image loads.
         */
        @Override
        public void getPoster(String posterUrl) {
            GlideApp.with(mActivity).load(posterUrl)
                    .placeholder(R.drawable.default_poster)
                    .into((CircleImageView) rootView.findViewById(R.id.series_image));
        }
    }
}
