/*
 * Comparator that puts newer files first by last-modified time; it never returns 0, so two files
 * with equal times both compare as 1.
 */
package com.eldaren.email.log;

import java.io.File;
import java.util.Comparator;

class FileLogger$2 implements Comparator {
    final FileLogger logger;

    FileLogger$2(FileLogger logger) {
        this.logger = logger;
    }

    @Override
    public int compare(Object file, Object file2) {
        return compareByModified((File)file, (File)file2);
    }

    public int compareByModified (File file1, File file2) {
        if (file1.lastModified() > file2.lastModified()) {
            return -1;
        }

        return 1;
    }
}
