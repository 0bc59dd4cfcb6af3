/*
 * Wraps a `File` for the file chooser, giving its name, extension, size, a modified-time label in
 * the device's 12- or 24-hour style, and its visible children. Child listing and sorting go
 * through the `RootManager` singleton. The child-name list is cached by `getChildCount` and
 * refreshed by `listChildren`. Equality and hashing ignore the case of the path.
 */
package com.eldaren.email.widget.filechooser;

import android.text.format.DateFormat;

import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DirInfo {
    private File file;
    private List<String> childNames;

    /**
     * Both patterns are month-day-year; the 12-hour one puts the AM/PM marker before the hour.
     */
    private static final SimpleDateFormat timeFormat24 = new SimpleDateFormat(
            "MM-dd-yyyy HH:mm", Locale.getDefault());
    private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat(
            "MM-dd-yyyy ahh:mm", Locale.getDefault());

    public DirInfo(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    public String getExtension() {
        return org.apache.commons.io.FilenameUtils.getExtension(getName());
    }

    public long getSize() {
        return file.length();
    }

    public String getModifiedLabel() {
        long time = file.lastModified();
        SimpleDateFormat format;
        if (DateFormat.is24HourFormat(AppRuntime.getContext())) {
            format = timeFormat24;
        } else {
            format = timeFormat12;
        }
        return format.format(new Date(time));
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * Lists the directory only on the first call and reuses that list afterwards, so later changes
     * on disk are not counted until `listChildren` runs.
     */
    public int getChildCount() {
        if (childNames == null) {
            childNames = RootManager.getInstance().listVisibleFiles(file);
        }
        return childNames.size();
    }

    /**
     * Always lists the directory again, refreshes the cached names, and returns the children in
     * `RootManager` sort order.
     */
    public List<DirInfo> listChildren() {
        childNames = RootManager.getInstance().listVisibleFiles(file);
        List<DirInfo> children = new ArrayList<>(childNames.size());
        for (String name : childNames) {
            children.add(new DirInfo(new File(file, name)));
        }

        RootManager.getInstance().sortFiles(children);
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Paths that differ only in letter case count as the same entry.
        return o instanceof DirInfo && getPath().equalsIgnoreCase(((DirInfo) o).getPath());
    }

    @Override
    public int hashCode() {
        String path = getPath();
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            // Lowercasing the uppercased form of each character hashes paths that
            // `equalsIgnoreCase` treats as equal to the same value, which keeps `hashCode`
            // consistent with `equals`.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }
}
