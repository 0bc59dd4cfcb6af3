/*
 * Decides whether an account and folder pass policy, and whether policy is enabled.
 */
package com.eldaren.email.platform.policy;

import com.eldaren.email.sync.model.Account2;
import com.eldaren.email.sync.model.Folder;

public interface PolicyChecker {
	boolean isAllowed(Account2 account, Folder folder);

	boolean isEnabled();
}
