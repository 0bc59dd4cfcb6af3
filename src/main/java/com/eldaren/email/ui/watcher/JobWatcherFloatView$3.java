/*
 * Listens on the type spinner.
 */
package com.eldaren.email.ui.watcher;

import android.view.View;
import android.widget.AdapterView;

class JobWatcherFloatView$3 implements AdapterView.OnItemSelectedListener {
    final JobWatcherFloatView outer;

    JobWatcherFloatView$3(JobWatcherFloatView floatView) {
        this.outer = floatView;
    }

    /**
     * Both callbacks return at once, so choosing a type leaves the class filter unchanged.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
