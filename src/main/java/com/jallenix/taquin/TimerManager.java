/*
 * Counts game time in fixed 100 ms ticks on a Handler loop and writes the elapsed time and the
 * move counter into text views or an action bar subtitle. start posts a tick that adds one step to
 * the stored time and reposts itself while the running flag is set, and stop clears the flag and
 * the pending tick. Time is therefore ticks times the step, not wall-clock time, and it can be
 * seeded beforehand through initializeStartValue or setTimerValue. Display flags and the counter
 * are read from static GameManager fields.
 */
package com.jallenix.taquin;

import android.app.ActionBar;
import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class TimerManager {
	
    /**
     * Holds the most recently constructed instance; each constructor overwrites it.
     */
    public static TimerManager sTimemanager;
    private Long mStartValue;
    private Handler mHandler;
    /**
     * Tick period in ms, and also the amount each tick adds to the time.
     */
    private int mDelay = 100;
    private boolean mTimerRunning = false;
    private TextView mTimer, mCounter;
    private ActionBar mAb;
    
	public TimerManager(){
        mAb = null;
        this.mHandler = new Handler();
        sTimemanager = this;
	}

    public TimerManager(TextView timer, TextView counter) {
		super();
        this.mTimer = timer;
        this.mCounter = counter;
        this.mHandler = new Handler();
        sTimemanager = this;
    }
    
    public TimerManager(ActionBar ab) {
        super();
        this.mAb = ab;
        this.mHandler = new Handler();
        sTimemanager = this;
    }
 
    public void initializeStartValue(Long value) {
    	mStartValue = value;
    }
 
    /**
     * Drops all pending ticks and resets the time to zero; the running flag keeps its value.
     */
    public void cancelTimeManager() {
		mHandler.removeCallbacksAndMessages(null);
		mStartValue = 0L;
    }
    
    public void start() {
    	mTimerRunning = true;
    	mHandler.postDelayed(mRunnable, mDelay);
    }
    
    public void stop() {
    	mTimerRunning = false;
    	mHandler.removeCallbacks(mRunnable);
    }
    
    public boolean isRunning(){
    	return mTimerRunning;
    }
    
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
        	try {
                if(mTimerRunning) {
                    updateLabel();
                    mHandler.postDelayed(mRunnable, mDelay);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Hours are not wrapped, minutes and seconds are shown modulo 60, and only the tenths digit of
     * the milliseconds appears. For 3723456 ms: 1 h, 62 min gives 02, 3723 s gives 03 and 456 ms
     * gives 4, so the result is 01:02:03 <small>4</small>.
     */
    private String formatTime(Long ms) {
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        long millis = ms % 1000;
       
        String h = hours < 10 ? "0"+hours : ""+hours;
        String m = ((minutes%60) < 10) ? "0"+(minutes%60) : ""+(minutes%60);
        String s = ((seconds%60) < 10) ? "0"+(seconds%60) : ""+(seconds%60);
        String sMms = ""+(millis/100);

        // Under an hour the hours part is dropped, so 65400 ms gives 01:05 <small>4</small>.
        String result = (h.equals("00")) ? (m+":"+s + " <small>" + sMms +"</small>") : h + ":" + m + ":" + s  + " <small>" + sMms +"</small>";
        
        return result;
    }
    
    public void updateDefaultLabel() {
    	if(GameManager.SHOW_COUNTER && mCounter != null){
    		mCounter.setText(Html.fromHtml(String.valueOf(GameManager.COUNTER)));
    	}
    	
    	if(GameManager.SHOW_TIMER && mTimer != null){
    		mTimer.setText(Html.fromHtml(formatTime(mStartValue)));
    	}
    }
	
    public void setResetLabel(){ 
    	if(GameManager.SHOW_COUNTER && mCounter != null){
    		mCounter.setText(Html.fromHtml("0"));
    	}
    	
    	if(GameManager.SHOW_TIMER && mTimer != null){
    		mTimer.setText(Html.fromHtml("00:00 <small>0</small>"));
    	}
    }
    
    /**
     * Advances the time by one step before drawing; the action bar subtitle is set only when at
     * least one display flag is on.
     */
    private void updateLabel() throws InterruptedException {
    	mStartValue += mDelay;
    	String counter = "";
    	String timer = "";
    	boolean show = false;
    	
    	if(GameManager.SHOW_COUNTER){
    		counter = "<b>"+String.valueOf(GameManager.COUNTER)+"</b>";
    		if(mCounter != null){
    			mCounter.setText(Html.fromHtml(counter));
    		}
    		show = true;
    	}
    	
    	if(GameManager.SHOW_TIMER){
    		timer = formatTime(mStartValue);
    		if(mTimer != null){
    			mTimer.setText(Html.fromHtml(timer));
    		}
    		show = true;
    	}
    	
    	if(mAb != null && show){
    		mAb.setSubtitle(Html.fromHtml(counter+" "+timer));
    	}
    }
    
    /**
     * updateLabel also adds one step, so each reset advances the stored time by 100 ms.
     */
    public void resetLabel(){
    	if(mAb != null){
    		mAb.setSubtitle("");
    	}
    	
		try {
			updateLabel();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public String getTimer() {
    	return formatTime(mStartValue);
    }
    
    public Long getTimerValue() {
    	return (mStartValue != null) ? mStartValue : 0L;
    }
    
    public void setTimerValue(long timerValue) {
    	mStartValue = timerValue;
    }
    
	/**
	 * The score equals 50 times level times 2 to the power level/2, divided by log10 of time in ms
	 * times moves. For level 1, 10000 ms and 10 moves: log10(100000) = 5, giving 70.71 / 5 =
	 * 14.14, which rounds to 14.
	 */
	public int getPoints(int level, int nbCoups){
		float result = 0;
		float logArgument = 0;
		float timeByMoves = mStartValue*nbCoups;
		// A product of 1 or less would give a log of zero or below; 1.1 keeps the divisor
		// positive.
		logArgument =	timeByMoves > 1 ? timeByMoves : 1.1f;
		result = (1 / ((float)(Math.log10(logArgument) / (level * 10 * Math.pow(2, 0.5*level)))))*5;
		return Math.round(result);
	}

}
