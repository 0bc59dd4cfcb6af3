/*
 * No-op IGoogleContactHelper: downloaded entries and upload results are discarded, and both
 * local-change queries return fresh GoogleContactsLocalChanges objects. A download or upload round
 * therefore stores nothing and leaves no pending group or contact changes for the next round.
 */
package com.eldaren.email.platform.contact.impl;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsLocalChanges;
import com.eldaren.email.api.model.contact.GoogleContactsSyncResult;
import com.eldaren.email.platform.contact.IGoogleContactHelper;

import java.util.List;

public class DummyGoogleContactHelper implements IGoogleContactHelper {
	/**
	 * All four lists are ignored, so added, modified and deleted entries and the feed leave no
	 * trace; calling this has no effect on later getLocal*Changes results.
	 */
	@Override
	public void commitDownloadResult(List<GoogleContactsEntry> added, List<GoogleContactsEntry> modified,
	                               List<GoogleContactsEntry> deleted, List<GoogleContactsEntry> feed) {

	}

	@Override
	public GoogleContactsLocalChanges getLocalGroupChanges() {
		// A new object on each call, so getLocalGroupChanges and getLocalContactChanges never return the
		// same instance.
		return new GoogleContactsLocalChanges();
	}

	@Override
	public GoogleContactsLocalChanges getLocalContactChanges() {
		// Like getLocalGroupChanges, a fresh object on each call, so state set on one result never
		// shows up in a later one.
		return new GoogleContactsLocalChanges();
	}

	@Override
	public void commitUploadGroupResult(GoogleContactsLocalChanges changes, GoogleContactsSyncResult result) {

	}

	@Override
	public void commitUploadContactResult(GoogleContactsLocalChanges changes, GoogleContactsSyncResult result) {

	}
}
