package com.eldaren.email.ui.context;

/**
 * Empty marker type that declares no members.
 */
public interface IActivityContext {
}
