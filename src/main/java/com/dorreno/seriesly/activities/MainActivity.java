/*
 * Runs the signed-in user's main screen. A bottom bar switches among four fragments that share one
 * container, a search box only opens a separate search screen, and an overflow popup offers
 * credits and sign-out. onCreate first checks the Firebase user and leaves for login when there is
 * none. Otherwise it loads that user's Firestore document into the shared cache asynchronously and
 * saves the messaging token there. Fragments are added once and then hidden or shown, with
 * `active` naming the visible one, while a snapshot listener on the user's Notifications
 * subcollection swaps the notification tab icon until onDestroy removes it.
 */
package com.dorreno.seriesly.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.fragments.ExploreFragment;
import com.dorreno.seriesly.fragments.FeedFragment;
import com.dorreno.seriesly.fragments.NotificationsFragment;
import com.dorreno.seriesly.fragments.ProfileFragment;
import com.dorreno.seriesly.tvdb.Trakt;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;

public class MainActivity extends AppCompatActivity{
    private FirebaseAuth mAuth= FirebaseAuth.getInstance();
    private FirebaseUser mCurrentUser;
    public BottomNavigationView mNavigation;
    private FeedFragment mFeedFragment;
    private NotificationsFragment mNotificationsFragment;
    private ProfileFragment mProfileFragment;
    private ExploreFragment mExploreFragment;
    private FragmentManager fm;
    /**
     * The fragment currently visible. switchTab hides it before showing the chosen one, so it must
     * always be one of the four fragments added in onCreate.
     */
    private Fragment active;
    private User mLoggedUser;
    private CollectionReference mUsersRef= FirebaseUtils.getDatabaseUsersRef();
    /**
     * Shared singleton whose user field is filled by getLoggedUserFromFirestore and cleared by
     * reset() on logout.
     */
    private CacheManager mCache= CacheManager.getInstance();
    public boolean spoilers=false;
    /**
     * Kept so onDestroy can detach the Firestore listener. It stays null when onCreate returned
     * early for a missing user.
     */
    private ListenerRegistration mNotificationsRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_main);
        // The layout provides its own search view and options button, so the action bar is hidden
        // entirely.
        getSupportActionBar().hide();

        // Initialize system - user handling, bottom bar and resources
        handleLoggedUser();
        // Without a signed-in user the login screen has been opened instead.
        if (mCurrentUser==null) return;
        handleMenu();

        mProfileFragment = new ProfileFragment();
        mFeedFragment = new FeedFragment();
        mExploreFragment = new ExploreFragment();
        mNotificationsFragment = new NotificationsFragment();
        active = mFeedFragment;
        fm = getSupportFragmentManager();
        // Each fragment is added once under its own tag, and all but the feed start hidden. Later
        // tab switches only toggle visibility, so each fragment keeps its state and scroll
        // position.
        fm.beginTransaction().add(R.id.fragment_container, mProfileFragment, "1").hide(mProfileFragment).commit();
        fm.beginTransaction().add(R.id.fragment_container, mExploreFragment, "3").hide(mExploreFragment).commit();
        fm.beginTransaction().add(R.id.fragment_container, mNotificationsFragment, "4").hide(mNotificationsFragment).commit();
        fm.beginTransaction().add(R.id.fragment_container, mFeedFragment, "2").commit();
        // Selecting the feed goes through the same listener as a tap. If that listener fires here,
        // active already equals the feed, so switchTab also calls its scrollOrRefresh.
        bottomNavigationSetup();

        if (getIntent().hasExtra("NavSelected"))
        {
            // The extra holds a bottom-menu item id, so a caller can open this screen on a given
            // tab. The default 0 is never used because hasExtra is checked first.
            int selectedItemId=getIntent().getIntExtra("NavSelected",0);
            mNavigation.setSelectedItemId(selectedItemId);
        }

        Tvdb.getInstance().getAuth(this);
        Trakt.getInstance().getAuth(this);
        // This needs mNavigation from bottomNavigationSetup and a signed-in uid, which is why it
        // runs last.
        notificationListener();
    }

    private void handleLoggedUser() {
        mAuth= FirebaseAuth.getInstance();
        mCurrentUser= mAuth.getCurrentUser();

        // If the user is not authenticated --> go back to login activity
        if (mCurrentUser==null)
        {
            switchToLoginActivity();
            return;
        }
        getLoggedUserFromFirestore();
    }

    private void getLoggedUserFromFirestore() {
        // The read completes later on the main thread, so mLoggedUser and mCache.user stay null
        // until then. A missing document or a failed task leaves them null.
        mUsersRef.document(mCurrentUser.getUid()).get().addOnCompleteListener(task->{
            if (task.isSuccessful()) {
                DocumentSnapshot documentSnapshot=task.getResult();

                if (documentSnapshot!=null &&documentSnapshot.exists()) {
                    mLoggedUser=task.getResult().toObject(User.class);
                    mCache.user = mLoggedUser;
                    setTitle(mCache.user.nickname);

                    // Retrieve the instance token and store it in Firestore
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(tokenTask -> {
                                if (tokenTask.isSuccessful()) {
                                    mCache.user.token = tokenTask.getResult().getToken();
                                    mUsersRef.document(mAuth.getUid()).update("token", mCache.user.token);
                                }
                            });
                }
            } else
                DebugUtils.errorTaskNotSuccessful(task.getException());
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops snapshot callbacks from touching mNavigation after the
        // activity is gone.
        if (mNotificationsRegistration!=null)
            mNotificationsRegistration.remove();
    }

    private void bottomNavigationSetup() {
        mNavigation=(BottomNavigationView) findViewById(R.id.navigation);
        mNavigation.setOnNavigationItemSelectedListener(item -> switchTab(item.getItemId()));
        mNavigation.setSelectedItemId(R.id.navigation_feed);
    }

    /**
     * Returns true for the four known ids, so the bar marks the item selected; any other id
     * returns false and leaves the selection unchanged. The equality check must run before active
     * is reassigned. For example, tapping feed while the feed is visible triggers scrollOrRefresh,
     * while tapping profile from the feed just swaps visibility with no refresh.
     */
    private boolean switchTab(int itemId) {
        switch (itemId) {
            case R.id.navigation_profile:
                fm.beginTransaction().hide(active).show(mProfileFragment).commit();
                if (active.equals(mProfileFragment))
                    mProfileFragment.scrollOrRefresh();
                active=mProfileFragment;
                return true;

            case R.id.navigation_feed:
                fm.beginTransaction().hide(active).show(mFeedFragment).commit();
                if (active.equals(mFeedFragment))
                    mFeedFragment.scrollOrRefresh();
                active=mFeedFragment;
                return true;

            case R.id.navigation_explore:
                fm.beginTransaction().hide(active).show(mExploreFragment).commit();
                if (active.equals(mExploreFragment))
                    mExploreFragment.scrollOrRefresh();
                active=mExploreFragment;
                return true;

            case R.id.navigation_notification:
                fm.beginTransaction().hide(active).show(mNotificationsFragment).commit();
                // This tab has no re-tap action, but every visit marks all notifications seen,
                // which lets the snapshot listener restore the plain icon.
                active=mNotificationsFragment;
                setNotificationAsSeen();
                return true;
        }
        return false;
    }

    // This method catches clicks on the searchview elements and changes the default action to start SearchActivity.
    private static void setSearchViewOnClickListener(View searchView, View.OnClickListener listener) {
        // Input that is not a ViewGroup is ignored. Only LinearLayout and RelativeLayout children
        // are descended into, and each direct child, layouts included, also receives the listener.
        if (searchView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) searchView;
            for (int viewIndex = 0; viewIndex < vg.getChildCount(); viewIndex++) {
                View innerView = vg.getChildAt(viewIndex);
                // Descend into nested layouts
                if (innerView instanceof LinearLayout ||innerView instanceof RelativeLayout)
                {
                    setSearchViewOnClickListener(innerView,listener);
                }
                if (innerView instanceof TextView) {
                    TextView innerTextView = (TextView)innerView;
                    // A non-focusable text view cannot start in-place editing, so a tap fires the
                    // click listener instead.
                    innerTextView.setFocusable(false);
                }
                innerView.setOnClickListener(listener);
            }
        }
    }

    private void logoutCurrentUser(){
        // The token is cleared while still signed in, because the update needs mAuth.getUid(). The
        // cached user is null until its document has loaded.
        if (mCache.user!=null)
            mCache.user.token =null;
        mUsersRef.document(mAuth.getUid()).update("token", null);
        mAuth.signOut();
        // The cache is reset after sign-out so no previous user's data remains for the next login.
        mCache.reset();
        switchToWelcomeActivity();
    }

    private void switchToLoginActivity(){
        // The activity finishes before launching login, so Back from login does not return to this
        // screen.
        finish();
        Intent intent=new Intent(this,LoginActivity.class);
        startActivity(intent);
    }

    private void switchToWelcomeActivity(){
        finish();
        Intent intent=new Intent(this,WelcomeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 rebuilds the feed and explore lists; any
        // other result is passed to super and otherwise ignored.
        if(requestCode==1 && resultCode==RESULT_OK){
            mFeedFragment.setupRecyclerView();
            mExploreFragment.setupRecyclerView();
        }
    }

    private void handleMenu() {
        SearchView searchView= (SearchView) findViewById(R.id.searchView);
        // Expanding the view keeps the search field always open, and clearFocus stops the keyboard
        // from appearing at launch.
        searchView.onActionViewExpanded();
        searchView.setQueryHint("Search Series ...");
        searchView.clearFocus();
        // The query is never typed here, since every tap on the search view's parts opens
        // SearchActivity.
        setSearchViewOnClickListener(searchView, (v)-> {
                startActivity(new Intent(MainActivity.this,SearchActivity.class));
                searchView.clearFocus();
        });

        //This block implements the ActionBar style menu with 3 vertical dots on the side.
        View textViewOptions=findViewById(R.id.textViewOptions);
        textViewOptions.setOnClickListener(view->
        {
            PopupMenu popup=new PopupMenu(view.getContext(),view);
            popup.inflate(R.menu.main_menu);
            popup.setOnMenuItemClickListener(item ->
            {
                switch (item.getItemId()){
                    case R.id.action_about:
                        startActivity(new Intent(this,CreditActivity.class));
                        return false;
                    case R.id.action_logout:
                        // The logout item is disabled before sign-out starts, because
                        // logoutCurrentUser finishes the activity and opens the welcome screen.
                        item.setEnabled(false);
                        logoutCurrentUser();
                        return true;
                }
                return false;
            });
            popup.show();
        });

    }

    public void openFollowingTab(View view){
        Intent tabForFollow = new Intent(this,FollowActivity.class);
        tabForFollow.putExtra("requested tab","Following");
        // mLoggedUser is filled asynchronously in onCreate; until it has loaded the tap does nothing.
        if (mLoggedUser==null) return;
        tabForFollow.putExtra("Nickname",mLoggedUser.nickname);
        tabForFollow.putExtra("User ID",mAuth.getUid());
        startActivity(tabForFollow);
    }

    public void openFollowersTab(View view){
        Intent tabForFollow = new Intent(this,FollowActivity.class);
        // Identical to openFollowingTab except for the requested tab value.
        tabForFollow.putExtra("requested tab","Followers");
        if (mLoggedUser==null) return;
        tabForFollow.putExtra("Nickname",mLoggedUser.nickname);
        tabForFollow.putExtra("User ID",mAuth.getUid());
        startActivity(tabForFollow);
    }

    // This method listens to new notification in the Firestore and changes the icon accordingly
    public void notificationListener(){
        // A null tint list makes the bar draw icons in their drawables' own colours, so the alert
        // icon keeps its look.
        mNavigation.setItemIconTintList(null);
        // The callback receives the whole subcollection after every change, so the icon always
        // reflects the current set of documents.
        mNotificationsRegistration = FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).collection("Notifications").addSnapshotListener((snapshot, e) -> {
            // A null snapshot comes with an error, and the icon is then left as it is.
            if (snapshot == null) {
                return;
            }
            for (DocumentSnapshot document : snapshot.getDocuments())
            {
                try {
                    // getBoolean returns a Boolean, so a document without "seen" throws on
                    // unboxing; the catch skips it. The first unseen document sets the alert icon
                    // and ends the pass. With three documents where the second has seen=false, the
                    // alert icon appears.
                    if (!document.getBoolean("seen")){
                        mNavigation.getMenu().findItem(R.id.navigation_notification).setIcon(R.drawable.ic_action_notification);
                        return;
                    }
                    Log.d("seen_debug", document.get("seen")+"");
                } catch (Exception ignored){}

            }
            // Reached only when no document is unseen, including an empty collection.
            mNavigation.getMenu().findItem(R.id.navigation_notification).setIcon(R.drawable.ic_notifications_black_24dp);
        });
    }

    // This method sets every notification in Firestore as seen (therefore change the icon when checked)
    public void setNotificationAsSeen(){
        // Each notification is updated by its own write rather than a batch, and failures are not
        // reported. Each write that lands triggers the snapshot listener above again.
        FirebaseUtils.getDatabaseUsersRef().document(mAuth.getUid()).collection("Notifications").get().addOnCompleteListener(task ->{
            if (task.isSuccessful())
                for (DocumentSnapshot document: task.getResult()){
                    mUsersRef.document(mAuth.getUid()).collection("Notifications").document(document.getId()).update("seen",true);
                }
        });
    }

    public void openChallengesActiviry(View view){
        Intent toChalangesActivity = new Intent(this,ChallengesTabbedActivity.class);
        // FollowActivity and ChallengesTabbedActivity read the user id under different extra keys,
        // "User ID" and "userId".
        toChalangesActivity.putExtra("userId",mAuth.getUid());
        startActivity(toChalangesActivity);
    }

}
