/*
 * Placeholder IFileStorage: getDbPath returns the fixed path "/db" whatever the name, and every
 * other method returns null. Callers that use the directory or stream results without a null check
 * fail with a NullPointerException.
 */
package com.eldaren.email.platform.environment.impl;

import com.eldaren.email.platform.environment.IFileStorage;

import java.io.InputStream;

public class DummyFileStorage implements IFileStorage {
    @Override
    public String getFilesDir() {
        return null;
    }

    @Override
    public InputStream openFile(String filePath) {
        return null;
    }

    @Override
    public String getFilePathById(long attachId) {
        return null;
    }

    @Override
    public String getFileDirById(long attachId) {
        return null;
    }

    @Override
    public String getDbPath(String name) {
        // The name is ignored, so every database name maps to this one path.
        return "/db";
    }

    @Override
    public String getCacheDir() {
        return null;
    }

    @Override
    public String getTempDir() {
        return null;
    }

    @Override
    public String getExternalDir() {
        return null;
    }

    @Override
    public String getLogDir() {
        return null;
    }
}
