/*
 * An empty class that declares no fields, constants or methods.
 */
package com.eldaren.email.ui;

public class UmengConstants {
}
