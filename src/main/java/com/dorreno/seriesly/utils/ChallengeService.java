/*
 * Decides the outcome of a challenge passed in as a serialized Challenge. It first confirms that
 * the challenged user's stored copy is still ACTIVE. It then checks whether that user has watched
 * the goal episode, records WON and LOST on each side, and notifies both users. Every Firestore
 * read is asynchronous, so each step runs inside the previous step's completion listener instead
 * of returning a value. The Challenge from the intent is the object that gets mutated and written,
 * while the stored copy is only read for its state.
 */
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

public class ChallengeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an intent without extras both end here with START_NOT_STICKY, so no
        // check runs for that command.
        if(intent == null || intent.getExtras() == null){
            Log.wtf("guy_" + "onStartCommand", "null_0");
            return START_NOT_STICKY;
        }
        // Expects the bundle that Alarm copies under "data", with the Challenge stored as a
        // Serializable under "challengeObj".
        Bundle bundle = intent.getBundleExtra("data");
        Challenge challenge = (Challenge) bundle.getSerializable("challengeObj");
        if(challenge == null){
            Log.wtf("guy_" + "onStartCommand", "null_1");
            return START_NOT_STICKY;
        }
        Log.wtf("guy_" + "onStartCommand", challenge.id + " " + challenge.goalSmallSeries.name);
        // The check targets the goal episode carried by the challenge itself, and its result
        // arrives later through listeners, not through this return.
        checkChallenge(challenge, challenge.goalEpidose);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receiver first, then the opponent shown, in the same order as wonNotification.
     */
    private void sendWonNotification(String receiverId ,  String opponentId ,  String opponentName ,  String challengeId){
        NotificationSender.getInstance().wonNotification(receiverId , opponentId, opponentName, challengeId);
    }

    /**
     * The order differs from sendWonNotification: the opponent comes first and the receiver
     * second, matching loseNotification.
     */
    private void sendLostNotification(String opponentId ,  String receiverId ,  String opponentName ,  String challengeId){
        NotificationSender.getInstance().loseNotification(opponentId , receiverId, opponentName, challengeId);
    }

    /**
     * A true watched means the challenged user wins, and false means the challenger wins; either
     * way a Toast shows the result on this device. The same Challenge object is written twice,
     * with its state reassigned before each set so the winner's copy holds WON and the loser's
     * holds LOST.
     */
    private void handleChallengeState(Challenge challenge, boolean watched) {
        CollectionReference userRef = FirebaseUtils.getDatabaseUsersRef();
        Log.wtf("guy_" + "handleChallengeState", "");
        if (watched) {
            Log.wtf("guy_" + "handleChallengeState", "watched");
            Toast.makeText(getApplicationContext(), "Challenge Won!", Toast.LENGTH_SHORT).show();
            // The first argument is the loser and the second is the winner.
            sendWinLoseNotification(challenge, challenge.challengerId ,challenge.challengedId);
            challenge.challengeState = ChallengeState.WON;
            userRef.document(challenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(challenge.id).set(challenge);
            challenge.challengeState = ChallengeState.LOST;
            userRef.document(challenge.challengerId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(challenge.id).set(challenge);
        } else {
            Log.wtf("guy_" + "handleChallengeState", "not watched");
            Toast.makeText(getApplicationContext(), "You lost", Toast.LENGTH_SHORT).show();
            sendWinLoseNotification(challenge, challenge.challengedId , challenge.challengerId);
            challenge.challengeState = ChallengeState.WON;
            userRef.document(challenge.challengerId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(challenge.id).set(challenge);
            challenge.challengeState = ChallengeState.LOST;
            userRef.document(challenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(challenge.id).set(challenge);
        }
    }

    /**
     * Fetches the loser's and the winner's user documents independently. Each successful fetch
     * sends the notification meant for the other party, using the fetched user's nickname. The two
     * fetches run in parallel, so either notification may go out first, and a missing or failed
     * document stops only its own notification.
     */
    private void sendWinLoseNotification(Challenge challenge, String loserId , String winnerId){
        CollectionReference usersRef = FirebaseUtils.getDatabaseUsersRef();
        usersRef.document(loserId).get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot = task.getResult();
                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    return;
                }
                User user = task.getResult().toObject(User.class);
                if (user == null) {
                    return;
                }

                // The winner is the receiver; the sender is the loser, and the loser's nickname
                // is shown.
                sendWonNotification(winnerId , loserId , user.nickname , challenge.id);

            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });

        usersRef.document(winnerId).get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot = task.getResult();
                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    return;
                }
                User user = task.getResult().toObject(User.class);
                if (user == null) {
                    return;
                }

                // The loser receives this one, with the winner's nickname as the opponent shown.
                sendLostNotification(winnerId , loserId , user.nickname , challenge.id);

            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });

    }

    /**
     * Reads the challenged user's stored copy, because the Challenge from the intent may be
     * outdated. The check continues only when the read succeeds, the document maps to a Challenge
     * (toObject gives null for a missing document), and its state is ACTIVE. A challenge already
     * decided is therefore not scored again.
     */
    private void checkChallenge(Challenge challenge, Episode episode) {
        CollectionReference usersRef = FirebaseUtils.getDatabaseUsersRef();
        usersRef.document(challenge.challengedId).collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .document(challenge.id).get().addOnCompleteListener(task -> {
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
                checkActualChallenge(challenge, episode);
            }

        });
    }

    /**
     * Loads the challenged user and sets watched to whether the goal episode's id is in
     * watchedEpisodes of that user's entry for the episode's series.
     */
    private void checkActualChallenge(Challenge challenge, Episode episode) {
        Log.wtf("guy_" + "checkChallenge", "here");
        CollectionReference usersRef = FirebaseUtils.getDatabaseUsersRef();
        String seriesID = episode.seriesID;
        usersRef.document(challenge.challengedId).get().addOnCompleteListener(task -> {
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
                // contains and indexOf find the entry through SmallSeries.equals, using a probe
                // built from seriesID.
                if (user.series.contains(new SmallSeries(seriesID, ""))) {
                    handleChallengeState(challenge, user.series.get(user.series.indexOf(new SmallSeries(seriesID, ""))).watchedEpisodes.contains(episode.id));
                } else {
                    Log.wtf("guy_" + "checkChallenge", "Not even following the series");
                    // Not following the series counts as not watched, so the challenger wins.
                    handleChallengeState(challenge, false);
                }

            } else {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }
}
