/*
 * Displays an image held in ImageCache and, until one is available, a built-in drawable chosen by
 * the view's type: an attachment icon, a rotating account icon for "mail", or a welcome default.
 * loadImageInternal is the single path every load takes: it records the requested name, shows the
 * fallback when the name is empty or not cached, and when forced hands the name to a background
 * task that stores the fallback under that name and asks the cache to fetch the real image.
 * Results come back through a LoadListener, by default an ImageLoadCallback that applies the
 * drawable and retries failed syncs. The static icon list and the account icon index kept in
 * AppSettings are shared by every instance.
 */
package com.eldaren.email.widget.webimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;


import cn.eldaren.himail.R;

import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.task.Task;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.imagecache.ImageCache;
import com.eldaren.email.mime.EmailAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebImageView extends AppCompatImageView {
    /**
     * Shared by all instances and filled once, by the first view built outside edit mode, from the
     * drawer_account_default_icons array; resolveIcon cycles through it for the "mail" type.
     */
    private static final List<Integer> defaultIcons = new ArrayList<>();
    /**
     * Keys are whole file names of the form "att_<extension>.png", matched exactly and
     * case-sensitively, and several extensions share one drawable: "att_jpg.png", "att_png.png"
     * and "att_gif.png" all give att_bmp.
     */
    private static final HashMap<String, Integer> attachmentIcons = new HashMap<>();

    static {
        attachmentIcons.put("att_7z.png", R.drawable.att_zip);
        attachmentIcons.put("att_ai.png", R.drawable.att_ai);
        attachmentIcons.put("att_apk.png", R.drawable.att_apk);
        attachmentIcons.put("att_bmp.png", R.drawable.att_bmp);
        attachmentIcons.put("att_bz2.png", R.drawable.att_zip);
        attachmentIcons.put("att_dat.png", R.drawable.att_dat);
        attachmentIcons.put("att_doc.png", R.drawable.att_doc);
        attachmentIcons.put("att_docm.png", R.drawable.att_doc);
        attachmentIcons.put("att_docx.png", R.drawable.att_doc);
        attachmentIcons.put("att_dot.png", R.drawable.att_doc);
        attachmentIcons.put("att_dotm.png", R.drawable.att_doc);
        attachmentIcons.put("att_dotx.png", R.drawable.att_doc);
        attachmentIcons.put("att_dwg.png", R.drawable.att_dwg);
        attachmentIcons.put("att_eml.png", R.drawable.att_eml);
        attachmentIcons.put("att_epg.png", R.drawable.att_ai);
        attachmentIcons.put("att_fla.png", R.drawable.att_fla);
        attachmentIcons.put("att_gif.png", R.drawable.att_bmp);
        attachmentIcons.put("att_gz.png", R.drawable.att_zip);
        attachmentIcons.put("att_htm.png", R.drawable.att_html);
        attachmentIcons.put("att_html.png", R.drawable.att_html);
        attachmentIcons.put("att_ics.png", R.drawable.att_ics);
        attachmentIcons.put("att_jpeg.png", R.drawable.att_bmp);
        attachmentIcons.put("att_jpg.png", R.drawable.att_bmp);
        attachmentIcons.put("att_key.png", R.drawable.att_key);
        attachmentIcons.put("att_mp3.png", R.drawable.att_mp3);
        attachmentIcons.put("att_mp4.png", R.drawable.att_mp4);
        attachmentIcons.put("att_pdf.png", R.drawable.att_pdf);
        attachmentIcons.put("att_png.png", R.drawable.att_bmp);
        attachmentIcons.put("att_pps.png", R.drawable.att_ppt);
        attachmentIcons.put("att_ppsx.png", R.drawable.att_ppt);
        attachmentIcons.put("att_ppt.png", R.drawable.att_ppt);
        attachmentIcons.put("att_pptx.png", R.drawable.att_ppt);
        attachmentIcons.put("att_psd.png", R.drawable.att_psd);
        attachmentIcons.put("att_psb.png", R.drawable.att_psd);
        attachmentIcons.put("att_rar.png", R.drawable.att_zip);
        attachmentIcons.put("att_rtf.png", R.drawable.att_doc);
        attachmentIcons.put("att_sql.png", R.drawable.att_sql);
        attachmentIcons.put("att_tar.png", R.drawable.att_zip);
        attachmentIcons.put("att_tga.png", R.drawable.att_bmp);
        attachmentIcons.put("att_tif.png", R.drawable.att_bmp);
        attachmentIcons.put("att_txt.png", R.drawable.att_txt);
        attachmentIcons.put("att_vcf.png", R.drawable.att_vcf);
        attachmentIcons.put("att_wav.png", R.drawable.att_mp3);
        attachmentIcons.put("att_wma.png", R.drawable.att_mp3);
        attachmentIcons.put("att_xls.png", R.drawable.att_xls);
        attachmentIcons.put("att_xlsm.png", R.drawable.att_xls);
        attachmentIcons.put("att_xlsx.png", R.drawable.att_xls);
        attachmentIcons.put("att_xlt.png", R.drawable.att_xls);
        attachmentIcons.put("att_xltx.png", R.drawable.att_xls);
        attachmentIcons.put("att_xps.png", R.drawable.att_xls);
        attachmentIcons.put("att_zip.png", R.drawable.att_zip);
    }

    /**
     * Selects the fallback branch in resolveIcon; set from the CloudImage styleable attribute or
     * later through setType.
     */
    private String type;
    /**
     * The most recently requested name; resolveIcon reads it for attachment icons and the
     * background load compares against it to decide whether to report back.
     */
    private String imageName;
    private Context context;
    protected ImageCache imageCache;
    /**
     * Every load in this view reports through this one listener unless setCallBack replaces it, so
     * the default callback's retry count builds up over all of its loads.
     */
    protected ImageCache.LoadListener callBack = new ImageLoadCallback(this);

    public WebImageView(Context context) {
        this(context, null);
    }

    public WebImageView(Context context, AttributeSet attrSet) {
        this(context, attrSet, 0);
    }

    public WebImageView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);

        // The layout editor preview stops here, so it never touches ImageCache or AppSettings.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        TypedArray attributes = context.obtainStyledAttributes(attrSet, R.styleable.CloudImage);
        try {
            // Reads the attribute at index 0 of the CloudImage styleable; the TypedArray is
            // recycled in finally even if reading fails.
            type = attributes.getString(0);
        } finally {
            attributes.recycle();
        }

        imageCache = ImageCache.getInstance();

        // Start page views show a cached picture right away; with no cached picture they show the
        // fallback and store "default_name.png" as the start page file name.
        if ("startPage".equals(type)) {
            String startPageName = AppSettings.getInstance().getStartPagePicFileName();
            //use cache for start page picture
            if (imageCache.hasCachedImage(startPageName)) {
                imageName = startPageName;
                Bitmap image = imageCache.decodeBitmap(imageName);
                if (image != null) {
                    setImageDrawable(new BitmapDrawable(context.getResources(), image));
                }
            } else {
                resolveIcon();
                AppSettings.getInstance().setStartPagePicFileName("default_name.png");
            }
        }

        // Runs after the start page branch, so the icon list is filled only once at least one view
        // has been fully built.
        if (defaultIcons.isEmpty()) {
            loadDefaultIcons();
        }
    }

    private void loadDefaultIcons() {
        TypedArray array = context.getResources().obtainTypedArray(R.array.drawer_account_default_icons);
        for (int i = 0; i < array.length(); ++i) {
            // Any array entry that is not a resource falls back to ic_unknown_1, so the list
            // length always equals the array length.
            defaultIcons.add(array.getResourceId(i, R.drawable.ic_unknown_1));
        }
        array.recycle();
    }

    /**
     * Tries the per-name icon first without forcing a download; only when that is not cached does
     * it force a load of the image for the part after the at sign. For "user@host" that is
     * mailImageName of fields[1]; when the split yields a single part, nothing more is loaded and
     * only imageName has changed.
     */
    public void setImageNameWrapper(String name) {
        if (TextUtils.isEmpty(name)) {
            loadImage(null);
        } else {
            if (loadImageInternal(ImageCache.iconFileName(name), false) == null) {
                String[] fields = EmailAddress.splitAtSign(name);
                if (fields.length > 1) {
                    loadImage(ImageCache.mailImageName(fields[1]));
                }
            }
        }
    }

    /**
     * Always forces: a name that is not cached shows the fallback and starts a background fetch.
     */
    public BitmapDrawable loadImage(String imageName) {
        return loadImageInternal(imageName, true);
    }

    /**
     * Returns the cached drawable, or null when the name is empty or not cached. With force false
     * and no cache hit, it only records the name and leaves the view as it is.
     */
    public BitmapDrawable loadImageInternal(String imageName, boolean force) {
        this.imageName = imageName;
        BitmapDrawable image = null;
        if (TextUtils.isEmpty(imageName)) {
            resolveIcon();
        } else {
            image = getCachedBitmap(imageName);
            if (image != null || force) {
                if (image == null) {
                    // The fallback id is taken on the calling thread so the background task saves
                    // the very drawable that is now shown.
                    final int defaultId = resolveIcon();
                    final String requestedName = imageName;
                    TaskExecutor.executePrioritized(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the name captured with the fallback, so a newer load started
                            // meanwhile cannot change which name is saved and requested; the
                            // view hears of it only while that name is still its own.
                            imageCache.saveRawResource(defaultId, requestedName);
                            imageCache.loadImage(requestedName, requestedName.equals(WebImageView.this.imageName) ? callBack : null);
                        }
                    }, Task.TaskPriority.NORMAL, true);
                } else {
                    // A cache hit is delivered through the listener instead of being set directly,
                    // so a replacement listener sees it as well.
                    if (callBack != null) {
                        callBack.onImageLoaded(image);
                    }
                }
            }
        }
        return image;
    }

    public String getImageName() {
        return imageName;
    }

    BitmapDrawable getCachedBitmap(String fileName) {
        return imageCache.getDrawable(fileName);
    }

    int resolveIcon() {
        // Clears any bitmap from an earlier load before the resource is set.
        setImageBitmap(null);
        int resId;
        switch (type) {
            case "attachment":
                Integer attachmentIcon = getAttachmentIcon(imageName);
                if (attachmentIcon != null) {
                    resId = attachmentIcon;
                } else {
                    resId = R.drawable.att_default;
                }
                break;
            case "mail":
                // Each call uses the stored index and then stores the next one, so successive
                // account views get successive icons. With 4 icons and stored index 3, icon 3 is
                // shown and 0 is stored; with stored index 7, ic_unknown is shown and 8 % 4 = 0 is
                // stored.
                AppSettings settings = AppSettings.getInstance();
                int currentIndex = settings.getNextDefaultAccountIconIndex();
                int nextDefaultAccountIconIndex = (currentIndex + 1) % defaultIcons.size();
                if (currentIndex >= 0 && currentIndex < defaultIcons.size()) {
                    resId = defaultIcons.get(currentIndex);
                } else {
                    resId = R.drawable.ic_unknown;
                }
                settings.setNextDefaultAccountIconIndex(nextDefaultAccountIconIndex);
                break;
            default:
                resId = R.drawable.ic_welcome_default;
                break;
        }
        setImageResource(resId);
        return resId;
    }

    public static Integer getAttachmentIcon(String fileName) {
        return attachmentIcons.get(fileName);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Default listener: shows a loaded drawable, or the fallback when the drawable is null, and on
     * sync errors schedules delayed reloads.
     */
    public static class ImageLoadCallback implements ImageCache.LoadListener {
        protected WebImageView view;
        protected String imageName;
        /**
         * Never reset, so one callback object makes at most three retries over its whole life.
         */
        protected int retryCount = 0;

        public ImageLoadCallback(WebImageView view) {
            this.view = view;
            this.imageName = view.getImageName();
        }

        @Override
        public void onImageLoaded(BitmapDrawable drawable) {
            // Makes the view visible even when only the fallback is shown.
            view.setVisibility(View.VISIBLE);

            if (drawable != null) {
                view.setImageDrawable(drawable);
            } else {
                view.resolveIcon();
            }
        }

        @Override
        public void onLoadFailed(ImageCache.SyncResult2 result) {
            // Only SYNC_ERROR leads to a retry; any other failure result leaves the view as it is.
            if (result == ImageCache.SyncResult2.SYNC_ERROR) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (retryCount < 3 && view != null) {
                            // Reloads the view's name as it is one second later, which may differ
                            // from the name that failed.
                            ImageCache.getInstance().loadImageInBackground(view.getImageName(), ImageLoadCallback.this);
                            ++retryCount;
                        }
                    }
                }, 1000L);
            }
        }
    }

    /**
     * With null, loads still update imageName and the fallback icon, but no cache results reach
     * the view.
     */
    public void setCallBack(ImageCache.LoadListener callBack) {
        this.callBack = callBack;
    }

}
