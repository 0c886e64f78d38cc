/*
 * Opens FollowActivity with the requested tab, nickname and user id extras, and checks its
 * followers and following fragments. It covers their empty messages, how they update while open
 * when follow documents are written, what a row click opens, and that an unreadable follower does
 * not break the list. FirebaseFirestore.failUnder names a path whose reads fail, and it is cleared
 * right after use so the rest of the test reads normally.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.FollowActivity;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.fragments.FollowersFragment;
import com.dorreno.seriesly.fragments.FollowingFragment;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The follow lists open on the requested tab, titled with the nickname, live, with empty messages. */
public class FollowTest extends AppTest
{
    @Test
    public void listsFollowersAndFollowingLive()
    {
        User olga = signUp("Olga");
        User me = signUp("Pia");
        signIn(me);
        Intent intent = new Intent().putExtra("requested tab", "Following").putExtra("Nickname", "Pia")
                .putExtra("User ID", me.id);
        FollowActivity follow = start(FollowActivity.class, intent);
        assertEquals("Pia", follow.getTitle().toString());
        // "Following" selects the page at index 1, so the followers page is at index 0.
        assertEquals(1, ((ViewPager) follow.findViewById(R.id.view_pager)).getCurrentItem());
        View followers = view(follow, FollowersFragment.class);
        View following = view(follow, FollowingFragment.class);
        assertEquals(View.VISIBLE, followers.findViewById(R.id.no_followers).getVisibility());
        assertEquals("No followers yet", text(followers, R.id.no_followers));
        assertEquals(View.VISIBLE, following.findViewById(R.id.no_following).getVisibility());
        assertEquals("Not following anyone yet", text(following, R.id.no_following));

        // Olga follows Pia while the list is open.
        FirebaseUtils.getDatabaseUsersRef().document(me.id).collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
                .document(olga.id).set(new User(olga.id));
        // The followers list updates from the new document while the activity is open, with no
        // restart or refresh.
        idle();
        assertEquals(View.GONE, followers.findViewById(R.id.no_followers).getVisibility());
        View row = firstRow(followers);
        assertEquals("Olga", text(row, R.id.friend_nickname));
        // A row for another user opens FriendsProfileActivity with that user's id and nickname.
        row.performClick();
        Intent profile = nextScreen(follow);
        assertEquals(FriendsProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(olga.id, profile.getStringExtra("friendID"));
        assertEquals("Olga", profile.getStringExtra("friendNickname"));

        // A follower whose user document cannot be read (offline) does not take the list down.
        FirebaseFirestore.failUnder = FirebaseUtils.USERS_COLLECTION + "/k1";
        FirebaseUtils.getDatabaseUsersRef().document(me.id).collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION)
                .document("k1").set(new User("k1"));
        idle();
        // Only the lookup of k1 fails. This line passes as long as the list still has a row at
        // position 0, and would throw if the holder were null.
        firstRow(followers);
        FirebaseFirestore.failUnder = null;

        // In Olga's list, Pia's own row leads to her profile tab.
        FirebaseUtils.getDatabaseUsersRef().document(olga.id).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                .document(me.id).set(new User(me.id));
        // The same intent is reused, so the requested tab is still Following; only the viewed user
        // changes to Olga.
        intent.putExtra("Nickname", "Olga").putExtra("User ID", olga.id);
        follow = start(FollowActivity.class, intent);
        assertEquals("Olga", follow.getTitle().toString());
        row = firstRow(view(follow, FollowingFragment.class));
        assertEquals("Pia", text(row, R.id.friend_nickname));
        // Pia is the signed-in user, so her row leads to MainActivity on the profile tab instead
        // of to a friend's profile.
        row.performClick();
        Intent main = nextScreen(follow);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(R.id.navigation_profile, main.getIntExtra("NavSelected", 0));
    }

    private static View firstRow(View fragment)
    {
        RecyclerView list = fragment.findViewById(R.id.list_view);
        // A fixed 1080x1920 layout is enough because only the row at position 0 is needed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list.findViewHolderForAdapterPosition(0).itemView;
    }
}
