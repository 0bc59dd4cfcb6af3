/*
 * Empty handler class with no members or behavior of its own.
 */
package com.eldaren.email.api.job;

public class SimpleJobHandler {
}
