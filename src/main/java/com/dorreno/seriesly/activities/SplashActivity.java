/*
 * The bitmap loads started by fillCache are asynchronous, and MainActivity is opened without
 * waiting for them, so the cached bitmaps may arrive later or never.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageReference;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;

/**
 * Entry screen. Without a signed-in user it opens WelcomeActivity. Otherwise it loads the user
 * document, fills the cache, then opens MainActivity (also when the read fails).
 */
public class SplashActivity extends AppCompatActivity
{

    /*****       FIELDS       *****/

    //Firebase
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Read once at construction; null means nobody is signed in.
     */
    private FirebaseUser mUser = mAuth.getCurrentUser();
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    private CacheManager mCache = CacheManager.getInstance();
	/**
	 * Set from the user document in init and read by fillCache.
	 */
	private User mLoggedUser;


	/*****      LIFECYCLE     *****/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getSupportActionBar().hide();

        if (mUser == null)
        {
            finish();
            startActivity(new Intent(this, WelcomeActivity.class));
        }
        else
            init();
    }


    /**
     * The callback ends by finishing this screen and opening MainActivity on every path, whether
     * the read succeeded, failed or found no document.
     */
    private void init()
    {
        mUsersRef.document(mUser.getUid()).get().addOnCompleteListener(task ->
		{
            if (task.isSuccessful())
            {
                DocumentSnapshot document = task.getResult();
                // Only an existing user document fills the cache; MainActivity opens in any case
                // and reads the user itself.
                if (document != null && document.exists())
                {
                    //initializing cache
                    mLoggedUser = task.getResult().toObject(User.class);
					fillCache();
                }
            }
            else
            {
                DebugUtils.errorTaskNotSuccessful(task.getException());
            }
            finish();
            startActivity(new Intent(this, MainActivity.class));
        });
    }


	/**
	 * Method fill the cache with pictures and user info
	 */
	private void fillCache()
	{
		// The user is cached at once; the two bitmaps are filled in later by their Glide targets.
		mCache.user = mLoggedUser;

		//Profile pic
		StorageReference profileRef = FirebaseUtils.getProfilePicRef(mUser.getUid(), mLoggedUser.profilePhotoID);
		// Loads through the application context so the request is not tied to this activity, which
		// finishes right after.
		GlideApp
				.with(getApplicationContext())
				.asBitmap()
				.load(profileRef)
				.into(new CustomTarget<Bitmap>()
				{
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
					{
						mCache.profileBitmap = resource;
					}

					// Nothing is cleared here, so a bitmap already cached stays in the cache.
					@Override
					public void onLoadCleared(@Nullable Drawable placeholder)
					{

					}
				});

		// Same as the profile load, but the result goes to coverBitmap. A failed load leaves the
		// field as it was.
		StorageReference coverRef = FirebaseUtils.getCoverPhotoRef(mUser.getUid(), mLoggedUser.coverPhotoID);
		GlideApp
				.with(getApplicationContext())
				.asBitmap()
				.load(coverRef)
				.into(new CustomTarget<Bitmap>()
				{
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
					{
						mCache.coverBitmap = resource;
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder)
					{

					}
				});
	}
}
