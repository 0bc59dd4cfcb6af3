package com.eldaren.email.platform.contact.impl;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsLocalChanges;
import com.eldaren.email.api.model.contact.GoogleContactsSyncResult;
import com.eldaren.email.platform.contact.IGoogleContactHelper;

import java.util.List;

/**
 * No-op Google contacts helper. Incoming changes, feeds and sync results are discarded.
 */
public class DummyGoogleContactHelper implements IGoogleContactHelper {
	@Override
	public void applyGoogleChanges(List<GoogleContactsEntry> added, List<GoogleContactsEntry> modified,
	                               List<GoogleContactsEntry> deleted, List<GoogleContactsEntry> feed) {

	}

	@Override
	public GoogleContactsLocalChanges getLocalChanges() {
		// A new object on each call, so getLocalChanges and getPendingChanges never return the
		// same instance.
		return new GoogleContactsLocalChanges();
	}

	@Override
	public GoogleContactsLocalChanges getPendingChanges() {
		return new GoogleContactsLocalChanges();
	}

	@Override
	public void applyResult(GoogleContactsLocalChanges changes, GoogleContactsSyncResult result) {

	}

	@Override
	public void commitResult(GoogleContactsLocalChanges changes, GoogleContactsSyncResult result) {

	}
}
