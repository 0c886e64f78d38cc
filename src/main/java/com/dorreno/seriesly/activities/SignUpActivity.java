/*
 * Signs up a new account. The nickname is checked first, by scanning every user document for a
 * case-insensitive match; then email and password are checked and a Firebase Auth account is
 * created. On success it uploads the chosen profile picture, writes a User document, caches that
 * user and replaces the whole task with MainActivity. While the asynchronous steps run, the start
 * button is disabled and the progress bar shown, and every failure path restores both. Picture
 * choice is shared state: onActivityResult sets the image uri and bitmap, and the clear button
 * sets a flag that cancels the upload.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.ConstantsUtils;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.IdGeneratorUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

public class SignUpActivity extends AppCompatActivity
{
	/*****       FIELDS       *****/

	//firebase
	private FirebaseAuth mAuth = FirebaseAuth.getInstance();
	/**
	 * Captured when the activity is built; replaced with the new account once creation succeeds.
	 */
	private FirebaseUser mUser = mAuth.getCurrentUser();
	private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
	private CacheManager mCache = CacheManager.getInstance();

	//data
	private String mProfileImageID = ConstantsUtils.NO_PICTURE;
	private User mLoggedUser;
	private Uri mImageUri;
	private Bitmap mProfileBitmap;

	//ui
	private FloatingActionButton mUploadImageButton;
	private Button mLetsStartButton;
	private EditText mEtNickname;
	private EditText mEtEmail;
	private EditText mEtPassword;
	private ProgressBar mProgressBar;
	private CircleImageView mProfilePicture;
	/**
	 * Set by the clear button and reset by a new pick. When true, no upload happens even though
	 * mImageUri still holds the old pick.
	 */
	private boolean clearProfilePic = false;

	private String mNickname;

	private static final int PICK_IMAGE = 1;


	/*****     LIFECYCLE      *****/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		// Clears any cached data from an earlier session before a new user is cached.
		mCache.reset();

		getSupportActionBar().hide();

		mUploadImageButton = findViewById(R.id.edit_profile_picture);
		mLetsStartButton = findViewById(R.id.button_lets_start);
		mProgressBar = findViewById(R.id.progress_bar);

		handleProfilePicture();
		handleLetsStartButton();
		handleClearPicture();
	}

	private void handleClearPicture()
	{
		// Only the preview and the flag change; mImageUri is kept.
		findViewById(R.id.clear_profile).setOnClickListener(v->{
			mProfilePicture.setImageResource(R.drawable.ic_profile);
			clearProfilePic = true;
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Re-enables the button on every resume, including the return from the image chooser.
		mLetsStartButton.setEnabled(true);
	}

	private void handleProfilePicture()
	{
		mProfilePicture = findViewById(R.id.profile_picture);

		mUploadImageButton.setOnClickListener(v -> {
			// Disabled so a second chooser cannot be opened; onActivityResult re-enables it for
			// every result, including a cancel.
			mUploadImageButton.setEnabled(false);
			Intent intentGalleryUpload = new Intent();
			intentGalleryUpload.setType("image/*");
			intentGalleryUpload.setAction(Intent.ACTION_GET_CONTENT);


			startActivityForResult(Intent.createChooser(intentGalleryUpload, "select picture"), PICK_IMAGE);
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		mUploadImageButton.setEnabled(true);
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful pick with a content uri changes the image.
		if(requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null )
		{
			clearProfilePic = false;
			mImageUri = data.getData();
			try
			{
				// If decoding throws, mImageUri is already set, so the upload still happens while
				// the preview stays unchanged.
				mProfileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
				mProfilePicture.setImageBitmap(mProfileBitmap);
			} catch (IOException e)
			{
				DebugUtils.logWithTAGGuy(e.getMessage());
			}
		}
	}

	private void handleLetsStartButton()
	{
		mLetsStartButton.setOnClickListener(v ->
		{
			mEtNickname = findViewById(R.id.nickname);
			mNickname = mEtNickname.getText().toString();

			if (TextUtils.isEmpty(mNickname))
			{
				mEtNickname.setError(getString(R.string.please_choose_nickname));
				mEtNickname.requestFocus();
				return;
			}

			mLetsStartButton.setEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			// Reads the whole users collection. The match ignores case, so "Bob" is rejected when
			// "bob" exists.
			mUsersRef.get().addOnCompleteListener(task -> {
				if (task.isSuccessful())
				{
					for (DocumentSnapshot document : task.getResult())
					{
						User user = document.toObject(User.class);

						// user = null if a corruption occurs
						if (user == null) continue;

						if (mNickname.toLowerCase().equals(user.nickname.toLowerCase()))
						{
							mEtNickname.setError(getString(R.string.error_nickname_taken));
							mEtNickname.requestFocus();
							mLetsStartButton.setEnabled(true);
							mProgressBar.setVisibility(View.GONE);
							return;
						}
					}

					// Reached only when no document matched, with the button still disabled.
					createNewFirebaseUser();
				}
				else
				{
					DebugUtils.errorTaskNotSuccessful(task.getException());
					Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
					mLetsStartButton.setEnabled(true);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		});
	}


	/**
	 * Validates the email and password, then creates the Auth account. Each early return restores
	 * the button and spinner that the nickname step disabled.
	 */
	private void createNewFirebaseUser()
	{
		mEtEmail = findViewById(R.id.email);
		mEtPassword = findViewById(R.id.password);
		String email = mEtEmail.getText().toString();
		String password = mEtPassword.getText().toString();

		// Check that an email was entered.
		if (TextUtils.isEmpty(email))
		{
			mEtEmail.setError(getString(R.string.please_fill_email));
			mEtEmail.requestFocus();
			mLetsStartButton.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);
			return;
		}

		// Check that a password was entered.
		if (TextUtils.isEmpty(password))
		{
			mEtPassword.setError(getString(R.string.please_fill_password));
			mEtPassword.requestFocus();
			mLetsStartButton.setEnabled(true);
			mProgressBar.setVisibility(View.GONE);
			return;
		}

		//creating new fire auth account
		mAuth.createUserWithEmailAndPassword(email, password)
				.addOnCompleteListener(this, task ->
				{
					// Restored before branching, so both outcomes leave the form usable.
					mLetsStartButton.setEnabled(true);
					mProgressBar.setVisibility(View.GONE);

					if (task.isSuccessful())
					{
						//updating firebase user entity
						mUser = mAuth.getCurrentUser();

						// Must run before addNewUserToFireStore, so that mProfileImageID already
						// holds the generated id when the User is built.
						uploadProfilePicToStorage();

						//add user to firestore
						addNewUserToFireStore();

						// Neither the upload nor the Firestore write is awaited. finishAffinity
						// drops this task's activities, so Back does not return to sign-up.
						finishAffinity();
						startActivity(new Intent(getApplicationContext(), MainActivity.class));

					}
					else
					{
						Exception e = task.getException();
						if (e != null)
						{
							// Exact class matches only, so subclasses and any other error set no
							// field error; they show a general message instead.
							if (e.getClass() == FirebaseAuthWeakPasswordException.class)
							{
								mEtPassword.setError(getString(R.string.error_weak_password));
								mEtPassword.requestFocus();
							}
							else if (e.getClass() == FirebaseAuthUserCollisionException.class)
							{
								mEtEmail.setError(getString(R.string.error_email_taken));
								mEtEmail.requestFocus();
							}
							else if (e.getClass() == FirebaseAuthInvalidCredentialsException.class)
							{
								mEtEmail.setError(getString(R.string.error_invalid_email));
								mEtEmail.requestFocus();
							}
							else
								Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private void uploadProfilePicToStorage()
	{
		// Uploads only when a picture was picked and not cleared afterwards; otherwise the id
		// stays NO_PICTURE.
		if (mImageUri != null && !clearProfilePic)
	{
		//generating new picID
		mProfileImageID = IdGeneratorUtils.generateImageID(mAuth.getUid(), "p");

		//uploading image from mImageUri to storage
		FirebaseUtils.getProfilePicRef(mUser.getUid(), mProfileImageID)
				.putFile(mImageUri);

		//updating cache
		mCache.profileBitmap = mProfileBitmap;
	}
	}

	private void addNewUserToFireStore()
	{
		// Built from the new Auth account, the profile image id decided above and the nickname,
		// and cached before the write so later screens can read it at once.
		mLoggedUser = new User(mUser.getUid(), mUser.getEmail(), mProfileImageID,
				ConstantsUtils.NO_PICTURE, mNickname, 0, null, null);
		mCache.user = mLoggedUser;

		mUsersRef.document(mUser.getUid()).set(mLoggedUser);
	}

}
