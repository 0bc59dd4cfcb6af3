/*
 * Default creator delegating to File.createNewFile, which returns false when the file already
 * exists.
 */
package com.eldaren.email.common;

import java.io.File;
import java.io.IOException;

final class FileUtils$NewFileCreator$1 implements FileUtils$NewFileCreator {
    @Override
    public boolean create(File f) throws IOException {
        return f.createNewFile();
    }
}
