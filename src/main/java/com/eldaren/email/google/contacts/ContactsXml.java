/*
 * Empty class in the contacts package, with no fields or methods.
 */
package com.eldaren.email.google.contacts;

public class ContactsXml {
}
