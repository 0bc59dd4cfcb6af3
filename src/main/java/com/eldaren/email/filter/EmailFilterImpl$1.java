/*
 * Empty class with no fields or methods in this package.
 */
package com.eldaren.email.filter;

class EmailFilterImpl$1 {
}
