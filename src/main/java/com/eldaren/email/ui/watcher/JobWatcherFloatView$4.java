/*
 * Handles multi-select on the job list. Checked rows are collected into a set, and the context
 * menu's stop item stops every job in that set.
 */
package com.eldaren.email.ui.watcher;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.eldaren.email.R;
import com.eldaren.email.api.job.Job;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class JobWatcherFloatView$4 implements AbsListView.MultiChoiceModeListener {
    /**
     * Holds the Job objects themselves, not positions, so the selection survives the list being
     * reordered or rebuilt.
     */
    Set<Job> selectedJobs = new HashSet();
    final JobWatcherFloatView outer;

    JobWatcherFloatView$4(JobWatcherFloatView floatView) {
        this.outer = floatView;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Looks up the job through the adapter, so the position is in the filtered list, not in
        // the history.
        Job job = (Job)this.outer.adapter.getItem(position);
        if(checked) {
            this.selectedJobs.add(job);
        } else {
            this.selectedJobs.remove(job);
        }

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.eldaren_job_watcher_context, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the stop item acts on jobs. Any other item still clears the selection and ends the
        // mode.
        if(item.getItemId() == R.id.stop) {
            Iterator iterator = this.selectedJobs.iterator();

            while(iterator.hasNext()) {
                Job job = (Job)iterator.next();
                job.stop();
            }
        }

        this.selectedJobs.clear();
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Also clears here, because the mode can end without any menu item being clicked.
        this.selectedJobs.clear();
    }
}
