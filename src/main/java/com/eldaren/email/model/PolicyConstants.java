/*
 * Declares an empty public class with no fields or methods.
 */
package com.eldaren.email.model;

public class PolicyConstants {
}
