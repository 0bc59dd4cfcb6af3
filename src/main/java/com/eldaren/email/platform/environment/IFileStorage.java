/*
 * DirectoryUtils wraps and forwards to an implementation of this interface, and DummyFileStorage
 * implements it with a fixed database path and nulls.
 */
package com.eldaren.email.platform.environment;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Access to the platform's file storage.
 */
public interface IFileStorage {
	String getFilesDir();

	InputStream openFile(String filePath) throws FileNotFoundException;

	String getFilePathById(long attachId);

	String getCacheDir();

	String getDbPath(String name);

	String getFileDirById(long attachId);

	String getTempDir();

	String getExternalDir();

	String getLogDir();
}
