/*
 * Holds one finished game's record: when it was created, elapsed time, move counter, level,
 * points, and flags marking it as the last or best score. getTimerHtml and getDate turn the two
 * stored millisecond values into display strings for a score list.
 */
package com.jallenix.taquin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Score {
	
	private int id;
	/**
	 * Creation time in milliseconds, turned into a Date in getDate.
	 */
	private long created;
	/**
	 * Elapsed time in milliseconds, formatted by getTimerHtml.
	 */
	private long timer;
	private int counter;
	private int level;
	private int points;
	private boolean isLast;
	private boolean isBest;
	
	public Score() {}
	
	public Score(long created, long timer, int counter, int level, int points) {
		this.created = created;
		this.timer = timer;
		this.counter = counter;
		this.level = level;
		this.points = points;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getTimer() {
		return timer;
	}
	
	public String getTimerHtml() {
		long millis = timer;

		// Hours stay whole, while minutes and seconds are reduced modulo 60 and zero-padded, and
		// only the tenths digit of the milliseconds is kept. For example, 3723456 ms gives
		// "01:02:03<small>4</small>", and 65432 ms, whose hours pad to "00", drops the hours and
		// gives "01:05<small>4</small>".
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
		long mms = millis % 1000;

		String sHours = (hours < 10) ? "0" + hours : (hours + "");
		String sMinutes = ((minutes % 60) < 10) ? "0" + (minutes % 60) : ((minutes % 60) + "");
		String sSeconds = ((seconds % 60) < 10) ? "0" + (seconds % 60) : ((seconds % 60) + "");
		String sMms = (mms / 100) + "";
		
		return (sHours.equals("00")) ? sMinutes + ":" + sSeconds + "<small>" + sMms + "</small>" : sHours + ":" + sMinutes + ":" + sSeconds + "<small>" + sMms + "</small>" ;
	}

	public void setTimer(long timer) {
		this.timer = timer;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

	public boolean isBest() {
		return isBest;
	}

	public void setBest(boolean isBest) {
		this.isBest = isBest;
	}
	
	public String getDate() {
		Locale locale = Locale.getDefault();
		// Format Date
		Date date = new Date(created);
		// Get Time
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// The time of day is always 24-hour HH:mm, while the date part follows the default
		// locale's short format.
		String simpleTime = sdf.format(date);
		// Get Date
		String simpleDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale).format(date);
		return simpleDate + " " + simpleTime;
	}
}
