/*
 * No-op IContactManager that hands out no-op contact helpers and ignores account removal and
 * reset, so no per-account contact state is ever created or cleared.
 */
package com.eldaren.email.platform.contact.impl;

import com.eldaren.email.platform.contact.IContactHelper;
import com.eldaren.email.platform.contact.IContactManager;
import com.eldaren.email.platform.contact.IGoogleContactHelper;

public class DummyContactManager implements IContactManager {
	@Override
	public IContactHelper getContactHelper(String accountId) {
		// The accountId is ignored and a new helper is built on every call; nothing is cached per
		// account, and two calls for one account return different instances.
		return new DummyContactHelper();
	}

	@Override
	public IGoogleContactHelper getGoogleContactHelper(String accountId) {
		return new DummyGoogleContactHelper();
	}

	@Override
	public void onAccountRemoved(String accountId) {

	}

	@Override
	public void onAccountReset(String accountId) {

	}
}
