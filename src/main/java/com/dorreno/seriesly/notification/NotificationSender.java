/*
 * Writes in-app notification entries to a user's Notifications subcollection in Firestore and
 * schedules local alarms that show a system notification. The clap, comment, follower and
 * challenge methods each read the recipient's whole subcollection asynchronously and delete the
 * unseen entries they merge. They count the distinct other users behind those entries and add one
 * new entry whose text reflects that count. The decline, won and lose methods add an entry without
 * reading anything. send() passes a title and text to NotificationReceiver through an AlarmManager
 * broadcast, and one shared instance comes from getInstance().
 */
package com.dorreno.seriesly.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.dorreno.seriesly.classes.Comment;
import com.dorreno.seriesly.classes.Notification;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.util.Calendar;
import java.util.HashSet;

public class NotificationSender {
    private static final NotificationSender ourInstance = new NotificationSender();
    /**
     * Set once in the constructor and used only for the read in each merging method; the deletes
     * and adds fetch the reference from FirebaseUtils again.
     */
    private CollectionReference mUsersRef;
    /**
     * These strings are stored as notificationType on each entry and are what the merge loops
     * compare against, so changing one orphans entries already written with the old value.
     */
    public static final String CLAP = "POST_CLAP";
    public static final String COMMENT = "POST_COMMENT";
    public static final String FOLLOWER = "FOLLOWER";
    public static final String CHALLENGE = "CHALLENGE";

    public static NotificationSender getInstance() {
        return ourInstance;
    }

    private NotificationSender() {
        mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    }

    /**
     * calendar is the wall-clock time to fire, or null to fire at once.
     */
    public void send(Context context, String title, String text, Calendar calendar) {

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        Calendar currentCalendar = Calendar.getInstance();
        // The wall-clock gap is added to elapsedRealtime below, so it is relative. For example, a
        // calendar 10 minutes ahead gives 600000 ms. A time already past gives a negative delay,
        // and AlarmManager fires alarms with past trigger times right away.
        long delay = ( calendar == null ) ? 0 : calendar.getTimeInMillis() - currentCalendar.getTimeInMillis();
        // Request code 0: every call yields an equal PendingIntent, so set() replaces an alarm
        // that has not fired yet; FLAG_UPDATE_CURRENT gives it this call's title and text.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int alarm_type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; set() may be batched, so
        // the firing time is not exact.
        alarmManager.set(alarm_type, SystemClock.elapsedRealtime() + delay , pendingIntent);
    }

    /**
     * Merges a new clap on post into the publisher's unseen clap and comment entries for that
     * post. It then adds a single CLAP entry authored by connectedUser.
     */
    public void clapNotification(User connectedUser, Post post){
        // No entry is written when the connected user claps their own post.
        if(FirebaseUtils.isConnectedUser(post.publisherID)){
            return;
        }
        mUsersRef
                .document(post.publisherID).collection("Notifications")
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                HashSet<String> comments = new HashSet<>();
                HashSet<String> claps = new HashSet<>();
                // Each delete is fired without waiting for its result and independently of the add
                // at the end.
                for (QueryDocumentSnapshot notificationDoc : task.getResult()) {
                    Notification notification = notificationDoc.toObject(Notification.class);
                    // A document that maps to null returns from the whole callback, so nothing
                    // after it is deleted and no new entry is added.
                    if(notification == null) return;
                    // Only unseen entries on this same post are merged; seen ones and those on
                    // other posts stay untouched.
                    if(!notification.seen && notification.data.equals(post.postID)) {
                        // Unseen comment entries on the post are also folded into this clap. Their
                        // authors are counted even if one of them is connectedUser.
                        if (notification.notificationType.equals(COMMENT)) {
                            comments.add(notification.userId);
                            FirebaseUtils.getDatabaseUsersRef()
                                    .document(post.publisherID).collection("Notifications").document(notificationDoc.getId())
                                    .delete();
                        }
                        if (notification.notificationType.equals(CLAP)) {
                            // An unseen clap from this same user is removed without being counted,
                            // so the merged entry added below does not stand beside a second one.
                            if(!notification.userId.equals(connectedUser.id)) {
                                claps.add(notification.userId);
                            }
                            FirebaseUtils.getDatabaseUsersRef()
                                    .document(post.publisherID).collection("Notifications").document(notificationDoc.getId())
                                    .delete();
                        }
                    }
                }
                // The sets hold user ids, so several entries from one user count once.
                int commentsFromCLapers = comments.size();
                int clappers = claps.size();
                Notification notification = new Notification();
                // Example: no other unseen entries gives "<nick> claped your post". Two other
                // clappers and no comments give "<nick> and 2 other users claped your post". One
                // gives the "1 other user" text, and any comment author gives the mixed message.
                if(commentsFromCLapers == 0 && clappers == 0) {
                    notification.title = connectedUser.nickname + " claped your post";
                    notification.body = "tap here to watch the post";
                    notification.text = notification.title;
                }
                else if(commentsFromCLapers == 0 && clappers  > 1) {
                    notification.body = connectedUser.nickname + " and "+ clappers + " other users claped your post";
                    notification.text = notification.body;
                    notification.title = "";
                }
                else if(commentsFromCLapers == 0) {
                    notification.body = connectedUser.nickname + " and 1 other user claped your post";
                    notification.text = notification.body;
                    notification.title = "";
                }else {
                    notification.body = connectedUser.nickname + " and some other people claped and commented on your post";
                    notification.text = notification.body;
                    notification.title = "";
                }
                // The merged entry is always typed CLAP, even when comment entries were folded
                // into it, so a later comment call will pick it up in its clapper set.
                notification.notificationType = CLAP;
                notification.data = post.postID;
                notification.seen = false;
                notification.timestamp = Calendar.getInstance().getTimeInMillis();
                notification.userId = connectedUser.id;
                FirebaseUtils.getDatabaseUsersRef()
                        .document(post.publisherID).collection("Notifications")
                        .add(notification);
            }
        });
    }
    /**
     * Merges a new comment by connectedUser into the publisher's unseen entries for this post, the
     * mirror of clapNotification. Here the connected user's own earlier comments are not counted,
     * while all clappers are.
     */
    public void commentNotification(User connectedUser, Post post, Comment comment){
        if(FirebaseUtils.isConnectedUser(post.publisherID)){
            return;
        }
        mUsersRef.document(post.publisherID).collection("Notifications").get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                HashSet<String> comments = new HashSet<>();
                HashSet<String> clapers = new HashSet<>();
                for (QueryDocumentSnapshot notificationDoc : task.getResult()) {
                    Notification notification = notificationDoc.toObject(Notification.class);
                    if(notification == null) return;
                    if(!notification.seen && notification.data.equals(post.postID)) {
                        if (notification.notificationType.equals(COMMENT)) {
                            if(!connectedUser.id.equals(notification.userId)) {
                                comments.add(notification.userId);
                            }
                            FirebaseUtils.getDatabaseUsersRef()
                                    .document(post.publisherID).collection("Notifications").document(notificationDoc.getId())
                                    .delete();

                        }
                        if (notification.notificationType.equals(CLAP)) {
                            clapers.add(notification.userId);
                            FirebaseUtils.getDatabaseUsersRef()
                                    .document(post.publisherID).collection("Notifications").document(notificationDoc.getId())
                                    .delete();
                        }
                    }
                }
                int commentsFromCommentors = comments.size();
                int clappers = clapers.size();
                Notification notification = new Notification();
                if(commentsFromCommentors == 0 && clappers == 0) {
                    notification.title = connectedUser.nickname + " commented on your post";
                    // Only the single-commenter case carries the comment text as body; the merged
                    // cases replace it with a count.
                    notification.body = comment.text;
                    notification.text = notification.title;

                }
                else if(commentsFromCommentors > 1 && clappers == 0) {
                    notification.body = connectedUser.nickname + " and "+ commentsFromCommentors + " other users commented on your post";
                    notification.title = "";
                    notification.text = notification.body;

                }
                else if(commentsFromCommentors == 1 && clappers == 0) {
                    notification.body = connectedUser.nickname + " and 1 other user commented on your post";
                    notification.text = notification.body;
                    notification.title = "";
                }else {
                    notification.body = "some people claped and commented on your post";
                    notification.text = notification.body;
                    notification.title = "";
                }
                notification.notificationType = COMMENT;
                notification.data = post.postID;
                notification.seen = false;
                notification.timestamp = Calendar.getInstance().getTimeInMillis();
                notification.userId = connectedUser.id;
                FirebaseUtils.getDatabaseUsersRef()
                        .document(post.publisherID).collection("Notifications")
                        .add(notification);
            }
        });
    }

    /**
     * Notifies following that connectedUser followed them. It merges every unseen FOLLOWER entry,
     * for any source, into one new entry.
     */
    public void newFollowerNotification(User connectedUser, User following) {
        mUsersRef.document(following.id).collection("Notifications").get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                HashSet<String> followers = new HashSet<>();
                for (QueryDocumentSnapshot notificationDoc : task.getResult()) {
                    Notification notification = notificationDoc.toObject(Notification.class);
                    if(notification == null) return;
                    // Unlike the post merges there is no data filter, because follower entries are
                    // not tied to a post.
                    if(!notification.seen && notification.notificationType.equals(FOLLOWER)){
                        if(!notification.userId.equals(connectedUser.id)) {
                            followers.add(notification.userId);
                        }
                        FirebaseUtils.getDatabaseUsersRef()
                                .document(following.id).collection("Notifications").document(notificationDoc.getId())
                                .delete();
                    }
                }
                Notification notification = new Notification();
                // Example: two other unseen followers give "<nick> and 2 other users started to
                // follow you".
                if(followers.size() == 0) {
                    notification.body = connectedUser.nickname + " is now following you";
                }
                else {
                    notification.body = connectedUser.nickname + " and "+ followers.size() + " other users started to follow you";
                }
                notification.text = notification.body;
                notification.title = "";
                notification.notificationType = FOLLOWER;
                // For this type, data holds the follower's nickname rather than an id.
                notification.data = connectedUser.nickname;
                notification.seen = false;
                notification.timestamp = Calendar.getInstance().getTimeInMillis();
                notification.userId = connectedUser.id;
                FirebaseUtils.getDatabaseUsersRef()
                        .document(following.id).collection("Notifications")
                        .add(notification);
            }
        });
    }

    /**
     * Sends a challenge or acceptance, chosen by isChallenge, to challengedId. It removes every
     * unseen CHALLENGE entry there, including won, lost and declined ones, since all share that
     * type.
     */
    public void challengeNotification(User challenger, String challengedId, String info, String data, String nickname, boolean isChallenge) {
        mUsersRef.document(challengedId).collection("Notifications").get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Filled but never read: the body below does not mention the other challengers.
                HashSet<String> otherChallengers = new HashSet<>();
                for (QueryDocumentSnapshot notificationDoc : task.getResult()) {
                    Notification notification = notificationDoc.toObject(Notification.class);
                    if(notification == null) return;
                    if(!notification.seen && notification.notificationType.equals(CHALLENGE)){
                        if(!notification.userId.equals(challenger.id)) {
                            otherChallengers.add(notification.userId);
                        }
                        FirebaseUtils.getDatabaseUsersRef()
                                .document(challengedId).collection("Notifications").document(notificationDoc.getId())
                                .delete();
                    }
                }
                Notification notification = new Notification();
                // isChallenge picks only the wording; type, data and nickname are set the same way
                // for both.
                if(isChallenge) {
                    notification.body = challenger.nickname + " challenged you";
                }
                else {
                    notification.body = challenger.nickname + " accepted your challenge";
                }
                notification.text = notification.body;
                notification.title = "";
                notification.notificationType = CHALLENGE;
                notification.data = data;
                notification.seen = false;
                notification.timestamp = Calendar.getInstance().getTimeInMillis();
                notification.userId = challenger.id;
                // nickname comes from the caller and need not be challenger.nickname.
                notification.nickname = nickname;
                FirebaseUtils.getDatabaseUsersRef()
                        .document(challengedId).collection("Notifications")
                        .add(notification);
            }
        });
    }

    /**
     * Adds a CHALLENGE entry straight to challengedId's collection without reading or merging
     * existing entries.
     */
    public void declineChallengeNotification(User challenger, String challengedId) {
        Notification notification = new Notification();
        notification.body = challenger.nickname + " declined your challenge";
        notification.text = notification.body;
        notification.title = "";
        notification.notificationType = CHALLENGE;
        notification.data = "123456789";
        notification.seen = false;
        notification.timestamp = Calendar.getInstance().getTimeInMillis();
        notification.userId = challenger.id;
        notification.nickname = challenger.nickname;
        FirebaseUtils.getDatabaseUsersRef()
                .document(challengedId).collection("Notifications")
                .add(notification);
    }
    /**
     * Added to receiverId's collection directly, with no merge; userId and nickname on the entry
     * name the opponent.
     */
    public void wonNotification(String receiverId , String opponentId, String opponentNickname, String data) {

        Notification notification = new Notification();
        notification.body = "You won a challenge against " + opponentNickname;
        notification.text = notification.body;
        notification.title = "";
        notification.notificationType = CHALLENGE;
        notification.data = data;
        notification.seen = false;
        notification.timestamp = Calendar.getInstance().getTimeInMillis();
        notification.userId = opponentId;
        notification.nickname = opponentNickname;
        FirebaseUtils.getDatabaseUsersRef()
                .document(receiverId).collection("Notifications")
                .add(notification);
    }

    /**
     * Added directly with no merge. The entry goes into receiverId's collection, the second
     * argument; opponentId names the opponent.
     */
    public void loseNotification(String opponentId, String receiverId, String opponentNickname, String data) {

        Notification notification = new Notification();
        notification.body = "You lost a challenge against " + opponentNickname;
        notification.text = notification.body;
        notification.title = "";
        notification.notificationType = CHALLENGE;
        notification.data = data;
        notification.seen = false;
        notification.timestamp = Calendar.getInstance().getTimeInMillis();
        notification.userId = opponentId;
        notification.nickname = opponentNickname;
        FirebaseUtils.getDatabaseUsersRef()
                .document(receiverId).collection("Notifications")
                .add(notification);
    }
}
