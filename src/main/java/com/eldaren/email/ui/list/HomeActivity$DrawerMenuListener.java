/*
 * Keeps the account and mailbox picked in the drawer until the drawer has finished closing, then
 * asks HomeActivity to switch to them.
 */
package com.eldaren.email.ui.list;

import android.view.View;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.ui.list.drawer.EmailDrawer;

class HomeActivity$DrawerMenuListener implements EmailDrawer.DrawerCloseThrottle {
	final HomeActivity activity;
	private IMailbox mailbox;;
	private IAccount account;
	
	public HomeActivity$DrawerMenuListener(HomeActivity activity, IAccount accout, IMailbox mailbox) {
		super();
		this.activity = activity;
		this.mailbox = mailbox;
		this.account = accout;
	}
	
	@Override
	public void onDrawerClosed(View view) {
		// Only the mailbox is compared, through equals, so picking the mailbox already on screen
		// causes no reload.
		if(!mailbox.equals(activity.getMailbox())) {
			activity.switchAccountMailbox(account, mailbox);
		}
	}
}
