/*
 * Two buttons that each start a sign-in screen on top of this one, without finishing it; the
 * activity keeps no state of its own.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorreno.seriesly.R;

/**
 * First screen when nobody is signed in. It stays under LoginActivity and SignUpActivity, so Back
 * returns here; those screens end it with finishAffinity once a user is in.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // this is the activity, used as the Intent's context.
        findViewById(R.id.login_button).setOnClickListener(v ->
                startActivity(new Intent(this, LoginActivity.class)));

        findViewById(R.id.signup_button).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpActivity.class)));
    }
}
