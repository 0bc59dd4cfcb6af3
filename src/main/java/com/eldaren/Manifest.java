package com.eldaren;

/**
 * Empty holder class that declares no fields or methods.
 */
public final class Manifest {
}
