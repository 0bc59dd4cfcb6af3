package com.eldaren.email.mailutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * A file sent as one part of a multipart form: its name, content type, length and content.
 */
public class FormFile {
    private final File file;
    private final String fileName;
    private final String contentType;

    private FormFile(File file, String fileName, String contentType) {
        this.file = file;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /**
     * The content type is guessed from the file name, application/octet-stream when unknown.
     */
    public static FormFile fromFile(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new FormFile(file, file.getName(), type != null ? type : "application/octet-stream");
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public long getLength() {
        return file.length();
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
