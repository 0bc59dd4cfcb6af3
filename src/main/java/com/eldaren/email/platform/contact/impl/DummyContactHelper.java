/*
 * No-op IContactHelper: server changes and up-sync results are dropped, and local changes always
 * come back as a freshly built ContactLocalChange, so each sync round finds nothing to send.
 */
package com.eldaren.email.platform.contact.impl;

import com.eldaren.email.api.model.contact.ContactLocalChange;
import com.eldaren.email.api.model.contact.EasContact;
import com.eldaren.email.platform.contact.IContactHelper;

import java.util.List;

public class DummyContactHelper implements IContactHelper {
	@Override
	public void applyServerChanges(List<EasContact> added, List<EasContact> changed, List<String> deleted, boolean eof) {

	}

	@Override
	public ContactLocalChange getLocalChanges(Long lastSyncTimestamp) {
		// A new object per call, so callers never share or see each other's edits to the returned
		// change set.
		return new ContactLocalChange();
	}

	@Override
	public void onUpSyncResult(IContactHelper.ContactUpSyncResult result) {

	}
}
