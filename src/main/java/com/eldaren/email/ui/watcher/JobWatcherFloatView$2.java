/*
 * Applies the status spinner's choice to the shared status filter and rebuilds the list.
 */
package com.eldaren.email.ui.watcher;

import android.view.View;
import android.widget.AdapterView;

class JobWatcherFloatView$2 implements AdapterView.OnItemSelectedListener {
    final JobWatcherFloatView outer;

    JobWatcherFloatView$2(JobWatcherFloatView floatView) {
        this.outer = floatView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes statusValues, which runs parallel to the spinner labels: position 3
        // maps to RUNNING, and position 0 maps to null, meaning all. The check skips the refresh
        // when the spinner reports a status that is already set.
        if(this.outer.statusFilter.getStatus() != JobWatcherFloatView.statusValues[position]) {
            this.outer.statusFilter.setStatus(JobWatcherFloatView.statusValues[position]);
            this.outer.refresh();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
