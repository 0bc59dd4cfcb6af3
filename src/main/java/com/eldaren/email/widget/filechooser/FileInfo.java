/*
 * Wraps a File for the file chooser, giving its name, extension, size and a formatted modification
 * time. Directory contents come from the FileLoader singleton. Child names are cached by
 * getChildCount and refreshed by listChildren, which also builds sorted child wrappers. Two
 * wrappers are equal when their absolute paths match, ignoring case.
 */
package com.eldaren.email.widget.filechooser;

import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {
  /**
   * Both patterns are built once with the default locale at class load; getModifiedTime picks one
   * per call from the device's 24-hour setting.
   */
  private static final SimpleDateFormat timeFormat24 =
    new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault());
  /**
   * The "a" marker puts AM or PM before the hour, as in 03-14-2020 PM02:05.
   */
  private static final SimpleDateFormat timeFormat12 =
    new SimpleDateFormat("MM-dd-yyyy ahh:mm", Locale.getDefault());
  @NonNull
  private File file;
  /**
   * Cached child names; null until first loaded.
   */
  private List<String> childNames;

  public FileInfo(@NonNull File file) {
    this.file = file;
  }

  @NonNull
  public File getFile() {
    return file;
  }

  @NonNull
  public String getAbsolutePath() {
    return file.getAbsolutePath();
  }

  @NonNull
  public String getName() {
    return file.getName();
  }

  @NonNull
  public String getExtension() {
    return FilenameUtils.getExtension(getName());
  }

  public long getSize() {
    return file.length();
  }

  public String getModifiedTime() {
    long millis = file.lastModified();
    boolean is24Format = DateFormat.is24HourFormat(UIEnvironmentUtils.getContext());
    SimpleDateFormat dateFormat = is24Format ? timeFormat24 : timeFormat12;
    return dateFormat.format(new Date(millis));
  }

  public boolean isDirectory() {
    return file.isDirectory();
  }

  public int getChildCount() {
    // Loads the list only on first use, so later changes on disk are not seen until listChildren
    // runs.
    if (childNames == null) {
      childNames = FileLoader.getInstance().listFiles(file);
    }
    return childNames.size();
  }

  @NonNull
  public List<FileInfo> listChildren() {
    // Always reloads, which also refreshes the cache getChildCount reads.
    childNames = FileLoader.getInstance().listFiles(file);
    List<FileInfo> files = new ArrayList<>(childNames.size());
    for (String childName : childNames) {
      files.add(new FileInfo(new File(file, childName)));
    }
    FileLoader.getInstance().sortFiles(files);
    return files;
  }

  @Override
  public boolean equals(Object o) {
    // A path differing only in letter case counts as the same file.
    return o instanceof FileInfo &&
      this.getAbsolutePath().equalsIgnoreCase(((FileInfo) o).getAbsolutePath());
  }
}
