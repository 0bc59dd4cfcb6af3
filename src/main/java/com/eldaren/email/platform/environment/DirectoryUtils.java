/*
 * Process-wide IFileStorage that wraps one injected storage and forwards every interface call to
 * it unchanged, so paths and streams are whatever that storage returns. init stores the first
 * storage given, and getInstance hands out the wrapper afterwards.
 */
package com.eldaren.email.platform.environment;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class DirectoryUtils implements IFileStorage {
    private static DirectoryUtils instance;

    private IFileStorage storage;

    /**
     * Public, so code can also build its own wrapper around another storage without touching the
     * shared instance.
     */
    public DirectoryUtils(IFileStorage storage) {
        this.storage = storage;
    }

    /**
     * Only the first call takes effect; later calls keep the storage from that first call and
     * silently drop their argument.
     */
    public static void init(IFileStorage storage) {
        if (instance == null) {
            instance = new DirectoryUtils(storage);
        }
    }

    /**
     * Before init this throws IllegalArgumentException, not the IllegalStateException that
     * Configurations.getInstance uses, so callers catching one type will miss the other.
     */
    public static DirectoryUtils getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("please call init first!");
        }
        return instance;
    }

    @Override
    public String getFilesDir() {
        return storage.getFilesDir();
    }

    @Override
    public InputStream openFile(String filePath) throws FileNotFoundException {
        return storage.openFile(filePath);
    }

    @Override
    public String getFilePathById(long attachId) {
        return storage.getFilePathById(attachId);
    }

    @Override
    public String getFileDirById(long attachId) {
        return storage.getFileDirById(attachId);
    }

    @Override
    public String getDbPath(String name) {
        return storage.getDbPath(name);
    }

    @Override
    public String getCacheDir() {
        return storage.getCacheDir();
    }

    @Override
    public String getTempDir() {
        return storage.getTempDir();
    }

    @Override
    public String getExternalDir() {
        return storage.getExternalDir();
    }

    @Override
    public String getLogDir() {
        return storage.getLogDir();
    }
}
