package com.eldaren.email.platform.policy;

/**
 * Policy support object that PolicyUtility holds beside its policy manager.
 */
public interface IPolicySupport {
}
