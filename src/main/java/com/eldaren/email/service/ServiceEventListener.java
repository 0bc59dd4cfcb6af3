/*
 * Listens for two event types. A contact change refreshes the cached contact names, and an account
 * email change renames the matching system account.
 */
package com.eldaren.email.service;

import com.eldaren.email.accountsetup.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.ContactNames;
import com.eldaren.email.event.AccountEmailChangedEvent;
import com.eldaren.email.event.Event;
import com.eldaren.email.event.EventFilter;
import com.eldaren.email.event.EventListener;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;

public class ServiceEventListener implements EventListener {
	private EventFilter filter;
	
	@Override
	public void onEvent(Event event) {
		// Any other event type that reaches onEvent is ignored.
		switch(event.getType()) {
		case CONTACT_CHANGE:
			refreshContacts();
			break;
		case ACCOUNT_EMAIL_CHANGED:
			onAccountEmailChanged((AccountEmailChangedEvent)event);
			break;
		}
	}

	@Override
	public EventFilter getFilter() {
		// Built once on first request and reused; only these two types pass it.
		if(filter == null) {
			filter = new EventFilter();
			filter.addType(Event.EventType.CONTACT_CHANGE);
			filter.addType(Event.EventType.ACCOUNT_EMAIL_CHANGED);
		}
		
		return filter;
	}

	private void refreshContacts() {
		ContactNames.refreshCache();
	}
	
	private void onAccountEmailChanged(AccountEmailChangedEvent event) {
		Folder folder = null;
		try {
			// If no account has the old address, folder stays null and renameAccount is still
			// called with null.
			folder = MailStore.getInstance().findAccount(event.oldEmail);
		} catch (EntityException e) {}
		AccountHelper.renameAccount(AppRuntime.getContext(), folder, event.oldEmail, event.newEmail);
	}
}
