/*
 * Shows the credit layout and nothing else; it keeps no state and reads nothing from the intent
 * that starts it.
 */
package com.dorreno.seriesly.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorreno.seriesly.R;

public class CreditActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);
    }
}
