/*
 * Shows one user's followers and following as two pager tabs. onCreate creates both fragments, the
 * adapter returns them by position, the TabLayout is linked to the pager, and then the page named
 * by the intent is selected. This activity passes the fragments no arguments, because they take
 * what they need from its intent.
 */
package com.dorreno.seriesly.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.fragments.FollowersFragment;
import com.dorreno.seriesly.fragments.FollowingFragment;

/**
 * Followers and Following lists of one user. Both fragments read the "User ID" extra from this
 * activity's intent themselves; "requested tab" ("Followers" or "Following") picks the tab shown
 * first and "Nickname" goes into the title.
 */
public class FollowActivity extends AppCompatActivity {

    private FollowersFragment mFollowersFragment;
    private FollowingFragment mFollowingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String nickname = getIntent().getStringExtra("Nickname");
        // Without a "Nickname" extra the title is left unchanged.
        if (nickname != null)
            setTitle(nickname);

        mFollowersFragment = new FollowersFragment();
        mFollowingFragment = new FollowingFragment();

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Keeps both pages alive, so switching tabs does not rebuild the lists.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Linked before the page is chosen. Any "requested tab" value other than "Following", or
        // no value at all, selects Followers; putting the constant first in equals copes with a
        // missing extra.
        tabLayout.setupWithViewPager(viewPager);

        // Positions follow getItem: 0 is Followers, 1 is Following.
        if ("Following".equals(getIntent().getStringExtra("requested tab")))
            viewPager.setCurrentItem(1);
        else
            viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return mFollowersFragment;
                case 1:
                    return mFollowingFragment;
            }
            // Positions other than 0 and 1 are not asked for while getCount is 2.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "FOLLOWERS";
                case 1:
                    return "FOLLOWING";
            }
            return null;
        }
    }
}
