/*
 * Opens links and the calendar from the app. mailto links go to compose and other links to any
 * activity that can view them. A toast is shown when nothing can handle the intent.
 */
package com.eldaren.email.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ToastManager;

import java.util.List;
import java.util.Locale;

public final class IntentLauncher {
  public static boolean openLink(Context context, String href, long accountId) {
    boolean opened = false;
    // The prefix test ignores case, so "MAILTO:" also opens compose with the given account id.
    if (href != null && href.toLowerCase(Locale.US).startsWith("mailto:")) {
      ComposeLauncher.startMailtoCompose(context, href, accountId);
      opened = true;
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.putExtra("com.android.browser.application_id", context.getPackageName());
      intent.setFlags(0x80000);

      PackageManager pm = context.getPackageManager();
      // The intent is resolved first, so startActivity is only tried when some activity can handle
      // it. A SecurityException from the launch is logged. Both failures leave opened false, which
      // shows the no-browser toast and is returned.
      List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
      if (list.size() > 0) {
        try {
          context.startActivity(intent);
          opened = true;
        } catch (SecurityException e) {
          Logger2.error(Logger2.Category.APP, e, e.getMessage());
        }
      }
      if (!opened) {
        ToastManager.show(R.string.no_browser);
      }
    }
    return opened;
  }

  public static void openCalendarAt(Activity activity, long timeMillis) {
    // The time in milliseconds becomes the last path segment of the calendar content URI, and the
    // VIEW extra is set to DAY.
    Uri uri = Uri.parse("content://com.android.calendar/time/" + timeMillis);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    intent.putExtra("VIEW", "DAY");
    intent.setFlags(0x80000);
    if (ViewUtils.hasActivityFor(intent)) {
      activity.startActivity(intent);
    } else {
      ToastManager.show(R.string.open_calendar_at_time_no_activity);
    }
  }
}
