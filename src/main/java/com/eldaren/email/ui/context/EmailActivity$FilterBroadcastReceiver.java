/*
 * Broadcast receiver that EmailActivity.registerFilterReceiver registers for the filter update
 * action. It runs the given action only when both the action and the activity's adapter exist. It
 * then appends the activity's class name to the ordered broadcast's result string.
 */
package com.eldaren.email.ui.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class EmailActivity$FilterBroadcastReceiver extends BroadcastReceiver {
    final EmailActivity activity;

    private Runnable filterAction;
    protected EmailActivity$FilterBroadcastReceiver(EmailActivity activity, Runnable filterAction) {
        this.activity = activity;
        this.filterAction = filterAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(this.filterAction != null && activity.getAdapter() != null) {
            this.filterAction.run();
        }

        // Passing true creates an empty result bundle if none exists, so the first receiver's
        // crumb reads "null -> " followed by its class name.
        Bundle results = this.getResultExtras(true);
        results.putString("crumb", results.getString("crumb") + " -> " + activity.getClass().getSimpleName());
    }
}
