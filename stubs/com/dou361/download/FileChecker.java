// Stand-in for com.dou361.download (the dou361 download library), which no Maven registry serves.
package com.dou361.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file against its MD5.
 */
public class FileChecker {
    /**
     * True when the file exists and its MD5, as hex, equals md5 (case ignored). A relative name is
     * taken in the download directory.
     */
    public static boolean verify(String file, String md5) {
        if (file == null || file.length() == 0 || md5 == null || md5.length() == 0) {
            return false;
        }
        File target = new File(file);
        if (!target.isAbsolute()) {
            target = new File(CacheManager.getInstance().getDownloadDir(), file);
        }
        if (!target.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(md5.trim());
        } catch (IOException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
