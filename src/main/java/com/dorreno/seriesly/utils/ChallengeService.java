package com.dorreno.seriesly.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;

/**
 * Started service that checks whether the challenged user has watched the goal episode, then
 * records the result for both users and notifies them.
 */
public class ChallengeService extends Service {

    private Challenge mChallenge;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an intent without extras, carries no challenge, so the
        // service stops without asking to be restarted.
        if(intent == null || intent.getExtras() == null){
            Log.wtf("guy_" + "onStartCommand", "null_0");
            return START_NOT_STICKY;
        }
        Bundle bundle = intent.getBundleExtra("data");
        mChallenge = (Challenge) bundle.getSerializable("challengeObj");
        if(mChallenge == null){
            Log.wtf("guy_" + "onStartCommand", "null_1");
            return START_NOT_STICKY;
        }
        Log.wtf("guy_" + "onStartCommand", mChallenge.id + " " + mChallenge.goalSmallSeries.name);
        checkChallenge(mChallenge.goalEpidose);
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendWonNotification(String receiverId ,  String senderId ,  String senderName ,  String challengeId){
        NotificationSender.getInstance().wonNotification(receiverId , senderId, senderName, challengeId);
    }

    private void sendLostNotification(String receiverId ,  String senderId ,  String senderName ,  String challengeId){
        NotificationSender.getInstance().loseNotification(receiverId , senderId, senderName, challengeId);
    }

    /**
     * When watched is true the challenged user won; otherwise the challenger won. The state is
     * switched between the two writes so the winner's copy is stored as WON and the loser's as
     * LOST.
     */
    private void handleChallengeState(boolean watched) {
        CollectionReference userRef = FirebaseUtils.getDatabaseUsersRef();
        Log.wtf("guy_" + "handleChallengeState", "");
        if (watched) {
            Log.wtf("guy_" + "handleChallengeState", "watched");
            Toast.makeText(getApplicationContext(), "Challenge Won!", Toast.LENGTH_SHORT).show();
            // The first argument is the winner and the second is the loser.
            sendWinLoseNotification(mChallenge.challengerId ,mChallenge.challengedId);
            mChallenge.challengeState = ChallengeState.WON;
            userRef.document(mChallenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).set(mChallenge);
            mChallenge.challengeState = ChallengeState.LOST;
            userRef.document(mChallenge.challengerId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).set(mChallenge);
        } else {
            Log.wtf("guy_" + "handleChallengeState", "not watched");
            Toast.makeText(getApplicationContext(), "You lost", Toast.LENGTH_SHORT).show();
            sendWinLoseNotification(mChallenge.challengedId , mChallenge.challengerId);
            mChallenge.challengeState = ChallengeState.WON;
            userRef.document(mChallenge.challengerId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).set(mChallenge);
            mChallenge.challengeState = ChallengeState.LOST;
            userRef.document(mChallenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(mChallenge.id).set(mChallenge);
        }
    }

    /**
     * The two user reads run independently. A failed read, a missing document or an unmappable
     * user skips only that one notification.
     */
    private void sendWinLoseNotification(String firstId , String secondId){
        CollectionReference usersRef = FirebaseUtils.getDatabaseUsersRef();
        usersRef.document(firstId).get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot = task.getResult();
                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    return;
                }
                User user = task.getResult().toObject(User.class);
                if (user == null) {
                    return;
                }

                // The loser is the receiver; the sender is the winner, and the winner's nickname
                // is shown.
                sendWonNotification(secondId , firstId , user.nickname , mChallenge.id);

            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });

        usersRef.document(secondId).get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot = task.getResult();
                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    return;
                }
                User user = task.getResult().toObject(User.class);
                if (user == null) {
                    return;
                }

                sendLostNotification(secondId , firstId , user.nickname , mChallenge.id);

            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });

    }

    /**
     * Re-reads the stored challenge so that only a still ACTIVE challenge is scored. A challenge
     * that has already ended is not decided twice. A failed read ends the check quietly.
     */
    private void checkChallenge(Episode episode) {
        CollectionReference CRef = FirebaseUtils.getDatabaseUsersRef();
        CRef.document(mChallenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .document(mChallenge.id).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot = task.getResult();
                if (documentSnapshot == null) {
                    return;
                }

                Challenge tempChallenge = documentSnapshot.toObject(Challenge.class);
                if (tempChallenge == null) {
                    return;
                }
                if (!tempChallenge.challengeState.equals(ChallengeState.ACTIVE)) {
                    // challenge already ended
                    return;
                }
                checkActualChallenge(episode);
            }

        });
    }

    private void checkActualChallenge(Episode episode) {
        Log.wtf("guy_" + "checkChallenge", "here");
        CollectionReference CRef = FirebaseUtils.getDatabaseUsersRef();
        String seriesID = episode.seriesID;
        CRef.document(mChallenge.challengedId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot = task.getResult();
                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    return;
                }
                User user = task.getResult().toObject(User.class);
                if (user == null) {
                    return;
                }
                Log.wtf("guy_" + "checkChallenge", episode.name + " is watched by " + user);
                // The series is looked up by id alone, using a probe with an empty name.
                if (user.series.contains(new SmallSeries(seriesID, ""))) {
                    handleChallengeState(user.series.get(user.series.indexOf(new SmallSeries(seriesID, ""))).watchedEpisodes.contains(episode.id));
                } else {
                    Log.wtf("guy_" + "checkChallenge", "Not even following the series");
                    // A user who does not follow the series at all counts as not having watched
                    // the episode.
                    handleChallengeState(false);
                }

            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
