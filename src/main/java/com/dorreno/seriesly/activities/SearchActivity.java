/*
 * Hosts a two-tab search screen: a ViewPager whose adapter hands out one series-search fragment
 * and one user-search fragment, with a TabLayout bound to it for the tab titles. Both fragments
 * are created once in onCreate and returned by the pager adapter whenever it asks for a page. The
 * action bar holds a SearchView that starts expanded with the keyboard open. A result with request
 * code 1 and RESULT_OK closes this screen too.
 */
package com.dorreno.seriesly.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.fragments.SearchSeriesFragment;
import com.dorreno.seriesly.fragments.SearchUsersFragment;

public class SearchActivity extends AppCompatActivity {

    /**
     * Public field, so code outside this class can show or hide the progress bar.
     */
    public ProgressBar mProgressBar;

    /**
     * Kept as fields so getItem returns these same instances instead of creating new ones.
     */
    private SearchSeriesFragment mSearchSeriesFragment;
    private SearchUsersFragment mSearchUsersFragment;

    private TabLayout mTabLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mProgressBar = findViewById(R.id.progress_bar);

        mSearchSeriesFragment = new SearchSeriesFragment();
        mSearchUsersFragment = new SearchUsersFragment();

        // Viewpager for swiping between series and users
        ViewPager viewPager = findViewById(R.id.view_pager_search);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // With only two pages this keeps both fragments attached, so neither is rebuilt when
        // switching tabs.
        viewPager.setOffscreenPageLimit(2);
        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.setupWithViewPager(viewPager);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_activity_menu, menu);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        // The SearchView is the action view of the menu's search item, so it exists only once the
        // menu is inflated.
        final SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        // Open the keyboard immediately and give the edit search bar the focus
        searchView.onActionViewExpanded();
        searchView.setQueryHint("Search ...");
        // Removes the default width limit so the search field can fill the action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);



        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished activity started with request code 1 that returns RESULT_OK also closes this
        // screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            finish();
    }

    /**
     * Container for two fragments in the ViewPager and the names of the tabs
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the series tab and 1 the users tab; getCount of 2 keeps other
            // positions from being asked for.
            switch (position) {
                case 0:
                    Log.wtf("tab_0","");
                    return mSearchSeriesFragment;
                case 1:
                    Log.wtf("tab_1","");
                    return mSearchUsersFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles shown by the TabLayout, in the same order as getItem.
            switch (position) {
                case 0:
                    return "SERIES";
                case 1:
                    return "USERS";
            }
            return null;
        }
    }


}
