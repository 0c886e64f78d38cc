package com.dorreno.seriesly.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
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
import com.dorreno.seriesly.utils.Alarm;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ChallengeActivity extends AppCompatActivity implements TvdbSeriesPosterCallback {
    private CollectionReference mUsersRef;
    private Challenge mChallenge;
    private FirebaseAuth mAuth;
    private CacheManager mCache;
    private CircleImageView mChallengerProfilePicView;
    private CircleImageView mChallengedProfilePicView;
    private ProgressBar mProgressBar;
    private ViewGroup.LayoutParams m_saveLayParm;
    private User mChalleneUser;

    public ChallengeActivity() {
        mUsersRef = FirebaseUtils.getDatabaseUsersRef();
        mAuth = FirebaseAuth.getInstance();
        mCache = CacheManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        String idToLook = getIntent().getStringExtra("idToLook");
        String challengeId = getIntent().getStringExtra("challengeId");
        Log.wtf("dana_idToLookIn",""+idToLook);
        Log.wtf("dana_challengeId",""+challengeId);

        if (idToLook == null || challengeId == null) {
            Intent intent = new Intent(this, ChallengesTabbedActivity.class);
            intent.putExtra("userId", mAuth.getUid());
            startActivity(intent);
            finish();
        } else {
            mUsersRef
                    .document(idToLook)
                    .collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                    .document(challengeId).get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document != null && document.exists()) {
                                mChallenge = document.toObject(Challenge.class);
                                if (mChallenge == null)
                                    return;
                            } else {
                                Intent intent = new Intent(this, ChallengesTabbedActivity.class);
                                intent.putExtra("userId", mAuth.getUid());
                                startActivity(intent);
                                finish();
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
                        mChallengerProfilePicView = (CircleImageView) findViewById(R.id.circleImageView_challenger_profile_picture);
                        mChallengedProfilePicView = (CircleImageView) findViewById(R.id.circleImageView_challenged_profile_picture);
                        m_saveLayParm = findViewById(R.id.tag_episode_btn).getLayoutParams();

                        if(mChallenge.spoiler.length()>0){ findViewById(R.id.spoiler_layout).setVisibility(View.VISIBLE); }
                        if (FirebaseUtils.isConnectedUser(mChallenge.challengedId)) {
                            switch (mChallenge.challengeState) {
                                case PENDING:
                                    findViewById(R.id.response_layout).setVisibility(View.VISIBLE);
                                    break;
                                case ACTIVE:
                                    findViewById(R.id.completed_layout).setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if((FirebaseUtils.isConnectedUser(mChallenge.challengedId) || FirebaseUtils.isConnectedUser(mChallenge.challengerId))
                                && mChallenge.challengeState.equals(ChallengeState.WON) && mChallenge.spoiler.length()>0) {
                            findViewById(R.id.spoiler_headline).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.spoilerAlert)).setText(mChallenge.spoiler);
                        }
                        if (mChallenge.challengerId.equals(mAuth.getUid())) {
                            ((TextView) findViewById(R.id.challenge_episode_title)).setText("You challenged " + getIntent().getStringExtra("challengedNickname") + " to watch:");

                        } else {
                            ((TextView) findViewById(R.id.challenge_episode_title)).setText((mChallenge.challengedId.equals(mAuth.getUid()) ? "You've" : getIntent().getStringExtra("challengedNickname") + " has")+ " been challenged to watch:");
                        }
                        setProfileImages();
                        setSeriesInfo();
                        setDeadline();
                    });
            ifComeFromNotification();
        }
    }

    private void ifComeFromNotification() {
        String notificationID = getIntent().getStringExtra("notificationId");
        if (notificationID == null) return;
        mUsersRef
                .document(mAuth.getUid())
                .collection("Notifications")
                .document(notificationID).update("seen",true);
    }

    private void setDeadline() {
        TextView deadlineView = findViewById(R.id.deadline);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(mChallenge.deadLine);
        deadlineView.setText(sdf.format(calendar.getTime()));
    }

    private void setProfileImages() {
        setUserFromFirestore(mChallenge.challengerId, true);
        setUserFromFirestore(mChallenge.challengedId, false);
    }

    private void setUserFromFirestore(String idToLookIn, boolean isChallenger) {
        mUsersRef
            .document(idToLookIn).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        User user = task.getResult().toObject(User.class);
                        TextView name;
                        if(isChallenger) {
                            name = (TextView)findViewById(R.id.textView_challenger_name);
                        }
                        else {
                            mChalleneUser = task.getResult().toObject(User.class);
                            name = (TextView)findViewById(R.id.textView_challenged_name);
                        }
                        name.setText(user.nickname);
                        StorageReference storageReference = FirebaseUtils.getProfilePicRef(idToLookIn, user.profilePhotoID);
                        Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_profile);
                        if (FirebaseUtils.isConnectedUser(idToLookIn) && mCache.hasProfile())
                            defaultDrawable = new BitmapDrawable(getResources(), mCache.profileBitmap);
                        CircleImageView toSet = mChallengedProfilePicView;
                        if (isChallenger)
                            toSet = mChallengerProfilePicView;

                        GlideApp.with(this)
                                .load(storageReference)
                                .placeholder(defaultDrawable)
                                .into(toSet);

                        toSet.setOnClickListener(v -> {
                            if (FirebaseUtils.isConnectedUser(idToLookIn)) {
                                Intent intent = new Intent(this, MainActivity.class);
                                intent.putExtra("NavSelected", R.id.navigation_profile);
                                startActivity(intent);
                            } else {
                                Intent friend = new Intent(this, FriendsProfileActivity.class);
                                friend.putExtra("friendID", user.id);
                                friend.putExtra("friendNickname", user.nickname);
                                startActivity(friend);
                            }
                        });
                    }
                    else {
                        DebugUtils.errorNoSuchDocument();
                    }
                } else {
                    DebugUtils.errorTaskNotSuccessful(task.getException());
                }
            });
    }

    private void setSeriesInfo(){
        mProgressBar.setVisibility(View.VISIBLE);
        Tvdb.getInstance().getAuth(getApplicationContext());
        Tvdb.getInstance().getSeriesPoster(mChallenge.goalEpidose.seriesID,this);
        String episodeDetails = "";
        episodeDetails += "S" + ((mChallenge.goalEpidose.airedSeason > 9) ? "" : "0") + mChallenge.goalEpidose.airedSeason;
        episodeDetails += "E" + ((mChallenge.goalEpidose.airedEpisodeNumber <= 9) ? "0" : "") + mChallenge.goalEpidose.airedEpisodeNumber;
        TextView episodeText = (TextView)findViewById(R.id.tag_episode_txt);
        String info = String.format("%s\n\"%s\"\n%s", mChallenge.goalSmallSeries.name
                , mChallenge.goalEpidose.name
                , episodeDetails);
        episodeText.setText(info);
        ((TextView)findViewById(R.id.tag_episode_txt)).setGravity(Gravity.CENTER);


    }
    @Override
    public void getPoster(String url) {

        GlideApp.with(this)
                .load(url)
                .error(R.drawable.ic_add_to_queue_24dp)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        findViewById(R.id.tag_episode_btn).setLayoutParams(m_saveLayParm);
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .fitCenter()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL))
                .into((ImageView)(findViewById(R.id.tag_episode_btn)));
        findViewById(R.id.tag_episode_btn).setOnClickListener(v -> {
            Intent intent = new Intent(this, SeriesActivity.class);
            intent.putExtra("series SeriesID", mChallenge.goalSmallSeries.seriesID);
            startActivity(intent);
        });
        findViewById(R.id.tag_episode_txt).setOnClickListener(v ->{
            Intent intent = new Intent(this, SeriesActivity.class);
            intent.putExtra("series SeriesID", mChallenge.goalSmallSeries.seriesID);
            startActivity(intent);
        });
    }

    private boolean isEpisodeWatchedByUser(Episode episode) {
        String seriesId = episode.seriesID;
        User user = CacheManager.getInstance().user;
        if (user.series.contains(new SmallSeries(seriesId, ""))) {
            return user.series.get(user.series.indexOf(new SmallSeries(seriesId,""))).watchedEpisodes.contains(episode.id);
        }
        DebugUtils.logWithTAGGuy("isWatchedByUser failed");
        return false;
    }

    private void sendWonNotification(String receiverId, String opponentId, String opponentNickname, String challengeId){
        NotificationSender.getInstance().wonNotification(receiverId, opponentId, opponentNickname, challengeId);
    }
    private void sendLostNotification(String opponentId, String receiverId, String opponentNickname, String challengeId) {
        NotificationSender.getInstance().loseNotification(opponentId,receiverId,opponentNickname, challengeId);
    }
    public void onCompleteChallenge(View view) {
        if(isEpisodeWatchedByUser(mChallenge.goalEpidose)) {
            Toast.makeText(this,"Challenge Won!",Toast.LENGTH_SHORT).show();
            sendWinLoseNotification(mChallenge.challengerId, mChallenge.challengedId);
            // The challenged user's copy is stored as won, the challenger's copy as lost
            mChallenge.challengeState = ChallengeState.WON;
            mUsersRef
                .document(mChallenge.challengedId)
                .collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .document(mChallenge.id).set(mChallenge);
            mChallenge.challengeState = ChallengeState.LOST;
            mUsersRef
                .document(mChallenge.challengerId)
                .collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .document(mChallenge.id).set(mChallenge);
            findViewById(R.id.completed_layout).setVisibility(View.GONE);
            findViewById(R.id.spoiler_layout).setVisibility(View.VISIBLE);
            if(mChallenge.spoiler != null && mChallenge.spoiler.length()>0) {
                findViewById(R.id.spoiler_headline).setVisibility(View.VISIBLE);
            }
            ((TextView)findViewById(R.id.spoilerAlert)).setText(mChallenge.spoiler);
        }
        else {
            Toast.makeText(this,"You haven't watched this episode yet",Toast.LENGTH_SHORT).show();
        }
    }

    private void sendWinLoseNotification(String challengerId, String challengedId) {
        FirebaseUtils.getDatabaseUsersRef()
                .document(challengerId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            User user = task.getResult().toObject(User.class);
                            if (user == null) return;
                            sendWonNotification(challengedId, challengerId, user.nickname,mChallenge.id);
                        }
                    } else {
                        DebugUtils.errorTaskNotSuccessful(task.getException());
                    }
                });

        FirebaseUtils.getDatabaseUsersRef()
                .document(challengedId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document != null && document.exists()) {
                            User user = task.getResult().toObject(User.class);
                            if (user == null) return;
                            sendLostNotification(challengedId, challengerId, user.nickname,mChallenge.id);
                        }

                    } else {
                        DebugUtils.errorTaskNotSuccessful(task.getException());
                    }
                });
    }

    public void onDeclineChallenge(View view) {
        Toast.makeText(this,"Challenge Declined",Toast.LENGTH_SHORT).show();
        NotificationSender.getInstance().declineChallengeNotification(mCache.user,mChallenge.challengerId);
        mUsersRef.document(mChallenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).delete();
        mUsersRef.document(mChallenge.challengerId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).delete();
        finish();
    }

    public void onAcceptChallenge(View view) {
        Intent intent = new Intent(this, Alarm.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("challengeObj",mChallenge);
        intent.putExtra("data", bundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), mChallenge.id.hashCode(), intent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, mChallenge.deadLine, pendingIntent);
        Toast.makeText(this,"Challenge Accepted",Toast.LENGTH_SHORT).show();
        mChallenge.challengeState = ChallengeState.ACTIVE;
        NotificationSender.getInstance().challengeNotification(CacheManager.getInstance().user
                , mChallenge.challengerId, mChallenge.challengerId,mChallenge.id, CacheManager.getInstance().user.nickname, false);
        mUsersRef.document(mChallenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).set(mChallenge);
        mUsersRef.document(mChallenge.challengerId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).set(mChallenge);
        finish();
    }
}
