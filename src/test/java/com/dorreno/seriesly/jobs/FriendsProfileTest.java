/*
 * Opens FriendsProfileActivity for a seeded friend and checks the stats it shows, the follow
 * button's writes on both sides and the notification they send, and the extras of the screens its
 * stat rows and buttons open. All data is written through FirebaseUtils before the signed-in user,
 * Pia, is set up. follows() reads both follow documents back and insists they agree, and result()
 * idles before taking a task's result.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChallengeFriendActivity;
import com.dorreno.seriesly.activities.ChallengesTabbedActivity;
import com.dorreno.seriesly.activities.FollowActivity;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A friend's profile shows their data; follow / unfollow; their lists, challenge and challenges. */
public class FriendsProfileTest extends AppTest
{
    @Test
    public void showsFriendFollowsAndUnfollows()
    {
        User fan = signUp("Olga");
        User fred = signUp("Fred");
        // Fred follows one series, Station Nine. His followers hold Olga and his challenges hold
        // one WON challenge, and the stats below count these.
        fred.series.add(new SmallSeries("300100", "Station Nine"));
        DocumentReference fredDoc = FirebaseUtils.getDatabaseUsersRef().document(fred.id);
        fredDoc.set(fred);
        fredDoc.collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION).document(fan.id).set(new User(fan.id));
        Challenge won = new Challenge();
        won.challengeState = ChallengeState.WON;
        fredDoc.collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document("c1").set(won);
        // Two posts on Station Nine with 3 and 4 claps. Pia has watched only e1, so one of the two
        // is spoiler-free for her.
        addPost("p1", fred.id, "e1", 3, 1000);
        addPost("p2", fred.id, "e2", 4, 2000);
        User me = signUp("Pia");
        SmallSeries watched = new SmallSeries("300100", "Station Nine");
        watched.watchedEpisodes.add("e1");
        me.series.add(watched);
        FirebaseUtils.getDatabaseUsersRef().document(me.id).set(me);
        idle();
        signIn(me);

        FriendsProfileActivity profile = start(FriendsProfileActivity.class, intent(fred));
        assertEquals("Fred", text(profile, R.id.user_nickname));
        // Trace: p1 on e1 is watched by Pia and p2 on e2 is not, giving 1 of 2 without spoilers;
        // claps are 3 + 4 = 7.
        assertEquals("Posts (1/2 Without Spoilers)", text(profile, R.id.stat_posts));
        assertEquals("7", text(profile, R.id.stat_claps));
        assertEquals("Series (1)", text(profile, R.id.stat_series));
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.list_view)).getAdapter().getItemCount());
        // Olga is the one follower, and Fred follows nobody.
        assertEquals("1", text(profile, R.id.stat_followers));
        assertEquals("0", text(profile, R.id.stat_following));
        assertEquals("1", text(profile, R.id.stat_challenges));

        profile.findViewById(R.id.follow_fab).performClick();
        idle();
        // Following adds Pia to Fred's followers, so the count goes from 1 to 2. It also writes
        // one notification to Fred's Notifications subcollection.
        assertEquals("Following Fred", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(profile, R.id.stat_followers));
        assertTrue(follows(me, fred));
        List<DocumentSnapshot> notifications = result(fredDoc.collection("Notifications").get()).getDocuments();
        assertEquals(1, notifications.size());
        assertEquals("Pia is now following you", notifications.get(0).get("body"));

        // Opened again, the button knows it follows; a click unfollows.
        profile = start(FriendsProfileActivity.class, intent(fred));
        profile.findViewById(R.id.follow_fab).performClick();
        idle();
        assertEquals("Unfollowing Fred", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(profile, R.id.stat_followers));
        assertFalse(follows(me, fred));

        ((View) profile.findViewById(R.id.stat_followers).getParent()).performClick();
        Intent follow = nextScreen(profile);
        assertEquals(FollowActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals("Followers", follow.getStringExtra("requested tab"));
        assertEquals(fred.id, follow.getStringExtra("User ID"));
        assertEquals("Fred", follow.getStringExtra("Nickname"));
        profile.findViewById(R.id.challenge_fab).performClick();
        Intent challenge = nextScreen(profile);
        assertEquals(ChallengeFriendActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(fred.id, challenge.getStringExtra("FriendId"));
        assertEquals("Fred", challenge.getStringExtra("FriendNickname"));
        ((View) profile.findViewById(R.id.stat_challenges).getParent()).performClick();
        Intent challenges = nextScreen(profile);
        assertEquals(ChallengesTabbedActivity.class.getName(), challenges.getComponent().getClassName());
        assertEquals(fred.id, challenges.getStringExtra("userId"));
    }

    private static Intent intent(User friend)
    {
        // The extras FriendsProfileActivity reads: the friend's id and nickname.
        return new Intent().putExtra("friendID", friend.id).putExtra("friendNickname", friend.nickname);
    }

    /** Whether both sides hold the follow: the follower's "following" and the followed one's "followers". */
    private static boolean follows(User follower, User followed)
    {
        CollectionReference users = FirebaseUtils.getDatabaseUsersRef();
        boolean following = result(users.document(follower.id).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .document(followed.id).get()).exists();
        boolean followers = result(users.document(followed.id).collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
                .document(follower.id).get()).exists();
        // A follow written on one side only fails here, whichever side it is.
        assertEquals(following, followers);
        return following;
    }

    private static void addPost(String id, String publisherID, String episodeID, int claps, long time)
    {
        Episode episode = new Episode();
        episode.id = episodeID;
        // The text is "text " plus the id, and there is no image. numOfClaps is set on the object
        // before it is written, so the stored document carries it.
        Post post = new Post(id, publisherID, "text " + id, null, time, 0,
                new SmallSeries("300100", "Station Nine"), episode);
        post.numOfClaps = claps;
        FirebaseUtils.getDatabasePostsRef().document(id).set(post);
    }

    private static <T> T result(Task<T> task)
    {
        // Idling first lets the task complete, since getResult on an unfinished task throws.
        idle();
        return task.getResult();
    }

    private static String text(FriendsProfileActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
