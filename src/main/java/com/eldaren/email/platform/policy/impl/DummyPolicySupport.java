package com.eldaren.email.platform.policy.impl;

import com.eldaren.email.platform.policy.IPolicySupport;

/**
 * The policy support PolicyUtility starts with, beside DummyPolicyManager.
 */
public class DummyPolicySupport implements IPolicySupport {
}
