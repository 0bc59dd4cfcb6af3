/*
 * Process-wide singleton that finds the storage roots the file chooser can start from, lists and
 * sorts a directory's readable entries, and turns absolute paths into root-labelled display paths.
 * loadRoots must run before getParent or getDisplayPath can give root-aware results, since both
 * consult the roots list it fills. Root discovery combines the primary external storage directory
 * with mount points parsed from the output of the mount command. The system StorageVolume list is
 * used to drop unmounted or duplicate volumes. Listing honours the MIME filter given to
 * setMimeFilter and skips hidden names.
 */
package com.eldaren.email.widget.filechooser;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileLoader {
    /**
     * Created lazily under the class lock by getInstance, so the state below persists between
     * uses.
     */
    private static FileLoader instance;

    private String mimeFilter;
    /**
     * Filled by loadRoots in this order: internal storage, SD cards, USB OTG, then other volumes.
     */
    private List<FileLoader.RootInfo> roots = new ArrayList();
    /**
     * Directories sort before files, and within each group names compare with String.compareTo,
     * which is case-sensitive: B.txt sorts before a.txt.
     */
    private Comparator<FileInfo> comparator = new Comparator<FileInfo>(){
        @Override
        public int compare(@NonNull FileInfo lhs, @NonNull FileInfo rhs) {
            return this.compareFiles(lhs, rhs);
        }

        public int compareFiles(@NonNull FileInfo lhs, @NonNull FileInfo rhs) {
            boolean lhsIsDir = lhs.isDirectory();
            boolean rhsIsDir = rhs.isDirectory();
            return lhsIsDir && !rhsIsDir?-1:(!lhsIsDir && rhsIsDir?1:lhs.getName().compareTo(rhs.getName()));
        }
    };
    private boolean showHidden = false;
    /**
     * Set by loadStorageVolumes and left null if the lookup fails; findVolume then finds nothing,
     * so isVolumeMounted treats every candidate as mounted.
     */
    private List<StorageVolume> storageVolumes ;

    private FileLoader() {

    }

    public static synchronized FileLoader getInstance() {
        if(instance == null) {
            instance = new FileLoader();
        }

        return instance;
    }

    public void setMimeFilter(String mimeFilter) {
        this.mimeFilter = mimeFilter;
    }

    @NonNull
    public List<FileLoader.RootInfo> getRoots() {
        // Returns a copy so callers can't change the loaded roots.
        return new ArrayList(this.roots);
    }

    public int getRootCount() {
        return this.roots.size();
    }

    public void loadRoots(Context context) {
        // Roots are rebuilt from scratch; with no external storage directory they stay empty and
        // no event is tracked.
        this.roots.clear();
        File extDir = UIEnvironmentUtils.getExternalStorageDirectory();
        if(extDir != null) {
            this.loadStorageVolumes(context);
            // Builds the tracked event suffix from the internal-storage flag followed by the SD,
            // USB and other counts, e.g. 1_2_0_1.
            StringBuilder sb = new StringBuilder();
            // mounted_ro counts as mounted, so read-only media still appear.
            if(extDir.isDirectory() && this.isMountedState(Environment.getExternalStorageState())) {
                this.addRoots(context, Collections.singletonList(extDir), RootInfo.RootType.TYPE_INTERNAL, R.string.local_sdcard_label);
                sb.append(1);
            } else {
                sb.append(0);
            }

            List sdlist1 = new ArrayList();
            List usblist = new ArrayList();
            List sdlist2 = new ArrayList();
            Process mTabProcess = null;
            BufferedReader bus = null;
            // Scan the mount table for additional readable volumes
            try {
                mTabProcess = Runtime.getRuntime().exec("mount");
                InputStream is = mTabProcess.getInputStream();
                bus = new BufferedReader(new InputStreamReader(is));

                String mountPoint;
                while((mountPoint = bus.readLine()) != null) {
                    // Lines naming excluded system or virtual mounts are rejected first; of the
                    // rest, only lines mentioning /mnt/, /storage/, /sdcard or /usbotg are kept.
                    if(!mountPoint.contains("tmpfs ") && !mountPoint.contains("/mnt/secure") && !mountPoint.contains("/mnt/asec") && !mountPoint.contains("/mnt/obb") && !mountPoint.contains("/dev/mapper") && !mountPoint.contains("/uicc") && !mountPoint.contains("/emulated/legacy") && !mountPoint.contains("/mnt/cd-rom")) {
                        if(!mountPoint.contains("/mnt/") && !mountPoint.contains("/storage/") && !mountPoint.contains("/sdcard") && !mountPoint.contains("/usbotg")) {
                            continue;
                        }

                        // The second space-separated field is taken as the mount point; a line
                        // "dev /mnt/media_rw/sdcard1 vfat rw" yields /mnt/media_rw/sdcard1, which
                        // goes to the SD card list.
                        String[] e = mountPoint.split(" ");
                        if(e.length > 1) {
                            mountPoint = e[1];
                            File file = new File(mountPoint);
                            // Skips unreadable paths, the primary storage seen again, and volumes
                            // the StorageVolume list reports as not mounted.
                            if(file.isDirectory() && file.canRead() && !this.isSameRoot(extDir, file) && this.isVolumeMounted(file)) {
                                if(mountPoint.contains("/sdcard")) {
                                    sdlist1.add(file);
                                } else if(mountPoint.contains("/usbotg")) {
                                    usblist.add(file);
                                } else {
                                    sdlist2.add(file);
                                }
                            }
                        }
                    }
                }

                // Roots are added only after the whole table has been read; a failure during the
                // scan adds none of them, though the counts collected so far still go into the
                // event.
                this.addRoots(context, sdlist1, RootInfo.RootType.TYPE_SDCARD, R.string.popup_sdcard);
                this.addRoots(context, usblist, RootInfo.RootType.TYPE_USBOTG, R.string.popup_usbotg);
                this.addRoots(context, sdlist2, RootInfo.RootType.TYPE_OTHER, R.string.ext_storage);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.APP, e, e.getMessage());
            } finally {
                // The reader and the process are released even after a failure.
                IOUtils.closeQuietly(bus);
                if(mTabProcess != null) {
                    mTabProcess.destroy();
                }
            }

            sb.append("_").append(sdlist1.size()).append("_").append(usblist.size()).append("_").append(sdlist2.size());
            UmengStatistics.trackEvent(context, "file_chooser", "chooser_load_roots_" + sb.toString());
        }
    }

    private void addRoots(Context context, List<File> volumeRoots, FileLoader.RootInfo.RootType type, int labelRes) {
        // All volumes of one type share a label resource; when there are several, a 1-based index
        // is appended, so two SD cards become label1 and label2.
        for(int index = 0; index < volumeRoots.size(); ++index) {
            File volumePath = volumeRoots.get(index);
            String rootLabel = context.getString(labelRes);
            if(volumeRoots.size() > 1) {
                rootLabel = rootLabel + String.valueOf(index + 1);
            }

            FileLoader.RootInfo info = new FileLoader.RootInfo(volumePath, type, rootLabel);
            this.roots.add(info);
        }

    }

    private void loadStorageVolumes(Context context) {
        this.storageVolumes = null;

        try {
            StorageManager storageManager = (StorageManager)context.getSystemService("storage");
            // Before Nougat the volume list is reached through the getVolumeList method by
            // reflection; from Nougat the public getStorageVolumes is used.
            if(!UIEnvironmentUtils.supportsNougat()) {
                Method method = StorageManager.class.getMethod("getVolumeList", new Class[0]);
                StorageVolume[] array = (StorageVolume[])method.invoke(storageManager, new Object[0]);
                if(array != null) {
                    this.storageVolumes = new ArrayList();
                    Collections.addAll(this.storageVolumes, array);
                }
            } else {
                this.storageVolumes = storageManager.getStorageVolumes();
            }
        } catch (Throwable e) {
            LogUtils.error(LogUtils.LogCategory.APP, e, e.getMessage());
        }

    }

    private boolean isMountedState(String state) {
        return "mounted".equals(state) || "mounted_ro".equals(state);
    }

    private boolean isVolumeMounted(File volume) {
        // Defaults to true: a path that no known volume contains, or a lookup that throws, is
        // treated as mounted.
        boolean mounted = true;

        try {
            StorageVolume storageVolume = this.findVolume(volume);
            if(storageVolume != null) {
                mounted = this.isMountedState(this.getVolumeState(storageVolume));
            }
        } catch (Throwable e) {
            LogUtils.error(LogUtils.LogCategory.APP, e, e.getMessage());
        }

        return mounted;
    }

    /**
     * Answers whether the two files are the same storage. Equal canonical paths settle it, with
     * File.equals as the fallback if canonicalisation fails. Otherwise the legacy-mapped paths are
     * compared ignoring case, and a match counts only when no StorageVolume contains file;
     * /storage/sdcard0 and /storage/emulated/0 both map to /storage/emulated/0. An exception from
     * the volume lookup leaves the answer true, and a null argument gives false.
     */
    private boolean isSameRoot(File extDir, File file) {
        boolean same = true;
        if(extDir != null && file != null) {
            try {
                if(Objects.equal(extDir.getCanonicalPath(), file.getCanonicalPath())) {
                    return same;
                }
            } catch (IOException e) {
                if(extDir.equals(file)) {
                    return same;
                }
            }

            String extPath = this.mapLegacyPath(extDir.getAbsolutePath());
            String filePath = this.mapLegacyPath(file.getAbsolutePath());
            if(extPath.equalsIgnoreCase(filePath)) {
                try {
                    StorageVolume storageVolume = this.findVolume(file);
                    same = storageVolume == null;
                } catch (Throwable e) {
                    LogUtils.error(LogUtils.LogCategory.APP, e, e.getMessage());
                }
            } else {
                same = false;
            }

            return same;
        } else {
            same = false;
            return same;
        }
    }

    // Maps legacy /storage/sdcard paths onto /storage/emulated/
    private String mapLegacyPath(String path) {
        // For example, /storage/sdcard0/DCIM becomes /storage/emulated/0/DCIM; paths without the
        // prefix pass through unchanged.
        String prefix = "/storage/sdcard";
        return path.startsWith(prefix)?"/storage/emulated/" + path.substring(prefix.length(), path.length()):path;
    }

    /**
     * Returns the first volume whose path contains the canonical form of path. It returns null
     * when the volume list is null or empty, when path is null, or when path can't be
     * canonicalised. getPath is called by reflection, and volumes whose own path can't be
     * canonicalised are skipped.
     */
    private StorageVolume findVolume(File path) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if(this.storageVolumes != null && !this.storageVolumes.isEmpty() && path != null) {
            File target = null;

            try {
                target = path.getCanonicalFile();
            } catch (IOException e) {
                LogUtils.error(LogUtils.LogCategory.APP, e, e.getMessage());
                return null;
            }

            Method method = StorageVolume.class.getMethod("getPath", new Class[0]);
            Iterator iterator = this.storageVolumes.iterator();

            while(iterator.hasNext()) {
                StorageVolume volume = (StorageVolume)iterator.next();
                String volumePath = (String)method.invoke(volume, new Object[0]);
                File volumeFile = null;

                try {
                    volumeFile = (new File(volumePath)).getCanonicalFile();
                } catch (IOException e) {
                    LogUtils.error(LogUtils.LogCategory.APP, e, e.getMessage());
                    continue;
                }

                if(this.isPathUnder(volumeFile, target)) {
                    return volume;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Case-insensitive containment test on absolute paths that requires a separator boundary, so
     * /storage/ABCD contains /storage/abcd/x but not /storage/ABCD1.
     */
    private boolean isPathUnder(File volumeFile, File file) {
        if(volumeFile != null && file != null) {
            String volumePath = volumeFile.getAbsolutePath().toLowerCase();
            String path = file.getAbsolutePath().toLowerCase();
            return volumePath.equals(path)?true:path.startsWith(volumePath.endsWith(File.separator)?volumePath:volumePath + File.separator);
        } else {
            return false;
        }
    }

    private String getVolumeState(StorageVolume volume) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Uses the public getState from Nougat on and reflection before.
        return UIEnvironmentUtils.supportsNougat()?volume.getState():(String)StorageVolume.class.getMethod("getState", new Class[0]).invoke(volume, new Object[0]);
    }

    @NonNull
    public List<String> listFiles(File path) {
        // list returns null for a non-directory or an I/O error; that case and an empty directory
        // both give an empty list.
        String[] items = path.list();
        if(items != null && items.length != 0) {
            ArrayList result = new ArrayList();

            for(String name : items) {
                // Returns bare names; each must pass the hidden-name check, the MIME filter and a
                // readability check on the child file.
                if((this.showHidden || !this.isHidden(name)) && this.matchesMimeFilter(name) && (new File(path, name)).canRead()) {
                    result.add(name);
                }
            }

            return result;
        } else {
            return Collections.emptyList();
        }
    }

    private boolean isHidden(String name) {
        // A name starting with a dot counts as hidden; an empty name does not.
        return !TextUtils.isEmpty(name) && name.charAt(0) == '.';
    }

    private boolean matchesMimeFilter(String path) {
        boolean matches = true;
        // Under any other filter, a name without an extension fails; the extension is looked up as
        // a settings key to get its MIME type.
        if(!TextUtils.isEmpty(this.mimeFilter) && !"*/*".equals(this.mimeFilter)) {
            matches = false;
            String ext = FilenameUtils.getExtension(path);
            if(!TextUtils.isEmpty(ext)) {
                String mime = Configurations.getInstance().getSetting(ext);
                matches = MimeUtility.mimeTypeMatches(mime, this.mimeFilter);
            }
        }

        return matches;
    }

    public void sortFiles(List<FileInfo> infos) {
        // Sorts in place; null lists and lists of zero or one entries are left alone.
        if(infos != null && infos.size() > 1) {
            Collections.sort(infos, this.comparator);
        }

    }

    /**
     * Returns null for a null argument, at a root (matched by FileInfo equality), or when the file
     * has no parent, so upward navigation stops at the roots.
     */
    public FileInfo getParent(FileInfo current) {
        if(current != null) {
            Iterator iterator = this.roots.iterator();

            while(iterator.hasNext()) {
                RootInfo ri = (RootInfo)iterator.next();
                if(current.equals(ri)) {
                    return null;
                }
            }

            File parentFile = current.getFile().getParentFile();
            return parentFile == null?null:new FileInfo(parentFile);
        } else {
            return null;
        }
    }

    public String getDisplayPath(FileInfo info) {
        String path = "";
        if(info != null) {
            path = info.getAbsolutePath();

            for(int i = 0; i < this.roots.size(); ++i) {
                String rootPath = this.roots.get(i).getAbsolutePath();
                // The first root that equals path or contains it at a separator boundary has its
                // prefix replaced by its label: with root /storage/emulated/0 labelled L,
                // /storage/emulated/0/Download becomes L/Download. Paths under no root are
                // returned unchanged, and null gives an empty string.
                if(path.equals(rootPath) || path.startsWith(rootPath.endsWith(File.separator)?rootPath:rootPath + File.separator)) {
                    path = this.roots.get(i).label + path.substring(rootPath.length(), path.length());
                    break;
                }
            }
        }

        return path;
    }

    /**
     * A FileInfo for a storage root that carries its kind and the label used in display paths.
     */
    public static class RootInfo extends FileInfo {
        private FileLoader.RootInfo.RootType type;
        /**
         * Package-visible so getDisplayPath can read it directly.
         */
        String label;

        public RootInfo(@NonNull File file, @NonNull FileLoader.RootInfo.RootType type, @NonNull String label) {
            super(file);
            this.type = type;
            this.label = label;
        }

        @NonNull
        public FileLoader.RootInfo.RootType getType() {
            return this.type;
        }

        @NonNull
        public String getLabel() {
            return this.label;
        }

        public static enum RootType {
            TYPE_INTERNAL,
            TYPE_SDCARD,
            TYPE_USBOTG,
            TYPE_OTHER;
        }
    }
}
