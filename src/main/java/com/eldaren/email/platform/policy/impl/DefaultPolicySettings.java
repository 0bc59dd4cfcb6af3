package com.eldaren.email.platform.policy.impl;

import com.eldaren.email.platform.policy.PolicySettings;

/**
 * The settings PolicyManager starts with.
 */
public class DefaultPolicySettings implements PolicySettings {
}
