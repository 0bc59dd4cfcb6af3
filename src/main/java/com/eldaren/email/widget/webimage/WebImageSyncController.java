/*
 * Keeps small PNG images (mail icons, attachment icons and a start-page image) in local storage
 * and refreshes them from a remote endpoint. A shared singleton maps each image name to a
 * directory by its prefix. It sends a POST that carries the local file's timestamp, then either
 * writes the returned bytes atomically or deletes the local copy, depending on the response code.
 * Decoded drawables are kept in an in-memory LRU cache, filled by getBitmap and syncIcon.
 * runMaintenance reads timestamps kept in Preferences to decide when to resync, and error paths
 * reset those timestamps to zero so the next run tries again.
 */
package com.eldaren.email.widget.webimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.AtomicFile;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.eldaren.email.Preferences;
import com.eldaren.email.app.Email;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class WebImageSyncController {
    /**
     * Mail and attachment icons are resynced once their last sync is at least this old, which is
     * three days.
     */
    private static final long expiryMillis = TimeUnit.DAYS.toMillis(3);
    private static WebImageSyncController instance;
    /**
     * Created in getInstance. android.util.LruCache's default size counts each entry as one, so
     * the cache holds up to 5120 drawables keyed by image name.
     */
    private LruCache memoryCache;
    /**
     * Bound to the looper of the thread that runs the constructor, which is the first caller of
     * getInstance. The callbacks from syncIcon are posted here.
     */
    private Handler handler = new Handler();
    Context context = EnvironmentUtils.getContext();
    private File startImageDir;
    private File mailImageDir;
    private File attImageDir;

    /**
     * Lazily builds the one shared instance. It is synchronized so that concurrent first calls
     * cannot create two instances.
     */
    public static synchronized WebImageSyncController getInstance() {
        if (instance == null) {
            instance = new WebImageSyncController();
            instance.memoryCache = new LruCache(5120);
        }

        return instance;
    }

    /**
     * Mail and start images have an empty version, so both resolve to the app files directory
     * itself. Only attachment images get their own att_image_v2 subdirectory.
     */
    private WebImageSyncController() {
        String appDir = this.context.getFilesDir().getPath();
        this.startImageDir = this.getOrCreateDir(appDir, "start_image", "");
        this.mailImageDir = this.getOrCreateDir(appDir, "mail_image", "");
        this.attImageDir = this.getOrCreateDir(appDir, "att_image", "v2");
    }

    // An empty version keeps the images directly in the parent directory.
    private File getOrCreateDir(String parent, String name, String version) {
        File ret;
        if (version.equals("")) {
            ret = new File(parent);
        } else {
            ret = new File(FilenameUtils.concat(parent, name + "_" + version + "/"));
        }

        // A plain file sitting at the path is removed so that the directory can be created in its
        // place.
        if (!ret.isDirectory()) {
            ret.delete();
            ret.mkdir();
        }

        return ret;
    }

    /**
     * Runs the request on the calling thread and reports back through the handler. On
     * SYNC_GET_UPDATE the freshly written file is decoded and cached under iconName, and a decode
     * failure is turned into SYNC_ERROR. SYNC_UP_TO_DATE posts nothing.
     */
    public void syncIcon(String iconName, final WebImageSyncController.WebImageSyncCallBack callback) {
        final WebImageSyncController.SyncResult result = this.requestSync("http://icons.example/getIcon.php", this.buildRequestParams(iconName, false), iconName);
        WebImageSyncController.ResultCode code = result.getCode();
        if (code == WebImageSyncController.ResultCode.SYNC_GET_UPDATE) {
            final BitmapDrawable drawable = this.loadBitmap(result.getMessage());
            if (drawable == null) {
                code = WebImageSyncController.ResultCode.SYNC_ERROR;
            } else {
                this.memoryCache.put(iconName, drawable);
                if (callback != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            callback.onBitmapLoaded(drawable);
                        }
                    });
                }
            }
        }

        // SYNC_NOT_FOUND and SYNC_ERROR both post onSyncResult. Only an error also clears the mail
        // and attachment timestamp, so cleanExpiredImages rescans on its next run.
        switch(code) {
            case SYNC_NOT_FOUND:
            case SYNC_ERROR:
                if (callback != null) {
                    final WebImageSyncController.ResultCode syncCode = code;
                    this.handler.post(new Runnable() {
                        public void run() {
                            callback.onSyncResult(syncCode);
                        }
                    });
                }

                if (code == WebImageSyncController.ResultCode.SYNC_ERROR) {
                    Preferences.getInstance(this.context).setMailAndAttachmentIconLastUpdateTime(0L);
                }
            default:
        }
    }

    /**
     * Null names are dropped. Otherwise syncIcon runs as a background-priority job, which is how
     * cleanExpiredImages queues one sync per file.
     */
    public void syncIconAsync(final String iconName, final WebImageSyncController.WebImageSyncCallBack callback) {
        if (iconName != null) {
            JadeExecutor.execute(new Runnable() {
                public void run() {
                    WebImageSyncController.this.syncIcon(iconName, callback);
                }
            }, Job.Priority.BACKGROUND, true);
        }
    }

    /**
     * The start image syncs at normal priority and records when it was checked; syncIfStale
     * compares that time by local day.
     */
    public void syncStartImage(final String iconName) {
        JadeExecutor.execute(new Runnable() {
            public void run() {
                Map params = WebImageSyncController.this.buildRequestParams(iconName, true);
                WebImageSyncController.SyncResult result = WebImageSyncController.this.requestSync("http://icons.example/getIcon.php", params, iconName);
                long stampUpdateCheck = System.currentTimeMillis();
                switch(result.getCode()) {
                    case SYNC_NOT_FOUND:
                        WebImageSyncController.this.deleteImage(iconName);
                        break;
                    case SYNC_ERROR:
                        // Storing zero makes the next syncIfStale see day 0, so it retries.
                        stampUpdateCheck = 0L;
                    default:
                }

                Preferences.getInstance(WebImageSyncController.this.context).setStartPagePicLastUpdateTime(stampUpdateCheck);
                // Results built in the response callback carry the requested name as their
                // message. The early error result from requestSync carries none, so in that case
                // the stored name is left unchanged.
                String fileName = result.getMessage();
                if (!TextUtils.isEmpty(fileName)) {
                    Preferences.getInstance(WebImageSyncController.this.context).setStartPagePicCurrentFileName(fileName);
                }

            }
        }, Job.Priority.NORMAL, true);
    }

    /**
     * The dpi value matches the source density that loadBitmap assumes: xxhdpi is 480 and xhdpi is
     * 320. The version value mirrors the directory suffix, so it is v2 only for att_ names.
     */
    private Map buildRequestParams(String name, boolean start) {
        HashMap params = new HashMap();
        params.put("release", "true");
        params.put("opt", "update");
        params.put("name", name);
        if (EnvironmentUtils.hasLargeDensityIcon()) {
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
            } else {
                params.put("version", "");
            }
        }

        // The time value is the local file's modification time in milliseconds, or 0 when the file
        // is absent. Bundled copies from copyRawToFile also send 0.
        File file = this.getExistingFile(name);
        params.put("time", file == null ? "0" : file.lastModified() + "");
        return params;
    }

    /**
     * Decodes the stored file with inDensity set to the density the image was requested for and
     * inTargetDensity set to the screen's, so BitmapFactory scales it. For example, a 320-dpi
     * image on a 480-dpi screen comes out 1.5 times larger. A missing file, an I/O error, an
     * out-of-memory error or an undecodable file all give null.
     */
    public synchronized BitmapDrawable loadBitmap(String name) {
        InputStream is = null;

        Object ret;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            options.inTargetDensity = metrics.densityDpi;
            if (EnvironmentUtils.hasLargeDensityIcon()) {
                options.inDensity = 480;
            } else {
                options.inDensity = 320;
            }

            is = new FileInputStream(this.getImageFile(name));
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = null;
            ret = bitmap != null ? new BitmapDrawable(this.context.getResources(), bitmap) : null;
            return (BitmapDrawable)ret;
        } catch (FileNotFoundException e) {
            ret = null;
        } catch (IOException e) {
            ret = null;
            return (BitmapDrawable)ret;
        } catch (OutOfMemoryError e) {
            ret = null;
            return (BitmapDrawable)ret;
        } finally {
            // The stream is non-null here only when decoding or closing threw, because the success
            // path nulls it after closing.
            IOUtils.closeQuietly(is);
        }

        return (BitmapDrawable)ret;
    }

    public synchronized boolean hasCachedImage(String name) {
        return this.getExistingFile(name) != null;
    }

    /**
     * Seeds an image file from a raw resource through a pooled buffer, which is returned in every
     * case. Failures are only logged.
     */
    public void copyRawToFile(int id, String name) {
        byte[] buf = Email.obtainBuffer();
        InputStream is = null;
        FileOutputStream os = null;

        try {
            is = this.context.getResources().openRawResource(id);
            File file = this.getImageFile(name);
            os = new FileOutputStream(file);
            IOUtils.copyLarge(is, os, buf);
            // A zero timestamp marks the bundled copy so it is never deleted as outdated.
            file.setLastModified(0L);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            LogUtils.e("ImageAutoSync", "Resources not found:%d %s", new Object[]{Integer.valueOf(id), e.toString()});
        } finally {
            Email.recycleBuffer(buf);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

    }

    /**
     * Order matters here: expired icons are requeued first, then the start image is checked.
     */
    public void runMaintenance() {
        this.cleanExpiredImages();
        this.syncIfStale();
    }

    /**
     * Runs only when the mail and attachment timestamp is three days or more behind now, and a
     * timestamp of zero always qualifies. The mail directory is the shared files directory, so the
     * mail_ prefix filter keeps start images and other files out.
     */
    private void cleanExpiredImages() {
        Preferences prefs = Preferences.getInstance(this.context);
        long staleMills = System.currentTimeMillis() - prefs.getMailAndAttachmentIconLastUpdateTime();
        if (staleMills >= expiryMillis) {
            File[] files = this.mailImageDir.listFiles();
            File[] attFiles;
            int attCount;
            int attIndex;
            String fileName;
            if (files != null) {
                File[] mailFiles = files;
                int mailCount = files.length;

                for(int mailIndex = 0; mailIndex < mailCount; ++mailIndex) {
                    File file = mailFiles[mailIndex];
                    fileName = file.getName();
                    if (fileName.startsWith("mail_") && fileName.endsWith(".png")) {
                        this.syncIconAsync(fileName, (WebImageSyncController.WebImageSyncCallBack)null);
                    }
                }
            }

            files = this.attImageDir.listFiles();
            if (files != null) {
                attFiles = files;
                attCount = files.length;

                for(attIndex = 0; attIndex < attCount; ++attIndex) {
                    File attFile = attFiles[attIndex];
                    fileName = attFile.getName();
                    if (fileName.startsWith("att_") && fileName.endsWith(".png")) {
                        this.syncIconAsync(fileName, (WebImageSyncController.WebImageSyncCallBack)null);
                    }
                }
            }

            // The time is stamped as soon as the jobs are queued, not when they finish. A failing
            // sync in syncIcon later puts it back to zero.
            prefs.setMailAndAttachmentIconLastUpdateTime(System.currentTimeMillis());
        }

    }

    private void syncIfStale() {
        // When offline nothing happens, and the stored timestamp is left as is.
        if (ConnectivityUtils.isNetworkConnected()) {
            Preferences prefs = Preferences.getInstance(this.context);
            long todayInDay = this.toLocalDay(System.currentTimeMillis());
            long lastUpdateDay = this.toLocalDay(prefs.getStartPagePicLastUpdateTime());
            // True once the local calendar day has advanced, for example from day 19000 to day
            // 19001. A zero timestamp maps to day 0, so it always triggers.
            boolean shouldUpdate = todayInDay > lastUpdateDay + (long)0;
            if (shouldUpdate) {
                this.syncStartImage(prefs.getStartPagePicCurrentFileName());
            }
        }

    }

    // Days since the epoch in the local time zone.
    private long toLocalDay(long timeMills) {
        // getRawOffset ignores daylight saving. With a +2 h offset, 23:00 UTC falls on the next
        // local day, because 23:00 plus 7200000 ms crosses midnight.
        return TimeUnit.MILLISECONDS.toDays(timeMills + (long)TimeZone.getDefault().getRawOffset());
    }

    /**
     * A modification time of zero marks a bundled copy, which is kept even when the server reports
     * the image as not found.
     */
    final void deleteImage(String name) {
        File file = this.getImageFile(name);
        if (file.exists() && file.lastModified() != 0L) {
            file.delete();
        }

    }

    private File getExistingFile(String name) {
        File file = this.getImageFile(name);
        return !file.exists()?null:file;
    }

    /**
     * Files are placed by name prefix, and anything not starting with mail_ or att_ goes to the
     * start image directory. Readers and writers both use this method, so these prefixes must
     * match mailImageName and attImageName.
     */
    final File getImageFile(String name) {
        File dir;
        if (name.startsWith("mail_")) {
            dir = this.mailImageDir;
        } else if (name.startsWith("att_")) {
            dir = this.attImageDir;
        } else {
            dir = this.startImageDir;
        }

        File file = new File(FilenameUtils.concat(dir.getPath(), name));
        return file;
    }

    /**
     * An empty file name fails at once with SYNC_ERROR. Otherwise the server's code is mapped
     * through fromCode: not-found deletes the local file, and an update is streamed to disk,
     * turning into SYNC_ERROR if writing fails. The callback stores its result in a Bundle that is
     * read after execute() returns, and SYNC_ERROR is returned if nothing was stored there.
     */
    private WebImageSyncController.SyncResult requestSync(String url, final Map params, final String fileName) {
        Object ret;
        if (TextUtils.isEmpty(fileName)) {
            ret = new WebImageSyncController.SyncResult(WebImageSyncController.ResultCode.SYNC_ERROR);
            return (WebImageSyncController.SyncResult)ret;
        } else {
            JadeHttpRequest request = new JadeHttpRequest();
            request.setUrl(url);
            request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.POST);
            request.setParams(params);
            final Bundle result = new Bundle();
            request.setCallback(new JadeHttpRequest.HttpRequestCallback() {
                public void onResponse(int retCode, InputStream inputStream) {
                    WebImageSyncController.ResultCode code = WebImageSyncController.ResultCode.fromCode(retCode);
                    if (code == WebImageSyncController.ResultCode.SYNC_NOT_FOUND) {
                        WebImageSyncController.this.deleteImage(fileName);
                    }

                    if (code == WebImageSyncController.ResultCode.SYNC_GET_UPDATE) {
                        boolean written = WebImageSyncController.this.writeImage(fileName, inputStream);
                        if (!written) {
                            code = WebImageSyncController.ResultCode.SYNC_ERROR;
                        }
                    }

                    WebImageSyncController.SyncResult syncResult = new WebImageSyncController.SyncResult(code, fileName);
                    result.putSerializable("sync", syncResult);
                }
            });
            request.execute();
            WebImageSyncController.SyncResult retMsg = (WebImageSyncController.SyncResult)result.getSerializable("sync");
            ret = retMsg != null?retMsg:new WebImageSyncController.SyncResult(WebImageSyncController.ResultCode.SYNC_ERROR);
            return (WebImageSyncController.SyncResult)ret;
        }
    }

    /**
     * Joins all lines of the body with line breaks removed and parses the result as an integer, so
     * "1\n" gives 1. Anything non-numeric, such as "ok", yields SYNC_ERROR's code of -1.
     */
    private int parseResultCode(InputStream inputStream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String codeString;
        try {
            while((codeString = br.readLine()) != null) {
                sb.append(codeString);
            }
        } catch (IOException e) {
            // Whatever was read so far is still parsed below.
        } finally {
            IOUtils.closeQuietly(br);
        }

        int code;
        try {
            code = Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) {
            code = WebImageSyncController.ResultCode.SYNC_ERROR.getCode();
        }

        return code;
    }

    /**
     * AtomicFile writes to a separate stream and replaces the target only on finishWrite. After a
     * read error, failWrite discards the partial data and the previous image stays intact. The
     * input stream is closed here in every case, so callers must not reuse it.
     */
    private boolean writeImage(String name, InputStream inputStream) {
        boolean ret = false;
        AtomicFile atomicFile = null;
        FileOutputStream outputStream = null;
        byte[] buf = Email.obtainBuffer();

        try {
            File file = this.getImageFile(name);
            if (!file.exists()) {
                file.createNewFile();
            }

            atomicFile = new AtomicFile(file);
            outputStream = atomicFile.startWrite();

            while(true) {
                int count;
                // read returns -1 only at end of stream, and reaching it is the only way ret
                // becomes true.
                if ((count = inputStream.read(buf)) > -1) {
                    outputStream.write(buf, 0, count);
                    continue;
                }

                ret = true;
                break;
            }
        } catch (IOException e) {
            // ret stays false
        } finally {
            Email.recycleBuffer(buf);
            if (ret) {
                atomicFile.finishWrite(outputStream);
            } else if (outputStream != null) {
                atomicFile.failWrite(outputStream);
            }

            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }

        }

        return ret;
    }

    /**
     * Dots become underscores, so "x.y" gives "mail_x_y.png". An empty or null address gives null.
     */
    public static String mailImageName(String contactAddress) {
        return !TextUtils.isEmpty(contactAddress)?"mail_" + contactAddress.replace(".", "_") + ".png":null;
    }

    /**
     * An empty key gives an empty string, which requestSync rejects with SYNC_ERROR.
     */
    public static String attImageName(String attKey) {
        return !TextUtils.isEmpty(attKey)?"att_" + attKey + ".png":"";
    }

    /**
     * Checks memory first, then disk, and caches a successful disk load. It works on the shared
     * instance, which is the same object getInstance hands to every caller.
     */
    public BitmapDrawable getBitmap(String name) {
        BitmapDrawable bitmap = (BitmapDrawable)instance.memoryCache.get(name);
        if (bitmap == null) {
            bitmap = instance.loadBitmap(name);
            if (bitmap != null) {
                instance.memoryCache.put(name, bitmap);
            }
        }

        return bitmap;
    }

    public interface WebImageSyncCallBack {
        void onBitmapLoaded(BitmapDrawable drawable);

        void onSyncResult(WebImageSyncController.ResultCode code);
    }

    /**
     * Each constant's number is the value fromCode matches against the response code from the
     * request callback.
     */
    public static enum ResultCode {
        SYNC_NOT_FOUND(0),
        SYNC_UP_TO_DATE(1),
        SYNC_GET_UPDATE(2),
        SYNC_ERROR(-1);

        int code;

        ResultCode(int code) {
            this.code = code;
        }

        /**
         * Unknown codes, such as 5, map to SYNC_ERROR.
         */
        public static WebImageSyncController.ResultCode fromCode(int code) {
            WebImageSyncController.ResultCode[] codes;
            int count = (codes = values()).length;

            for(int i = 0; i < count; ++i) {
                WebImageSyncController.ResultCode value = codes[i];
                if (value.code == code) {
                    return value;
                }
            }

            return SYNC_ERROR;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Serializable so it can travel through the Bundle in requestSync. Its message holds the image
     * file name.
     */
    class SyncResult implements Serializable {
        private WebImageSyncController.ResultCode code;
        private String message;

        private SyncResult(WebImageSyncController.ResultCode code, String message) {
            this.code = code;
            this.message = message;
        }

        SyncResult(WebImageSyncController.ResultCode code) {
            this(code, (String)null);
        }

        public WebImageSyncController.ResultCode getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }
    }
}
