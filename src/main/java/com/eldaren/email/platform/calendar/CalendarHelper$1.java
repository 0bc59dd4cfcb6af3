/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.eldaren.email.platform.calendar;

class CalendarHelper$1 {

}
