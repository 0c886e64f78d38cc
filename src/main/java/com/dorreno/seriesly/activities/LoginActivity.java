/*
 * Signs a user in with a nickname and password. The nickname is looked up in the users collection
 * to find the stored email, and Firebase Authentication then signs in with that email and the
 * typed password. onStart skips the screen when someone is already signed in. While the lookup or
 * sign-in runs, the button is disabled and the progress bar is shown, and the failure paths
 * restore both.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity
{
	private Button mLoginButton;
	private ProgressBar mProgressBar;
	private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
	private FirebaseAuth mAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mLoginButton = findViewById(R.id.button_login);
		mProgressBar = findViewById(R.id.progress_bar);
		mAuth = FirebaseAuth.getInstance();
		Objects.requireNonNull(getSupportActionBar()).hide();
		handleButtons();
	}

	/**
	 * Runs every time the screen becomes visible. It re-enables the button and sends an already
	 * signed-in user straight on.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//when returning to the login activity, this will verify that the user isn't already signed in.
		FirebaseUser currentUser = mAuth.getCurrentUser();
		mLoginButton.setEnabled(true);
		if(currentUser != null)
		{
			switchToMainActivity();
		}
	}

	private void handleButtons()
	{
		mLoginButton.setOnClickListener(v -> loginExistingUser());
	}

	/** login with nickname and password **/
	private void loginExistingUser()
	{
		EditText nicknameEditText = findViewById(R.id.editText_nickname);
		EditText passwordEditText = findViewById(R.id.editText_password);
		String nickname = nicknameEditText.getText().toString();
		String password = passwordEditText.getText().toString();

		boolean isEmptyNickname = TextUtils.isEmpty(nickname);
		boolean isEmptyPassword = TextUtils.isEmpty(password);
		// The nickname is checked first, so when both fields are empty only the nickname field
		// gets an error.
		if (isEmptyNickname)
		{
			nicknameEditText.setError(getString(R.string.please_fill_nickname));
			nicknameEditText.requestFocus();
			return;
		}
		if (isEmptyPassword)
		{
			passwordEditText.setError(getString(R.string.please_fill_password));
			passwordEditText.requestFocus();
			return;
		}
		mLoginButton.setEnabled(false);
		mProgressBar.setVisibility(View.VISIBLE);
		// Looks for users whose nickname matches exactly, including case.
		mUsersRef.whereEqualTo("nickname",nickname)
				.get()
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful())
					{
						DebugUtils.errorTaskNotSuccessful(task.getException());
						Toast.makeText(LoginActivity.this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
						mProgressBar.setVisibility(View.GONE);
						mLoginButton.setEnabled(true);
						return;
					}
					else if (task.getResult() == null)
						return;
					List<User> users = new ArrayList<>();
					for (DocumentSnapshot document : task.getResult())
						users.add(document.toObject(User.class));
					if (users.isEmpty())
					{
						Toast.makeText(LoginActivity.this, getString(R.string.error_wrong_credentials), Toast.LENGTH_SHORT).show();
						mProgressBar.setVisibility(View.GONE);
						mLoginButton.setEnabled(true);
						return;
					}
					else if (users.size() > 1)
						DebugUtils.logWithTAGGuy("XXXXXXXXXXXXX something is wrong");
					String email = users.get(0).email;
					// Passing the activity ties the listener to it, so the listener is removed
					// when the activity stops.
					mAuth.signInWithEmailAndPassword(email, password)
							.addOnCompleteListener(this, authTask -> {
								mProgressBar.setVisibility(View.GONE);
								mLoginButton.setEnabled(true);
								if (authTask.isSuccessful()) {
									// Sign in success, update UI with the signed-in user's information
									finishAffinity();
									switchToMainActivity();
								} else {
									// If sign in fails, display a message to the user.
									Toast.makeText(LoginActivity.this, getString(R.string.error_wrong_credentials), Toast.LENGTH_SHORT).show();
								}
							});
		});
	}

	/**
	 * finish only schedules the close, so startActivity still launches MainActivity from here.
	 */
	private void switchToMainActivity()
	{
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
}
