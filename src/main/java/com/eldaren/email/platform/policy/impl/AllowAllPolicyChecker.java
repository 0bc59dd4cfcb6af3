/*
 * Policy checker that reports itself enabled and allows every account and folder, ignoring both
 * arguments.
 */
package com.eldaren.email.platform.policy.impl;

import com.eldaren.email.platform.policy.PolicyChecker;
import com.eldaren.email.sync.model.Account2;
import com.eldaren.email.sync.model.Folder;

public class AllowAllPolicyChecker implements PolicyChecker {
	@Override
	public boolean isAllowed(Account2 account, Folder folder){
		return true;
	}

	@Override
    public boolean isEnabled() {
		return true;
	}
}
