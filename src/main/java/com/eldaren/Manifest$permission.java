package com.eldaren;

/**
 * Empty holder class that declares no permission constants.
 */
public final class Manifest$permission {
}
