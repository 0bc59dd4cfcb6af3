/*
 * Finds installed web browsers by asking which activities handle a plain http view Intent. It
 * keeps only those whose filters accept both http and https for any host, and records each one's
 * signing certificates in a SignedPackageInfo. A browser that also exposes a Custom Tabs service
 * gets an extra entry flagged preferred. findPreferredBrowser returns the first such entry in the
 * package manager's order, or null when none qualifies.
 */
package com.eldaren.email.ui.setup.oauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class BrowserLookup {
    /**
     * A generic web link, used only to ask which activities can open http URLs.
     */
    private static final Intent VIEW_INTENT = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.example.com"));
    @SuppressLint("PackageManagerGetSignatures")
    static SignedPackageInfo findPreferredBrowser(Context context) {
        List<SignedPackageInfo> browsers = listBrowsers(context);

        for (SignedPackageInfo browser : browsers) {
            if (browser.preferred) {
                return browser;
            }
        }

        return null;
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static List<SignedPackageInfo> listBrowsers(Context context) {
        PackageManager pm = context.getPackageManager();
        List<SignedPackageInfo> packageNames = new ArrayList<>();

        // From Android M on, MATCH_ALL lists every matching activity and not only default ones.
        // GET_RESOLVED_FILTER fills in info.filter, which isBrowser reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL | PackageManager.GET_RESOLVED_FILTER : PackageManager.GET_RESOLVED_FILTER;
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(VIEW_INTENT, flags);
        for (ResolveInfo info : resolvedActivityList) {
            if (!isBrowser(info)) {
                continue;
            }

            PackageInfo androidInfo;
            try {
                androidInfo = pm.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // A Custom Tabs capable browser is added twice, once as preferred and once not, so the
            // list holds a non-preferred entry for each accepted browser.
            if (supportsCustomTabs(pm, info.activityInfo.packageName)) {
                packageNames.add(new SignedPackageInfo(androidInfo, true));
            }
            packageNames.add(new SignedPackageInfo(androidInfo, false));
        }

        return packageNames;
    }

    private static boolean isBrowser(ResolveInfo resolveInfo) {
        // A filter that names authorities serves particular hosts rather than any web page, so it
        // is rejected, as are filters lacking the VIEW action, the BROWSABLE category or any
        // scheme.
        if (!resolveInfo.filter.hasAction(Intent.ACTION_VIEW)
                || !resolveInfo.filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                || resolveInfo.filter.schemesIterator() == null
                || resolveInfo.filter.authoritiesIterator() != null) {
            return false;
        }

        // A web browser filters on both the http and https schemes.
        boolean handlesHttp = false;
        boolean handlesHttps = false;

        Iterator<String> schemeIter = resolveInfo.filter.schemesIterator();
        while (schemeIter.hasNext()) {
            String scheme = schemeIter.next();
            handlesHttp |= "http".equals(scheme);
            handlesHttps |= "https".equals(scheme);

            // Returns as soon as both schemes have been seen, so a filter that lists only https
            // ends up returning false.
            if (handlesHttp && handlesHttps) {
                return true;
            }
        }

        return false;
    }

    private static boolean supportsCustomTabs(PackageManager pm, String packageName) {
        Intent intent = new Intent();
        intent.setAction(KEY_SERVICE_ACTION);
        intent.setPackage(packageName);

        // A package counts as supporting Custom Tabs when one of its services answers the Custom
        // Tabs service action.
        return pm.resolveService(intent, 0) != null;
    }

    private static final String KEY_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";
}
