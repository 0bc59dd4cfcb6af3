package com.eldaren.email.provider;

import com.eldaren.email.platform.storage.PathProvider;

import java.io.File;

/**
 * Housekeeping for the files the attachment provider serves.
 */
public class FileProviderUtils {
    /**
     * Deletes the decrypted copies of encrypted attachments (the "dec" directory of each account's
     * attachment directory); they are made again when an attachment is opened.
     */
    public static void cleanDecryptedFiles() {
        File[] accountDirs = new File(PathProvider.getInstance().getAttachmentPath(".")).listFiles();
        if (accountDirs == null) {
            return;
        }
        for (File accountDir : accountDirs) {
            File[] decrypted = new File(accountDir, "dec").listFiles();
            if (decrypted != null) {
                for (File file : decrypted) {
                    file.delete();
                }
            }
        }
    }
}
