/*
 * Process-wide entry point for policy questions: one lazily built instance forwards the allow and
 * enabled checks to its PolicyChecker and hands out PolicySettings fixed at construction.
 */
package com.eldaren.email.platform.policy;

import com.eldaren.email.sync.model.Account2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.platform.policy.impl.DefaultPolicySettings;
import com.eldaren.email.policy.SecurityPolicy;

public class PolicyManager {
	private static PolicyManager instance = null;
	private PolicySettings settings;
	private PolicyChecker checker;

	/**
	 * Created lazily under the class lock, with the device's security policy as the checker and the
	 * default settings.
	 */
	public static synchronized PolicyManager getInstance(){
		if(instance == null){
			instance = new PolicyManager(SecurityPolicy.getInstance(), new DefaultPolicySettings());
		}

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to build one; both collaborators stay fixed for the
	 * instance's life.
	 */
	private PolicyManager(PolicyChecker checker, PolicySettings settings){
		this.checker = checker;
		this.settings = settings;
	}

	/**
	 * Delegates straight to the checker; the settings play no part in the answer.
	 */
	public boolean checkPolicy(Account2 account, Folder folder){
		return checker.isAllowed(account, folder);
	}

	public boolean isEnabled(){
		return checker.isEnabled();
	}

	public PolicySettings getSettings() {
		return settings;
	}
}
