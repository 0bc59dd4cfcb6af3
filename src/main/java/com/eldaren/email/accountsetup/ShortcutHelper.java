/*
 * Adds a launcher shortcut to the Welcome screen at most once per install, as tracked by the
 * AppSettings shortcut-added flag. It resolves the default home app's package and skips the listed
 * launchers. Otherwise it sends the legacy INSTALL_SHORTCUT broadcast, carrying the label and the
 * app icon.
 */
package com.eldaren.email.accountsetup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.Welcome;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ShortcutHelper {
    // Launchers for which no shortcut is created.
    private static final Set<String> LAUNCHER_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.miui.home",
            "com.huawei.android.launcher",
            "com.lenovo.launcher",
            "com.meizu.flyme.launcher"));

    public static void createShortcut(Context context, String label) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(label);
        if (AppSettings.getInstance().isShortcutAdded()) {
            return;
        }
        // The flag is set before the launcher check, so a skipped launcher also counts as done and
        // no later call retries.
        AppSettings.getInstance().setShortcutAdded(true);
        String packageName = getDefaultLauncherPackage(context);
        // An empty package name, meaning no default launcher was found, is never in the set, so
        // the shortcut is still broadcast.
        if (LAUNCHER_PACKAGES.contains(packageName)) {
            Logger2.info("Shortcut", "Do not create shortcut, package name: %s", packageName);
            return;
        }
        Logger2.info("Shortcut", "Create shortcut, package name: %s", packageName);

        Intent shortcutIntent = new Intent(context, Welcome.class);
        shortcutIntent.setAction("android.intent.action.MAIN");
        shortcutIntent.addCategory("android.intent.category.LAUNCHER");

        Intent intent = new Intent();
        // Asks the launcher not to add a second copy if one already exists.
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        Parcelable iconRes = Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher_email);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(intent);
    }

    /**
     * Returns the package of the activity that handles the HOME intent, or "" when none resolves.
     */
    private static String getDefaultLauncherPackage(Context context) {
        String packageName = "";
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (null != resolveInfo && null != resolveInfo.activityInfo) {
            packageName = resolveInfo.activityInfo.packageName;
            // With no default home app chosen, the platform resolves to its chooser in the
            // "android" package, which is treated as unknown.
            if (packageName.equals("android")) {
                packageName = "";
            }
        }

        return packageName;
    }
}
