/*
 * Holds a current/total pair and turns it into a clamped percentage or "current/total" text;
 * setProgress logs a current above total but still stores it.
 */
package com.eldaren.email.helper;

import com.eldaren.email.log.Logger2;

public class ProgressCounter
{
	private long current;
	private long total;
	public ProgressCounter(long current, long total)
	{
		setProgress(current, total);
	}

	public long getCurrent()
	{
		return current;
	}

	public long getTotal()
	{
		return total;
	}

	public int getPercent()
	{
		// Avoid dividing by a non-positive total
		final long denominator = total <= 0 ? 1 : total;
		// For example, 30/40 gives 75; 50/40 would be 125 and is clamped to 100; a negative
		// current is clamped to 0.
		return Math.max(0, Math.min(100, (int)(current / (float)denominator * 100)));
	}

	public void setProgress(long current, long total)
	{
		if (current > total)
		{
			Logger2.logFormat("JadeMail", "Invalid progress %d/%d", current, total);
		}

		this.current = current;

		this.total = total;
	}

	public String toFraction()
	{
		return current + "/" + total;
	}

	@Override
	public String toString()
	{
		return super.toString() + toFraction();
	}
}
