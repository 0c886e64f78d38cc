/*
 * Drives MainActivity's profile tab from start to finish. The backend is seeded through
 * FirebaseUtils with a user, two uploaded images, a follower, posts and challenges. That user is
 * then signed in and MainActivity starts on the profile tab. The tab's labels and lists are
 * checked against the seed. The tab is then selected again to show it reloads, and each clickable
 * stat is shown to lead to a screen whose intent extras are checked. addPost, addChallenge and png
 * build the seed data, and color reads the loaded images back.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChallengesTabbedActivity;
import com.dorreno.seriesly.activities.EditProfileActivity;
import com.dorreno.seriesly.activities.FollowActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.firestore.DocumentReference;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

/** The profile tab shows the user's nickname, counts, series and posts, and leads on. */
public class ProfileTest extends AppTest
{
    @Test
    public void profileTabShowsOwnDataAndLeadsOn()
    {
        // Olga exists to follow Pia and to own a post that must stay out of Pia's totals.
        User other = signUp("Olga");
        User me = signUp("Pia");
        me.series.add(new SmallSeries("121361", "Harbor Lights"));
        me.profilePhotoID = "p1";
        me.coverPhotoID = "c1";
        // The photo IDs set on the user match the names used for these uploads, so the tab can
        // find each image. The two colours let the test tell the profile image from the cover.
        FirebaseUtils.getProfilePicRef(me.id, "p1").putBytes(png(96, 96, Color.RED));
        FirebaseUtils.getCoverPhotoRef(me.id, "c1").putBytes(png(320, 160, Color.BLUE));
        DocumentReference myDoc = FirebaseUtils.getDatabaseUsersRef().document(me.id);
        myDoc.set(me);
        myDoc.collection(FirebaseUtils.FOLLOWERS_SUBCOLLECTION).document(other.id).set(new User(other.id));
        addPost("p1", me.id, 2, 1000);
        addPost("p2", me.id, 5, 2000);
        addPost("p3", other.id, 9, 3000);
        addChallenge(myDoc, "c1", ChallengeState.ACTIVE);
        addChallenge(myDoc, "c2", ChallengeState.PENDING);
        // All writes are queued before this single idle(), and only then does the user sign in and
        // the screen start.
        idle();
        signIn(me);

        // Puts the profile tab's menu ID in NavSelected so MainActivity opens on that tab.
        Intent intent = new Intent().putExtra("NavSelected", R.id.navigation_profile);
        MainActivity main = start(MainActivity.class, intent);
        // The assertions treat the fragment under tag "1" as the profile tab. Its root view is
        // kept and read again after the tab is reselected.
        View root = main.getSupportFragmentManager().findFragmentByTag("1").getView();
        assertEquals("Pia", text(root, R.id.user_nickname));
        // The images appear later than the text, so the test polls until both show their seeded
        // colours. color returns 0 until a BitmapDrawable is set.
        waitFor(() -> color(root, R.id.profile_image) == Color.RED && color(root, R.id.cover_photo) == Color.BLUE);
        // Only Pia's posts count: p1 and p2 give 2 posts and 2 + 5 = 7 claps. Olga's p3, with 9
        // claps, is left out.
        assertEquals("Your Posts (2)", text(root, R.id.stat_posts));
        assertEquals("7", text(root, R.id.stat_claps));
        assertEquals("Your Series (1)", text(root, R.id.stat_series));
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.list_view)).getAdapter().getItemCount());
        assertEquals("1", text(root, R.id.stat_followers));
        assertEquals("0", text(root, R.id.stat_following));
        // The count is expected to be 1, although two challenges were seeded: c1 ACTIVE and c2
        // PENDING.
        assertEquals("1", text(root, R.id.stat_challenges));
        // Selecting the shown tab again reloads it.
        addPost("p4", me.id, 1, 4000);
        idle();
        main.mNavigation.setSelectedItemId(R.id.navigation_profile);
        idle();
        assertEquals("Your Posts (3)", text(root, R.id.stat_posts));
        assertEquals("8", text(root, R.id.stat_claps));

        // A RecyclerView has no view holders until it is measured and laid out, so the series list
        // gets an explicit 1080×600 pass before its first row is clicked.
        RecyclerView series = root.findViewById(R.id.series_list_view);
        series.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        series.layout(0, 0, 1080, 600);
        series.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.series_poster).performClick();
        Intent seriesScreen = nextScreen(main);
        assertEquals(SeriesActivity.class.getName(), seriesScreen.getComponent().getClassName());
        assertEquals("121361", seriesScreen.getStringExtra("series SeriesID"));
        ((View) root.findViewById(R.id.stat_followers).getParent()).performClick();
        // The click goes to the stat's parent container. FollowActivity receives the tab to open
        // and whose list to show, by nickname and user ID.
        Intent follow = nextScreen(main);
        assertEquals(FollowActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals("Followers", follow.getStringExtra("requested tab"));
        assertEquals("Pia", follow.getStringExtra("Nickname"));
        assertEquals(me.id, follow.getStringExtra("User ID"));
        ((View) root.findViewById(R.id.stat_following).getParent()).performClick();
        // The following stat opens the same FollowActivity, only on its other tab.
        assertEquals("Following", nextScreen(main).getStringExtra("requested tab"));
        ((View) root.findViewById(R.id.stat_challenges).getParent()).performClick();
        Intent challenges = nextScreen(main);
        assertEquals(ChallengesTabbedActivity.class.getName(), challenges.getComponent().getClassName());
        assertEquals(me.id, challenges.getStringExtra("userId"));
        root.findViewById(R.id.edit_profile).performClick();
        assertEquals(EditProfileActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    /**
     * Stores a post under id with no series or episode and with the given clap count. The profile
     * sums these counts for posts whose publisher is the signed-in user.
     */
    private static void addPost(String id, String publisherID, int claps, long time)
    {
        Post post = new Post(id, publisherID, "text " + id, null, time, 0, null, null);
        post.numOfClaps = claps;
        FirebaseUtils.getDatabasePostsRef().document(id).set(post);
    }

    /**
     * Writes a challenge into the user's challenges subcollection, keyed by its ID, with only the
     * ID and state set.
     */
    private static void addChallenge(DocumentReference userDoc, String id, ChallengeState state)
    {
        Challenge challenge = new Challenge();
        challenge.id = id;
        challenge.challengeState = state;
        userDoc.collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION).document(id).set(challenge);
    }

    /**
     * Samples the pixel at (40, 40), which lies inside both the 96×96 and the 320×160 test images.
     * A null or non-bitmap drawable yields 0. That value differs from Color.RED and Color.BLUE, so
     * waitFor keeps polling.
     */
    private static int color(View root, int id)
    {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(40, 40) : 0;
    }

    /**
     * Fills an ARGB_8888 bitmap with one colour and encodes it as PNG. PNG is lossless, so a
     * decoded pixel equals the colour passed in.
     */
    private static byte[] png(int width, int height, int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
