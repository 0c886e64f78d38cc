/*
 * Presses each button on WelcomeActivity and checks which screen it starts.
 */
package com.dorreno.seriesly.jobs;

import android.content.Intent;

import com.dorreno.seriesly.AppTest;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.LoginActivity;
import com.dorreno.seriesly.activities.SignUpActivity;
import com.dorreno.seriesly.activities.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The welcome screen leads to log in and to sign up. */
public class WelcomeTest extends AppTest
{
    @Test
    public void leadsToLoginAndSignUp()
    {
        WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
        welcome.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());
        // The second check reads the screen started by the sign-up click, pressed on the same
        // welcome instance after the login click.
        welcome.findViewById(R.id.signup_button).performClick();
        assertEquals(SignUpActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());
    }
}
