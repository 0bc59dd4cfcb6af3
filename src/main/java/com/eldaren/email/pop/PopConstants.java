/*
 * Empty holder class that declares no constants or methods.
 */
package com.eldaren.email.pop;

public class PopConstants {
}
