/*
 * Presents the start menu and sends the user to the game, settings or scores screen; each is
 * launched with FLAG_ACTIVITY_CLEAR_TOP while this activity finishes itself. Starting the game
 * puts a GameManager value under B_KEY_GAME, which tells the game screen whether to begin a new
 * game or resume one. The scores and resume buttons are swapped in for their disabled counterparts
 * only when stored data supports them. The scores button depends on a database count that runs
 * through the handler after onCreate has returned. The resume button is checked on every onResume
 * against the saved game state in shared preferences.
 */
package com.jallenix.taquin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class StartActivity extends Activity {

	/**
	 * Created with the activity on the main thread, so work posted to it runs there after the
	 * current lifecycle call has returned.
	 */
	Handler handler = new Handler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		LinearLayout btn_new_game = (LinearLayout) findViewById(R.id.btn_new_game);
		// Launches a new game and finishes this menu, so pressing Back from the game does not come
		// back to it.
		btn_new_game.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		        Intent intent = new Intent(getApplicationContext(), Taquin.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.putExtra(GameManager.B_KEY_GAME, GameManager.B_VALUE_NEW_GAME);
		        startActivity(intent);
		        finish();
		        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
	    	}
		});
		
		LinearLayout btn_settings_game = (LinearLayout) findViewById(R.id.btn_settings);
		btn_settings_game.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(getApplicationContext(),
						SettingsActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        overridePendingTransition(R.anim.anim_activity_back_in, R.anim.anim_activity_back_out);
		        finish();
	    	}
		});
		
		LinearLayout btn_scores_game = (LinearLayout) findViewById(R.id.btn_scores);
		btn_scores_game.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(getApplicationContext(),
						ScoresActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        overridePendingTransition(R.anim.anim_activity_back_in, R.anim.anim_activity_back_out);
		        finish();
	    	}
		});
		
        // Only landscape hides the status bar; portrait keeps the normal window.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {      
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		
		// Runs the score check below on a later main-thread turn instead of inside onCreate.
		handler.post(runnable);

	}

    /**
     * With at least one stored score, hides the disabled placeholder, shows the real scores button
     * and gives it the same listener onCreate already set; with zero scores the layout is left as
     * it is.
     */
    Runnable runnable = new Runnable() 
    { 
        public void run() { 
			ScoresDatabase db = new ScoresDatabase(getApplication());
			int count = db.getCountScore();
	
			if(count > 0){
				LinearLayout btn_scores_game = (LinearLayout) findViewById(R.id.btn_scores);
				findViewById(R.id.btn_scores_disabled).setVisibility(View.GONE);
				btn_scores_game.setVisibility(View.VISIBLE);
		
				btn_scores_game.setOnClickListener(new OnClickListener(){
				    @Override
				    public void onClick(View v) {
				    	Intent intent = new Intent(getApplicationContext(),
								ScoresActivity.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				        overridePendingTransition(R.anim.anim_activity_back_in, R.anim.anim_activity_back_out);
				        finish();
			    	}
				});
			}
        
        } 
    }; 
    
	@Override
    protected void onResume(){
   		super.onResume();
   		final ActionBar ab = getActionBar();
    
        ab.setIcon(R.drawable.taquin_icon_inv);
    	ab.setDisplayHomeAsUpEnabled(false);
    	
   		LinearLayout btn_resume_game = (LinearLayout) findViewById(R.id.btn_resume_game);
        // Read on each resume rather than in onCreate, so state that changed while this screen was
        // away is picked up.
        SharedPreferences sharedPref = getSharedPreferences(GameManager.SHAREDPREFERENCES, Context.MODE_PRIVATE);
        
        String stateGame = sharedPref.getString(GameManager.SP_STATE_GAME,
                GameManager.STATE_GAME_DEFAULT);
                		
		// A non-empty saved state means a game can be resumed, and the intent asks the game screen
		// to resume rather than start over.
		if(!stateGame.equals("")){
			findViewById(R.id.btn_resume_game_disabled).setVisibility(View.GONE);
			btn_resume_game.setVisibility(View.VISIBLE);
			
			btn_resume_game.setOnClickListener(new OnClickListener(){
			    @Override
			    public void onClick(View v) {
			        Intent intent = new Intent(getApplicationContext(), Taquin.class);
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.putExtra(GameManager.B_KEY_GAME, GameManager.B_VALUE_RESUME_GAME);
			        startActivity(intent);
			        finish();
			        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
		    	}
			});
		}else{
	        // Without saved state, resume is still offered when progressive-level mode is on and
	        // the last game was marked finished.
	        boolean progressiveLevel = sharedPref.getBoolean(GameManager.SP_PROGRESSIVE_LEVEL,
	                GameManager.PROGRESSIVE_LEVEL_DEFAULT);
	        boolean gameWasFinished = sharedPref.getBoolean(GameManager.SP_GAME_IS_FINISHED,
	                GameManager.GAME_IS_FINISHED_DEFAULT);
	        
	        // The empty-state test always holds in this branch, so the two flags decide.
	        if(stateGame.equals("") && progressiveLevel && gameWasFinished){
				findViewById(R.id.btn_resume_game_disabled).setVisibility(View.GONE);
				btn_resume_game.setVisibility(View.VISIBLE);
				
				btn_resume_game.setOnClickListener(new OnClickListener(){
				    @Override
				    public void onClick(View v) {
				        Intent intent = new Intent(getApplicationContext(), Taquin.class);
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        intent.putExtra(GameManager.B_KEY_GAME, GameManager.B_VALUE_RESUME_GAME);
				        startActivity(intent);
				        finish();
				        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_out);
			    	}
				});
			}
		}
    }

	
	@Override
	public void onBackPressed() {  
		finish();
		return;
	}
}
