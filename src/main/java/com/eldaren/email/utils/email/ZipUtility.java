package com.eldaren.email.utils.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes zip archives. Each method returns the zip file, or null when writing failed (the partial
 * file is then deleted).
 */
public final class ZipUtility {

    private ZipUtility() {
    }

    /**
     * Zips a file, as one entry under its own name, or a directory, with every file below it
     * under its path relative to the directory.
     */
    public static File zip(File source, File zipFile) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            if (source.isDirectory()) {
                addDirectory(out, source, "");
            } else {
                addFile(out, source, source.getName());
            }
            out.finish();
            return zipFile;
        } catch (IOException e) {
            IOUtils.closeQuietly(out);
            out = null;
            zipFile.delete();
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Zips the stream as one entry named entryName. The input stream is closed.
     */
    public static File zip(InputStream input, File zipFile, String entryName) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            out.putNextEntry(new ZipEntry(entryName));
            IOUtils.copy(input, out);
            out.closeEntry();
            out.finish();
            return zipFile;
        } catch (IOException e) {
            IOUtils.closeQuietly(out);
            out = null;
            zipFile.delete();
            return null;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(out);
        }
    }

    private static void addDirectory(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addDirectory(out, child, prefix + child.getName() + "/");
            } else {
                addFile(out, child, prefix + child.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream out, File file, String entryName) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            out.putNextEntry(new ZipEntry(entryName));
            IOUtils.copy(in, out);
            out.closeEntry();
        } finally {
            in.close();
        }
    }
}
