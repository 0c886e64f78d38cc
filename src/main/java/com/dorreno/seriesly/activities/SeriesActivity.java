/*
 * Shows one TV series in three tabs: about, seasons and posts. onCreate reads the series id from
 * the intent and starts two asynchronous Tvdb requests, with this activity as the callback.
 * setSeriesInfo then pushes the loaded Series into the three fragment fields that the pager
 * adapter hands out. The post count for the third tab title comes from a Firestore query run on
 * create and on every resume. Following and unfollowing depend on the user held in CacheManager:
 * following reads and rewrites the user's series list in Firestore, and unfollowing is passed to
 * the seasons fragment.
 */
package com.dorreno.seriesly.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Post;
import com.dorreno.seriesly.classes.Series;
import com.dorreno.seriesly.classes.SmallSeries;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.fragments.SeriesAboutFragment;
import com.dorreno.seriesly.fragments.SeriesPostsFragment;
import com.dorreno.seriesly.fragments.SeriesSeasonsFragment;
import com.dorreno.seriesly.tvdb.Tvdb;
import com.dorreno.seriesly.tvdb.TvdbGetFanartCallback;
import com.dorreno.seriesly.utils.DebugUtils;
import com.dorreno.seriesly.utils.FirebaseUtils;
import com.dorreno.seriesly.utils.GlideApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesActivity extends AppCompatActivity implements TvdbGetFanartCallback
{
    /*****       FIELDS       *****/

    //firebase
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Users collection; clickOnAddSeries reads the signed-in user's document here and writes back
     * its series list.
     */
    private CollectionReference mUsersRef = FirebaseUtils.getDatabaseUsersRef();
    /**
     * Shared cache whose user object decides whether the follow button and the unfollow menu item
     * are shown.
     */
    private CacheManager mCache = CacheManager.getInstance();

    //ui
    private SeriesSeasonsFragment mSeriesSeasonsFragment;
    private SeriesPostsFragment mSeriesPostsFragment;
    private SeriesAboutFragment mSeriesAboutFragment;

    //data
    public Series mSeries;
    /**
     * Set once in onCreate and used for the Tvdb requests, the posts query and every follow check.
     */
    private String mSeriesID;
	/**
	 * Saved by onCreateOptionsMenu so the follow callback can reveal the unfollow item later; it
	 * stays null until the menu is created.
	 */
	private Menu mMenu;
	/**
	 * Kept so handleTotalPostNum can retitle the posts tab, which is at index 2, after its query
	 * finishes.
	 */
	private TabLayout mTabLayout;


	/*****     LIFECYCLE      *****/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		//tabs
		ViewPager viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		// With three pages and a limit of 3, no page is ever destroyed. The fragments therefore
		// stay alive to receive updateInfo calls whichever tab is showing.
		viewPager.setOffscreenPageLimit(3);

		mTabLayout = findViewById(R.id.tab_layout);
		// The tab labels come from SectionsPagerAdapter.getPageTitle.
		mTabLayout.setupWithViewPager(viewPager);


		// The pager adapter returns these exact instances. setSeriesInfo and unfollow reach the
		// tabs through these fields, so the fragments must not be re-created elsewhere. After a
		// re-creation (e.g. a rotation) the pager shows the restored fragments, so those are used.
		mSeriesAboutFragment = new SeriesAboutFragment();
		mSeriesPostsFragment = new SeriesPostsFragment();
		mSeriesSeasonsFragment = new SeriesSeasonsFragment();
		for (Fragment fragment : getSupportFragmentManager().getFragments())
		{
			if (fragment instanceof SeriesAboutFragment) mSeriesAboutFragment = (SeriesAboutFragment) fragment;
			if (fragment instanceof SeriesPostsFragment) mSeriesPostsFragment = (SeriesPostsFragment) fragment;
			if (fragment instanceof SeriesSeasonsFragment) mSeriesSeasonsFragment = (SeriesSeasonsFragment) fragment;
		}

		Tvdb tvdb = Tvdb.getInstance();

		mSeriesID = null;
		//getting the series Id from extra
		if(getIntent() != null) mSeriesID = getIntent().getStringExtra("series SeriesID");
		// When the intent carries no id, a fixed default id is used, so the requests below always
		// get a non-null id.
		if(mSeriesID == null) mSeriesID = "121361";
		// The title starts empty and is filled in later by setSeriesInfo through the collapsing
		// toolbar.
		setTitle("");
		// Both requests run asynchronously and report back to this activity; the fanart result
		// arrives through getFanarts.
		tvdb.getSeriesInfo(mSeriesID,this);
        tvdb.getSeriesFanart(mSeriesID,this);

		// Without a cached user, the follow-button check and the first post count are skipped;
		// onResume still runs the count.
		if(mCache.user == null) return;
		// This goes through contains, so whether the series counts as followed depends on how
		// SmallSeries compares a bare id to the stored entries.
		if(mCache.user.series != null && mCache.user.series.contains(new SmallSeries(mSeriesID)))
			findViewById(R.id.add_series_button).setVisibility(View.GONE);

		// onResume runs right after onCreate, so on a first start the count query is sent twice.
		handleTotalPostNum();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		handleTotalPostNum();
	}


	//handling the number of posts on the tab
	public void handleTotalPostNum()
	{
		// Counts the post documents whose series.seriesID matches this series. Documents that do
		// not convert to a Post are not counted; for example, 5 matches with 1 unreadable gives
		// "Posts (4)". A failed query leaves the tab title as it was, at first "POSTS (0)".
		FirebaseUtils.getDatabasePostsRef()
				.whereEqualTo("series.seriesID", mSeriesID)
				.get().addOnCompleteListener(task -> {
					if(task.isSuccessful())
					{
						int count = 0;
						for (DocumentSnapshot document : task.getResult())
						{
							Post post = document.toObject(Post.class);

							// post = null if a corruption occurs
							if (post == null) continue;

							count += 1;
						}
						// Index 2 must match the posts position in SectionsPagerAdapter.getItem.
						mTabLayout.getTabAt(2).setText("Posts (" + count + ")");
					}
		});
	}


	/*
	 *	Updates the title and the fragments with the loaded series info
	 */
	public void setSeriesInfo(Series series)
	{
		// Stored first, because refreshSeriesPosts and clickOnAddSeries read mSeries rather than
		// the parameter.
		mSeries = series;

		CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
		collapsingToolbarLayout.setTitle(mSeries.name);

		//updating SeriesAboutFragment
		mSeriesAboutFragment.updateInfo(mSeries);

		//update SeriesPostsFragment
		refreshSeriesPosts();

		//update SeriesSeasonsFragment
		mSeriesSeasonsFragment.updateInfo(mSeries);
	}

	private void setImage(String url){
		/**		SETTING IMAGE 		**/
		ImageView imageView = findViewById(R.id.series_image);
		// A failed load shows the default poster in place of the fanart.
		RequestOptions error = new RequestOptions()
                        .error(R.drawable.default_poster);
		final ProgressBar progressBar = findViewById(R.id.progress_bar_series);
		// The spinner shows until either listener method hides it. Both return false so Glide
		// still sets the image or the error drawable.
		progressBar.setVisibility(View.VISIBLE);
		GlideApp
				.with(this)
				.setDefaultRequestOptions(error)
				.load(url)
				.listener(new RequestListener<Drawable>()
				{
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model,
							Target<Drawable> target, boolean isFirstResource)
					{
						progressBar.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model,
							Target<Drawable> target, DataSource dataSource,
							boolean isFirstResource)
					{
						progressBar.setVisibility(View.GONE);
						return false;
					}
				})
				.into(imageView);
	}


	/**
	 * Picks the fanart with the highest ratingsInfo.average and loads it. A tie keeps the earlier
	 * one, so averages [6.5, 8.0, 8.0] pick index 1; if no average is above 0, index 0 is used. An
	 * empty array, or any entry missing a key, throws JSONException, and then no image is set at
	 * all.
	 */
	public void SelectBestFanart(JSONArray fanarts)
	{
		double max = 0;
		int maxI = 0;
		try{
			for (int i = 0; i < fanarts.length(); i++)
			{
				JSONObject currentFanart = fanarts.getJSONObject(i);
				JSONObject currentFanartRatingInfo = currentFanart.getJSONObject("ratingsInfo");
				double currentFanartAverage = currentFanartRatingInfo.getDouble("average");
				if(currentFanartAverage > max)
				{
					max = currentFanartAverage;
					maxI = i;
				}
			}
			// The full URL is the Tvdb banners base followed by the chosen entry's fileName.
			setImage(Tvdb.BANNERS_URL + fanarts.getJSONObject(maxI).getString("fileName"));
		}catch (JSONException ignored){}
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Hands the pager the activity's own fragment instances, so updates made through the
		 * fields reach the tabs that are displayed.
		 */
		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// getItem is called to instantiate the fragment for the given page.
			switch (position)
			{
				// Page order: 0 about, 1 seasons, 2 posts. handleTotalPostNum and getPageTitle
				// depend on this order.
				case 0:
					return mSeriesAboutFragment;
					
				case 1:
					return mSeriesSeasonsFragment;
					
				case 2:
					return mSeriesPostsFragment;
					
				default:
					return null;
			}
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position) {
				case 0:
					return "ABOUT";
				case 1:
					return "SEASONS";
				case 2:
					// Placeholder label until handleTotalPostNum replaces it with the real count.
					return "POSTS (0)";
				default:
					return null;
			}
		}
	}

	/*****     UI & MISC      *****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.series_activity_menu, menu);

        //if not following, hide unfollow
        MenuItem item = menu.findItem(R.id.unfollow_action);
        // The unfollow item shows only when a cached user exists and its series list contains this
        // series id.
        if(mCache.user == null || mCache.user.series == null || !mCache.user.series.contains(new SmallSeries(mSeriesID)))
            item.setVisible(false);

        mMenu = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
		{
			finish();
			return true;
		}

        // Unfollowing itself is done by the seasons fragment; this only hides the item and shows
        // the follow button again.
        if (id == R.id.unfollow_action)
		{
		    //unfollowing series
            mSeriesSeasonsFragment.unfollow();

            item.setVisible(false);

            findViewById(R.id.add_series_button).setVisibility(View.VISIBLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


	/**
	 * Passes the current mSeries, which is null before the series info has loaded.
	 */
	public void refreshSeriesPosts()
	{
		mSeriesPostsFragment.updateInfo(mSeries);
	}


	/**
	 * Follows the series by reading a fresh copy of the user document. If this id is not yet in
	 * the list, it adds it, writes the whole list back, replaces the cached user, hides the tapped
	 * view and reveals the unfollow item.
	 */
	public void clickOnAddSeries(View view)
	{
		// The entry is built from mSeries, so a tap before the series info has loaded does nothing.
		if (mSeries == null)
			return;

		//checking if SeriesActivity had started from SearchActivity
		if (getIntent().hasExtra("FROM SearchActivity"))
			setResult(RESULT_OK, null);

        //following series
        mUsersRef.document(mAuth.getUid()).get().addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
            {
                DocumentSnapshot document = task.getResult();
                if (document == null || !document.exists())
                    DebugUtils.errorNoSuchDocument();

                else
                {
                    User user = task.getResult().toObject(User.class);

                    //updating user.series
                    if (user.series == null)
                        user.series = new ArrayList<>();

                    // If the list already holds this series, it returns without writing or
                    // changing the UI.
                    if (user.series.contains(new SmallSeries(mSeriesID)))
                        return;

					// The cache gets the same object that is mutated on the next line, so it
					// already includes the new entry.
					mCache.user = user;
					user.series.add(new SmallSeries(mSeries.id, mSeries.name));
					// Overwrites the whole series field with the updated list. The write is not
					// awaited, and the UI changes below happen at once.
					mUsersRef.document(mAuth.getUid()).update("series", user.series);

					//making add series button invisible
					view.setVisibility(View.GONE);

					mMenu.findItem(R.id.unfollow_action).setVisible(true);
					Toast.makeText(this, "Following " + mSeries.name,
							Toast.LENGTH_SHORT).show();
				}
            }
            else
                DebugUtils.errorTaskNotSuccessful(task.getException());
        });
    }

	/**
	 * Only the first URL is used; a null or empty list leaves the header image unchanged.
	 */
	@Override
	public void getFanarts(ArrayList<String> fanarts) {
		if(fanarts != null && fanarts.size()>0){
			setImage(fanarts.get(0));
		}
	}
}
