/*
 * Comparator that clearCache sorts with: a type-0 mailbox ranks before any other, and every other
 * pair compares equal, so the stable Collections.sort keeps their order.
 */
package com.eldaren.email.model;

import java.util.Comparator;

class Account$4 implements Comparator<Mailbox> {
	final Account account;

	Account$4(final Account account) {
		this.account = account;
	}

	// Inbox mailboxes are ordered first.
	@Override
	public int compare(final Mailbox lhs, final Mailbox rhs) {
		return lhs.getType() == 0 ? (rhs.getType() == 0 ? 0 : -1) : rhs.getType() == 0 ? 1 : 0;
	}
}
