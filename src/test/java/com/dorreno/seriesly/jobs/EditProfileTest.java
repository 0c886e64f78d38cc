/*
 * Drives EditProfileActivity through Robolectric in three flows. The first saves a new nickname, a
 * gallery picture and a cover that is picked and then cleared. The second rejects an empty or
 * already used nickname. The third replaces a gallery pick with a character image and a fanart
 * chosen in ChooseImageActivity. Each test seeds a user in the FirebaseUtils database, signs in,
 * starts the screen, acts through its views and popup menus, then checks the stored user, the
 * stored picture bytes and the CacheManager state. A picker's result reaches the edit screen by
 * passing the intent captured with nextScreen to receiveResult.
 */
package com.dorreno.seriesly.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChooseImageActivity;
import com.dorreno.seriesly.activities.EditProfileActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.ConstantsUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit the nickname and the pictures (gallery, a series' character or fanart, cleared), then save. */
public class EditProfileTest extends AppTest
{
    /**
     * Covers the save path end to end: new nickname, new profile picture from the gallery, and
     * removal of a cover that existed before the edit started.
     */
    @Test
    public void savesNicknameGalleryPictureAndClearedCover()
    {
        User me = signUp("Pia");
        // The cover id "c1" is seeded along with its bytes, so the final assertions can show that
        // the old cover file is deleted once the cover is cleared.
        me.coverPhotoID = "c1";
        FirebaseUtils.getDatabaseUsersRef().document(me.id).set(me);
        FirebaseUtils.getCoverPhotoRef(me.id, "c1").putBytes(png(4, 4));
        // Runs pending work after the seeding writes, before the user is signed in and the screen
        // is started.
        idle();
        signIn(me);
        EditProfileActivity edit = start(EditProfileActivity.class, new Intent());
        // The field is filled from the stored user, so a change typed below is a real edit.
        assertEquals("Pia", ((EditText) edit.findViewById(R.id.nickname)).getText().toString());

        ((EditText) edit.findViewById(R.id.nickname)).setText("Pina");
        Uri picture = Uri.parse("content://media/external/images/1");
        // The shadow content resolver serves these 4 x 4 PNG bytes for the URI, which gives the
        // activity a readable image when it handles the gallery result.
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(4, 4)));
        // The click opens a popup, and popupClick then clicks an entry in the most recently shown
        // popup window.
        edit.findViewById(R.id.edit_profile).performClick();
        popupClick(R.id.gallery);
        Intent gallery = nextScreen(edit);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The gallery result carries the picture only as its data URI, the same shape a real
        // picker returns.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // A cover picked and then cleared is not saved.
        edit.findViewById(R.id.edit_cover).performClick();
        popupClick(R.id.gallery);
        shadowOf(edit).receiveResult(nextScreen(edit), Activity.RESULT_OK, new Intent().setData(picture));
        edit.findViewById(R.id.clear_cover).performClick();
        // Save is triggered by calling onOptionsItemSelected directly with a RoboMenuItem, without
        // inflating the options menu.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_changes));
        idle();

        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        User saved = stored(me);
        assertEquals("Pina", saved.nickname);
        // The cleared cover is stored as NO_PICTURE, while the profile picture gets a fresh id
        // under which its bytes are uploaded.
        assertEquals(ConstantsUtils.NO_PICTURE, saved.coverPhotoID);
        assertNotEquals(ConstantsUtils.NO_PICTURE, saved.profilePhotoID);
        assertNotNull(FirebaseUtils.getProfilePicRef(me.id, saved.profilePhotoID).getStoredBytes());
        // The old cover's bytes under "c1" are gone, not just unlinked from the user.
        assertNull(FirebaseUtils.getCoverPhotoRef(me.id, "c1").getStoredBytes());
        // The cache mirrors the save: new nickname, a profile bitmap, and no cover bitmap.
        assertEquals("Pina", CacheManager.getInstance().user.nickname);
        assertNotNull(CacheManager.getInstance().profileBitmap);
        assertNull(CacheManager.getInstance().coverBitmap);
    }

    /**
     * Checks both nickname rules and that a failed save leaves the stored nickname alone.
     */
    @Test
    public void nicknameMustBeFilledAndFree()
    {
        // This first user exists only so that its nickname is already taken when the second user
        // tries it in upper case.
        signUp("Olga");
        User me = signUp("Rita");
        signIn(me);
        EditProfileActivity edit = start(EditProfileActivity.class, new Intent());
        EditText nickname = edit.findViewById(R.id.nickname);
        nickname.setText("");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_changes));
        idle();
        // An empty nickname is reported as an error on the EditText itself, not as a toast.
        assertEquals(edit.getString(R.string.please_fill_nickname), nickname.getError().toString());
        nickname.setText("OLGA");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_changes));
        idle();
        assertEquals(edit.getString(R.string.error_nickname_taken), nickname.getError().toString());
        // After a rejected save the stored nickname is unchanged.
        assertEquals("Rita", stored(me).nickname);
        // Without a followed series there is nothing to choose from.
        edit.findViewById(R.id.edit_profile).performClick();
        // With no followed series, choosing from a series stops at a toast instead of opening the
        // picker.
        popupClick(R.id.from_series);
        assertEquals("You first have to follow a series", ShadowToast.getTextOfLatestToast());
        // The user's own nickname in another case is not taken.
        nickname.setText("RITA");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_changes));
        idle();
        // Shows that the taken-nickname check does not count the user's own record, even when the
        // case differs.
        assertEquals("RITA", stored(me).nickname);
    }

    /**
     * Walks the series picker through its series, character and fanart stages, including going
     * back and a series with no actors.
     */
    @Test
    public void picksCharacterOrFanartFromSeries()
    {
        User me = signUp("Sami");
        me.series.add(new SmallSeries("121361", "Harbor Lights"));
        // The second followed series yields no actors, and the picker shows no_actors_text for it.
        me.series.add(new SmallSeries("999999", "Unknown"));
        FirebaseUtils.getDatabaseUsersRef().document(me.id).set(me);
        idle();
        signIn(me);
        Tvdb.getInstance().getAuth(RuntimeEnvironment.getApplication());
        // Tvdb authentication is finished first, because the picker and the image loads below
        // depend on Tvdb data.
        waitFor(() -> Tvdb.getInstance().authToken != null);
        EditProfileActivity edit = start(EditProfileActivity.class, new Intent());
        // A gallery pick that a later series pick replaces.
        Uri picture = Uri.parse("content://media/external/images/2");
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(4, 4)));
        edit.findViewById(R.id.edit_profile).performClick();
        popupClick(R.id.gallery);
        // This 4 pixel wide gallery pick is later replaced by a 16 pixel wide series image, and
        // the final width checks tell the two apart.
        shadowOf(edit).receiveResult(nextScreen(edit), Activity.RESULT_OK, new Intent().setData(picture));

        edit.findViewById(R.id.edit_profile).performClick();
        popupClick(R.id.from_series);
        Intent toChoose = nextScreen(edit);
        // Robolectric does not launch the captured intent, so the test starts ChooseImageActivity
        // from it directly.
        ChooseImageActivity choose = start(ChooseImageActivity.class, toChoose);
        // Picking a series switches the same activity from its series list to a character list,
        // which the title shows.
        row(choose, 0).findViewById(R.id.series_result_holder).performClick();
        assertEquals("Choose a character", choose.getTitle().toString());
        RecyclerView list = choose.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Mara Quill", ((TextView) row(choose, 0).findViewById(R.id.actor_role)).getText().toString());
        // Back returns to the series list inside the same activity instead of finishing it.
        choose.onBackPressed();
        assertEquals("Choose a series", choose.getTitle().toString());
        row(choose, 1).findViewById(R.id.series_result_holder).performClick();
        waitFor(() -> choose.findViewById(R.id.no_actors_text).getVisibility() == View.VISIBLE);
        choose.onBackPressed();
        row(choose, 0).findViewById(R.id.series_result_holder).performClick();
        waitFor(() -> list.getAdapter() != null);
        // Clicking an actor row finishes the picker with the Actor as a serializable "actor"
        // extra. Row 1 is the second actor.
        row(choose, 1).performClick();
        assertTrue(choose.isFinishing());
        Intent result = shadowOf(choose).getResultIntent();
        assertEquals("Harbormaster Dunn", ((Actor) result.getSerializableExtra("actor")).role);
        // The result goes back under the original toChoose intent so the edit screen matches it to
        // its own request.
        shadowOf(edit).receiveResult(toChoose, Activity.RESULT_OK, result);
        idle();

        edit.findViewById(R.id.edit_cover).performClick();
        popupClick(R.id.from_series);
        toChoose = nextScreen(edit);
        ChooseImageActivity chooseCover = start(ChooseImageActivity.class, toChoose);
        row(chooseCover, 0).findViewById(R.id.series_result_holder).performClick();
        assertEquals("Choose a fanart", chooseCover.getTitle().toString());
        RecyclerView covers = chooseCover.findViewById(R.id.recycler_view);
        waitFor(() -> covers.getAdapter() != null);
        assertEquals(3, covers.getAdapter().getItemCount());
        row(chooseCover, 0).findViewById(R.id.cover_image).performClick();
        result = shadowOf(chooseCover).getResultIntent();
        // For a cover the result is a URL string in the "cover" extra, built on Tvdb.BANNERS_URL.
        assertEquals(Tvdb.BANNERS_URL + "fanart/original/121361-2.jpg", result.getStringExtra("cover"));
        shadowOf(edit).receiveResult(toChoose, Activity.RESULT_OK, result);
        // Both pictures come from the TVDB stand-in, which serves a 16 x 9 placeholder for each.
        waitFor(() -> width(edit, R.id.profile_image) == 16 && width(edit, R.id.cover_photo) == 16);
        // Saving only after both widths reach 16 ensures the series images, not the 4 pixel
        // gallery pick, are what gets uploaded.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_changes));
        idle();
        User saved = stored(me);
        byte[] profile = FirebaseUtils.getProfilePicRef(me.id, saved.profilePhotoID).getStoredBytes();
        // Decoding the stored bytes proves that the uploaded profile picture is the series image.
        assertEquals(16, BitmapFactory.decodeByteArray(profile, 0, profile.length).getWidth());
        assertNotNull(FirebaseUtils.getCoverPhotoRef(me.id, saved.coverPhotoID).getStoredBytes());
        assertEquals(16, CacheManager.getInstance().profileBitmap.getWidth());
        assertEquals(16, CacheManager.getInstance().coverBitmap.getWidth());
    }

    /**
     * Returns 0 when the ImageView has no drawable or a drawable that is not a bitmap, because
     * instanceof is false for null. This lets waitFor keep polling instead of throwing.
     */
    private static int width(Activity activity, int id)
    {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /**
     * Must follow the click that shows the popup. Otherwise it picks up an earlier popup window,
     * or none at all.
     */
    private static void popupClick(int id)
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
    }

    /**
     * Measuring and laying out at 1080 x 1920 makes the RecyclerView bind its rows. Without this,
     * findViewHolderForAdapterPosition returns null. Only positions that fit in that area get a
     * holder.
     */
    private static View row(Activity activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Encodes a blank ARGB_8888 bitmap as PNG to give the tests valid image bytes of a known size.
     * The quality value has no effect on PNG.
     */
    private static byte[] png(int width, int height)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
