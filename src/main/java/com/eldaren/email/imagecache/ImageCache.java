/*
 * Keeps server-provided icons and start-page pictures as files in the app's private storage and
 * hands out decoded bitmaps through a memory cache. It refreshes those files by posting each name,
 * the screen density and the local file's last-modified time to a getIcon.php endpoint. A name's
 * prefix (mail_, att_, ic_card_, other) picks both its directory and the version sent to the
 * server. The server answers either with image bytes plus a File-Name header, stored atomically
 * and stamped with its Last-Modified time, or with a numeric status parsed into SyncResult2.
 * cleanup() re-requests mail and attachment icons at most every three days and the start picture
 * at most once per local day, keeping timestamps in AppSettings and resetting them to 0 after
 * errors so the next call retries. Network calls block, and listener callbacks are posted to the
 * Handler of the thread that first called getInstance().
 */
package com.eldaren.email.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.AtomicFile;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.task.Task;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ImageCache {
    /**
     * Minimum gap between mail and attachment icon re-requests in deleteStaleFiles; three days is
     * 259,200,000 ms.
     */
    private final static long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(3);
    /**
     * mailImageDir and startImageDir both resolve to the files directory itself, because ensureDir
     * ignores the name when the version is empty; attImageDir and templateImageDir are versioned
     * subdirectories.
     */
    private File startImageDir, mailImageDir, attImageDir, templateImageDir;
    private boolean highDensity;
    private LruCache<String, Bitmap> bitmapCache;
    private static ImageCache instance;
    private Context context;
    /**
     * Created on whichever thread runs the constructor, the first getInstance() caller; that
     * thread needs a Looper, and every listener callback runs on it.
     */
    private Handler handler = new Handler();

    private ImageCache() {
        context = AppRuntime.getContext();
        String baseDir = context.getFilesDir().getPath();
        startImageDir = ensureDir(baseDir, "start_image", "");
        mailImageDir = ensureDir(baseDir, "mail_image", "");
        attImageDir = ensureDir(baseDir, "att_image", "v2");
        templateImageDir = ensureDir(baseDir, "template_image", "v1");
    }

    /**
     * Lazily builds the single instance under the class lock, so concurrent first calls still
     * create only one.
     */
    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
            // LruCache counts each entry as 1 unless sizeOf is overridden, so 5 * 1024 caps it at
            // 5120 bitmaps, not bytes.
            instance.bitmapCache = new LruCache<>(5 * 1024);
        }
        return instance;
    }

    /**
     * Returns baseDir unchanged when version is empty, otherwise baseDir/name_version, e.g.
     * ("…/files", "att_image", "v2") gives …/files/att_image_v2. A plain file in the way is
     * deleted and replaced by a directory; mkdir creates one level only, so baseDir must already
     * exist.
     */
    private File ensureDir(String baseDir, String name, String version) {
        File dir;
        if (version.equals("")) {
            dir = new File(baseDir);
        } else {
            dir = new File(FilenameUtils.concat(baseDir, name + '_' + version + '/'));
        }
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Callbacks from loadImage, posted through the handler; an up-to-date image produces no
     * callback at all.
     */
    public static interface LoadListener {
        void onImageLoaded(BitmapDrawable bitmapDrawable);
        void onLoadFailed(SyncResult2 status);
    }

    /**
     * Carries the result from the request listener back to fetchFromServer through a Bundle;
     * fileName is the server's File-Name after an update, the requested name when up to date, and
     * null otherwise.
     */
    private class SyncResponse implements Serializable {
        private SyncResult2 status;
        private String fileName;

        private SyncResponse(SyncResult2 status, String name) {
            this.status = status;
            fileName = name;
        }

        private SyncResponse(SyncResult2 status) {
            this(status, null);
        }

        public SyncResult2 getStatus() {
            return status;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public enum SyncResult2 {
        SYNC_NOT_FOUND(0), SYNC_UP_TO_DATE(1), SYNC_GET_UPDATE(2), SYNC_ERROR(-1);
        int statusCode;

        SyncResult2(int code) {
            statusCode = code;
        }

        /**
         * Maps a server status code to its constant; an unknown code such as 5 becomes SYNC_ERROR,
         * as does -1.
         */
        public static SyncResult2 fromCode(int statusCode) {
            for (SyncResult2 r : SyncResult2.values()) {
                if (r.statusCode == statusCode) {
                    return r;
                }
            }
            return SYNC_ERROR;
        }

        public int getCode() {
            return statusCode;
        }
    }

    /**
     * Blocking fetch of one icon, so it must run off the main thread. On fresh bytes it decodes
     * the file named by the server, which may differ from name, and caches it in memory under
     * name. A failed decode downgrades the result to SYNC_ERROR so it takes the failure path
     * below.
     */
    public void loadImage(final String name, final LoadListener listener) {
        Map<String, Object> params = buildRequestParams(name, false);
        final SyncResponse response = fetchFromServer(ServerUrlSelector.getInstance().getBaseUrl() + "/getIcon.php", params, name);
        SyncResult2 result =  response.getStatus();
        if (!Logger2.RELEASE) {
            Log.i("ImageAutoSync", result.toString());
        }

        if (result == SyncResult2.SYNC_GET_UPDATE) {
            final Bitmap bitmap = decodeBitmap(response.getFileName());
            if (bitmap == null) {
                result = SyncResult2.SYNC_ERROR;
            } else {
                bitmapCache.put(name, bitmap);
                if (listener != null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoaded(new BitmapDrawable(context.getResources(),bitmap));
                        }
                    });
                }
            }
        }

        // SYNC_UP_TO_DATE and a successful update match no case here, so they end without further
        // work.
        switch (result) {
            case SYNC_NOT_FOUND:
            case SYNC_ERROR:
                if (listener != null) {
                    final SyncResult2 failedStatus = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadFailed(failedStatus);
                        }
                    });
                }

                if (result == SyncResult2.SYNC_ERROR) {
                    // 同步失败的话清除时间，下次重试；SYNC_NOT_FOUND不清除时间，下一周期抽查
                    AppSettings.getInstance().setMailAndAttachmentIconLastUpdateTime(0);
                }
                break;
        }
    }

    /**
     * Queues loadImage at background priority; a null name is dropped without any callback.
     */
    public void loadImageInBackground(final String name, final LoadListener listener) {
        if (name != null) {
            TaskExecutor.executePrioritized(new Runnable() {
                @Override
                public void run() {
                    loadImage(name, listener);
                }
            }, Task.TaskPriority.BACKGROUND, true);
        }
    }

    /**
     * Asks the server about the start picture named name on a NORMAL-priority task. NOT_FOUND
     * removes the local copy unless it is a bundled one; ERROR records time 0 so the next
     * cleanupIfNeeded retries; any other result stores the current time. A returned file name
     * becomes the start picture name for the next run: the server's File-Name after an update, or
     * name itself when up to date.
     */
    public void refreshImage(final String name) {
        TaskExecutor.executePrioritized(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = buildRequestParams(name, true);
                SyncResponse response = fetchFromServer(ServerUrlSelector.getInstance().getBaseUrl() + "/getIcon.php", params, name);
                long now = System.currentTimeMillis();
                SyncResult2 result = response.getStatus();
                if (!Logger2.RELEASE) {
                    Log.i("ImageAutoSync", result.toString());
                }

                switch (result) {
                    case SYNC_NOT_FOUND:
                        deleteFile(name);
                        break;
                    case SYNC_ERROR:
                        now = 0;
                        break;
                }
                AppSettings.getInstance().setStartPagePicLastUpdateTime(now);
                String nextPic = response.getFileName();
                if (!TextUtils.isEmpty(nextPic)) {
                    AppSettings.getInstance().setStartPagePicFileName(nextPic);
                }
            }
        }, Task.TaskPriority.NORMAL, true);
    }

    /**
     * Form fields describing what the client already holds. version mirrors the directory version
     * getDirFor uses (att_ gives v2, ic_card_ gives v1, others empty), and dpi mirrors
     * highDensity. With start set, type is start and version is empty whatever the prefix.
     */
    private Map<String, Object> buildRequestParams(String name, boolean start) {
        Map<String, Object> params = new HashMap<>();
        params.put("release", "" + Logger2.RELEASE);
        params.put("opt", "update");
        params.put("name", name);
        if (isHighDensity()) {
            params.put("dpi", "xxhdpi");
        } else {
            params.put("dpi", "xhdpi");
        }

        if (start) {
            params.put("type", "start");
            params.put("version", "");
        } else {
            params.put("type", "other");
            if (name.startsWith("mail_")) {
                params.put("version", "");
            } else if (name.startsWith("att_")) {
                params.put("version", "v2");
            } else if (name.startsWith("ic_card_")) {
                params.put("version", "v1");
            } else {
                params.put("version", "");
            }
        }
        // A missing file sends time 0; a copy stored by saveRawResource also sends 0, since its
        // time was set to 0.
        File file = getExistingFile(name);
        if (file == null) {
            params.put("time", "0");
        } else {
            params.put("time", "" + file.lastModified());
        }
        return params;
    }

    public boolean isHighDensity() {
        return highDensity;
    }

    /**
     * Affects both the dpi requested from the server and the source density assumed in
     * decodeBitmap, so the two agree only if it is set before loading.
     */
    public void setHighDensity(boolean flag) {
        highDensity = flag;
    }

    //use synchronized  make sure that only one thread can decode Bitmap
    public synchronized Bitmap decodeBitmap(String name) {
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Source density is 480 for xxhdpi files and 320 for xhdpi ones, and BitmapFactory
            // scales by target over source, e.g. a 96 px xhdpi icon on a 480 dpi screen decodes to
            // 144 px.
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            if (isHighDensity()) {
                options.inDensity = 480;
            } else {
                options.inDensity = 320;
            }
            is = new FileInputStream(getFile(name));
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            if (bitmap != null) {
                return bitmap;
            }
        } catch (IOException ignored) {
        } catch (OutOfMemoryError e) {

        } finally {
            IOUtils.closeQuietly(is);
        }
        // Reached for a missing file, an undecodable one, an I/O error or running out of memory;
        // callers treat null as no image.
        return null;
    }

    /**
     * Checks only for the file on disk, not the memory cache; holds the same instance lock as
     * decodeBitmap.
     */
    public synchronized boolean hasCachedImage(String name) {
        return getExistingFile(name) != null;
    }

    /**
     * Copies a raw resource into the file for name, then sets its modification time to 0 so
     * requests report time 0 and deleteFile keeps it. Errors are logged rather than thrown.
     */
    public void saveRawResource(int resId, String name) {
        byte[] buf = SharedBufferPool.getDefaultBuffer();
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = context.getResources().openRawResource(resId);
            File file = getFile(name);
            os = new FileOutputStream(file);
            IOUtils.copyLarge(is, os, buf);
            file.setLastModified(0);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Resources.NotFoundException e) {
            Logger2.d("ImageAutoSync", "Resources not found:%d %s", resId, e.toString());
        } finally {
            SharedBufferPool.returnBuffer(buf);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Both steps only queue work, so this returns before any download finishes.
     */
    public void cleanup() {
        deleteStaleFiles();
        cleanupIfNeeded();
    }

    /**
     * Deletes nothing itself: once three days have passed since the stored time, it re-requests
     * each mail_*.png in the files directory and each att_*.png in the attachment directory, with
     * no listener.
     */
    private void deleteStaleFiles() {
        AppSettings settings = AppSettings.getInstance();
        long now = System.currentTimeMillis();
        long lastUpdateTime = settings.getMailAndAttachmentIconLastUpdateTime();
        // 超过三天重新拉取一次图片
        if (now - lastUpdateTime >= EXPIRY_MILLIS) {
            // 重新拉取一次mail下所有图片
            File[] files = mailImageDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    if (name.startsWith("mail_") && name.endsWith(".png")) {
                        loadImageInBackground(name, null);
                    }

                }
            }
            // 重新拉取一次att下所有带版本号的图片
            File[] atts = attImageDir.listFiles();
            if (atts != null) {
                for (File f : atts) {
                    String name = f.getName();
                    if (name.startsWith("att_") && name.endsWith(".png")) {
                        loadImageInBackground(name, null);
                    }
                }
            }

            // Stamped right after queuing, before any download completes; a load ending in
            // SYNC_ERROR resets it to 0 in loadImage, so the next cleanup re-requests everything.
            settings.setMailAndAttachmentIconLastUpdateTime(System.currentTimeMillis());
        }
    }

    /**
     * Runs only when platform services are available. With period 0, a refresh happens whenever
     * today's local day number exceeds that of the last refresh: last on day 19000 and now 19000
     * does nothing, now 19001 refreshes. A stored 0 maps to day 0, so it always refreshes.
     */
    private void cleanupIfNeeded() {
        if (PlatformServices.getInstance().isAvailable()) {
            AppSettings settings = AppSettings.getInstance();
            long now = toEpochDay(System.currentTimeMillis());
            long lastRefreshTime = toEpochDay(settings.getStartPagePicLastUpdateTime());
            long period = 0;
            if (now > lastRefreshTime + period) {
                refreshImage(settings.getStartPagePicFileName());
            }
        }
    }

    /**
     * Shifts epoch millis by the default zone's raw offset, which ignores daylight saving, then
     * truncates to whole days; with a +8 h offset, 16:00 UTC already counts as the next day.
     */
    private long toEpochDay(long epochTimeMilli) {
        return TimeUnit.MILLISECONDS.toDays(epochTimeMilli + TimeZone.getDefault().getRawOffset());
    }

    /**
     * A last-modified time of 0 marks a copy stored by saveRawResource, which is kept.
     */
    private void deleteFile(String name) {
        File file = getFile(name);
        if (file.exists() && file.lastModified() != 0) {
            file.delete();
        }
    }

    private File getExistingFile(String name) {
        File file = getFile(name);
        return file.exists() ? file : null;
    }

    /**
     * Prefixes are checked in this order; mail_ and unprefixed names both land in the files
     * directory, att_ in att_image_v2 and ic_card_ in template_image_v1.
     */
    private File getDirFor(String name) {
        File dir;
        if (name.startsWith("mail_")) {
            dir = mailImageDir;
        } else if (name.startsWith("att_")) {
            dir = attImageDir;
        } else if (name.startsWith("ic_card_")) {
            dir = templateImageDir;
        } else {
            dir = startImageDir;
        }
        return dir;
    }

    /**
     * Path for name inside the directory its prefix selects; the file need not exist.
     */
    private File getFile(String name) {
        File dir = getDirFor(name);
        return new File(FilenameUtils.concat(dir.getPath(), name));
    }

    /**
     * Accepts a name only if its canonical path lies strictly under its prefix's directory. E.g.
     * att_x.png resolves to …/att_image_v2/att_x.png and passes, while ../x or an absolute path
     * resolves elsewhere and fails, as do empty names and ones concat cannot join.
     */
    private boolean isInImageDir(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        File dir = getDirFor(name);
        String path = FilenameUtils.concat(dir.getPath(), name);
        if (path == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts params and reads bundle right after request.execute() returns, so it relies on
     * handleResponse having run by then. An empty name returns SYNC_ERROR with no request. Any
     * path that stores nothing, such as a rejected file name, a failed save, an I/O error or
     * onError, also ends as SYNC_ERROR.
     */
    private SyncResponse fetchFromServer(String url, Map<String, Object> params, final String name) {
        final Bundle bundle = new Bundle();

        if (TextUtils.isEmpty(name)) {
            return new SyncResponse(SyncResult2.SYNC_ERROR);
        }

        final FormHttpRequest request = new FormHttpRequest();
        request.setUrl(url);
        request.setMethod(FormHttpRequest.HttpMethod.POST);
        request.setFormFields(params);
        request.setRequestListener(new FormHttpRequest.RequestListener() {
            @Override
            public void onProgress(long progress, long max) {

            }

            @Override
            public boolean handleResponse(HttpURLConnection connection) {
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                    // An octet-stream body is the image itself, named by the File-Name header; any
                    // other body is a numeric status code.
                    if ("application/octet-stream".equalsIgnoreCase(connection.getContentType())) {
                        String fileName = connection.getHeaderField("File-Name");
                        if (!isInImageDir(fileName)) {
                            return false;
                        }
                        // Removes the file for the requested name before writing the one the
                        // server named, so a rename on the server drops the old local file.
                        getFile(name).delete();
                        if (saveStream(fileName, is)) {
                            // Stamping with the server's Last-Modified value, which is 0 if the
                            // header is absent, makes the next request send that value as time.
                            getFile(fileName).setLastModified(connection.getLastModified());
                            bundle.putSerializable("sync", new SyncResponse(SyncResult2.SYNC_GET_UPDATE, fileName));
                        } else {
                            return false;
                        }
                    } else {
                        SyncResult2 syncResult = SyncResult2.fromCode(parseSyncResponse(is));
                        switch (syncResult) {
                            case SYNC_UP_TO_DATE:
                                bundle.putSerializable("sync", new SyncResponse(SyncResult2.SYNC_UP_TO_DATE, name));
                                break;
                            default:
                                bundle.putSerializable("sync", new SyncResponse(syncResult));
                                break;
                        }
                    }
                } catch (IOException e) {
                    return false;
                } finally {
                    if (is != null) {
                        IOUtils.closeQuietly(is);
                    }
                }
                return true;
            }

            @Override
            public void onError(HttpResponseException e) {

            }
        });

        request.execute();

        SyncResponse response = (SyncResponse) bundle.getSerializable("sync");
        if (response == null) {
            response = new SyncResponse(SyncResult2.SYNC_ERROR);
        }
        return response;
    }

    /**
     * Joins all lines with no separator and parses the result as an int: "1\n" gives 1, while " 1"
     * or an empty body gives -1, which is SYNC_ERROR. Closing the reader also closes in.
     */
    private int parseSyncResponse(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            if (!Logger2.RELEASE) {
                Logger2.d("ImageAutoSync", "Catch IO exception when read result");
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }

        int result = SyncResult2.SYNC_ERROR.getCode();
        try {
            result = Integer.parseInt(builder.toString());
        } catch (NumberFormatException e) {
            if (!Logger2.RELEASE) {
                Logger2.d("ImageAutoSync", "Invalid server response:%s", builder.toString());
            }
        }
        return result;
    }

    /**
     * Stores image data under the name as a fetched image is stored, and drops the decoded copy
     * held in memory so the new one is shown.
     */
    public boolean saveImage(String name, byte[] data) {
        bitmapCache.remove(name);
        return saveStream(name, new ByteArrayInputStream(data));
    }

    /**
     * Writes through AtomicFile so readers see either the old or the complete new file: failWrite
     * abandons a partial write and finishWrite commits it. Returns false on IOException; other
     * failures propagate after the buffer goes back to the pool. in is closed on every path.
     */
    private boolean saveStream(String name, InputStream in) {
        try {
            File localImage = getFile(name);
            if (!localImage.exists()) {
                localImage.createNewFile();
            }
            AtomicFile atomicFile = new AtomicFile(localImage);
            FileOutputStream os = atomicFile.startWrite();
            byte[] buffer = SharedBufferPool.getDefaultBuffer();
            int len;
            try {
                while ((len = in.read(buffer)) > -1) {
                    os.write(buffer, 0, len);
                }
            } catch (Throwable t) {
                SharedBufferPool.returnBuffer(buffer);
                atomicFile.failWrite(os);
                throw t;
            }
            SharedBufferPool.returnBuffer(buffer);
            atomicFile.finishWrite(os);
        } catch (IOException e) {
            if (!Logger2.RELEASE) {
                Logger2.d("ImageAutoSync", "Catch IO Exception when save webImage (%s) : %s", name, e.toString());
            }
            return false;
        } finally {
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
        }
        return true;
    }

    /**
     * Replaces every dot, so "a.b" becomes "mail_a_b.png"; empty or null gives null.
     */
    public static String mailImageName(String iconName) {
        if (!TextUtils.isEmpty(iconName)) {
            iconName = "mail_" + iconName.replace(".", "_") + ".png";
        } else {
            iconName = null;
        }

        return iconName;
    }

    /**
     * Same result as mailImageName.
     */
    public static String iconFileName(String iconName) {
        return mailImageName(iconName);
    }

    /**
     * Keeps dots, so "pdf" gives "att_pdf.png"; empty or null gives an empty string rather than
     * null.
     */
    public static String attImageName(String iconName) {
        String att_img_name = "";

        if (!TextUtils.isEmpty(iconName)) {
            att_img_name = "att_" + iconName + ".png";
        }

        return att_img_name;
    }

    /**
     * File extensions mapped to color resources; many share one, e.g. every archive type uses
     * att_zip.
     */
    private static final Map<String, Integer> fileIcons = new HashMap<>();

    static {
        fileIcons.put("7z", R.color.att_zip);
        fileIcons.put("ai", R.color.att_ai);
        fileIcons.put("apk", R.color.att_apk);
        fileIcons.put("bmp", R.color.att_bmp);
        fileIcons.put("bz2", R.color.att_zip);
        fileIcons.put("dat", R.color.att_dat);
        fileIcons.put("doc", R.color.att_doc);
        fileIcons.put("docm", R.color.att_doc);
        fileIcons.put("docx", R.color.att_doc);
        fileIcons.put("dot", R.color.att_doc);
        fileIcons.put("dotm", R.color.att_doc);
        fileIcons.put("dotx", R.color.att_doc);
        fileIcons.put("dwg", R.color.att_dwg);
        fileIcons.put("eml", R.color.att_eml);
        fileIcons.put("epg", R.color.att_ai);
        fileIcons.put("fla", R.color.att_fla);
        fileIcons.put("gif", R.color.att_bmp);
        fileIcons.put("gz", R.color.att_zip);
        fileIcons.put("htm", R.color.att_html);
        fileIcons.put("html", R.color.att_html);
        fileIcons.put("xhtml", R.color.att_html);
        fileIcons.put("ics", R.color.att_ics);
        fileIcons.put("ico", R.color.att_bmp);
        fileIcons.put("jpe", R.color.att_bmp);
        fileIcons.put("webp", R.color.att_bmp);
        fileIcons.put("jpeg", R.color.att_bmp);
        fileIcons.put("jpg", R.color.att_bmp);
        fileIcons.put("key", R.color.att_key);
        fileIcons.put("mp3", R.color.att_mp3);
        fileIcons.put("mp2", R.color.att_mp3);
        fileIcons.put("m4a", R.color.att_mp3);
        fileIcons.put("mp4", R.color.att_mp3);
        fileIcons.put("mov", R.color.att_mp3);
        fileIcons.put("pdf", R.color.att_pdf);
        fileIcons.put("png", R.color.att_bmp);
        fileIcons.put("pps", R.color.att_ppt);
        fileIcons.put("ppsx", R.color.att_ppt);
        fileIcons.put("ppt", R.color.att_ppt);
        fileIcons.put("pptx", R.color.att_ppt);
        fileIcons.put("pot", R.color.att_ppt);
        fileIcons.put("potx", R.color.att_ppt);
        fileIcons.put("psd", R.color.att_psd);
        fileIcons.put("psb", R.color.att_psd);
        fileIcons.put("rar", R.color.att_zip);
        fileIcons.put("rtf", R.color.att_doc);
        fileIcons.put("sql", R.color.att_sql);
        fileIcons.put("tar", R.color.att_zip);
        fileIcons.put("tga", R.color.att_bmp);
        fileIcons.put("tif", R.color.att_bmp);
        fileIcons.put("text", R.color.att_txt);
        fileIcons.put("txt", R.color.att_txt);
        fileIcons.put("vcf", R.color.att_vcf);
        fileIcons.put("wav", R.color.att_mp3);
        fileIcons.put("wma", R.color.att_mp3);
        fileIcons.put("3gp", R.color.att_mp3);
        fileIcons.put("3gpp", R.color.att_mp3);
        fileIcons.put("3g2", R.color.att_mp3);
        fileIcons.put("3gpp2", R.color.att_mp3);
        fileIcons.put("webm", R.color.att_mp3);
        fileIcons.put("mkv", R.color.att_mp3);
        fileIcons.put("ts", R.color.att_mp3);
        fileIcons.put("flac", R.color.att_mp3);
        fileIcons.put("mid", R.color.att_mp3);
        fileIcons.put("midi", R.color.att_mp3);
        fileIcons.put("rtttl", R.color.att_mp3);
        fileIcons.put("xls", R.color.att_xls);
        fileIcons.put("xlsm", R.color.att_xls);
        fileIcons.put("xlsx", R.color.att_xls);
        fileIcons.put("xlt", R.color.att_xls);
        fileIcons.put("xltx", R.color.att_xls);
        fileIcons.put("xps", R.color.att_xls);
        fileIcons.put("zip", R.color.att_zip);
    }

    /**
     * Plain map lookup on lowercase extensions without a dot, so "PDF" or an unknown extension
     * gives null.
     */
    public Integer getIconResId(String iconName) {
        return fileIcons.get(iconName);
    }

    /**
     * Memory cache first, then a disk decode that is cached on success; returns null when neither
     * has the image. Each call wraps the shared bitmap in a new drawable.
     */
    public BitmapDrawable getDrawable(String name) {
        Bitmap bitmap = instance.bitmapCache.get(name);
        if (bitmap == null) {
            bitmap = instance.decodeBitmap(name);
            if (bitmap != null) {
                instance.bitmapCache.put(name, bitmap);
            }
        }
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }
}
