/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.eldaren.email.app;

public class AccountManagerTypes {
}
