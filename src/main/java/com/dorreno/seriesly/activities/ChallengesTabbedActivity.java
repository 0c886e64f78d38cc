/*
 * Shows one user's challenges in four tabs: active, pending, won and lost. The user's id comes
 * from the "userId" extra. onCreate builds one ChallengesFragment per ChallengeState and serves
 * them through SectionsPagerAdapter. It also fetches the user's nickname for the title. A snapshot
 * listener on the user's challenges subcollection restarts the adapters of all four fragments, and
 * onDestroy removes it.
 */
package com.dorreno.seriesly.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.fragments.ChallengesFragment;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;

public class ChallengesTabbedActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by the pager adapter and the snapshot listener, which
     * calls restartAdapter on each of them.
     */
    private ChallengesFragment mActiveFragment, mLostFragment, mPendingFragment, mWonFragment;
    private ListenerRegistration mChallengesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenges_tabbed);

        ViewPager viewPager = findViewById(R.id.view_pager);

        // setParams returns the fragment itself, so each one is built and set up in one expression
        // with its state and the viewed user's id.
        mActiveFragment = new ChallengesFragment().setParams(ChallengeState.ACTIVE, getIntent().getStringExtra("userId"));
        mPendingFragment = new ChallengesFragment().setParams(ChallengeState.PENDING, getIntent().getStringExtra("userId"));
        mWonFragment = new ChallengesFragment().setParams(ChallengeState.WON, getIntent().getStringExtra("userId"));
        mLostFragment = new ChallengesFragment().setParams(ChallengeState.LOST, getIntent().getStringExtra("userId"));

        // This single read sets only the title. Later nickname changes are not picked up here.
        FirebaseUtils.getDatabaseUsersRef()
                .document(getIntent().getStringExtra("userId"))
                .get()
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                DocumentSnapshot doc = task.getResult();
                                if (doc != null && doc.exists()) {
                                    User u = task.getResult().toObject(User.class);
                                    // If the document cannot be mapped to a User, the layout's own
                                    // title is left in place.
                                    if(u==null) return;
                                    TextView title = findViewById(R.id.title);
                                    title.setText("Challenges of " + u.nickname);

                                } else {
                                    DebugUtils.errorNoSuchDocument();
                                }
                            } else {
                                DebugUtils.errorTaskNotSuccessful(task.getException());
                            }
                        }
                );


        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // With four pages, a limit of 4 keeps every other page alive, so no tab's fragment is torn
        // down while swiping between tabs.
        viewPager.setOffscreenPageLimit(4);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);


        // Any change to the user's challenges, including the first snapshot, reloads all four
        // tabs. A state change can move a challenge from one tab to another. Removed in onDestroy.
        mChallengesListener = FirebaseUtils.getDatabaseUsersRef()
                .document(getIntent().getStringExtra("userId"))
                .collection(FirebaseUtils.CHALLENGES_SUBCOLLECTION)
                .addSnapshotListener(
                        (snapshot, e) -> {
                            mActiveFragment.restartAdapter();
                            mPendingFragment.restartAdapter();
                            mWonFragment.restartAdapter();
                            mLostFragment.restartAdapter();
                        }
                );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always registers the listener, so it is set here, and removing it stops reloads
        // once the screen is gone.
        mChallengesListener.remove();
    }

    /**
     * Maps positions 0 to 3 to the fragments and titles in the same order: active, pending, won,
     * lost. Other positions give null, but getCount keeps the pager within 0 to 3. Changing the
     * tab order means changing both switches together.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                    frag = mActiveFragment;
                    break;
                case 1:
                    frag = mPendingFragment;
                    break;
                case 2:
                    frag = mWonFragment;
                    break;
                case 3:
                    frag = mLostFragment;
                    break;
                default:
                    break;
            }
            return frag;
        }
        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem and getPageTitle.
            return 4;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle = null;
            switch (position) {
                case 0:
                    tabTitle = "ACTIVE";
                    break;
                case 1:
                    tabTitle = "PENDING";
                    break;
                case 2:
                    tabTitle = "WON";
                    break;
                case 3:
                    tabTitle = "LOST";
                    break;
                default:
                    break;
            }
            return tabTitle;
        }
    }
}
