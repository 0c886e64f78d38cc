/*
 * Builds the episode screen from the serialized Episode in the intent. onCreate makes the three
 * fragments once, hands each the same episode, and puts them in a ViewPager whose adapter returns
 * those instances by position. The Posts tab title starts as a fixed placeholder. onResume then
 * replaces it with a Firestore count of the posts tagged with this episode, so the number is read
 * again whenever the screen returns to the front. refreshEpisodePosts and refreshWhoWatched send
 * the held episode again to one fragment, so they depend on onCreate having run.
 */
package com.dorreno.seriesly.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.fragments.EpisodeAboutFragment;
import com.dorreno.seriesly.fragments.EpisodePostsFragment;
import com.dorreno.seriesly.fragments.EpisodeWhoWatchedFragment;
import com.dorreno.seriesly.utils.FirebaseUtils;

/**
 * Episode screen with About, Posts and Who Watched tabs, for the Episode in the "episode" extra.
 * Each fragment gets the episode through setEpisode, which it replays once its view exists.
 */
public class EpisodeActivity extends AppCompatActivity {

    private EpisodeAboutFragment mEpisodeAboutFragment;
    private EpisodePostsFragment mEpisodePostsFragment;
    private EpisodeWhoWatchedFragment mEpisodeWhoWatchedFragment;

    private Episode mEpisode;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Callers must put an Episode under "episode"; the title, the post query and every
        // setEpisode call read fields of it.
        mEpisode = (Episode) getIntent().getSerializableExtra("episode");
        setTitle(mEpisode.name);

        // The pager adapter returns these exact instances, and the refresh methods below reach the
        // tabs through these fields.
        mEpisodeAboutFragment = new EpisodeAboutFragment();
        mEpisodePostsFragment = new EpisodePostsFragment();
        mEpisodeWhoWatchedFragment = new EpisodeWhoWatchedFragment();

        mEpisodeAboutFragment.setEpisode(mEpisode);
        mEpisodePostsFragment.setEpisode(mEpisode);
        mEpisodeWhoWatchedFragment.setEpisode(mEpisode);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // Keeps all three pages alive, so the refresh calls reach fragments that have views.
        viewPager.setOffscreenPageLimit(3);

        mTabLayout = findViewById(R.id.tab_layout);
        // The tabs are built from getPageTitle, so tab 1 reads "POSTS (0)" until the first count
        // arrives.
        mTabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first start too, so onCreate does not count the posts itself.
        handleTotalPostNum();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //handling the number of posts on the tab
    public void handleTotalPostNum() {
        // Counts the documents that map to a Post, as SeriesActivity does for a series. The count
        // replaces the "POSTS (0)" placeholder on tab index 1, the Posts tab.
        FirebaseUtils.getDatabasePostsRef()
                .whereEqualTo("episode.id", mEpisode.id)
                .get().addOnCompleteListener(task -> {
                    // On a failed query the tab keeps its current text and nothing is retried.
                    if (task.isSuccessful()) {
                        int count = 0;
                        for (DocumentSnapshot document : task.getResult()) {
                            Post post = document.toObject(Post.class);

                            // post = null if a corruption occurs
                            if (post == null) continue;

                            count += 1;
                        }
                        // Example: three matching documents, one of which fails to map, give
                        // "POSTS (2)". mTabLayout is set in onCreate, which runs before onResume
                        // starts this query.
                        mTabLayout.getTabAt(1).setText("POSTS (" + count + ")");
                    }
                });
    }

    /**
     * Sends the episode held since onCreate back to the Posts fragment, so it runs its setEpisode
     * path again; the episode object itself is unchanged.
     */
    public void refreshEpisodePosts() {
        mEpisodePostsFragment.setEpisode(mEpisode);
    }

    public void refreshWhoWatched() {
        mEpisodeWhoWatchedFragment.setEpisode(mEpisode);
    }

    /**
     * Positions 0 to 2 are About, Posts and Who Watched in both getItem and getPageTitle;
     * handleTotalPostNum relies on Posts being at index 1.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return mEpisodeAboutFragment;
                case 1:
                    return mEpisodePostsFragment;
                case 2:
                    return mEpisodeWhoWatchedFragment;
                default:
                    // Not reached while getCount returns 3.
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "ABOUT";
                case 1:
                    return "POSTS (0)";
                case 2:
                    return "WHO WATCHED";
                default:
                    return null;
            }
        }
    }
}
