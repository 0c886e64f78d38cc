/*
 * Lets the signed-in user change their nickname, profile picture and cover photo, then saves the
 * changes to Firestore and Firebase Storage. The screen opens with the cached nickname and
 * bitmaps, then fetches the user document to learn the stored photo IDs, build the storage
 * references and load the stored images. Each image button opens a popup with three choices: a
 * gallery pick, which keeps a content Uri, a series pick, which keeps JPEG bytes, or a clear,
 * which sets a flag. On save, a nickname check against all users runs first, then
 * updatePicsInStorage, then updateUserInfoInDatabase. Storage must come before the database write
 * because it assigns the new photo IDs that the write stores.
 */
package com.dorreno.seriesly.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Actor;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.ConstantsUtils;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;
import com.dorreno.seriesly.utils.IdGeneratorUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EditProfileActivity extends AppCompatActivity
{
    //Intent related id's
    private static final int PICK_COVER_PHOTO = 2;
    private static final int PICK_PROFILE_IMAGE = 1;
    private static final int PICK_SERIES_PROFILE_IMAGE = 3;
    private static final int PICK_SERIES_COVER_IMAGE = 4;

    //Loaded images, user and views references
    private ImageView mCoverPhotoView;
    private CircleImageView mProfilePicView;
    private User mLoggedUser;

    //Generic information about the user
    private String mNickname;
    /**
     * Stays NO_PICTURE until setPictures copies the stored IDs. updatePicsInStorage then replaces
     * it with a new ID or resets it to NO_PICTURE, and updateUserInfoInDatabase writes the final
     * value.
     */
    private String mCoverID = ConstantsUtils.NO_PICTURE;
    private String mProfileID = ConstantsUtils.NO_PICTURE;
    /**
     * The byte arrays are filled only by series picks, once Glide has loaded the image, and are
     * uploaded with putBytes. The bitmaps are kept so that a save can put them into the cache.
     */
    private byte[] mCoverPicBytes;
    private byte[] mProfilePicBytes;
    private Bitmap mCoverBitmap;
    private Bitmap mProfileBitmap;
    /**
     * Set only by gallery picks. A series pick sets it back to null so that saving uploads the
     * bytes instead.
     */
    private Uri mCoverPhotoUri;
    private Uri mProfilePicUri;

    //Popup window when modifying cover photo \ profile pictures
    private PopupWindow mPopUpWindow;

    private EditText mNicknameView;
    /**
     * Set by the clear buttons and reset whenever a new image is picked, so on save the last of a
     * pick and a clear wins.
     */
    private boolean clearProfilePic = false;
    private boolean clearCoverPhoto = false;

    /**
     * Built in setPictures from the user's uid and the stored photo ID, and null until that fetch
     * succeeds. updatePicsInStorage deletes through them and then points them at the new path.
     */
    private StorageReference mProfileRef;
    private StorageReference mCoverRef;

    private FloatingActionButton mUploadProfileButton;
    private FloatingActionButton mUploadCoverButton;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * The current user is read once, when the activity is created, and its uid keys both the
     * Firestore document and the storage paths.
     */
    private FirebaseUser mUser = mAuth.getCurrentUser();
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    /**
     * The cache's user gives the starting nickname, and its bitmaps give the first images and the
     * placeholders; saving writes all three back.
     */
    private CacheManager mCache = CacheManager.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        this.setTitle("Edit Your Profile");

        //Get references to views
        mProfilePicView = findViewById(R.id.profile_image);
        mCoverPhotoView = findViewById(R.id.cover_photo);
        mNicknameView = findViewById(R.id.nickname);
        mUploadProfileButton = findViewById(R.id.edit_profile);
        mUploadCoverButton = findViewById(R.id.edit_cover);


        // Cached bitmaps are shown at once, before the asynchronous Firestore fetch in setUserInfo
        // finishes.
        if(mCache.hasProfile()) {
            mProfilePicView.setImageBitmap(mCache.profileBitmap);
        }
        if (mCache.hasCover()) {
            mCoverPhotoView.setImageBitmap(mCache.coverBitmap);
        }

        // Click handlers are attached right after the fetch starts, so a series-image click that
        // comes before the fetch finishes does nothing, because mLoggedUser is still null.
        setUserInfo();
        handleImagesChange();
        handleClearImages();
    }

    private void handleClearImages() {
        // Clearing only changes the preview and sets the flag; the stored file is deleted on save,
        // and a later pick resets the flag.
        findViewById(R.id.clear_cover).setOnClickListener(e -> {
            mCoverPhotoView.setImageResource(R.drawable.default_cover);
            clearCoverPhoto = true;
        });
    }

    /**
     * Dims the background of a popup window.
     * Used in handleImagesChange()
     */
    private void dimBehind()
    {
        // The code walks up from the content view to the view whose layout params are the popup
        // window's params. It goes one level higher when the popup has a background, and one level
        // higher again on Android M and later.
        View container;
        if (mPopUpWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                container = (View) mPopUpWindow.getContentView().getParent();
            else
                container = mPopUpWindow.getContentView();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                container = (View) mPopUpWindow.getContentView().getParent().getParent();
            else
                container = (View) mPopUpWindow.getContentView().getParent();
        }
        Context context = mPopUpWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);

        // This only works once the popup is shown, so dimBehind is called right after
        // showAtLocation. updateViewLayout applies the FLAG_DIM_BEHIND and DIM_AMOUNT change to
        // the window that is already on screen.
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = ConstantsUtils.DIM_AMOUNT;
        wm.updateViewLayout(container, p);
    }

    /**
     * Handles the image change for profile picture\cover photo.
     * Shows a popup window once the UploadButton is clicked, and depending on the user's click,
     * starts the relevant activity for image selection.
     */
    private void handleImagesChange()
    {
        // Each click inflates a new popup, whose option handlers are bound to that popup's views.
        mUploadProfileButton.setOnClickListener(e -> {
                View popupView = getLayoutInflater().inflate(R.layout.image_menu_layout, null);
                mPopUpWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPopUpWindow.setAnimationStyle(android.R.anim.slide_in_left);
                mPopUpWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
                dimBehind();

                popupView.findViewById(R.id.gallery).setOnClickListener(h -> {
                    // Disabling the button before starting the picker keeps a second tap from
                    // opening another one. onActivityResult enables both buttons again, whatever
                    // the result.
                    mUploadProfileButton.setEnabled(false);
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "select profile picture"), PICK_PROFILE_IMAGE);
                    mPopUpWindow.dismiss();
                });
                popupView.findViewById(R.id.from_series).setOnClickListener(h -> {
                    // A null user means the Firestore fetch has not finished, and an empty series
                    // list gets a toast. In both cases the popup stays open.
                    if (mLoggedUser == null) return;
                    if (mLoggedUser.series.isEmpty()) {
                        Toast.makeText(this, "You first have to follow a series", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mUploadProfileButton.setEnabled(false);
                    Intent starter = new Intent(this, ChooseImageActivity.class);
                    // Only the profile request sends image_type "profile". The reply for a profile
                    // holds a serializable "actor", while the reply for a cover holds a "cover"
                    // string.
                    starter.putExtra("image_type", "profile");
                    startActivityForResult(starter, PICK_SERIES_PROFILE_IMAGE);
                    mPopUpWindow.dismiss();
                });
                // The clear entry only resets the preview and sets the flag; the file is deleted
                // on save.
                popupView.findViewById(R.id.clear_profile).setOnClickListener(h -> {
                    mProfilePicView.setImageResource(R.drawable.ic_profile);
                    clearProfilePic = true;
                    mPopUpWindow.dismiss();
                });
            }
        );

        mUploadCoverButton.setOnClickListener(e -> {
            View popupView = getLayoutInflater().inflate(R.layout.image_menu_layout, null);
            mPopUpWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopUpWindow.setAnimationStyle(android.R.anim.slide_in_left);
            mPopUpWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            dimBehind();

            popupView.findViewById(R.id.gallery).setOnClickListener(g -> {
                    mUploadCoverButton.setEnabled(false);
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "select cover photo"), PICK_COVER_PHOTO);
                    mPopUpWindow.dismiss();
                }
            );
            ((TextView) popupView.findViewById(R.id.from_series)).setText("Choose a Fanart");
            popupView.findViewById(R.id.from_series).setOnClickListener(h -> {
                if (mLoggedUser == null) return;
                if (mLoggedUser.series.isEmpty()) {
                    Toast.makeText(this, "You first have to follow a series", Toast.LENGTH_SHORT).show();
                    return;
                }
                mUploadCoverButton.setEnabled(false);
                Intent starter = new Intent(this, ChooseImageActivity.class);
                startActivityForResult(starter, PICK_SERIES_COVER_IMAGE);
                mPopUpWindow.dismiss();
            });
            // In this popup the entry with the clear_profile id clears the cover, not the profile
            // picture.
            popupView.findViewById(R.id.clear_profile).setOnClickListener( h -> {
                mCoverPhotoView.setImageResource(R.drawable.default_cover);
                clearCoverPhoto = true;
                mPopUpWindow.dismiss();
            });
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both buttons are enabled again first, because a cancelled pick also lands here.
        mUploadCoverButton.setEnabled(true);
        mUploadProfileButton.setEnabled(true);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_COVER_PHOTO && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null)
        {
            try {
                // If decoding throws, the exception is only printed and the pick is dropped, so
                // saving keeps what was there before.
                mCoverBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                // The clear flag is reset only after the decode succeeds, so a failed pick keeps
                // an earlier clear.
                clearCoverPhoto = false;
                // The Uri is uploaded later with putFile; the bitmap is used for the preview and,
                // on save, the cache.
                mCoverPhotoUri = data.getData();
                mCoverPhotoView.setImageBitmap(mCoverBitmap);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == PICK_PROFILE_IMAGE && resultCode == Activity.RESULT_OK &&
                data != null && data.getData() != null)
        {
            try {
                mProfileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                clearProfilePic = false;
                mProfilePicUri = data.getData();
                mProfilePicView.setImageBitmap(mProfileBitmap);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == PICK_SERIES_PROFILE_IMAGE && resultCode == Activity.RESULT_OK) {
            // Setting the Uri to null makes updatePicsInStorage skip the gallery branch and upload
            // the bytes from this pick.
            clearProfilePic = false;
            mProfilePicUri = null;
            Actor chosen = (Actor) data.getExtras().getSerializable("actor");
            // Glide loads the actor image at its original size in ARGB_8888 and shows a
            // placeholder while it loads. The listener keeps a copy of the result before the image
            // is set into the view.
            GlideApp.with(this).
                    load(chosen.image)
                    .placeholder(R.drawable.ic_add_to_queue_24dp)
                    .apply(new RequestOptions().fitCenter().format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                    .centerInside().listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                            {
                                // The drawable is cast to BitmapDrawable. A copy goes to the
                                // bitmap field for the cache, and a JPEG at quality 100 becomes
                                // the upload bytes. Until this runs, mProfilePicBytes keeps
                                // whatever value it had before.
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                mProfileBitmap = Bitmap.createBitmap(bitmap);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                mProfilePicBytes = baos.toByteArray();
                                // Returning false lets Glide go on and set the drawable into the
                                // view.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // On failure the bytes keep their earlier value, and Glide handles
                                // the view as usual.
                                return false;
                            }
                    }).into(mProfilePicView);


        } else if (requestCode == PICK_SERIES_COVER_IMAGE && resultCode == Activity.RESULT_OK) {
            clearCoverPhoto = false;
            mCoverPhotoUri = null;
            // The cover reply is a single string, which is passed straight to Glide as the load
            // model.
            String chosen = data.getExtras().getString("cover");
            GlideApp.with(this).
                    load(chosen)
                    .placeholder(R.drawable.ic_add_to_queue_24dp)
                    .apply(new RequestOptions().fitCenter().format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                    .centerInside().listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    // Same as the profile case: a copy is kept for the cache, and a JPEG at
                    // quality 100 becomes the bytes that save uploads.
                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                    mCoverBitmap = Bitmap.createBitmap(bitmap);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    mCoverPicBytes = baos.toByteArray();
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(mCoverPhotoView);
        }
    }


    /**
     * Set the user's nickname and pictures in the layout.
     */
    private void setUserInfo()
    {
        // The nickname comes from the cache right away; the pictures depend on a Firestore round
        // trip.
        setNickname();
        setPictures();
    }

    /**
     * Set the profile nickname of the user.
     */
    private void setNickname()
    {
        // mCache.user must already be set when this activity opens.
        mNicknameView.setText(mCache.user.nickname);
    }

    /**
     * Set the pictures of the user onto corresponding views
     */
    private void setPictures()
    {
        // Reads the user's own document. On success it sets mLoggedUser, both IDs and both
        // references, then loads the images. Any failure is only logged, and mLoggedUser stays
        // null.
        mUsersRef.document(mUser.getUid()).get().addOnCompleteListener(task ->
            {
                if (task.isSuccessful())
                {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists())
                    {
                        mLoggedUser = task.getResult().toObject(User.class); //Get user from database
                        if (mLoggedUser == null) return;
                        //Get his profile ID and cover photo ID
                        mProfileID = mLoggedUser.profilePhotoID;
                        mCoverID = mLoggedUser.coverPhotoID;
                        //Generate references to the stored images
                        mProfileRef = FirebaseUtils.getProfilePicRef(mUser.getUid(), mProfileID);
                        mCoverRef = FirebaseUtils.getCoverPhotoRef(mUser.getUid(), mCoverID);
                        setProfilePicture();
                        setCoverPhoto();
                    } else {
                        DebugUtils.errorNoSuchDocument();
                    }
                } else {
                    DebugUtils.errorTaskNotSuccessful(task.getException());
                }
            }
        );
    }


    /**
     * Loads the user's profile picture from storage into the profile picture view
     */
    private void setProfilePicture()
    {
        // Get placeholder - either previously loaded or default pic
        Drawable placeHolder = getResources().getDrawable(R.drawable.ic_profile);
        // The cached bitmap is used as the placeholder, so the view keeps showing the image it
        // already had while Glide fetches the stored one.
        if(mCache.hasProfile()) placeHolder = new BitmapDrawable(getResources(), mCache.profileBitmap);
        //only load if we have a pic to load
        if (!mLoggedUser.profilePhotoID.equals(ConstantsUtils.NO_PICTURE)) {
            GlideApp.with(this)
                    .load(mProfileRef)
                    .placeholder(placeHolder)
                    .into(mProfilePicView);
        }
    }

    /**
     * Loads the user's cover photo from storage into the cover photo view
     */
    private void setCoverPhoto()
    {
        // Placeholder - either previous pic or default
        Drawable placeHolder = getResources().getDrawable(R.drawable.default_cover);
        if(mCache.hasCover()) placeHolder = new BitmapDrawable(getResources(), mCache.coverBitmap);
        //only load if we have a pic to load
        if (!mLoggedUser.coverPhotoID.equals(ConstantsUtils.NO_PICTURE)) {
            GlideApp.with(this)
                    .load(mCoverRef)
                    .placeholder(placeHolder)
                    .into(mCoverPhotoView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save_profile_changes_menu, menu);
        if (getSupportActionBar() != null) {
            // The up arrow and the black action bar are set here because this is where the menu is
            // built.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Leaving through the up arrow writes nothing; any picks and clears are dropped.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_save_changes) {
            // The save item stays disabled while the check runs, which blocks repeated saves. It
            // is enabled again on each validation error and when the check fails.
            item.setEnabled(false);
            mNicknameView = (EditText) findViewById(R.id.nickname);
            mNickname = mNicknameView.getText().toString();
            // isEmpty covers only an empty string, so a nickname of spaces passes this check.
            if (TextUtils.isEmpty(mNickname)) {
                mNicknameView.setError(getString(R.string.please_fill_nickname));
                mNicknameView.requestFocus();
                item.setEnabled(true);
                return false;
            }
            final String newNickname = mNickname;
            // Uniqueness is checked only when the nickname changed beyond case (the user's own
            // document would clash), and it ignores case, so "Bob" clashes with another user's
            // "bob". Every user document is fetched for this check.
            boolean nickChanged = !mNickname.equalsIgnoreCase(mCache.user.nickname);
            mUsersRef.get().addOnCompleteListener(task ->
            {
                if (task.isSuccessful())
                {
                    // When the nickname did not change, the loop breaks on its first pass and
                    // nothing is compared. The return below leaves only this listener.
                    for (DocumentSnapshot document : task.getResult()) {
                        if ( !nickChanged ) break;
                        final User usr = document.toObject(User.class);
                        if (usr != null && newNickname.toLowerCase().equals(usr.nickname.toLowerCase())) {
                            mNicknameView.setError(getString(R.string.error_nickname_taken));
                            mNicknameView.requestFocus();
                            item.setEnabled(true);
                            return;
                        }
                    }
                    // updatePicsInStorage runs first because it sets mProfileID and mCoverID,
                    // which the database update then writes.
                    updatePicsInStorage();
                    updateUserInfoInDatabase();
                    // The activity finishes without waiting: the deletes, uploads and document
                    // update are started here but their results are not observed.
                    Toast.makeText(this, "Profile Updated", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    DebugUtils.errorTaskNotSuccessful(task.getException());
                    item.setEnabled(true);
                }
            });
        }

        // The save item also falls through to here, because its result only arrives later in the
        // listener.
        return super.onOptionsItemSelected(item);
    }

    private void updateUserInfoInDatabase()
    {
        // The cached nickname is changed before the Firestore update is known to succeed.
        mCache.user.nickname = mNickname; //update cache
        //Update all data related to the user in the DB.
        mUsersRef.document(mUser.getUid()).update("nickname",mNickname,
                                                  "profilePhotoID",mProfileID,
                                                  "coverPhotoID",mCoverID);
    }


    private void clearCoverPhoto() {
        // Deletes the stored file at the current reference without waiting. It then records
        // NO_PICTURE, so the database write stores no cover, and clears the cached bitmap so later
        // loads fall back to the default.
        mCoverRef.delete();
        mCoverID = ConstantsUtils.NO_PICTURE;
        mCache.coverBitmap = null; //clear the cached bitmap
    }

    private void clearProfilePic() {
        // Mirrors clearCoverPhoto for the profile picture.
        mProfileRef.delete();
        mProfileID = ConstantsUtils.NO_PICTURE;
        mCache.profileBitmap = null;
    }

    private void updatePicsInStorage()
    {
        // For each image, the last of a gallery pick, a series pick and a clear is saved. A
        // replaced image deletes the old file and gets a freshly generated ID, so it is stored at
        // a new path.
        if (mCoverPhotoUri != null && !clearCoverPhoto) {
            // The old file is deleted before the reference is reassigned, because after that its
            // path is lost. The cover ID is generated with "c" as its second argument, and the
            // profile ID with "p".
            mCoverRef.delete();
            mCoverID = IdGeneratorUtils.generateImageID(mAuth.getUid(), "c");
            mCoverRef = FirebaseUtils.getCoverPhotoRef(mUser.getUid(), mCoverID);
            // putFile streams the picked gallery image from its content Uri.
            mCoverRef.putFile(mCoverPhotoUri);
            mCache.coverBitmap = mCoverBitmap;
        } else if (mCoverPicBytes != null && !clearCoverPhoto) {
            mCoverRef.delete();
            mCoverID = IdGeneratorUtils.generateImageID(mAuth.getUid(), "c");
            mCoverRef = FirebaseUtils.getCoverPhotoRef(mUser.getUid(), mCoverID);
            // The series pick is uploaded as the JPEG bytes made in the Glide listener.
            mCoverRef.putBytes(mCoverPicBytes);
            mCache.coverBitmap = mCoverBitmap;
        } else if (clearCoverPhoto) {
            clearCoverPhoto();
        }
        // Same order of steps as for the cover: delete the old file, create a new ID and
        // reference, upload, then update the cache.
        if ( mProfilePicUri != null && !clearProfilePic) {
            mProfileRef.delete();
            mProfileID = IdGeneratorUtils.generateImageID(mAuth.getUid(), "p");
            mProfileRef = FirebaseUtils.getProfilePicRef(mUser.getUid(), mProfileID);
            mProfileRef.putFile(mProfilePicUri);
            mCache.profileBitmap = mProfileBitmap;
        } else if (mProfilePicBytes != null && !clearProfilePic) {
            mProfileRef.delete();
            mProfileID = IdGeneratorUtils.generateImageID(mAuth.getUid(), "p");
            mProfileRef = FirebaseUtils.getProfilePicRef(mUser.getUid(), mProfileID);
            mProfileRef.putBytes(mProfilePicBytes);
            mCache.profileBitmap = mProfileBitmap;
        } else if (clearProfilePic) {
            clearProfilePic();
        }
    }

}
