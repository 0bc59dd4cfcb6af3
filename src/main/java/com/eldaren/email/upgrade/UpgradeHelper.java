/*
 * Prepares a downloaded copy of this app for installation: it finds the external folder that holds
 * update files, removes stale files from it, checks that a package file has this app's package
 * name and signers, and opens the system installer on a file. formatSize turns a byte count into a
 * short label. All methods are static and share no state. installApk makes no checks of its own,
 * so verification is done separately through verifyApk.
 */
package com.eldaren.email.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.provider.ShareFileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

/**
 * A helper for 9mail upgrade, help to check, verify 9mail apk before generate an install intent
 */

public class UpgradeHelper {
    /**
     * Returns null when the external storage directory is unavailable. Otherwise it returns that
     * directory's absolute path with a "9mail" child appended.
     */
    public static String getStoragePath() {
        File storageDir = AppRuntime.getExternalStorageDir();
        return storageDir == null ? null : storageDir.getAbsolutePath() + File.separator + "9mail";
    }

    /**
     * Deletes only regular files whose last-modified time is more than 30 days old. It does not
     * recurse into subfolders, and it silently ignores any failure.
     */
    public static void deleteExpiredFiles() {
        try {
            String storageDir = getStoragePath();
            if (TextUtils.isEmpty(storageDir)) {
                return;
            }
            File dir = new File(storageDir);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // Nothing is pruned unless the folder holds at least two entries, so a lone file
                // survives however old it is.
                if (files != null && files.length > 1) {
                    long now = System.currentTimeMillis();
                    for (int i = files.length - 1; i >= 0; i--) {
                        File file = files[i];
                        // The limit is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The trailing L
                        // makes the final multiply use long, because that product is larger than
                        // Integer.MAX_VALUE.
                        if (file.isFile() && now - file.lastModified() > 30 * 24 * 3600 * 1000L) {// 超过30天的文件将被删除
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * On Nougat and later the file is exposed through a content URI from ShareFileProvider.
     * Earlier releases get a plain file URI. The read-grant flag lets the installer open the
     * content URI.
     */
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(filePath);
        Uri uri;
        if(AppRuntime.isNougatOrLater()) {
            uri = ShareFileProvider.getUriForFile(context, file);
        }
        else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Divides by 1024 until the value drops below 1024, moving one unit per step, then rounds
     * half-up to two decimals. For example, 1536 becomes 1.5 after one division and formats as
     * "1.50KB". It returns "" if formatting throws.
     */
    public static String formatSize(double inByte) {
        String value = "";
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        int index = 0;
        while (inByte >= 1024) {
            inByte /= 1024;
            if (index >= units.length - 1) {
                break;
            }
            index++;
        }
        try {
            value = new BigDecimal("" + inByte).setScale(2, BigDecimal.ROUND_HALF_UP) + units[index];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns false for a null, missing or non-regular file, but leaves it in place. Once the
     * archive is parsed, any failed check also deletes the file. The package name must equal this
     * app's, and the archive's signers must match this app's signers.
     */
    public static boolean verifyApk(Context context, File file, boolean reportError) {
        boolean result = true;
        if (file == null) {
            logError(reportError, "file is null");
            result = false;
        } else if (!file.exists()) {
            logError(reportError, "file not found");
            result = false;
        } else if (!file.isFile()) {
            logError(reportError, "file is not a really file");
            result = false;
        } else {
            String filePath = file.getAbsolutePath();
            PackageManager packageManager = context.getPackageManager();
            // The archive is parsed twice, once for the package name and application info and once
            // for signatures. Each result can be null on its own.
            PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            PackageInfo sigInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            boolean invalid = false;
            if (pkgInfo == null) {
                logError(reportError, filePath + " missing package info");
                invalid = true;
            }
            else if (pkgInfo.applicationInfo == null) {
                logError(reportError, filePath + " missing application info");
                invalid = true;
            } else if (sigInfo == null) {
                logError(reportError, filePath + " missing signature info");
                invalid = true;
            } else if (sigInfo.signatures == null || sigInfo.signatures.length == 0) {
                logError(reportError, filePath + " empty signature info");
                invalid = true;
            } else if(!context.getPackageName().equals(pkgInfo.packageName)) {
                logError(reportError, filePath + " wrong package name: " + pkgInfo.packageName);
                invalid = true;
            } else if(!isSameSigner(context, sigInfo.signatures)) {
                // Only the hash of the first signature is logged, not the signature itself.
                logError(reportError, filePath + " wrong signature: " + sigInfo.signatures[0].hashCode());
                invalid = true;
            }
            if(invalid) {
                logError(reportError, "invalid file: " + filePath + ", length: " + file.length());
                file.delete();
            }
            result = !invalid;
        }
        return result;
    }

    /**
     * Compares the two signer lists as sets, so order and repeated entries do not matter. It
     * returns false when this app's own signatures cannot be read or the package lookup fails.
     */
    private static boolean isSameSigner(Context context, Signature[] apkSignatures) {
        try {
            PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (self == null || self.signatures == null || self.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(self.signatures)).equals(new HashSet<>(Arrays.asList(apkSignatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Logs only when reportError is true, so silent checks still return the same result.
     */
    private static void logError(boolean reportError, String description) {
        if(reportError) {
            Logger2.e(Logger2.LogCategory.UPDATE, "File check error, reason: " + description);
        }
    }
}
