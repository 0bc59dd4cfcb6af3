/*
 * Holds only an empty nested permission class, with no fields or methods.
 */
package com.eldaren;

public final class Manifest {
    public static final class permission {
    }
}
