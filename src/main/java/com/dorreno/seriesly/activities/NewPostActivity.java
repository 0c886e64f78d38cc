/*
 * Lets a signed-in user compose a post from text, an optional picture and a required tagged
 * episode, then saves the post to Firestore and uploads the picture to Firebase Storage. onCreate
 * sends the user to login when nobody is signed in, loads the user's nickname and profile picture
 * asynchronously, and resizes the post text as it grows. The picked picture returns through
 * onActivityResult with PICK_IMAGE, is rotated from its EXIF orientation and shown. The tagged
 * episode returns with PICK_SERIES and starts a poster request whose answer arrives in getPoster.
 * Publishing reads mImageUri, mSmallSeries and mEpisode, writes the post document, then uploads
 * the picture, and finishes after the upload completes or at once when there is no picture.
 */
package com.dorreno.seriesly.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbSeriesPosterCallback;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Implements TvdbSeriesPosterCallback so that Tvdb can hand the tagged series' poster URL back
 * through getPoster.
 */
public class NewPostActivity extends AppCompatActivity implements TvdbSeriesPosterCallback
{
    /**
     * Request codes that tell the two results arriving in onActivityResult apart: the image
     * chooser and ChooseSeriesActivity.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PICK_SERIES = 2;
    private FirebaseAuth        mAuth        = FirebaseAuth.getInstance();
    private FirebaseUser        mUser        = mAuth.getCurrentUser();
    private CollectionReference mUsersRef    = FirebaseUtils.getDatabaseUsersRef();
    private CacheManager        mCache       = CacheManager.getInstance();
    /**
     * Set in handleLoggedUser and read by getLoggedUserFromFirestore, while mUser is captured at
     * construction and read by setProfilePicture.
     */
    private FirebaseUser        mCurrentUser;
    private CircleImageView     mProfilePicView;
    /**
     * Filled by whichever of the two Firestore reads of the user document completes; both store
     * the same User.
     */
    private User                mLoggedUser;
    private Uri                 mImageUri;
    private Episode             mEpisode;
    private SmallSeries         mSmallSeries;
    /**
     * The tag button's layout params as inflated, captured in onCreate before onRemoveTag can
     * replace them with wrap-content ones; getPoster puts them back once a poster has loaded.
     */
    private ViewGroup.LayoutParams m_saveLayParm;
    /**
     * Assigned at publish time only when a picture is attached; otherwise it stays null and the
     * Post carries null.
     */
    private String              mImageID;

    /**
     * Text shorter than 30 characters is shown at 30sp, shorter than 70 at 25sp, and anything
     * longer at 20sp.
     */
    static final int LARGE_TEXT_LENGTH = 30;
    static final int MEDIUM_TEXT_LENGTH = 70;

    static final float LARGE_TEXT_SIZE = 30;
    static final float MEDIUM_TEXT_SIZE = 25;
    static final float SMALL_TEXT_SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        setTitle(getResources().getString(R.string.new_post_activity_title));

        mProfilePicView = (CircleImageView) findViewById(R.id.circleImageView_profile_picture_new_post);

        // Saved before any tag exists, so the original sizing can be restored after onRemoveTag
        // has swapped in wrap-content params.
        m_saveLayParm = findViewById(R.id.tag_episode_btn).getLayoutParams();

        // Starting with no tag makes publishing refuse until an episode is chosen.
        mSmallSeries = null;
        mEpisode = null;

        // When nobody is signed in this finishes the activity, but onCreate still continues;
        // setProfilePicture has its own null check on mUser.
        handleLoggedUser();
        setProfilePicture();

        final EditText postText = (EditText) findViewById(R.id.new_post_text);
        postText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Runs on every edit and picks the size from the current length, for example 45
            // characters gives 25sp and 70 characters gives 20sp.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float newSize;
                if (s.length() < LARGE_TEXT_LENGTH ) {
                    newSize = LARGE_TEXT_SIZE;
                }
                else if (s.length() < MEDIUM_TEXT_LENGTH) {
                    newSize = MEDIUM_TEXT_SIZE;
                }
                else {
                    newSize = SMALL_TEXT_SIZE;
                }
                postText.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
            }
        });
    }

    /**
     * Reads the user's document, builds the Storage reference from its profilePhotoID and loads it
     * with Glide; when CacheManager already holds a profile bitmap, that bitmap becomes the
     * placeholder, so the picture appears at once while Glide loads.
     */
    private void setProfilePicture() {
        if (mUser == null)
            return;

        mUsersRef.document(mUser.getUid())
                .get()
                .addOnCompleteListener(task -> {

                    if(task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc != null && doc.exists()) {
                            mLoggedUser = task.getResult().toObject(User.class);
                            StorageReference profilePicRef =
                                    FirebaseUtils.getProfilePicRef(mUser.getUid(), mLoggedUser.profilePhotoID);

                            Drawable placeholder = getResources().getDrawable(R.drawable.ic_profile);

                            if (mCache.hasProfile()) {
                                placeholder = new BitmapDrawable(getResources(), mCache.profileBitmap);
                            }



                            // Inside the lambda, this is the activity, so the Glide request is
                            // tied to the activity's lifecycle.
                            GlideApp.with(this)
                                    .load(profilePicRef)
                                    .placeholder(placeholder)
                                    .into(mProfilePicView);

                        } else {
                            DebugUtils.errorNoSuchDocument();
                        }
                    } else {
                        DebugUtils.errorTaskNotSuccessful(task.getException());
                    }
                });
    }

    private void handleLoggedUser() {
        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser == null) {
            switchToLoginActivity();
            return;
        }

        getLoggedUserFromFirestore();
    }

    /**
     * Finishing runs the overridden finish, so leaving for login plays the slide-down exit.
     */
    private void switchToLoginActivity() {
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the signed-in user's document and shows its nickname as the publisher name.
     */
    private void getLoggedUserFromFirestore() {
        mUsersRef.document(mCurrentUser.getUid())
                .get()
                .addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc != null && doc.exists()) {
                            mLoggedUser = task.getResult().toObject(User.class);
                            ((TextView) findViewById(R.id.textView_publisher_name)).setText(mLoggedUser.nickname);
                        } else {
                            DebugUtils.errorNoSuchDocument();
                        }
                    } else {
                        DebugUtils.errorTaskNotSuccessful(task.getException());
                    }
                });
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition only takes effect when called right after finish, so it must
        // stay after super.finish.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_downward_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_publish_post:

                // Series and episode are set together in onActivityResult and cleared together in
                // onRemoveTag; a post needs both.
                if (mSmallSeries == null || mEpisode == null)
                {
                    Toast.makeText(this, "You must tag an episode!", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                TextView tv = (TextView) findViewById(R.id.new_post_text);
                // A post needs at least a picture or some text.
                if (mImageUri == null && tv.getText().length() == 0)
                {
                    Toast.makeText(this, "Post can't be empty", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                // Disabling the publish item stops a second tap from creating a second post while
                // the upload runs; the progress bar stays until the activity finishes.
                item.setEnabled(false);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                // This order is needed because addNewPostToFireStore computes mImageID, which
                // addPostImageToStorage uses as the Storage path.
                addNewPostToFireStore(tv.getText().toString());
                addPostImageToStorage();

                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_post_menu, menu);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        return true;
    }

    /////////////// picture managment //////////////////
    public void onAddPicture(View view)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "select picture"), PICK_IMAGE);
        // Disabled so the chooser cannot be launched twice; it is enabled again on cancel, on a
        // read failure or by onRemovePicture.
        findViewById(R.id.post_picture).setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                mImageUri = data.getData();
                try
                {
                    // The full image is decoded first, and rotation then works on that bitmap.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                    bitmap = rotateImageIfRequired(this, bitmap, mImageUri);

                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    // A radius of zero keeps the picture's corners square.
                    dr.setCornerRadius(0.0F);
                    ((ImageView) findViewById(R.id.post_picture))
                            .setImageDrawable(dr);
                    // Stays disabled while a picture is attached; removing it through the clear
                    // button is the only way to pick another.
                    findViewById(R.id.post_picture).setEnabled(false);
                    ((ImageView) findViewById(R.id.post_picture)).setScaleType(ImageView.ScaleType.FIT_XY);
                    ((ImageView) findViewById(R.id.post_picture)).setAdjustViewBounds(true);
                    findViewById(R.id.post_picture_clear_btn).setVisibility(View.VISIBLE);
                    // Brought to front so the clear button is drawn above the picture instead of
                    // behind it.
                    findViewById(R.id.post_picture_clear_btn).bringToFront();
                    findViewById(R.id.post_picture_clear_btn).setEnabled(true);
                    findViewById(R.id.add_photo_text).setVisibility(View.GONE);

                }
                catch (IOException e)
                {
                    // The picture could not be read, so none is attached and another can be picked.
                    mImageUri = null;
                    findViewById(R.id.post_picture).setEnabled(true);
                    Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
            }
            else
                findViewById(R.id.post_picture).setEnabled(true);
        }
        else if (requestCode == PICK_SERIES)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Extras are present only when the user picked an item in ChooseSeriesActivity.
                if (data != null && data.getExtras() != null) //clicked on item
                {
                    mSmallSeries = (SmallSeries) data.getExtras().getSerializable("series");
                    mEpisode = (Episode) data.getExtras().getSerializable("episode");

                    // Asynchronous; the poster arrives later in getPoster, while the text below is
                    // set at once.
                    Tvdb.getInstance().getSeriesPoster(mSmallSeries.seriesID, this);
                    // Numbers are zero-padded to two digits: season 3, episode 12 gives "S03E12",
                    // and season 10, episode 5 gives "S10E05".
                    String strSeasonNumber = "S" + (mEpisode.airedSeason > 9 ? "" : "0") + mEpisode.airedSeason;
                    String strEpisodeNumber = "E" + (mEpisode.airedEpisodeNumber > 9 ? "" : "0") + mEpisode.airedEpisodeNumber;

                    ((TextView) findViewById(R.id.tag_episode_txt)).setText
                            (mSmallSeries.name + "\n"  +
                                     "\"" + mEpisode.name + "\"" + "\n" +
                                     strSeasonNumber + strEpisodeNumber);
                    ((TextView) findViewById(R.id.tag_episode_txt)).setGravity(Gravity.CENTER);

                    // Disabling the tag area stops it from reopening the chooser until onRemoveTag
                    // enables it again.
                    findViewById(R.id.tag_episode_btn_lay).setEnabled(false);
                    findViewById(R.id.tag_episode_clear_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.tag_episode_clear_btn).setEnabled(true);
                }
            }
            else
                findViewById(R.id.tag_episode_btn_lay).setEnabled(true);
        }
    }

    /**
     * Returns a rotated copy for the orientations 90, 180 and 270, and returns the same bitmap for
     * every other value, including a missing tag, which reads as ORIENTATION_NORMAL.
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei;
        // The support library's ExifInterface reads EXIF from the picked content's stream on every
        // API level; a content URI's path is no file path.
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            ei = new ExifInterface(input);
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Draws the bitmap into a new one through a rotation matrix with filtering on, so a 4000x3000
     * image turned 90 degrees becomes 3000x4000.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap;
        // rotateImageIfRequired's caller replaces its reference accordingly.
        img.recycle();
        return rotatedImg;
    }

    /**
     * Puts the picture area back into its empty state: placeholder icon, centered, clickable,
     * clear button hidden.
     */
    public void onRemovePicture(View view)
    {
        // Clearing the URI means publishing neither sets an image ID nor uploads anything.
        mImageUri = null;
        findViewById(R.id.post_picture).setEnabled(true);
        ((ImageView) findViewById(R.id.post_picture)).setAdjustViewBounds(false);
        ((ImageView) findViewById(R.id.post_picture)).setImageResource(R.drawable.ic_add_a_photo_24dp);
        ((ImageView) findViewById(R.id.post_picture)).setScaleType(ImageView.ScaleType.CENTER);
        findViewById(R.id.post_picture_clear_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.post_picture_clear_btn).setEnabled(false);

        findViewById(R.id.add_photo_text).setVisibility(View.VISIBLE);
    }

    ////////// Database managent ///////////

    private void addNewPostToFireStore(String postTxt) {

        // One timestamp is shared by the image ID, the post ID and the post time, so they always
        // match.
        Calendar currentDate = Calendar.getInstance();

        if (mImageUri != null)
            mImageID = mAuth.getUid().concat(String.valueOf(currentDate.getTimeInMillis()));


        // Same uid and time, prefixed with "post", for example "postabc12345".
        String postID = "post".concat(mAuth.getUid().concat(String.valueOf(currentDate.getTimeInMillis())));
        Post post = new Post(postID, mAuth.getUid(), postTxt, mImageID, currentDate.getTimeInMillis(),
                0, mSmallSeries, mEpisode);

        // Nothing waits for the write to finish; the activity may close while it is still pending.
        FirebaseUtils.getDatabasePostsRef()
                .document(postID)
                .set(post);
    }

    private void addPostImageToStorage() {
        // RESULT_OK is set before finishing so the caller learns that a post was published; no
        // data is returned.
        setResult(Activity.RESULT_OK, null);
        if (mImageUri != null) {
            StorageReference imageRef = FirebaseUtils.getPostImageRef(mImageID);
            // putFile uploads straight from the picked content URI under the ID chosen in
            // addNewPostToFireStore.
            UploadTask uploadTask = imageRef.putFile(mImageUri);
// Close the activity once the upload completes
            uploadTask.addOnCompleteListener(task -> finish());
        }
        else {
            finish();
        }
    }

    ////////// series tag managment /////////
    public void onAddSeriesTag(View view)
    {
        // The chosen series and episode come back as Serializable extras under the keys "series"
        // and "episode", handled in onActivityResult.
        Intent intent = new Intent(this, ChooseSeriesActivity.class);
        startActivityForResult(intent, PICK_SERIES);
    }

    @Override
    public void getPoster(String posterUrl)
    {
        // Loads the poster into the tag button at its original resolution, scaled to fit, with the
        // add-to-queue icon shown while it loads.
        GlideApp.with(this)
                .load(posterUrl)
                .placeholder(R.drawable.ic_add_to_queue_24dp)
                .listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        // Returning false lets Glide handle the failure normally, leaving the
                        // placeholder icon in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // Restores the saved layout params so the poster fills the button's
                        // original size instead of onRemoveTag's wrap-content size.
                        findViewById(R.id.tag_episode_btn).setLayoutParams(m_saveLayParm);
                        // Returning false lets Glide set the drawable into the view itself.
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .fitCenter()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL)
                )
                .into((ImageView) findViewById(R.id.tag_episode_btn));
    }

    /**
     * Clears the tag: enables the tag area again, shows the add icon at its wrap-content size and
     * hides the clear button.
     */
    public void onRemoveTag(View view)
    {
        findViewById(R.id.tag_episode_btn_lay).setEnabled(true);
        ((ImageView) findViewById(R.id.tag_episode_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_add_to_queue_24dp));
        // Centered wrap-content params keep the small placeholder icon at its own size; getPoster
        // swaps the saved params back in.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        findViewById(R.id.tag_episode_btn).setLayoutParams(params);
        // Clearing both makes publishing refuse until a new episode is tagged.
        mSmallSeries = null;
        mEpisode = null;
        findViewById(R.id.tag_episode_clear_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.tag_episode_clear_btn).setEnabled(false);

        ((TextView) findViewById(R.id.tag_episode_txt)).setText("Tag an Episode");
    }
}
