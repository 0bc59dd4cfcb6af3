/*
 * Lazily creates one shared instance, wired to DummyPolicyManager and DummyPolicySupport. The
 * constructor is private and the fields are never reassigned, so isCompliant and isActive always
 * forward to the dummy manager. getInstance is synchronized, so concurrent first calls still
 * create only one instance.
 */
package com.eldaren.email.platform.policy;

import com.eldaren.email.api.model.IPolicy;
import com.eldaren.email.platform.policy.impl.DummyPolicyManager;
import com.eldaren.email.platform.policy.impl.DummyPolicySupport;

public class PolicyUtility {
    private static PolicyUtility instance = null;

    private IPolicyManager policyManager;
    private IPolicySupport policySupport;

    public synchronized static PolicyUtility getInstance() {
        if (instance == null) {
            instance = new PolicyUtility(new DummyPolicyManager(), new DummyPolicySupport());
        }
        return instance;
    }

    private PolicyUtility(IPolicyManager policyManager, IPolicySupport policySupport) {
        this.policyManager = policyManager;
        this.policySupport = policySupport;
    }

    public boolean isCompliant(IPolicy policy) {
        return policyManager.isCompliant(policy);
    }

    public boolean isActive() {
        return policyManager.isActive();
    }

    public IPolicySupport getPolicySupport() {
        return policySupport;
    }
}
