/*
 * Finds the storage roots the file chooser can browse and offers listing, filtering, sorting and
 * path helpers over them through one shared instance. loadRoots rebuilds the roots list: it loads
 * the platform's StorageVolume list, adds the default external storage as the internal root, then
 * finds more directories from that volume list on Nougat or later, or by parsing the mount
 * command's output before that. The volume list, the MIME filter and the roots list are shared
 * state read by the later helpers.
 */
package com.eldaren.email.widget.filechooser;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.google.common.base.Objects;
import com.eldaren.email.d.sort.PinyinConverter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.accountsetup.AppRuntime;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RootManager {
    private static RootManager instance;
    private List<StorageRoot> roots = new ArrayList<>();
    private String mimeType;
    private List<StorageVolume> volumes;

    private RootManager() {
    }

    /**
     * Lazily creates the shared instance under the class lock; later calls return the same object
     * and its state.
     */
    public static synchronized RootManager getInstance() {
        if (instance == null) {
            instance = new RootManager();
        }

        return instance;
    }

    public void setMimeType(String type) {
        this.mimeType = type;
    }

    /**
     * Returns a copy, so callers can keep or change the list without touching the roots that
     * loadRoots rebuilds.
     */
    public List<StorageRoot> getRoots() {
        return new ArrayList<>(roots);
    }

    public int getRootCount() {
        return roots.size();
    }

    public void loadRoots(Context context) {
        roots.clear();

        File defaultExternalStorage = AppRuntime.getExternalStorageDir();
        // With no default external storage dir the method returns here, leaving an empty roots
        // list and sending no analytics event.
        if (defaultExternalStorage == null) return;

        // Volumes must be loaded before the collectors run, because collectVolumeRoots iterates
        // them and the mount parser reaches them through findVolume.
        loadStorageVolumes(context);

        // Analytics label: internal storage flag followed by the counts of sdcard, usb and other roots
        StringBuilder analyticsBuilder = new StringBuilder();

        // Read-only mounts also count; because the list was just cleared, the internal root comes
        // first whenever it is added.
        if (defaultExternalStorage.isDirectory() && isMountedState(Environment.getExternalStorageState())) {
            addRoots(context, Collections.singletonList(defaultExternalStorage), StorageRoot.RootType.TYPE_INTERNAL, R.string.chooser_internal_storage);
            analyticsBuilder.append(1);
        }else {
            analyticsBuilder.append(0);
        }

        List<File> sdcardDirs = new ArrayList<>();
        List<File> usbDirs = new ArrayList<>();
        List<File> otherDirs = new ArrayList<>();

        if (AppRuntime.isNougatOrLater()) {
            collectVolumeRoots(defaultExternalStorage, sdcardDirs, usbDirs, otherDirs);
        } else {
            collectMountRoots(defaultExternalStorage, sdcardDirs, usbDirs, otherDirs);
        }

        addRoots(context, sdcardDirs, StorageRoot.RootType.TYPE_SDCARD, R.string.chooser_sdcard_storage);
        addRoots(context, usbDirs, StorageRoot.RootType.TYPE_USBOTG, R.string.chooser_usbotg_storage);
        addRoots(context, otherDirs, StorageRoot.RootType.TYPE_OTHER, R.string.chooser_other_storage);
        // For example, a mounted internal storage, one sdcard dir, no usbotg dir and two other
        // dirs give the event "chooser_load_roots_1_1_0_2".
        analyticsBuilder.append("_").append(sdcardDirs.size()).append("_").append(usbDirs.size()).append("_").append(otherDirs.size());
        AnalyticsTracker.trackEvent(context, "file_chooser", "chooser_load_roots_" + analyticsBuilder.toString());
    }

    private void collectMountRoots(File defaultExternalStorage, List<File> sdcardDirs, List<File> usbDirs, List<File> otherDirs) {
        BufferedReader reader = null;
        Process process = null;
        try {
            // Reads the mount table line by line; any failure is logged, and whatever was
            // collected before it is kept.
            process = Runtime.getRuntime().exec("mount");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines for tmpfs, secure, asec, obb, mapper, uicc, legacy emulated or cd-rom
                // mounts are dropped. After that, only lines that mention /mnt/, /storage/,
                // /sdcard or /usbotg are kept.
                if (line.contains("tmpfs ") ||
                        line.contains("/mnt/secure") ||
                        line.contains("/mnt/asec") ||
                        line.contains("/mnt/obb") ||
                        line.contains("/dev/mapper") ||
                        line.contains("/uicc") ||
                        line.contains("/emulated/legacy") ||
                        line.contains("/mnt/cd-rom")) continue;

                if (!line.contains("/mnt/") && !line.contains("/storage/") && !line.contains("/sdcard") && !line.contains("/usbotg"))
                    continue;

                String[] parts = line.split(" ");
                if (parts.length > 1) {
                    // After splitting on single spaces, the second field is the mount point in the
                    // "device path type" layout; in the "device on path" layout it is "on", so the
                    // third field is used instead.
                    String location = parts[1];

                    if ("on".equals(location)) {
                        /* "device on path" format: the mount point follows "on" */
                        if (parts.length > 2) {
                            location = parts[2];
                        }
                    }

                    File path = new File(location);
                    // A candidate must be a readable directory other than the default external
                    // storage, and, if it lies in a known volume, that volume must be mounted.
                    if (path.isDirectory() && path.canRead() &&
                            !isSameLocation(defaultExternalStorage, path) && isMountedVolume(path)) {
                        // Buckets by substring: /sdcard is tested before /usbotg, so a path
                        // containing both counts as sdcard.
                        if (location.contains("/sdcard")) {
                            sdcardDirs.add(path);
                        } else if (location.contains("/usbotg")) {
                            usbDirs.add(path);
                        } else {
                            otherDirs.add(path);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.logException(Logger2.LogCategory.APP, e, e.getMessage());
        } finally {
            IOUtils.closeQuietly(reader);
            if (process != null) {
                IOUtils.closeQuietly(process.getOutputStream());
                IOUtils.closeQuietly(process.getErrorStream());
                process.destroy();
            }
        }
    }

    private void collectVolumeRoots(File defaultExternalStorage, List<File> sdcardDirs, List<File> usbDirs, List<File> otherDirs) {
        // A null volume list, left by a failed loadStorageVolumes, adds no roots here.
        if (volumes == null) return;

        for (StorageVolume volume : volumes) {
            if (!isMountedState(volume.getState())) continue;

            String dir;
            try {
                // The path is read through reflection; a volume whose path can't be read or is
                // empty is skipped, and the loop goes on.
                dir = getVolumePath(volume);
            } catch (Throwable t) {
                Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
                continue;
            }
            if (TextUtils.isEmpty(dir)) continue;

            File path = new File(dir);
            if (!path.isDirectory() || !path.canRead() || isSameLocation(defaultExternalStorage, path))
                continue;

            if (dir.contains("/sdcard")) {
                sdcardDirs.add(path);
            } else if (dir.contains("/usbotg")) {
                usbDirs.add(path);
            } else {
                otherDirs.add(path);
            }
        }
    }

    /**
     * Every root of one type gets the same string resource as its label. When a type has two or
     * more dirs, a 1-based index is appended with no space (label + "1", label + "2"); a single
     * dir keeps the plain label.
     */
    private void addRoots(Context context, List<File> storDirs, StorageRoot.RootType type, int desc) {
        for (int i = 0; i < storDirs.size(); i++) {
            String title = context.getString(desc);
            if (storDirs.size() > 1) {
                title = title + String.valueOf(i + 1);
            }

            StorageRoot root = new StorageRoot(storDirs.get(i), type, title);
            roots.add(root);
        }
    }

    private void loadStorageVolumes(Context context) {
        volumes = null;

        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            if (AppRuntime.isNougatOrLater()) {
                volumes = sm.getStorageVolumes();
            } else {
                // Before Nougat the list comes from a reflective getVolumeList call; a null result
                // or any failure leaves volumes null.
                StorageVolume[] volumeArr = (StorageVolume[]) StorageManager.class.getMethod("getVolumeList").invoke(sm);
                if (volumeArr != null) {
                    volumes = new ArrayList<>();
                    Collections.addAll(volumes, volumeArr);
                }
            }
        } catch (Throwable t) {
            Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
        }
    }

    private boolean isMountedState(String state) {
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Check state of the storage volume containing the path, if one is known
    private boolean isMountedVolume(File path) {
        // Returns false only when a containing volume is found and its state is not mounted; an
        // unknown volume or a lookup error counts as mounted.
        try {
            StorageVolume vol = findVolume(path);
            if (vol != null && !isMountedState(getVolumeState(vol)))
                return false;
        } catch (Throwable t) {
            Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
        }

        return true;
    }

    /**
     * Decides whether path is the default external storage, so that it can be skipped as a
     * duplicate root.
     */
    private boolean isSameLocation(File defaultPath, File path) {
        if (defaultPath == null || path == null) {
            return false;
        }

        try {
            // Canonical paths resolve symlinks, so two names for one directory match; if
            // canonicalization fails, plain File equality is used instead.
            String defaultCanonicalPath = defaultPath.getCanonicalPath();
            String canonicalPath = path.getCanonicalPath();

            if (Objects.equal(defaultCanonicalPath, canonicalPath)) return true;
        } catch (IOException e) {
            if (defaultPath.equals(path)) return true;
        }

        // Next, the absolute paths are compared case-insensitively after mapLegacyPath; if they
        // differ, the locations are different.
        if (!mapLegacyPath(defaultPath.getAbsolutePath()).equalsIgnoreCase(mapLegacyPath(path.getAbsolutePath()))) {
            return false;
        }

        // Not the same location if the checked dir belongs to a known storage volume
        try {
            // When the mapped paths agree but path lies inside a known storage volume, it is kept
            // as a separate root.
            StorageVolume vol = findVolume(path);
            if (vol != null) return false;
        } catch (Throwable t) {
            Logger2.logException(Logger2.LogCategory.APP, t, t.getMessage());
        }

        return true;
    }

    /**
     * Rewrites the /storage/sdcard prefix to /storage/emulated/, e.g. "/storage/sdcard0/Download"
     * becomes "/storage/emulated/0/Download"; other paths pass through unchanged.
     */
    private String mapLegacyPath(String path) {
        String legacyEmulatedStoragePath = "/storage/sdcard";
        if (path.startsWith(legacyEmulatedStoragePath)) {
            return "/storage/emulated/" + path.substring(legacyEmulatedStoragePath.length());
        } else return path;
    }

    /**
     * Returns the first volume whose canonical directory equals or contains the canonical path.
     * Returns null when there are no volumes, the path is null or it can't be canonicalized.
     * Volumes whose directory can't be canonicalized are skipped, and reflection errors propagate
     * to the caller.
     */
    private StorageVolume findVolume(File path) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (volumes == null || volumes.isEmpty() || path == null)
            return null;

        File canonicalPath;
        try {
            canonicalPath = path.getCanonicalFile();
        } catch (IOException e) {
            Logger2.logException(Logger2.LogCategory.APP, e, e.getMessage());
            return null;
        }

        for (StorageVolume volume : volumes) {
            String dir = getVolumePath(volume);

            File canonicalDir;
            try {
                canonicalDir = new File(dir).getCanonicalFile();
            } catch (IOException e) {
                Logger2.logException(Logger2.LogCategory.APP, e, e.getMessage());
                continue;
            }

            if (isSameOrChildPath(canonicalDir, canonicalPath)) {
                return volume;
            }
        }

        return null;
    }

    /** Test if one directory is parent or same as other
     * */
    private boolean isSameOrChildPath(File dir, File path) {
        if (dir == null || path == null) {
            return false;
        }

        String dirPath = dir.getAbsolutePath().toLowerCase();
        String checkedPath = path.getAbsolutePath().toLowerCase();

        if (dirPath.equals(checkedPath)) {
            return true;
        }

        // Add path delimiter to assure that checkedPath is not from other branch with same beginning
        if (!dirPath.endsWith(File.separator)) {
            // With dir "/storage/usb", "/storage/usb2/a" fails the "/storage/usb/" prefix test,
            // while "/storage/USB/a" passes once lowercased.
            dirPath += File.separator;
        }

        // Check parent-child relation
        return (checkedPath.startsWith(dirPath));
    }

    private String getVolumePath(StorageVolume volume) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (String) StorageVolume.class.getMethod("getPath").invoke(volume);
    }

    /**
     * Nougat or later uses the public getState; older versions call the same-named method by
     * reflection.
     */
    private String getVolumeState(StorageVolume volume) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (AppRuntime.isNougatOrLater()) {
            return volume.getState();
        } else {
            return (String) StorageVolume.class.getMethod("getState").invoke(volume);
        }
    }

    /**
     * Returns the names in dir that pass the hidden-name and MIME filters and are readable. A null
     * result from list(), for a non-directory or an I/O error, or an empty directory gives an
     * immutable empty list.
     */
    public List<String> listVisibleFiles(File dir) {
        String[] names = dir.list();

        List<String> visibleFiles;
        if (names == null || names.length == 0) {
            visibleFiles = Collections.emptyList();
        } else {
            visibleFiles = new ArrayList<>();

            for (String name: names) {
                // Names starting with a dot are dropped while showHidden is false; the MIME test
                // runs before the readability check.
                if (showHidden || !isHiddenName(name)) {
                    if (!matchesMimeType(name)) continue;

                    File file = new File(dir, name);
                    if (file.canRead()) {
                        visibleFiles.add(name);
                    }
                }
            }
        }

        return visibleFiles;
    }

    private boolean isHiddenName(String name) {
        return !TextUtils.isEmpty(name) && name.charAt(0) == '.';
    }

    private boolean matchesMimeType(String name) {
        if (TextUtils.isEmpty(mimeType) || "*/*".equals(mimeType))
            return true;

        String extension = FilenameUtils.getExtension(name);
        if (TextUtils.isEmpty(extension)) return false;

        String mt = PlatformServices.getInstance().getMimeType(extension);

        return AttachmentDecoder.mimeMatches(mt, mimeType);
    }

    private boolean showHidden = false;

    /**
     * Puts directories before files, then orders by name uppercased and passed through
     * PinyinConverter, compared as strings, so "A.txt" sorts before "b.txt".
     */
    private Comparator<DirInfo> fileComparator = new Comparator<DirInfo>() {
        @Override
        public int compare(DirInfo lhs, DirInfo rhs) {
            return compareDirInfos(lhs, rhs);
        }

        public int compareDirInfos(DirInfo f1, DirInfo f2) {
            boolean d1 = f1.isDirectory();
            boolean d2 = f2.isDirectory();

            if (d1 && !d2) return -1;
            else if (!d1 && d2) return 1;
            else {
                String f1p = PinyinConverter.toPinyin(f1.getName().toUpperCase());
                String f2p = PinyinConverter.toPinyin(f2.getName().toUpperCase());

                return f1p.compareTo(f2p);
            }
        }
    };

    public void sortFiles(List<DirInfo> files) {
        if (files != null && files.size() > 1) {
            Collections.sort(files, fileComparator);
        }
    }

    /**
     * Returns null when path equals one of the roots, so upward navigation stops there, and also
     * at the filesystem top, where there is no parent.
     */
    public DirInfo getParentRoot(DirInfo path) {
        if (path == null) return null;

        for (StorageRoot info: roots) {
            if (path.equals(info))
                return null;
        }

        File parent = path.getFile().getParentFile();
        return parent == null ? null : new DirInfo(parent);
    }

    /**
     * Replaces a root's path prefix with its label. For example, root "/storage/ABCD" labelled
     * "SD" turns "/storage/ABCD/DCIM" into "SD/DCIM". The separator check keeps "/storage/ABCD2"
     * from matching; paths under no root come back unchanged, and null gives "".
     */
    public String getDisplayPath(DirInfo fileInfo) {
        if (fileInfo == null) return "";

        String path = fileInfo.getPath();

        for (int i = 0; i < roots.size(); i++) {
            String rootPath = roots.get(i).getPath();
            if (path.equals(rootPath) || path.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                return roots.get(i).label + path.substring(rootPath.length(), path.length());
            }
        }

        return path;
    }

    /**
     * A DirInfo that also records its storage kind and the label shown in the root list and in
     * display paths.
     */
    public static class StorageRoot extends DirInfo {
        public StorageRoot(File file, RootType type, String label) {
            super(file);

            this.type = type;
            this.label = label;
        }

        private RootType type;
        private String label;

        public RootType getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public enum RootType {
            TYPE_INTERNAL,
            TYPE_SDCARD,
            TYPE_USBOTG,
            TYPE_OTHER
        }
    }
}
