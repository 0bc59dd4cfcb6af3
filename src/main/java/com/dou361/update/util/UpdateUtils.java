/*
 * Static helpers for the app's self-update. They build the storage folder for downloaded packages,
 * delete files there older than thirty days, and check that a downloaded APK is for this same
 * package and carries the same signing certificates. They also launch the system installer for a
 * package path, read the running version code and format byte counts for display. verifyApk
 * deletes a package it rejects on content grounds, so a later installApk on that path finds no
 * file.
 */
package com.dou361.update.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.provider.ShareFileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 类描述：UpdateUtils
 */
public class UpdateUtils {

    /**
     * Returns null when external storage gives no directory, so callers must handle null;
     * cleanOldFiles checks it with TextUtils.isEmpty.
     */
    public static String getUpdateDir() {
        File dataDirectory = UIEnvironmentUtils.getExternalStorageDirectory();
        return dataDirectory == null ? null : dataDirectory.getAbsolutePath() + File.separator + "9mail";
    }

    public static void cleanOldFiles() {
        // Every exception is swallowed, so cleanup is best effort and never fails its caller.
        try {
            String updateDir = getUpdateDir();
            if(!TextUtils.isEmpty(updateDir)) {
                File updateFileDir = new File(updateDir);
                if(updateFileDir.isDirectory()) {
                    File[] files = updateFileDir.listFiles();
                    // Runs only when the folder holds two or more entries, so a single file is
                    // kept however old it is.
                    if(files != null && files.length > 1) {
                        long currentTime = System.currentTimeMillis();
                        for (int i = files.length - 1; i >= 0; i--) {
                            File file = files[i];
                            // Only plain files are considered and subdirectories are left alone.
                            // The cutoff below is 30 × 86,400,000 ms = 2,592,000,000 ms. A failed
                            // delete is ignored and the file stays.
                            if (file.isFile()) {
                                // older than 30 days
                                if(currentTime - file.lastModified() > 2592000000L) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 安装应用
     *
     * @param path 应用路径
     */
    public static void installApk(Context context,String path) {
        // The context may be something other than an Activity, and starting an activity from such
        // a context needs FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent();
        //启动新的activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving installer read a content URI handed out by the provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri uri;
        // When this version check passes, the file is exposed as a content URI through the app's
        // provider; otherwise a plain file URI is used.
        if (UIEnvironmentUtils.supportsNougat()) {
            uri = ShareFileProvider.getUriForFile(context, file);
        } else {
            uri = Uri.fromFile(file);
        }
        //执行的数据类型
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Errors such as no matching activity are not caught here and reach the caller.
        context.startActivity(intent);
    }

    /**
     * 获取当前版本号
     *
     * @param context Context
     * @return 当前版本号
     * @throws PackageManager.NameNotFoundException
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Reads the version code of the running package from its manifest; NameNotFoundException
        // is passed to the caller.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
    }

    /**
     * Divides by 1024 until the value drops below 1024, moving one unit up each time, then rounds
     * half-up to two decimals. Example: 1536 gives 1.5 after one division, i = 1, so the result is
     * "1.50KB"; 500 stays "500.00B".
     */
    public static String formatSize(double size) {
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB"};
        int i = 0;
        while (size >= 1024) {
            size = size / 1024;
            if (i >= units.length - 1) {
                break;
            }
            i++;
        }
        String result = "";
        try {
            // Building the BigDecimal from the double's string form keeps its short decimal text.
            // NaN or infinity throws here, and the catch leaves the result as an empty string.
            BigDecimal bigSize = new BigDecimal("" + size);
            result = bigSize.setScale(2, BigDecimal.ROUND_HALF_UP) + units[i];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs its checks in order and stops at the first failure. It returns true only when the file
     * exists, parses as a package, has application and signature info, has this app's package name
     * and has the installed app's certificates.
     */
    public static boolean verifyApk(Context context, File file, boolean logEnable) {
        boolean isInvalid = false;

        // The null, missing and non-file cases return false without deleting anything.
        if (file == null) {
            logCheckError(logEnable, "file is null");
            isInvalid = true;
        } else if (!file.exists()) {
            logCheckError(logEnable, "file not found");
            isInvalid = true;
        } else if (!file.isFile()) {
            logCheckError(logEnable, "file is not a really file");
            isInvalid = true;
        } else {
            String filePatch = file.getAbsolutePath();
            PackageManager pm = context.getPackageManager();
            // The archive is read twice, once for package and application info and once for
            // signatures.
            PackageInfo info = pm.getPackageArchiveInfo(filePatch, PackageManager.GET_ACTIVITIES);
            PackageInfo infoWithSignatures = pm.getPackageArchiveInfo(filePatch, PackageManager.GET_SIGNATURES);
            if (info == null) {
                isInvalid = true;
                logCheckError(logEnable, filePatch + " missing package info");
            } else if (info.applicationInfo == null) {
                isInvalid = true;
                logCheckError(logEnable, filePatch + " missing application info");
            } else if (infoWithSignatures == null) {
                isInvalid = true;
                logCheckError(logEnable, filePatch + " missing signature info");
            } else if (infoWithSignatures.signatures == null || infoWithSignatures.signatures.length == 0) {
                isInvalid = true;
                logCheckError(logEnable, filePatch + " empty signature info");
            } else if (!context.getPackageName().equals(info.packageName)) {
                isInvalid = true;
                logCheckError(logEnable, filePatch + " wrong package name: " + info.packageName);
            } else if (!matchesInstalledSignatures(context, infoWithSignatures.signatures)) {
                // signing certificates must match those of the installed application
                isInvalid = true;
                // Only the first signature's hashCode goes into the log, as a short marker rather
                // than the certificate itself.
                logCheckError(logEnable, filePatch + " wrong signature: " + infoWithSignatures.signatures[0].hashCode());
            }

            // Content failures delete the file, so a bad download is not picked up again.
            if (isInvalid) {
                logCheckError(logEnable, "invalid file: " + filePatch + ", length: " + file.length());
                file.delete();
            }

            return !isInvalid;
        }

        return !isInvalid;
    }

    /**
     * Compares the two certificate lists as sets, so order and repeats do not matter but both must
     * contain the same certificates. If the installed info is missing, has no signatures or raises
     * NameNotFoundException, the result is false.
     */
    private static boolean matchesInstalledSignatures(Context context, Signature[] signatures) {
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Messages are written only when logging was asked for; the check result is the same either
     * way.
     */
    private static void logCheckError(boolean logEnable, String msg) {
        if(logEnable) {
            LogUtils.e(LogUtils.LogCategory.UPDATE, "File check error, reason: " + msg);
        }
    }
}
