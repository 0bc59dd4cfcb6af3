/*
 * Turns total/current progress into whole percents, capped at 100, and calls onPercentChanged only
 * when the value rises.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.contact.ProgressListener;

public abstract class PercentProgressListener implements ProgressListener {
	private int lastPercent = 0;

	@Override
	public void onProgress(long total, long current) {
		// A total of 0 or less divides by 1.
		int percent = (int) (((float) current / (total > 0 ? total : 1)) * 100);
		percent = Math.min(100, percent);
		if(lastPercent < percent) {
			onPercentChanged(percent);
			lastPercent = percent;
		}
	}
	
	public abstract void onPercentChanged(int percent);
}
