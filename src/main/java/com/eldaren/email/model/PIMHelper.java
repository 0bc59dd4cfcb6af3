/*
 * Static helpers that delete or clear calendar events or contacts, or rename a calendar, for the
 * given text. Each call wraps the manager call in a Runnable and passes it to
 * JadeExecutor.execute3 with true. The manager work happens only when that Runnable runs, not
 * inside the helper itself.
 */
package com.eldaren.email.model;

import com.eldaren.email.platform.calendar.CalendarUtility;
import com.eldaren.email.platform.contact.ContactUtility;
import com.eldaren.email.utils.concurrent.JadeExecutor;

public class PIMHelper {
  /**
   * text is final so the anonymous Runnable can read it when it runs.
   */
  public static void deleteCalendarEvents(final String text) {
    JadeExecutor.execute3(new Runnable() {
      @Override
      public void run() {
        CalendarUtility.getInstance().getManager().deleteCalendarEvents(text);
      }
    }, true);
  }

  public static void clearCalendar(final String text) {
    JadeExecutor.execute3(new Runnable() {
      @Override
      public void run() {
        CalendarUtility.getInstance().getManager().clearCalendar(text);
      }
    }, true);
  }

  public static void renameCalendar(final String text, final String text2) {
    JadeExecutor.execute3(new Runnable() {
      @Override
      public void run() {
        // text is passed first and text2 second, in the order the caller gave them.
        CalendarUtility.getInstance().getManager().renameCalendar(text, text2);
      }
    }, true);
  }

  public static void deleteContacts(final String text) {
    JadeExecutor.execute3(new Runnable() {
      @Override
      public void run() {
        ContactUtility.getInstance().getManager().deleteContacts(text);
      }
    }, true);
  }

  public static void clearContacts(final String text) {
    JadeExecutor.execute3(new Runnable() {
      @Override
      public void run() {
        ContactUtility.getInstance().getManager().clearContacts(text);
      }
    }, true);
  }
}
