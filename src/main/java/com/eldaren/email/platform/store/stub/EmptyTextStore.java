/*
 * String cache that keeps nothing: both getters return null for any id, and both put methods drop
 * the text they are given.
 */
package com.eldaren.email.platform.store.stub;

import com.eldaren.email.platform.database.StringCache2;

public class EmptyTextStore implements StringCache2 {

	@Override
	public String getFirst(final long bodyId) {
		return null;
	}

	@Override
	public void putFirst(final long bodyId, final String text) {
	}

	@Override
	public String getSecond(final long messageId) {
		return null;
	}

	@Override
	public void putSecond(final long messageId, final String snippet) {
	}

}
