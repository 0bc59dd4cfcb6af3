/*
 * Starts EldarenService for any broadcast it receives; the action is only logged, never checked.
 */
package com.eldaren.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldaren.email.log.Logger2;

public class EldarenServiceBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Logger2.DEBUG) {
			Logger2.debug("EldarenService", "onReceive intent action:%s", intent.getAction());
		}		
		// start throws a RuntimeException if the app runtime has no context.
		EldarenService.start();
	}
}
