/*
 * Strategy for creating a file on disk, so createFileWith can take a creator besides DEFAULT.
 */
package com.eldaren.email.common;

import java.io.File;
import java.io.IOException;

interface FileUtils$NewFileCreator {
    FileUtils$NewFileCreator DEFAULT = new FileUtils$NewFileCreator$1();

    boolean create(File f) throws IOException;
}
