/*
 * Lets the signed-in user challenge a friend to watch one episode before a deadline, with an
 * optional spoiler attached. onCreate reads the friend's id and nickname from the intent, wires a
 * date picker that fills mDeadline, and loads both users' names and profile pictures through
 * setUserFromFirestore. Tagging an episode opens ChooseSeriesActivity. Its result sets
 * mSmallSeries and mEpisode and asks Tvdb for the series poster, which arrives in getPoster.
 * Sending needs both tag fields and a deadline later than now, then writes one Challenge under
 * both users and calls NotificationSender once the friend's copy is stored.
 */
package com.dorreno.seriesly.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChallengeFriendActivity extends AppCompatActivity implements TvdbSeriesPosterCallback {

    /**
     * Reassigned by every profile read in setUserFromFirestore, for either user, so it holds
     * whichever document arrived last. Each callback reads it only right after setting it.
     */
    private User mChalleneUser;
    private FirebaseUser mCurrentUser;

    /**
     * Layout params of the tag button as inflated, captured in onCreate before any poster load.
     * getPoster puts them back, undoing the wrap-content params that onRemoveTag installs.
     */
    private ViewGroup.LayoutParams m_saveLayParm;
    private CircleImageView mChallengerProfilePicView;
    private CircleImageView mChallengedProfilePicView;
    private static final int PICK_IMAGE = 1;
    /**
     * Request code passed to startActivityForResult in onAddSeriesTag and matched in
     * onActivityResult; other codes are ignored there.
     */
    private static final int PICK_SERIES = 2;
    private Episode mEpisode;
    private SmallSeries mSmallSeries;
    /**
     * Field initializers run before onCreate. mAuth is fetched again in handleLoggedUser, and
     * later calls use whichever instance is current.
     */
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private FirebaseUser mUser = mAuth.getCurrentUser();
    private String mFriendId;
    private CacheManager mCache  = CacheManager.getInstance();
    /**
     * Starts at the moment the activity is created. Until a date is picked, the deadline equals
     * that moment, so a send is refused because "now" is already after it.
     */
    private final Calendar mDeadline = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_friend);

        setTitle("Challenge " + getIntent().getStringExtra("FriendNickname") + "!");
        // Read here, before any poster is loaded, so the saved params are the inflated ones.
        m_saveLayParm = findViewById(R.id.tag_episode_btn).getLayoutParams();

        mChallengerProfilePicView = findViewById(R.id.circleImageView_challenger_profile_picture);
        mChallengedProfilePicView = findViewById(R.id.circleImageView_challenged_profile_picture);
        // Setting spoiler text
        ((TextView)findViewById(R.id.spoiler_text_title)).setText(
                "When " + getIntent().getStringExtra("FriendNickname") + " will complete your challenge,"
                        + " " + getIntent().getStringExtra("FriendNickname") + " will get this spoiler about this episode:");
        ((TextView)findViewById(R.id.challenge_episode_title)).setText(
                "You challenge " + getIntent().getStringExtra("FriendNickname") + " to watch:");

        EditText deadLine = (EditText) findViewById(R.id.deadline);

        // create an OnDateSetListener
        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear,
                                                   dayOfMonth) -> {

            // The picked day is stored with the time 23:59, so the challenge runs through the
            // whole chosen day. Picking today at 15:00 gives 23:59 today, which is after now and
            // is accepted. Seconds and milliseconds keep their values from when mDeadline was
            // created.
            mDeadline.set(Calendar.YEAR, year);
            mDeadline.set(Calendar.MONTH, monthOfYear);
            mDeadline.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mDeadline.set(Calendar.HOUR_OF_DAY, 23);
            mDeadline.set(Calendar.MINUTE,59);
            updateDeadline();
        };

        // A new dialog opens on the date stored in mDeadline, so reopening the picker shows the
        // last choice or today.
        deadLine.setOnClickListener(v -> new DatePickerDialog(ChallengeFriendActivity.this, dateSetListener, mDeadline
                .get(Calendar.YEAR), mDeadline.get(Calendar.MONTH),
                mDeadline.get(Calendar.DAY_OF_MONTH)).show());

        // If no one is signed in, this finishes the activity and starts login, but onCreate still
        // goes on to request the friend's profile below.
        handleLoggedUser();

        mFriendId = getIntent().getStringExtra("FriendId");
        // false sends the friend's name and picture to the challenged side of the screen.
        setUserFromFirestore(mFriendId, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.challenge_friend_activity, menu);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        return true;
    }

    private void updateDeadline() {
        // Two-digit month, day and year, so month index 2, day 5 shows as 03/05 followed by the
        // year's last two digits; Locale.US keeps the digits and separators fixed.
        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        ((EditText) findViewById(R.id.deadline)).setText(sdf.format(mDeadline.getTime()));
    }

    public void onAddSeriesTag(View v) {
        Intent chooseSeries = new Intent(this, ChooseSeriesActivity.class);
        // The chosen series and episode come back through onActivityResult under PICK_SERIES.
        startActivityForResult(chooseSeries, PICK_SERIES);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item other than "send challenge" closes the screen.
        int id = item.getItemId();
        if (id == R.id.action_send_challenge) {
            // Both fields are set together in onActivityResult and cleared together in
            // onRemoveTag, so the check fails only when no episode is tagged.
            if(mSmallSeries != null && mEpisode != null)
            {
                Calendar now = Calendar.getInstance();
                // Compared to the millisecond, so a deadline still at its initial value, or one on
                // an earlier day, is rejected with a toast.
                if(now.after(mDeadline)) {
                    Toast.makeText(this, "Please choose a vaild deadline!", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Make sure we don't push challenge twice
                    findViewById(R.id.action_send_challenge).setEnabled(false);
                    Challenge challenge = new Challenge();
                    challenge.challengerId = mAuth.getUid();
                    challenge.challengedId = mFriendId;
                    challenge.deadLine = mDeadline.getTimeInMillis();
                    challenge.goalEpidose = mEpisode;
                    challenge.goalSmallSeries = mSmallSeries;
                    // Joins challenger id, friend id, episode id and the current time in
                    // milliseconds. For ids "a" and "b", episode 7 and time 1000, the id is
                    // "ab71000". Because of the timestamp, a second challenge for the same episode
                    // gets its own document.
                    challenge.id = challenge.challengerId+challenge.challengedId+challenge.goalEpidose.id+Calendar.getInstance().getTimeInMillis();
                    challenge.challengeState = ChallengeState.PENDING;
                    // An empty field stores an empty string rather than null.
                    challenge.spoiler = ((EditText) findViewById(R.id.spoiler_text)).getText()
                            .length() > 0 ?
                            (((EditText) findViewById(R.id.spoiler_text)).getText().toString()) : "";

                    // The same document id is written under both users' challenges subcollections,
                    // so both sides see one challenge. Only the friend's write is waited on before
                    // notifying and closing; if it fails, the own copy is taken back and the screen
                    // stays so sending can be retried.
                    mUsersRef.document(mAuth.getUid()).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                            .document(challenge.id).set(challenge);

                    mUsersRef.document(mFriendId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                            .document(challenge.id).set(challenge).addOnCompleteListener(task->{
                                if (!task.isSuccessful()) {
                                    mUsersRef.document(mAuth.getUid()).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                                            .document(challenge.id).delete();
                                    Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                    findViewById(R.id.action_send_challenge).setEnabled(true);
                                    return;
                                }
                                // Relies on CacheManager's user already being loaded, since it
                                // supplies both the sender object and the sender id. The friend's
                                // nickname comes from the intent extras.
                                NotificationSender.getInstance()
                                        .challengeNotification(CacheManager.getInstance().user,mFriendId,CacheManager.getInstance().user.id,
                                                challenge.id,getIntent().getStringExtra("FriendNickname"),true);
                                finish();
                    });

                }
            }
            else{
                Toast.makeText(this, "You must tag an episode!", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the series pick is handled. A cancelled pick leaves any earlier tag fields as they
        // were.
        if(requestCode == PICK_SERIES){

            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // The keys "series" and "episode" must match the extras that
                    // ChooseSeriesActivity puts in its result.
                    mSmallSeries = (SmallSeries) data.getExtras().getSerializable("series");
                    mEpisode = (Episode) data.getExtras().getSerializable("episode");

                    // The poster is fetched asynchronously and lands in getPoster. The text below
                    // is set at once.
                    Tvdb.getInstance().getSeriesPoster(mSmallSeries.seriesID, ChallengeFriendActivity.this);
                    // Builds a code such as S03E12. Numbers 9 and below get a leading zero, so
                    // season 3 gives "S03" and season 10 gives "S10". Episode 12 gives "E12".
                    String s = "";
                    s += "S";
                    s+= (mEpisode.airedSeason > 9) ? "" : "0";
                    s += mEpisode.airedSeason;
                    s += "E";
                    s+= (mEpisode.airedEpisodeNumber > 9) ? "" : "0";
                    s += mEpisode.airedEpisodeNumber;

                    ((TextView)(findViewById(R.id.tag_episode_txt))).setText(String.format("%s\n\"%s\"\n%s", mSmallSeries.name, mEpisode.name, s));
                    ((TextView)(findViewById(R.id.tag_episode_txt))).setGravity(Gravity.CENTER);
                    // Blocks a second pick until onRemoveTag re-enables the layout, and shows the
                    // clear button that calls onRemoveTag.
                    findViewById(R.id.tag_episode_btn_lay).setEnabled(false);
                    findViewById(R.id.tag_episode_clear_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.tag_episode_clear_btn).setEnabled(true);
                }
            } else {
                findViewById(R.id.tag_episode_btn_lay).setEnabled(true);
            }
        }
    }

    /**
     * Checks the sign-in state. If a user is signed in, it fills the challenger side with their
     * own name and picture from Firestore.
     */
    private void handleLoggedUser() {

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Check if user has signed in to our app, if it hasn't switch to LoginActivity.
        mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser == null) {
            switchToLoginActivity();
            return;
        }
        setUserFromFirestore(mAuth.getUid(), true);
    }

    private void switchToLoginActivity() {
        // finish only marks the activity to close, so the login screen still starts on the next
        // line.
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void getPoster(String poster_url) {

        // Called by Tvdb with the poster URL. Glide loads it at original size into the tag button,
        // showing the add icon until it is ready. The listener restores the inflated layout params
        // once the image arrives.
        GlideApp.with(this)
                .load(poster_url)
                .placeholder(R.drawable.ic_add_to_queue_24dp)
                .listener(new RequestListener<Drawable>(){
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource){

                        findViewById(R.id.tag_episode_btn).setLayoutParams(m_saveLayParm);

                        // Returning false lets Glide still set the drawable on the ImageView
                        // itself. It does the same on failure below.
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(new RequestOptions().fitCenter().format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                .into((ImageView)(findViewById(R.id.tag_episode_btn)));
    }

    /**
     * Returns the screen to its untagged state. With both fields null, a later send shows "You
     * must tag an episode!" until a new pick is made.
     */
    public void onRemoveTag(View v) {
        findViewById(R.id.tag_episode_btn_lay).setEnabled(true);
        ((ImageView)(findViewById(R.id.tag_episode_btn))).setImageDrawable(getResources().getDrawable(R.drawable.ic_add_to_queue_24dp));
        // Wrap-content, centered params size the button to the small add icon. getPoster swaps in
        // m_saveLayParm again for the next poster.
        LinearLayout.LayoutParams lap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lap.gravity = Gravity.CENTER;
        findViewById(R.id.tag_episode_btn).setLayoutParams(lap);
        mSmallSeries = null;
        mEpisode = null;
        findViewById(R.id.tag_episode_clear_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.tag_episode_clear_btn).setEnabled(false);
        ((TextView)findViewById(R.id.tag_episode_txt)).setText("Choose an Episode");
    }

    /**
     * Makes two independent reads of the same user document. The first fills the name and the
     * second loads the profile picture, and either may finish first. challenger picks which side
     * of the screen is filled. A failed read or a missing document is only reported through
     * DebugUtils, and the views stay as they were.
     */
    private void setUserFromFirestore(String uid, boolean challenger) {
        mUsersRef
                .document(uid)
                .get()
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                DocumentSnapshot doc = task.getResult();
                                if (doc != null && doc.exists()) {
                                    mChalleneUser = task.getResult().toObject(User.class);
                                    TextView textViewUserName;
                                    if(challenger)
                                        textViewUserName = findViewById(R.id.textView_challenger_name);
                                    else
                                        textViewUserName = findViewById(R.id.textView_challenged_name);
                                    textViewUserName.setText(mChalleneUser.nickname);
                                } else {
                                    DebugUtils.errorNoSuchDocument();
                                }
                            } else {
                                DebugUtils.errorTaskNotSuccessful(task.getException());
                            }
                        }
                );


        mUsersRef
                .document(uid)
                .get()
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                DocumentSnapshot doc = task.getResult();
                                if (doc != null && doc.exists()) {

                                    mChalleneUser = task.getResult().toObject(User.class);
                                    // The picture's storage path is built from the uid and the
                                    // profilePhotoID stored in the document.
                                    StorageReference profilePicRef = FirebaseUtils.getProfilePicRef(uid, mChalleneUser.profilePhotoID);


                                    Drawable placeHolder = getResources().getDrawable(R.drawable.ic_profile);
                                    // On the challenger side (the signed-in user) a cached profile
                                    // bitmap, when present, replaces the default placeholder.
                                    if (challenger && mCache.hasProfile()) {
                                        placeHolder = new BitmapDrawable(getResources(), mCache.profileBitmap);
                                    }

                                    CircleImageView circleImageView;
                                    if(challenger)
                                        circleImageView = mChallengerProfilePicView;
                                    else
                                        circleImageView = mChallengedProfilePicView;

                                    GlideApp.with(this)
                                            .load(profilePicRef)
                                            .placeholder(placeHolder)
                                            .into(circleImageView);

                                } else {
                                    DebugUtils.errorNoSuchDocument();
                                }
                            } else {
                                DebugUtils.errorTaskNotSuccessful(task.getException());
                            }
                        }
                );
    }
}
