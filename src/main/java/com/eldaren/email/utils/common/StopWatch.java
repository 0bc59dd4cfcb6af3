/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.eldaren.email.utils.common;

public class StopWatch {
}
