/*
 * Toggles the overlay's alarm icon and shows or hides the job panel to match.
 */
package com.eldaren.email.ui.watcher;

import android.view.View;

class JobWatcher$1 implements View.OnClickListener {
    final JobWatcher outer;

    JobWatcher$1(JobWatcher watcher) {
        outer = watcher;
    }

    @Override
    public void onClick(View view) {
        // Flips the icon's activated state first, and the panel's visibility then reads the new
        // state, so an activated icon means a visible panel.
        outer.imageView.setActivated(!outer.imageView.isActivated());
        outer.floatView.setVisibility(outer.imageView.isActivated()?View.VISIBLE:View.GONE);
    }
}
