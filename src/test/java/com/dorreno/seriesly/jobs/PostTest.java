/*
 * Tests the post screen (PostActivity) and the actions on a row of a post list, both in the main
 * feed and in an episode's posts. Fixtures come first: watcher signs up and signs in a user who
 * has watched one episode and may follow a friend, and post writes a post document plus an
 * optional stored image. Each test then opens a screen, taps views, and checks both the UI and the
 * stored documents. The helpers get and query turn asynchronous database reads into plain return
 * values by idling the main looper. Rows are found by post id through the adapter's list, because
 * deletes shift positions. A list is measured and laid out again after every change, so its
 * holders are current.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.EpisodeActivity;
import com.dorreno.seriesly.activities.FriendsProfileActivity;
import com.dorreno.seriesly.activities.MainActivity;
import com.dorreno.seriesly.activities.PostActivity;
import com.dorreno.seriesly.activities.SeriesActivity;
import com.dorreno.seriesly.adapters.PostsAdapter;
import com.dorreno.seriesly.classes.Comment;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.notification.NotificationSender;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post screen, and the actions on a row of a post list (PostsAdapter). */
public class PostTest extends AppTest
{
    /**
     * These are the subcollections a deleted post must leave empty; the deletion test fills each
     * one and then checks each one.
     */
    private static final String[] SUBS = {FirebaseUtils.CLAPERS_SUBCOLLECTION, FirebaseUtils.COMMENTS_SUBCOLLECTION,
            FirebaseUtils.REPORTERS_SUBCOLLECTION};

    @Test
    public void postScreenShowsPostLiveCommentsAndClaps()
    {
        User pam = signUp("Pam");
        // Quinn is signed in last, so Quinn is the viewer and Pam's post is not Quinn's own.
        User quinn = watcher("Quinn", null);
        // The time is 120,000 ms before now, so the screen shows "2 minutes ago"; true also stores
        // an image under "img-p1".
        Post post = post("p1", pam, "Spoilers ahead", System.currentTimeMillis() - 120000, "121361004", true);
        // The timestamp 1000 makes this comment sort before the one typed later.
        Comment first = new Comment("p1", pam.id, "First!", 1000);
        posts().document("p1").collection(FirebaseUtils.COMMENTS_SUBCOLLECTION).document(first.commentID).set(first);

        PostActivity screen = start(PostActivity.class, new Intent().putExtra("post", post));
        View root = screen.getWindow().getDecorView();
        assertEquals("Spoilers ahead", text(root, R.id.post_text));
        assertEquals("Pam", text(root, R.id.user_nickname));
        assertEquals("2 minutes ago", text(root, R.id.post_time));
        // The label is built from airedSeason 1 and airedEpisodeNumber 1 and contains two spaces
        // before "episode".
        assertEquals("Season 1  episode 1", text(root, R.id.season_and_episode_numbers));
        // The options menu is hidden because the viewer is not the publisher.
        assertEquals(View.GONE, screen.findViewById(R.id.textViewOptions).getVisibility());
        // The image loads from storage asynchronously, so the test polls until the ImageView has a
        // drawable.
        waitFor(() -> ((ImageView) screen.findViewById(R.id.post_image)).getDrawable() != null);

        ((EditText) screen.findViewById(R.id.textView)).setText("Nice one");
        screen.findViewById(R.id.send_comment).performClick();
        RecyclerView comments = list(screen.findViewById(R.id.comments_list_view));
        assertEquals(Arrays.asList("First!", "Nice one"), texts(comments, R.id.comment_text));
        assertEquals("2 comments", text(root, R.id.post_num_comments));
        // Pam's comment shows no options to Quinn, but Quinn's own comment at position 1 does, and
        // its options lead to the delete dialog that confirm() accepts.
        assertEquals(View.GONE, comments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewOptionsComments).getVisibility());
        comments.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textViewOptionsComments).performClick();
        confirm();
        // The list is laid out again so the removed comment's holder is gone before the texts are
        // read.
        assertEquals(Arrays.asList("First!"), texts(list(comments), R.id.comment_text));
        // The singular label keeps its trailing space, as the screen writes it.
        assertEquals("1 comment ", text(root, R.id.post_num_comments));

        clapAndUnclap(root, pam, quinn, "p1");
    }

    @Test
    public void ownPostOpenedByIdFromNotificationIsDeleted()
    {
        // Rita is both the publisher and the signed-in user, so the delete option is offered.
        User rita = watcher("Rita", null);
        post("p2", rita, "Mine", 1000, "121361004", true);
        DocumentReference notification = FirebaseUtils.getDatabaseUsersRef().document(rita.id).collection("Notifications").document("n1");
        // The notification starts unseen so the test can check that opening the post marks it
        // seen.
        notification.set(java.util.Collections.singletonMap("seen", false));
        for (String sub : SUBS)
        {
            // Any document will do here; it only has to exist so the delete is shown to empty each
            // subcollection.
            posts().document("p2").collection(sub).document("x").set(new Comment("p2", rita.id, "x", 5));
        }

        // This opens by id, as from a notification; the screen has to load the post itself and
        // mark notification n1 seen.
        PostActivity screen = start(PostActivity.class, new Intent().putExtra("postId", "p2").putExtra("notificationId", "n1"));
        assertEquals("Mine", text(screen.getWindow().getDecorView(), R.id.post_text));
        assertEquals(true, get(notification).get("seen"));
        deleteOwnPost(screen.findViewById(R.id.textViewOptions));
        assertTrue(screen.isFinishing());
        // The screen finishes with RESULT_OK, so the screen that opened it can learn the post is
        // gone.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(get(posts().document("p2")).exists());
        for (String sub : SUBS)
        {
            assertEquals(0, query(posts().document("p2").collection(sub)).size());
        }
        // The stored image bytes are gone as well as the documents.
        assertNull(FirebaseUtils.getPostImageRef("img-p2").getStoredBytes());
    }

    @Test
    public void clapOrRefreshBeforeTheScreenHasLoaded() throws Exception
    {
        User yara = watcher("Yara", null);
        Post post = post("y1", yara, "Claps", 1000, "121361004", false);
        // Two clap markers exist while the stored numOfClaps is still 0.
        for (String clapper : new String[]{"c1", "c2"})
        {
            posts().document("y1").collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(clapper).set(new Post());
        }
        // The activity is resumed but not idled, so the clap below happens before the screen has
        // loaded the post's claps.
        PostActivity screen = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("post", post))
                .create().start().resume().get();
        screen.findViewById(R.id.clap_button).performClick();
        idle();
        // The total becomes 3, the two existing markers plus the new clap, rather than the stale 0
        // plus 1, so the stored count is rebuilt from the markers.
        assertEquals(3L, get(posts().document("y1")).get("numOfClaps"));

        // Opened by the id of a post that does not load, a pull to refresh has nothing to refresh.
        screen = start(PostActivity.class, new Intent().putExtra("postId", "gone"));
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.pullToRefreshComments))).onRefresh();
    }

    @Test
    public void rowActionsInTheFeed()
    {
        User tess = signUp("Tess");
        // Sam follows Tess, so Sam's feed holds Tess's posts as well as his own.
        User sam = watcher("Sam", tess);
        post("t1", tess, "Big twist", 3000, "121361004", false);
        post("s1", sam, "My own", 2000, "121361004", false);
        post("t2", tess, "Reported a lot", 1000, "121361004", false);
        // The three reporter markers put t2 over the hiding threshold that is checked further
        // down.
        for (String reporter : new String[]{"r1", "r2", "r3"})
        {
            posts().document("t2").collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).document(reporter).set(new Post());
        }
        MainActivity main = start(MainActivity.class, new Intent());
        // The feed list lives in the fragment tagged "2".
        RecyclerView list = list(main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.list_view));
        View row = row(list, "t1");
        assertEquals(View.GONE, row.findViewById(R.id.textViewOptions).getVisibility());
        clapAndUnclap(row, tess, sam, "t1");
        // Another user claps after the row has loaded; a clap here stores both.
        posts().document("t1").collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document("z1").set(new Post());
        row.findViewById(R.id.clap_button).performClick();
        idle();
        assertEquals(2L, get(posts().document("t1")).get("numOfClaps"));

        row.findViewById(R.id.report_button).performClick();
        idle();
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
        // The row's report label and the stored reportCounter both reflect Sam's report.
        assertEquals("1 report", text(row, R.id.post_num_reports));
        assertTrue(get(posts().document("t1").collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).document(sam.id)).exists());
        assertEquals(1L, get(posts().document("t1")).get("reportCounter"));
        // A second tap withdraws the report and deletes Sam's marker.
        row.findViewById(R.id.report_button).performClick();
        idle();
        assertEquals("0 reports", text(row, R.id.post_num_reports));
        assertFalse(get(posts().document("t1").collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).document(sam.id)).exists());

        row.findViewById(R.id.series_image).performClick();
        // The series image opens SeriesActivity with the SmallSeries id given in post().
        assertEquals("121361", next(main, SeriesActivity.class).getStringExtra("series SeriesID"));
        row.findViewById(R.id.episode_info_constraint_layout).performClick();
        assertEquals("121361004", ((Episode) next(main, EpisodeActivity.class).getSerializableExtra("episode")).id);
        row.findViewById(R.id.comment_button).performClick();
        assertEquals("t1", ((Post) next(main, PostActivity.class).getSerializableExtra("post")).postID);
        row.findViewById(R.id.profile_image).performClick();
        assertEquals(tess.id, next(main, FriendsProfileActivity.class).getStringExtra("friendID"));
        // A tap on one's own profile image switches MainActivity to the profile tab instead of
        // opening FriendsProfileActivity.
        row(list, "s1").findViewById(R.id.profile_image).performClick();
        assertEquals(R.id.navigation_profile, next(main, MainActivity.class).getIntExtra("NavSelected", 0));

        // Three reports hide a post behind the spoiler message until "show me anyway".
        View reported = row(list, "t2");
        assertEquals(View.VISIBLE, reported.findViewById(R.id.spoiler_msg_layout).getVisibility());
        assertEquals(View.GONE, reported.findViewById(R.id.post_text).getVisibility());
        // While hidden, the action buttons are gone too, not only the text.
        assertEquals(View.GONE, reported.findViewById(R.id.clap_button).getVisibility());
        reported.findViewById(R.id.button_show_me).performClick();
        assertEquals(View.GONE, reported.findViewById(R.id.spoiler_msg_layout).getVisibility());
        assertEquals("Reported a lot", text(reported, R.id.post_text));
        assertEquals(View.VISIBLE, reported.findViewById(R.id.clap_button).getVisibility());

        deleteOwnPost(row(list, "s1").findViewById(R.id.textViewOptions));
        assertFalse(get(posts().document("s1")).exists());
        // Only t1 and t2 remain after s1 is deleted.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void ownPostDeletedFromEpisodePostsLeavesTheList()
    {
        User uma = watcher("Uma", null);
        // The post is tied to the episode opened below, so it appears in that episode's post list.
        post("u1", uma, "Episode talk", 1000, "121361005", false);
        Episode episode = new Episode();
        episode.id = "121361005";
        episode.name = "Low Tide";
        episode.overview = "A boat washes ashore.";
        episode.firstAired = "2016-03-13";
        EpisodeActivity screen = start(EpisodeActivity.class, new Intent().putExtra("episode", episode));
        // The second fragment of EpisodeActivity holds the episode's post list.
        Fragment posts = screen.getSupportFragmentManager().getFragments().get(1);
        deleteOwnPost(row(list(posts.getView().findViewById(R.id.list_view)), "u1").findViewById(R.id.textViewOptions));
        assertFalse(get(posts().document("u1")).exists());
        // The deleted row leaves the episode list, which is now empty.
        assertEquals(0, list(posts.getView().findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    @Test
    public void ownRowKeepsItsActionsWhenDeletesShiftTheRows()
    {
        User vic = signUp("Vic");
        // Will follows Vic, so the feed mixes Will's own posts with Vic's reported post.
        User will = watcher("Will", vic);
        post("w1", will, "First", 4000, "121361004", false);
        post("v1", vic, "Reported", 3000, "121361004", false);
        post("w2", will, "Second", 2000, "121361004", false);
        post("w3", will, "Third", 1000, "121361004", false);
        for (String reporter : new String[]{"r1", "r2", "r3"})
        {
            // Three reports put v1 behind the spoiler message, so its holder has hidden buttons
            // and text that a reused holder must not keep.
            posts().document("v1").collection(FirebaseUtils.REPORTERS_SUBCOLLECTION).document(reporter).set(new Post());
        }
        MainActivity main = start(MainActivity.class, new Intent());
        RecyclerView list = list(main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.list_view));
        // Each delete rebinds the rows below it; once the animations end, rows get holders that showed
        // other posts (here the spoiler row's).
        for (String own : new String[]{"w1", "w2"})
        {
            deleteOwnPost(row(list(list), own).findViewById(R.id.textViewOptions));
            // Idling for one second lets the remove animations finish, so the holders are recycled
            // and rebound before the next lookup.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        View third = row(list(list), "w3");
        for (int id : new int[]{R.id.textViewOptions, R.id.clap_button, R.id.comment_button})
        {
            // w3's holder may have shown the spoiler row; options, clap and comment must all be
            // visible again for an own post.
            assertEquals(View.VISIBLE, third.findViewById(id).getVisibility());
        }
        // The image keeps WRAP_CONTENT height and no background, so no sizing or background left
        // over from another post carries into this row.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, third.findViewById(R.id.post_image).getLayoutParams().height);
        assertNull(third.findViewById(R.id.post_image).getBackground());
    }

    @Test
    public void onlyTheFirstRowHasTheTopMargin()
    {
        User zoe = watcher("Zoe", null);
        // Times 8999 down to 8993 make z1 the newest and the first row.
        for (int i = 1; i <= 7; i++)
        {
            post("z" + i, zoe, "Post " + i, 9000 - i, "121361004", false);
        }
        MainActivity main = start(MainActivity.class, new Intent());
        RecyclerView list = list(main.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.list_view));
        // Deleting the top two posts moves rows that were lower down into position 0 and nearby
        // positions.
        for (String own : new String[]{"z1", "z2"})
        {
            deleteOwnPost(row(list(list), own).findViewById(R.id.textViewOptions));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The list is laid out again, so all five remaining rows have current holders.
        list(list);
        for (int i = 1; i < 5; i++)
        {
            // Positions 1 to 4 are checked; only position 0 may keep the top margin.
            assertEquals(0, ((ViewGroup.MarginLayoutParams) list.findViewHolderForAdapterPosition(i).itemView.getLayoutParams()).topMargin);
        }
    }

    /** Clap: count, marker document, stored total and the publisher's notification; a second tap takes it back. */
    private static void clapAndUnclap(View view, User publisher, User clapper, String postId)
    {
        // The marker document id is the clapper's id, so each user has at most one marker per
        // post.
        DocumentReference marker = posts().document(postId).collection(FirebaseUtils.CLAPERS_SUBCOLLECTION).document(clapper.id);
        view.findViewById(R.id.clap_button).performClick();
        idle();
        assertEquals("1 clap", text(view, R.id.post_claps));
        assertTrue(get(marker).exists());
        assertEquals(1L, get(posts().document(postId)).get("numOfClaps"));
        // Exactly one notification is expected, so the publisher's collection must be empty before
        // this helper runs.
        List<DocumentSnapshot> notifications = query(FirebaseUtils.getDatabaseUsersRef().document(publisher.id).collection("Notifications"));
        assertEquals(1, notifications.size());
        assertEquals(NotificationSender.CLAP, notifications.get(0).get("notificationType"));
        assertEquals(clapper.id, notifications.get(0).get("userId"));
        view.findViewById(R.id.clap_button).performClick();
        idle();
        assertEquals("0 claps", text(view, R.id.post_claps));
        // The second tap deletes the marker and brings the label back to "0 claps".
        assertFalse(get(marker).exists());
    }

    /** A signed-in user who watched Harbor Lights S01E01 and follows the friend given; TVDB signed in. */
    private static User watcher(String nickname, User friend)
    {
        User user = signUp(nickname);
        // The series id "121361" matches the one every post() uses, so these posts count as the
        // user's series.
        SmallSeries series = new SmallSeries("121361", "Harbor Lights");
        series.watchedEpisodes.add("121361004");
        user.series.add(series);
        // The user document is rewritten so the stored user now includes the series and the
        // watched episode.
        FirebaseUtils.getDatabaseUsersRef().document(user.id).set(user);
        if (friend != null)
        {
            // The follow is stored as a document named after the friend's id in the user's
            // following subcollection.
            FirebaseUtils.getDatabaseUsersRef().document(user.id).collection(FirebaseUtils.FOLLOWING_SUBCOLLECTION)
                    .document(friend.id).set(new User(friend.id));
        }
        // Signing in last makes this user the viewer for the screens the test opens next.
        signIn(user);
        // TVDB is signed in here so screens that load series or episode data have a session.
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        return user;
    }

    private static Post post(String id, User publisher, String text, long time, String episodeId, boolean picture)
    {
        Episode episode = new Episode();
        episode.id = episodeId;
        episode.airedSeason = 1;
        episode.airedEpisodeNumber = 1;
        // The image name is "img-" plus the post id only when a picture is requested; otherwise it
        // is null.
        Post post = new Post(id, publisher.id, text, picture ? "img-" + id : null, time, 0,
                new SmallSeries("121361", "Harbor Lights"), episode);
        posts().document(id).set(post);
        if (picture)
        {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 3x3 PNG is the smallest real image the screen can decode and show.
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            FirebaseUtils.getPostImageRef("img-" + id).putBytes(png.toByteArray());
        }
        // Idling lets the post and image writes finish before a screen reads them.
        idle();
        return post;
    }

    private static com.google.firebase.firestore.CollectionReference posts()
    {
        return FirebaseUtils.getDatabasePostsRef();
    }

    private static void deleteOwnPost(View options)
    {
        options.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item instead of clicking through
        // the shown menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_post));
        confirm();
        // The toast confirms that the delete finished after the dialog was accepted.
        assertEquals("Post Deleted", ShadowToast.getTextOfLatestToast());
    }

    private static void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView list(RecyclerView list)
    {
        // Idling first lets pending data changes reach the adapter before layout.
        idle();
        // An unspecified height lets every row be measured and laid out, so a holder exists for
        // every position rather than only those that fit on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        idle();
        return list;
    }

    private static View row(RecyclerView list, String postId)
    {
        // The adapter's mPosts gives the current order, because deletes shift the positions of the
        // rows.
        List<Post> posts = ((PostsAdapter) list.getAdapter()).mPosts;
        for (int i = 0; i < posts.size(); i++)
        {
            if (posts.get(i).postID.equals(postId))
            {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // An id with no row fails the test at once instead of returning null.
        throw new AssertionError("no row for " + postId);
    }

    private static List<String> texts(RecyclerView list, int id)
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            // Every position needs a holder, so the list must have been laid out with list()
            // first.
            texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return texts;
    }

    private static Intent next(Activity activity, Class<?> screen)
    {
        Intent intent = nextScreen(activity);
        // This fails if the last started intent is for another screen or if nothing was started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static DocumentSnapshot get(DocumentReference document)
    {
        // A one-element array holds the result because the lambda cannot assign a local variable;
        // it stays null if the read fails.
        DocumentSnapshot[] result = new DocumentSnapshot[1];
        document.get().addOnSuccessListener(snapshot -> result[0] = snapshot);
        idle();
        return result[0];
    }

    private static List<DocumentSnapshot> query(Query query)
    {
        List<DocumentSnapshot> result = new ArrayList<>();
        // The snapshot's documents are copied in the listener, so the list is filled only once
        // idle() has run the query.
        query.get().addOnSuccessListener(snapshot -> result.addAll(snapshot.getDocuments()));
        idle();
        return result;
    }
}
