/*
 * Maps a click in the home screen's overflow menu to a HomeActivity action by the clicked item's
 * numeric id: 0 adds an account, 1 opens settings, 2 composes, 3 subscribes, and any other id does
 * nothing.
 */
package com.eldaren.email.ui.list;

import com.eldaren.email.widget.CustomOverflowMenu;

class HomeActivity$CustomCallback implements CustomOverflowMenu.OnOverflowItemClickListener {
	final HomeActivity activity;
	
	HomeActivity$CustomCallback(HomeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onOverflowItemClick(CustomOverflowMenu.ActionMenu menu, int position) {
		switch(menu.id) {
		case 0:
			activity.openAccountSetup();
			break;
		case 1:
			activity.openSettings();
			break;
		case 2:
			activity.openCompose();
			break;
		case 3:
			activity.openSubscribe();
			break;
		}
		return;
	}
}
