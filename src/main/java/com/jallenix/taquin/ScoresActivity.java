/*
 * Screen of score pages, with one tab and one pager page per level stored in the scores database.
 * onCreate reads the optional launch extras, which mark that the screen was opened from a game and
 * name the level to preselect, then starts AsyncLevels. Its result builds the pager adapter and
 * the tabs from the same list, so tab positions match page positions. Tabs and pages keep each
 * other in sync through onTabSelected and a page-change listener. Home and back lead either to the
 * game through returnToGame or to the start screen, chosen by mReturnToGame.
 */
package com.jallenix.taquin;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;

import java.util.List;

public class ScoresActivity extends FragmentActivity  implements ActionBar.TabListener {
	
	private ScoresPagerAdapter mScoresPagerAdapter;
    private ViewPager mViewPager;
    private ActionBar mActionBar;
    /**
     * True when launched with extras, meaning from a game; it makes home and back use returnToGame
     * instead of the start screen.
     */
    private boolean mReturnToGame = false;
    /**
     * -1 means no level was passed (opened without extras, or recreated after the level was
     * read), and no tab is preselected.
     */
    private int mIntentLevel = 1;
    /**
     * Read from the launch extras; when true, returnToGame adds the resume value under B_KEY_GAME.
     */
    private boolean mProgressiveLevel = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_score);
		// Viewpager
        mViewPager = (ViewPager) findViewById(R.id.pager);
        
        // Cath data
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	// A bundle without SP_LEVEL gives -1, so no tab is preselected.
        	mIntentLevel = bundle.getInt(GameManager.SP_LEVEL, -1);
        	mProgressiveLevel = bundle.getBoolean(GameManager.SP_PROGRESSIVE_LEVEL);
        	// Open return to game btn
        	getIntent().putExtra(GameManager.SP_SHOW_RETURN_BTN, true);
        	// Remove key, must only be present with SP_SHOW_RETURN_BTN
            getIntent().removeExtra(GameManager.SP_LEVEL);
            mReturnToGame = true;
        } else
    		mIntentLevel = -1;
        
        // Get the ActionBar here to configure the way it behaves.
        mActionBar = getActionBar();
        assert mActionBar != null;
        // addTabs and onResume use mActionBar without this check, so the theme must provide an
        // action bar.
        if (mActionBar != null) {
	        mActionBar.setIcon(R.drawable.taquin_icon_inv);
	        mActionBar.setTitle(getResources().getString(R.string.score_mister_score));
        }
        
        // Get all levels
    	AsyncLevels asyncLevels = new AsyncLevels();
    	// Levels load off the UI thread, and the tabs and pager stay empty until onPostExecute.
    	asyncLevels.execute();
    
    	Configuration config = getResources().getConfiguration();
        
        // Full screen applies only in landscape; portrait keeps the status bar.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
       	    getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        }
	}
	
	private void addTabs(List<Integer> levels) {
		// For each of the sections in the app, add a tab to the action bar.
		int i = 0;
		// Stays 0 if the requested level is not in the list, so the first tab is then selected.
		int iLevelExtra = 0;
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (Integer level : levels) {
			// Records the tab index of the requested level. With levels [1, 3, 5] and level 3
			// requested, iLevelExtra becomes 1. The Integer is unboxed for this comparison.
			if (level == mIntentLevel) {
				iLevelExtra = i;
			}
			i++;
			mActionBar.addTab(mActionBar.newTab().setText(getResources().getString(R.string.score_level) + " " + level).setTabListener(this));
		}
		
		// When swiping between different sections, select the corresponding tab. We can also use ActionBar.Tab#select() to do this if we have
		// a reference to the Tab.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				mActionBar.setSelectedNavigationItem(position);
			}
		});
		
		// Selection is posted 500 ms later and applied to both the tab and the pager, which
		// onPostExecute gives its adapter right after this method returns.
		if (mIntentLevel != -1) {
			final int iLevel = iLevelExtra;
			Handler h = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					mActionBar.setSelectedNavigationItem(iLevel);
					mViewPager.setCurrentItem(iLevel, true);
				}
			};
			h.postDelayed(r, 500);
		}
	}
	
	public void returnToGame() {
		Intent intent = new Intent(this, Taquin.class);
		if (mProgressiveLevel) {
			intent.putExtra(
				GameManager.B_KEY_GAME,
				GameManager.B_VALUE_RESUME_GAME);
		}
		
		startActivity(intent);
        // Finishing keeps the scores screen from staying under the game in the back stack.
        finish();
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Shows the up arrow, whose tap reaches onOptionsItemSelected as android.R.id.home.
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }
	
	// -----------------------------------------------------------
	// ActionBar
	// -----------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
        switch (item.getItemId()) {
            // Home behaves like back: to the game if launched from one, otherwise to the start
            // screen.
            case android.R.id.home:
            	if (mReturnToGame)
            		returnToGame();
            	else
        			goToStartActivity();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        
        return returnValue;
    }
	
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
		if (mReturnToGame)
			returnToGame();
    	else
			goToStartActivity();
    }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	
	// ------------------------------------------------------
	// Private method
	// ------------------------------------------------------

    private void goToStartActivity() {
		// Start main activity
		Intent i = new Intent(this, StartActivity.class);  
		// CLEAR_TOP reuses an existing start activity instance by clearing the activities above
		// it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		startActivity(i);
		overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
		finish();
	}
	
    
	// ------------------------------------------------------
	// Private class
	// ------------------------------------------------------
	
	// BGTASK GET ALL DIFFERENT LEVEL ID
    private class AsyncLevels extends AsyncTask<Void, Void, List<Integer>> {
		
		private ScoresDatabase scoresDatabase;
		
		private AsyncLevels() {
			scoresDatabase = new ScoresDatabase(getApplicationContext());
		}
		
		@Override
		protected void onPostExecute(List<Integer> result) {
			super.onPostExecute(result);
			// The adapter and the tabs are built from the same list, so tab position i shows page
			// i.
			mScoresPagerAdapter = new ScoresPagerAdapter(getSupportFragmentManager(), result);
			addTabs(result);
	        mViewPager.setAdapter(mScoresPagerAdapter);
		}

		@Override
		protected List<Integer> doInBackground(Void... params) {
			// Get level
			List<Integer> levels = scoresDatabase.getLevels();
			return levels;
		}
	}
	
	// ------------------------------------------------------
	// Public class
	// ------------------------------------------------------
	
	// PAGER ADAPTER
	public class ScoresPagerAdapter extends FragmentStatePagerAdapter {
		
		List<Integer> levels;
		
		public ScoresPagerAdapter(FragmentManager fm, List<Integer> levels) {
			super(fm);
			this.levels = levels;
		}
		
		public ScoresPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
        public Fragment getItem(int position) {
            ScoreFragment sf = new ScoreFragment();
            Bundle bundle = new Bundle();
            // The page position maps to the level at the same index, passed as the "level"
            // argument that ScoreFragment reads.
            bundle.putInt("level", levels.get(position));
            sf.setArguments(bundle);
            return sf;
        }
		
		@Override
		public int getCount() {
			return levels.size();
		}

		@Override
	    public int getItemPosition(Object object) {
	        // POSITION_NONE makes the pager rebuild every page when the data set changes instead
	        // of keeping old fragments.
	        return POSITION_NONE;
	    }

	    @Override
	    public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	    }
	}
}
