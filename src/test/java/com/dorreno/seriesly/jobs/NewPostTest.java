/*
 * Drives NewPostActivity end to end: text sizing, a gallery picture with EXIF rotation, tagging an
 * episode through ChooseSeriesActivity, and publishing or refusing the post. The chooser is
 * started by hand from the intent NewPostActivity fired and walked from series to season to
 * episode by clicking rows. Its result code and intent are then handed back with returnTag, and
 * every list read lays the RecyclerView out again so holders exist. Users come from follower(),
 * which seeds Harbor Lights with one watched id, and published posts are found again by a
 * publisherID query.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChooseSeriesActivity;
import com.dorreno.seriesly.activities.NewPostActivity;
import com.dorreno.seriesly.adapters.ChooseEpisodeAdapter;
import com.dorreno.seriesly.adapters.ChooseSeasonAdapter;
import com.dorreno.seriesly.adapters.ChooseSeriesAdapter;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.google.firebase.firestore.DocumentSnapshot;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new post with text, a picture and an episode tag chosen through ChooseSeriesActivity. */
public class NewPostTest extends AppTest
{
    /**
     * The episode id stored on the post when S01E01 is tagged. Passing it to follower() as the
     * watched id makes that episode watched.
     */
    private static final String S01E01 = "121361004";

    @Test
    public void publishesTaggedPostWithPicture() throws Exception
    {
        User user = follower("Nina", S01E01);
        NewPostActivity newPost = start(NewPostActivity.class, new Intent());

        EditText text = newPost.findViewById(R.id.new_post_text);
        // Forty characters get a smaller font than a short text, 25 sp against 30 sp. Dividing the
        // pixel size by scaledDensity turns it into sp.
        text.setText("0123456789012345678901234567890123456789");
        assertEquals(25f, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.1);
        text.setText("Loved the pilot");
        assertEquals(30f, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.1);

        // A picture whose EXIF says "rotate 90" shows turned by 90 degrees.
        pickPicture(newPost, ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap shown = ((RoundedBitmapDrawable) ((ImageView) newPost.findViewById(R.id.post_picture)).getDrawable()).getBitmap();
        // The shown bitmap was made with a matrix. Mapping (1, 0) through it gives (0, 1), which
        // is a turn of 90 degrees.
        float[] point = {1, 0};
        shadowOf(shown).getCreatedFromMatrix().mapPoints(point);
        assertEquals(0, point[0], 0.01);
        assertEquals(1, point[1], 0.01);
        // After a picture is picked, its clear button shows.
        assertEquals(View.VISIBLE, newPost.findViewById(R.id.post_picture_clear_btn).getVisibility());

        // Series -> season -> episode, with Back stepping up a level each time.
        ChooseSeriesActivity choose = openChooser(newPost);
        click(choose, 0);
        waitFor(() -> list(choose).getAdapter() instanceof ChooseSeasonAdapter);
        // Row 0 of the season list is Specials, so row 1 is the first numbered season.
        assertEquals("Specials", ((TextView) row(choose, 0).findViewById(R.id.season_number)).getText().toString());
        choose.onBackPressed();
        assertTrue(list(choose).getAdapter() instanceof ChooseSeriesAdapter);
        // Back while the episodes load: the series list stays, also when they come late.
        click(choose, 0);
        choose.onBackPressed();
        // Back while loading hides the progress bar and goes back to the series list.
        assertEquals(View.INVISIBLE, choose.findViewById(R.id.progress_bar).getVisibility());
        // Delivers the episodes late, as an empty list; the activity must ignore them because Back
        // was pressed.
        choose.getEpisodes(new ArrayList<>());
        assertTrue(list(choose).getAdapter() instanceof ChooseSeriesAdapter);
        click(choose, 0);
        waitFor(() -> list(choose).getAdapter() instanceof ChooseSeasonAdapter);
        // Row 1 is the season holding S01E01, and clicking it opens the episode list.
        click(choose, 1);
        // Leaving the app and coming back keeps the episode list.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(choose);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(choose);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(choose);
        assertTrue(list(choose).getAdapter() instanceof ChooseEpisodeAdapter);
        choose.onBackPressed();
        // Back from episodes goes to seasons, which may need to load again, hence the wait.
        waitFor(() -> list(choose).getAdapter() instanceof ChooseSeasonAdapter);
        click(choose, 1);
        assertEquals("S01E01", ((TextView) row(choose, 0).findViewById(R.id.episode_number)).getText().toString());
        // Tagging an episode already watched finishes the chooser at once with the tag.
        click(choose, 0);
        returnTag(newPost, choose);
        // The tag text is the series name, the quoted episode title and the SxxEyy code, on three
        // lines.
        assertEquals("Harbor Lights\n\"The Keeper\"\nS01E01",
                ((TextView) newPost.findViewById(R.id.tag_episode_txt)).getText().toString());

        shadowOf(newPost).clickMenuItem(R.id.action_publish_post);
        idle();
        // Publishing finishes with RESULT_OK, the result MainActivity reloads its feeds on.
        assertTrue(newPost.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newPost).getResultCode());
        List<DocumentSnapshot> posts = posts(user.id);
        assertEquals(1, posts.size());
        Map<String, Object> post = posts.get(0).getData();
        assertEquals("Loved the pilot", post.get("text"));
        assertEquals("121361", ((Map<?, ?>) post.get("series")).get("seriesID"));
        assertEquals(S01E01, ((Map<?, ?>) post.get("episode")).get("id"));
        // The image is stored under the imageID that the post document names.
        assertNotNull(FirebaseUtils.getPostImageRef((String) post.get("imageID")).getStoredBytes());
    }

    @Test
    public void refusesPostWithoutTagOrContent() throws Exception
    {
        // The watched id "none" matches no episode, so S01E01 counts as unwatched.
        User user = follower("Omar", "none");
        NewPostActivity newPost = start(NewPostActivity.class, new Intent());
        ((EditText) newPost.findViewById(R.id.new_post_text)).setText("Wow");
        shadowOf(newPost).clickMenuItem(R.id.action_publish_post);
        // Text alone is refused while no episode is tagged.
        assertEquals("You must tag an episode!", ShadowToast.getTextOfLatestToast());

        // Back on the series list leaves the chooser with no tag.
        ChooseSeriesActivity left = openChooser(newPost);
        left.onBackPressed();
        returnTag(newPost, left);
        // Back at the series level cancels the chooser.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());

        // An episode not yet watched is marked watched, after asking, when it is tagged.
        ChooseSeriesActivity choose = openChooser(newPost);
        click(choose, 0);
        waitFor(() -> list(choose).getAdapter() instanceof ChooseSeasonAdapter);
        click(choose, 1);
        click(choose, 0);
        // Tagging an unwatched episode asks first instead of finishing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must watch the episode first",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button marks the episode watched, and the chooser then finishes with the
        // tag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnTag(newPost, choose);
        // The stored user document, not the local object, must hold the new watched id.
        FirebaseUtils.getDatabaseUsersRef().document(user.id).get().addOnSuccessListener(doc ->
                assertTrue(doc.toObject(User.class).series.get(0).watchedEpisodes.contains(S01E01)));
        idle();

        // Neither text nor picture: a picture picked and then cleared does not count.
        ((EditText) newPost.findViewById(R.id.new_post_text)).setText("");
        pickPicture(newPost, ExifInterface.ORIENTATION_NORMAL);
        newPost.findViewById(R.id.post_picture_clear_btn).performClick();
        shadowOf(newPost).clickMenuItem(R.id.action_publish_post);
        idle();
        assertEquals("Post can't be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, posts(user.id).size());

        // Nor does a picked picture that cannot be read.
        newPost.findViewById(R.id.post_picture).performClick();
        // This URI was never registered with the content resolver, so reading it fails and no
        // picture is kept.
        shadowOf(newPost).receiveResult(nextScreen(newPost), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///gone.jpg")));
        shadowOf(newPost).clickMenuItem(R.id.action_publish_post);
        idle();
        assertEquals("Post can't be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, posts(user.id).size());
    }

    @Test
    public void marksAnEpisodeOfASeriesNoLongerFollowed()
    {
        User user = follower("Ivy", "none");
        NewPostActivity newPost = start(NewPostActivity.class, new Intent());
        ChooseSeriesActivity choose = openChooser(newPost);
        click(choose, 0);
        waitFor(() -> list(choose).getAdapter() instanceof ChooseSeasonAdapter);
        click(choose, 1);
        // Unfollowed meanwhile: marking the episode watched follows the series again.
        user.series.clear();
        click(choose, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnTag(newPost, choose);
        // The stored user's first series now holds the episode: marking it watched made the series
        // followed again.
        assertTrue(stored(user).series.get(0).watchedEpisodes.contains(S01E01));
    }

    /** A signed-in user following Harbor Lights with one watched episode; TVDB signed in as MainActivity does. */
    private static User follower(String nickname, String watched)
    {
        User user = signUp(nickname);
        SmallSeries series = new SmallSeries("121361", "Harbor Lights");
        series.watchedEpisodes.add(watched);
        user.series.add(series);
        FirebaseUtils.getDatabaseUsersRef().document(user.id).set(user);
        signIn(user);
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Picks a JPEG from the gallery with the EXIF orientation given. */
    private static void pickPicture(NewPostActivity newPost, int orientation) throws Exception
    {
        // A 4x2 bitmap, so a 90 degree turn shows in the matrix. The EXIF orientation is written
        // into the saved JPEG.
        File file = File.createTempFile("pick", ".jpg");
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(file));
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A different content URI for each orientation. The shadow resolver returns a new stream
        // over the same bytes each time the URI is opened.
        Uri uri = Uri.parse("content://media/external/images/media/" + orientation);
        shadowOf(newPost.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        newPost.findViewById(R.id.post_picture).performClick();
        // The click fires the gallery intent, and the result hands the URI back as the picked
        // image.
        shadowOf(newPost).receiveResult(nextScreen(newPost), Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static ChooseSeriesActivity openChooser(NewPostActivity newPost)
    {
        newPost.findViewById(R.id.tag_episode_btn_lay).performClick();
        Intent intent = nextScreen(newPost);
        assertEquals(ChooseSeriesActivity.class.getName(), intent.getComponent().getClassName());
        // The chooser is started from the very intent that was fired, so it sees NewPostActivity's
        // extras.
        return start(ChooseSeriesActivity.class, intent);
    }

    private static void returnTag(NewPostActivity newPost, ChooseSeriesActivity choose)
    {
        assertTrue(choose.isFinishing());
        // Passes on whatever code and data the chooser set, so a cancel reaches NewPostActivity as
        // a cancel.
        shadowOf(newPost).receiveResult(new Intent(newPost, ChooseSeriesActivity.class), shadowOf(choose).getResultCode(),
                shadowOf(choose).getResultIntent());
    }

    private static RecyclerView list(ChooseSeriesActivity choose)
    {
        RecyclerView list = choose.findViewById(R.id.recycler_view);
        // A fixed 1080x1920 layout, so the first rows have view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(ChooseSeriesActivity choose, int row)
    {
        return list(choose).findViewHolderForAdapterPosition(row).itemView;
    }

    private static void click(ChooseSeriesActivity choose, int row)
    {
        // Series rows are clicked through their series_result_holder view. Season and episode rows
        // have none, so the row itself is clicked.
        View target = row(choose, row).findViewById(R.id.series_result_holder);
        (target == null ? row(choose, row) : target).performClick();
        idle();
    }

    private static List<DocumentSnapshot> posts(String publisherId)
    {
        List<DocumentSnapshot> found = new ArrayList<>();
        // Queries by publisherID, so only this user's posts count.
        FirebaseUtils.getDatabasePostsRef().whereEqualTo("publisherID", publisherId).get()
                .addOnSuccessListener(result -> found.addAll(result.getDocuments()));
        idle();
        return found;
    }
}
