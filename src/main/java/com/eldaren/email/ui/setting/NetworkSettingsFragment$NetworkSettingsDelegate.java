package com.eldaren.email.ui.setting;

/**
 * Declares no methods. It is the type argument of NetworkSettingsFragment's base class.
 */
public interface NetworkSettingsFragment$NetworkSettingsDelegate {}
