/*
 * Shows one level's scores as a list page. The level arrives in the fragment arguments under
 * "level". onActivityCreated sets the title, starts AsyncScores to load that level's scores off
 * the UI thread, and shows the return button when the host intent carries SP_SHOW_RETURN_BTN. When
 * loading ends, ScoresAdpater fills each row with rank, date, time, move counter and points,
 * coloring rows by parity and setting the last score apart.
 */
package com.jallenix.taquin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ScoreFragment extends Fragment {
	
	ListView mListView;
	TextView mTitle;
	LinearLayout mBtnReturnGame;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.score_fragment, container, false);
		mListView = (ListView)view.findViewById(R.id.listScores);
		mTitle = (TextView)view.findViewById(R.id.levelTitle);
		mBtnReturnGame = (LinearLayout)view.findViewById(R.id.btn_return);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "level" argument is required; ScoresActivity's pager adapter puts it on every page
		// it creates.
		int level = getArguments().getInt("level");
		mTitle.setText(getResources().getString(R.string.score_level) + " " + level);
		// Get all scores from level
		AsyncScores asyncScores = new AsyncScores();
		// The level reaches doInBackground as its first parameter.
		asyncScores.execute(level);
		
		// Show return to game btn
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			// ScoresActivity sets this extra on its own intent when it was opened with extras,
			// that is, from a game.
			boolean showBtnReturn = bundle.getBoolean(GameManager.SP_SHOW_RETURN_BTN);
			if (showBtnReturn) {
				mBtnReturnGame.setVisibility(View.VISIBLE);
				
				mBtnReturnGame.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						returnToGame();
					}
				});
			}
		}
	}
	
	private void returnToGame() {
		Activity activity = getActivity();
		// Only a ScoresActivity host can go back to the game; with any other host the tap does
		// nothing.
		if (activity instanceof ScoresActivity) {
			((ScoresActivity)activity).returnToGame();
		}
	}
	
	// BGTASK GET ALL SCORES BY LEVEL
	private class AsyncScores extends AsyncTask<Integer, Void, List<Score>> {
		
		private ScoresDatabase scoresDatabase;
		
		private AsyncScores() {
			// Created when the task is constructed in onActivityCreated, where the fragment's
			// activity is available.
			scoresDatabase = new ScoresDatabase(getActivity());
		}
		
		@Override
		protected void onPostExecute(List<Score> result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the adapter can be set here, unless the
			// fragment was removed while the scores loaded.
			if (isAdded())
				mListView.setAdapter(new ScoresAdpater(result));
		}

		@Override
		protected List<Score> doInBackground(Integer... params) {
			// Get level
			int level = params[0];
			// Get all scores for the specified level
			List<Score> scores = scoresDatabase.getAllScoresByLevel(level);
			// Runs on a worker thread; the list is handed to onPostExecute.
			return scores;
		}
	}
	
	// ------------------------------------------------------
	// Private class
	// ------------------------------------------------------
	
	private class ScoresAdpater extends BaseAdapter {
		List<Score> mScores;
		/**
		 * Index 0 colors even positions, index 1 odd positions, and index 2 the row flagged as the
		 * last score.
		 */
		int[] mBackgrounColor = {
			getResources().getColor(R.color.score_odd),
			getResources().getColor(R.color.score_even),
			getResources().getColor(R.color.purple20)	
		};

		private ScoresAdpater(List<Score> scores) {
			this.mScores = scores;
		}
		
		@Override
		public int getCount() {
			return mScores.size();
		}

		@Override
		public Object getItem(int position) {
			return mScores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder {
			LinearLayout wrapperScores;
			TextView id;
			TextView points;
			TextView created;
			TextView counter;
			TextView timer;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.score_row, null);
				
				holder.wrapperScores = (LinearLayout)convertView.findViewById(R.id.wrapperScores);
				holder.id = (TextView)convertView.findViewById(R.id.id);
				holder.created = (TextView)convertView.findViewById(R.id.created);
				holder.timer = (TextView)convertView.findViewById(R.id.timer);
				holder.counter = (TextView)convertView.findViewById(R.id.counter);
				holder.points = (TextView)convertView.findViewById(R.id.points);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Score score = mScores.get(position);
			
			// The rank shown is the position plus one, so the first row reads "1".
			holder.id.setText(position + 1 + "");
			holder.created.setText(score.getDate());
			// The timer string carries a small tag, so it is parsed as HTML before display.
			holder.timer.setText(Html.fromHtml(score.getTimerHtml()));
			holder.counter.setText(score.getCounter() + "");
			holder.points.setText(score.getPoints() + "");
			
			// Put a good bg
			int indexBg = position % 2;
			holder.wrapperScores.setBackgroundColor(mBackgrounColor[indexBg]);
			
			// The last-score color takes precedence over the alternating color; because rows are
			// recycled, each branch sets a background so no stale color remains.
			if (score.isLast()) {
				holder.wrapperScores.setBackgroundColor(mBackgrounColor[2]);
			} else {
				holder.wrapperScores.setBackgroundColor(mBackgrounColor[indexBg]);
			}
			
			
			return convertView;
		}
	}
}
