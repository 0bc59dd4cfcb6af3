/*
 * Declares a class with no members.
 */
package com.eldaren.email.model;

public class HostAuthConstants {
}
