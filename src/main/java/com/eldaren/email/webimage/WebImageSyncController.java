/*
 * Downloads, stores and decodes small server-hosted images on the device: mail icons,
 * attachment-type icons and a start-page picture. A file name's prefix picks its directory.
 * buildRequestParams sends that name and the local copy's timestamp to getIcon.php, and
 * requestSyncResult turns the reply into a SyncResult, saving the body when the server reports an
 * update. fetchImage (queued by requestImage) and updateStartImage then decode into the shared
 * LruCache or record times in Preferences, posting callbacks through the Handler. maintenance
 * drives refresh: icons are re-requested at most every three days and the start picture at most
 * once per local day, and a stored time of zero forces a retry.
 */
package com.eldaren.email.webimage;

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
import android.util.Log;
import android.util.LruCache;

import com.eldaren.email.R;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.cloud.JadeCloudHttpRequest;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.http.JadeHttpRequest.PERMITTED_USER_METHODS;
import com.eldaren.email.http.ResponseHandler;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.common.WebsiteAdviser;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.BufferedReader;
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

public class WebImageSyncController {
	/**
	 * Minimum gap between icon refresh sweeps: 3 days is 259,200,000 ms, compared against the
	 * mail/attachment last update time in cleanExpiredImages.
	 */
	private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(3);
	private File mailImageDir;
	private File attImageDir;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
	 * every callback posted by fetchImage runs on that thread.
	 */
	private Handler handler = new Handler();
	Context context = UIEnvironmentUtils.getContext();
	private File startImageDir;
	/**
	 * Defaults to false. It selects both the dpi sent to the server and the source density assumed
	 * when decoding, so both sides agree on which asset set is on disk.
	 */
	private boolean highDpi;
	
	private static WebImageSyncController instance;
	private LruCache<String, Bitmap> bitmapCache;
	
	/**
	 * With an empty version, createDirectory returns the root itself, so start and mail images
	 * both live directly in the files directory; only attachment icons get their own att_image_v2
	 * subdirectory.
	 */
	private WebImageSyncController() {
		String rootDir = context.getFilesDir().getPath();
        startImageDir = createDirectory(rootDir, "start_image", "");
        mailImageDir = createDirectory(rootDir, "mail_image", "");
        attImageDir = createDirectory(rootDir, "att_image", "v2");
	}
	
	/**
	 * Synchronized lazy creation, so concurrent first callers share one instance. The cache is
	 * attached here rather than in the constructor.
	 */
	public synchronized static WebImageSyncController getInstance() {
		if (instance == null) {
			instance = new WebImageSyncController();
			// LruCache's default sizeOf counts each entry as 1, so this bounds the cache at 5120
			// bitmaps, not 5120 KB.
			instance.bitmapCache = new LruCache<String, Bitmap>(5120);
		}
		return instance;
	}
	
	private File createDirectory(String rootDir, String dirName, String dirVer) {
		File dir = null;
		// An empty version means no subdirectory; otherwise the path is root/dirName_dirVer/, for
		// example files/att_image_v2/.
		if (dirVer.equals("")) {
			dir = new File(rootDir);
		} else {
			dir = new File(FilenameUtils.concat(rootDir, dirName + "_" + dirVer + "/"));
		}
		// A plain file occupying the path is removed first so mkdir can create the directory in
		// its place.
		if (!dir.isDirectory()) {
			dir.delete();
			dir.mkdir();
		}
		return dir;
	}
	
	/**
	 * Runs the network exchange on the calling thread and blocks until it finishes; requestImage
	 * is the wrapper that moves it to a background executor.
	 */
	public void fetchImage(String imgName, final WebImageSyncCallBack callback) {
		final Map<String, Object> params = buildRequestParams(imgName, false);
		String syncRequestUrl = WebsiteAdviser.getInstance().getCurrentUrl() + "/getIcon.php";
		final SyncResult result = requestSyncResult(syncRequestUrl, params, imgName);
		ResultCode code = result.getResultCode();
		if (!LogUtils.RELEASE) Log.i("ImageAutoSync", code.toString());
		// A reported update is only a success if the saved file also decodes. A null bitmap is
		// downgraded to SYNC_ERROR so the switch below reports a failure.
		if (code == ResultCode.SYNC_GET_UPDATE) {
			final Bitmap bitmap = decodeImage(result.getFileName());
			if (bitmap == null) {
				code = ResultCode.SYNC_ERROR;
			} else {
			    // Cached under the same name getDrawable looks up, so later getDrawable calls see
			    // the fresh bitmap without decoding again.
			    bitmapCache.put(imgName, bitmap);
				if (callback != null)
					handler.post(new Runnable(){
					     public void run() {
					    	 callback.onSuccess(new BitmapDrawable(context.getResources(), bitmap));
					     }
					});
			}
		}
		// SYNC_UP_TO_DATE and SYNC_GET_UPDATE fall to default, so the caller gets no failure
		// callback for them.
		switch (code) {
			case SYNC_NOT_FOUND:
			case SYNC_ERROR: {
				// Copied into a final local because the anonymous Runnable can only capture
				// effectively final values.
				final ResultCode failedCode = code;
				if (callback != null)
					handler.post(new Runnable(){
					     public void run() {
					    	 callback.onFailure(failedCode);
					     }
					});
				// Resetting the icon sweep time to 0 makes the next cleanExpiredImages see an age
				// far above three days and re-request every icon.
				if (code == ResultCode.SYNC_ERROR)
					Preferences.getInstance().setMailAndAttachmentIconLastUpdateTime(0);
			} break;
			default:
		}
	}

	public void requestImage(final String fileName,
			final WebImageSyncCallBack callback) {
		// A null name queues nothing and never invokes the callback.
		if (fileName != null) {
			JadeExecutor.executeWithPriority(new Runnable() {

				@Override
				public void run() {
						fetchImage(fileName, callback);
				}

			}, Priority.BACKGROUND, true);
		}
	}
	
	/**
	 * Runs on a NORMAL-priority background task and records the outcome only in Preferences, with
	 * no callback.
	 */
	public void updateStartImage(final String startFileName) {
		JadeExecutor.executeWithPriority(new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object> params = buildRequestParams(startFileName, true);
				String syncRequestUrl = WebsiteAdviser.getInstance().getCurrentUrl() + "/getIcon.php";
				SyncResult result = requestSyncResult(syncRequestUrl, params, startFileName);
				long nowTime = System.currentTimeMillis();
				ResultCode code = result.getResultCode();
				if (!LogUtils.RELEASE) Log.i("ImageAutoSync", code.toString());
				switch (code) {
				case SYNC_NOT_FOUND:
					// The server has no such picture, so the local copy is removed; deleteImage
					// keeps a bundled copy whose timestamp is 0.
					deleteImage(startFileName);
					break;
				case SYNC_ERROR:
					// Storing 0 as the last update time puts it on epoch day 0, so
					// checkStartImageUpdate retries on its next run.
					nowTime = 0;
					break;
				default:
					break;
				}
				Preferences.getInstance().setStartPagePicLastUpdateTime(nowTime);
				// Only SYNC_GET_UPDATE results carry a file name, so the current name changes only
				// after a successful download.
				String fileName = result.getFileName();
				if (!TextUtils.isEmpty(fileName))
					Preferences.getInstance().setStartPagePicCurrentFileName(fileName);
			}
		}, Priority.NORMAL, true);
	}

	/**
	 * Builds the POST form. The version value for att_ names is v2, matching the attImageDir
	 * suffix. time is the local file's lastModified in ms, or 0 when the file is missing; a
	 * bundled copy also reports 0.
	 */
	private Map<String, Object> buildRequestParams(final String fileName, boolean startImage) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Sent as the string form of the boolean, i.e. "true" or "false".
        params.put("release", "" + LogUtils.RELEASE);
        params.put("opt", "update");
        params.put("name", fileName);
        if (isHighDpi()) {
            params.put("dpi", "xxhdpi");
        } else {
        	params.put("dpi", "xhdpi");
        }
        if (startImage) {
        	params.put("type", "start");
        	params.put("version", "");
        } else {
        	params.put("type", "other");
        	if (fileName.startsWith("mail_")) {
        		params.put("version", "");
        	} else if (fileName.startsWith("att_")) {
        		params.put("version", "v2");
        	} else {
        		params.put("version", "");
        	}
        }
        File localImage = findImageFile(fileName);
        if (localImage == null) {
        	params.put("time", "0");
        } else {
        	params.put("time", "" + localImage.lastModified());
        }
        return params;
	}
        
    public boolean isHighDpi() {
		return highDpi;
	}

	public void setHighDpi(boolean highDpi) {
		this.highDpi = highDpi;
	}

	/**
	 * Decodes an image already on disk, scaling it from the density it was requested at to the
	 * screen density. Missing or unreadable files and OutOfMemoryError all yield null.
	 */
	public synchronized Bitmap decodeImage(String imageFileName) {
        Bitmap bitmap;
        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // BitmapFactory scales by inTargetDensity / inDensity. An xhdpi asset (320) on a 480
            // dpi screen is scaled 1.5x, so 96 px becomes 144 px.
            options.inTargetDensity = metrics.densityDpi;
            if (isHighDpi()) {
                options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
            } else {
                options.inDensity = DisplayMetrics.DENSITY_XHIGH;
            }
            inputStream = new FileInputStream(getImageFile(imageFileName));
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (IOException ioe) {
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        } finally {
            // Closing here as well covers the exception paths; closing a stream that is already
            // closed is harmless.
            IOUtils.closeQuietly(inputStream);
        }
        if (bitmap != null) {
            return bitmap;
        }
        return null;
    }
	
	/**
	 * Only checks that the file exists in its prefix directory; it does not check that it decodes.
	 */
	public synchronized boolean hasImage(String imageFileName) {
	    return findImageFile(imageFileName) != null;
	}

	public void copyRawResource(int intResource, String imageFileName) {
	    InputStream inputStream = null;
	    FileOutputStream outputStream = null;
	    // The pooled buffer must go back to the pool, which the finally block does on every path.
	    byte[] buffer = ByteBufferPool.acquire();
        try {
            inputStream = context.getResources().openRawResource(intResource);
            File imageFile = getImageFile(imageFileName);
            outputStream = new FileOutputStream(imageFile);
            IOUtils.copyLarge(inputStream, outputStream, buffer);
            // a zero timestamp marks a bundled copy; deleteImage keeps it
            imageFile.setLastModified(0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException nfe) {
            LogUtils.e("ImageAutoSync", "Resources not found:%d %s", intResource, nfe.toString());
        } finally {
            ByteBufferPool.release(buffer);
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
	}
	
	/**
	 * Order matters only in that both read and write Preferences timestamps; the icon sweep queues
	 * background requests and returns before they finish.
	 */
	public void maintenance() {
		cleanExpiredImages();
		checkStartImageUpdate();
	}
	
	private void cleanExpiredImages() {
		Preferences workspaceConfig = Preferences.getInstance();
		long currentMillis = System.currentTimeMillis();
		long lastMailImageUpdateTime = workspaceConfig.getMailAndAttachmentIconLastUpdateTime();
		
		// For example, a sweep 2 days ago returns here, while a stored 0 (after a failed fetch)
		// always passes.
		if ((currentMillis - lastMailImageUpdateTime) < MAX_AGE_MILLIS)
			return;
		
		// mailImageDir is the files root, which also holds start images, so only mail_*.png names
		// are re-requested.
		File[] mailImageFiles = mailImageDir.listFiles();
		if (mailImageFiles != null) {
		    for (File file : mailImageFiles) {
		        String fileName = file.getName();
		        // Each name is queued as a separate background fetchImage with no callback;
		        // success refreshes the file and the cache.
		        if (fileName.startsWith("mail_") && fileName.endsWith(".png"))
		            requestImage(fileName, null);
		    }
		}

		File[] attImageFiles = attImageDir.listFiles();
        if (attImageFiles != null) {
            for (File file : attImageFiles) {
                String fileName = file.getName();
                if (fileName.startsWith("att_") && fileName.endsWith(".png"))
                    requestImage(fileName, null);
            }
        }
		// Stamped as soon as requests are queued, not when they finish; a later SYNC_ERROR in
		// fetchImage sets it back to 0.
		workspaceConfig.setMailAndAttachmentIconLastUpdateTime(System.currentTimeMillis());
	}
	
	private void checkStartImageUpdate() {
		if (!Configurations.getInstance().isMobileConnected())
	            return;
		Preferences pref = Preferences.getInstance();
		long currentTime = System.currentTimeMillis();
		long offsetDefault = 0;
		// Updates only when today's local day number is strictly greater than the last update's.
		// An update at 23:00 on day N followed by a check at 00:30 on day N+1 triggers, while two
		// checks on the same day do not. offsetDefault 0 puts the boundary at local midnight.
		if (toEpochDay(currentTime) > (offsetDefault + toEpochDay(pref.getStartPagePicLastUpdateTime()))) {
		    updateStartImage(pref.getStartPagePicCurrentFileName());
		}
	}
	
	/**
	 * Adds the zone's raw UTC offset, ignoring daylight saving, before truncating to whole days.
	 * In UTC+8, 28,800,000 ms is added.
	 */
	private long toEpochDay(long time) {
		return TimeUnit.MILLISECONDS.toDays(TimeZone.getDefault().getRawOffset() + time);
	}

	final void deleteImage(String imageFileName) {
		File file = getImageFile(imageFileName);
		if (file.exists()) {
			// A lastModified of 0 marks a copy made by copyRawResource, so it is kept.
			if (file.lastModified() != 0) {
				file.delete();
			}
		}
	}
	
	/**
	 * Same path as getImageFile, but null when nothing is stored there; buildRequestParams uses
	 * this to send time 0.
	 */
	private File findImageFile(String imageFileName) {
		File file = getImageFile(imageFileName);
		if (!file.exists())
			return null;
		return file;
	}
	
	final File getImageFile(String imageFileName) {
	    // the file name prefix selects the storage directory
	    File imageDir;
	    // Names without a mail_ or att_ prefix, including start pictures, go to startImageDir.
	    if (imageFileName.startsWith("mail_"))
	        imageDir = mailImageDir;
	    else if (imageFileName.startsWith("att_"))
	        imageDir = attImageDir;
	    else
	        imageDir = startImageDir;
		String filePath = FilenameUtils.concat(imageDir.getPath(), imageFileName);
		return new File(filePath);
	}
	
	/**
	 * Performs one POST and turns the outcome into a SyncResult. The handlers store their result
	 * in a Bundle that is read right after execute returns. An empty name skips the request and
	 * yields SYNC_ERROR.
	 */
	private SyncResult requestSyncResult(String urlString, Map<String, Object> params,
			final String imageFileName) {
		if (TextUtils.isEmpty(imageFileName))
			return new SyncResult(this, ResultCode.SYNC_ERROR);
		JadeCloudHttpRequest httpRequest = new JadeCloudHttpRequest();
	    httpRequest.setUrl(urlString);
	    httpRequest.setMethod(PERMITTED_USER_METHODS.POST);
	    httpRequest.setParams(params);
	    // A final holder the anonymous handler can write into; a local variable could not be
	    // reassigned from inside it.
	    final Bundle resultBundle = new Bundle();
	    httpRequest.setResponseHandler(new ResponseHandler() {
				
				@Override
				public void handleSuccess(int statusCode, File responseFile, InputStream istrem) {
					SyncResult syncResult = null;
					switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
                        // Any parsed value other than 2 leaves syncResult null and is recorded
                        // below as SYNC_ERROR, including 1 and unparsable text.
                        if (parseResultCode(istrem) == ResultCode.SYNC_GET_UPDATE.getValue()) {
                            // SYNC_GET_UPDATE also needs the save to succeed; only then does the
                            // result carry the file name that fetchImage decodes.
                            if (saveImage(imageFileName, istrem)) {
                                syncResult = new SyncResult(WebImageSyncController.this, ResultCode.SYNC_GET_UPDATE, imageFileName);
                            }
                        }
						break;
					default:
						break;
					}
					if (syncResult == null)
						syncResult = new SyncResult(WebImageSyncController.this, ResultCode.SYNC_ERROR);
					resultBundle.putSerializable("sync", syncResult);
				}
				
				@Override
				public void handleFailure(int statusCode) {
					SyncResult syncResult = null;
					switch (statusCode) {
		            // 404 is the only status mapped to SYNC_NOT_FOUND, which makes
		            // updateStartImage delete the local picture; every other failure is
		            // SYNC_ERROR.
		            case HttpURLConnection.HTTP_NOT_FOUND:
		            	syncResult = new SyncResult(WebImageSyncController.this, ResultCode.SYNC_NOT_FOUND);
						break;
					default:
						syncResult = new SyncResult(WebImageSyncController.this, ResultCode.SYNC_ERROR);
						break;
					}
					resultBundle.putSerializable("sync", syncResult);
				}
	    });
	    httpRequest.execute();
	    SyncResult result = (SyncResult)resultBundle.getSerializable("sync");
	    // No handler stored a result by the time execute returned, so this is treated as an error.
	    if (result == null)
	    	return new SyncResult(this, ResultCode.SYNC_ERROR);
		return result;
	}
	
	/**
	 * Reads the whole body as text, with line breaks dropped, and parses it as one integer. "2\n"
	 * gives 2 (SYNC_GET_UPDATE); text that is not a number, or a read error, gives -1.
	 */
	private int parseResultCode(InputStream istream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(istream));
		StringBuilder stringBuilder = new StringBuilder();
        int int_result = ResultCode.SYNC_ERROR.getValue();
		String line = null;
		try {
			while((line = br.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
            if (!LogUtils.RELEASE) {
                LogUtils.e("ImageAutoSync", "Catch IO exception when read result");
            }
		} finally {
		    // Closing the reader also closes the underlying stream passed in.
		    IOUtils.closeQuietly(br);
		}

		try {
			int_result = Integer.parseInt(stringBuilder.toString());
		} catch(NumberFormatException e) {
            if (!LogUtils.RELEASE) {
                LogUtils.e("ImageAutoSync", "Invalid server response:%s", stringBuilder.toString());
            }
		}
		return int_result;
	}
	
	/**
	 * Writes the stream into the image's prefix directory through AtomicFile and returns true only
	 * after finishWrite. The stream is closed on every path.
	 */
	private boolean saveImage(String imageFileName, InputStream istream) {
		try {
            File imageFile = getImageFile(imageFileName);
            if (!imageFile.exists())
                imageFile.createNewFile();
            AtomicFile repository = new AtomicFile(imageFile);
            FileOutputStream outStream = repository.startWrite();
            byte[] bytes = ByteBufferPool.acquire();
            int length;
            try {
                while ((length = istream.read(bytes)) > -1) {
                    outStream.write(bytes, 0, length);
                }
            } catch (Throwable e) {
                ByteBufferPool.release(bytes);
                // AtomicFile's failWrite discards the partial write and restores the previous
                // file, so a broken download leaves the old image in place.
                repository.failWrite(outStream);
                // Rethrown so the outer catch logs it and returns false. A non-IOException
                // throwable is not caught there and propagates to the caller.
                throw e;
            }
            ByteBufferPool.release(bytes);
            repository.finishWrite(outStream);
		} catch (IOException e) {
		    if (!LogUtils.RELEASE) {
	            LogUtils.e("ImageAutoSync", "Catch IO Exception when save webImage (%s) : %s", imageFileName, e.toString());
		    }
		    return false;
		} finally {
		    if (istream != null)
                IOUtils.closeQuietly(istream);
		}
		return true;
	}	
	
	/**
	 * Dots in the uid become underscores: "a.b" gives "mail_a_b.png". Null or empty input returns
	 * null.
	 */
	public static String mailImageFileName(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			return "mail_" + uid.replace(".", "_") + ".png";
		}
		return null;
	}

	public static String legacyMailImageFileName(String uid) {
		return mailImageFileName(uid);
	}
	
	/**
	 * "pdf" gives "att_pdf.png". Empty input returns an empty string, which requestSyncResult
	 * answers with SYNC_ERROR without contacting the server.
	 */
	public static String getAttImageFileName(String mime) {
		if (!TextUtils.isEmpty(mime)) {
			return "att_" + mime + ".png";
		}
		return "";
	}
	
	/**
	 * Lookup keys are lowercase and matched exactly. Several keys share one drawable, for example
	 * doc, docx and rtf.
	 */
	private static final Map<String, Integer> EXTENSION_ICON_IDS = new HashMap<String, Integer>();
    static {
        EXTENSION_ICON_IDS.put("ai",R.drawable.ic_format_ai);
        EXTENSION_ICON_IDS.put("apk",R.drawable.ic_format_apk);
        EXTENSION_ICON_IDS.put("bmp",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("dat",R.drawable.ic_format_dat);
        EXTENSION_ICON_IDS.put("doc",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("docm",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("docx",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("dot",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("dotm",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("dotx",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("dwg",R.drawable.ic_format_dwg);
        EXTENSION_ICON_IDS.put("eml",R.drawable.ic_format_eml);
        EXTENSION_ICON_IDS.put("epg",R.drawable.ic_format_ai);
        EXTENSION_ICON_IDS.put("fla",R.drawable.ic_format_flash);
        EXTENSION_ICON_IDS.put("gif",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("htm",R.drawable.ic_format_html);
        EXTENSION_ICON_IDS.put("html",R.drawable.ic_format_html);
        EXTENSION_ICON_IDS.put("xhtml",R.drawable.ic_format_html);
        EXTENSION_ICON_IDS.put("ics",R.drawable.ic_format_ics);
        EXTENSION_ICON_IDS.put("ico",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("jpe",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("webp", R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("jpeg",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("jpg",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("key",R.drawable.ic_format_keynote);
        EXTENSION_ICON_IDS.put("mp3",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("mp2", R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("m4a", R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("mp4", R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("mov", R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("pdf",R.drawable.ic_format_pdf);
        EXTENSION_ICON_IDS.put("png",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("pps",R.drawable.ic_format_ppt);
        EXTENSION_ICON_IDS.put("ppsx",R.drawable.ic_format_ppt);
        EXTENSION_ICON_IDS.put("ppt",R.drawable.ic_format_ppt);
        EXTENSION_ICON_IDS.put("pptx",R.drawable.ic_format_ppt);
        EXTENSION_ICON_IDS.put("pot",R.drawable.ic_format_ppt);
        EXTENSION_ICON_IDS.put("potx",R.drawable.ic_format_ppt);
        EXTENSION_ICON_IDS.put("psd",R.drawable.ic_format_psd);
        EXTENSION_ICON_IDS.put("psb",R.drawable.ic_format_psd);
        EXTENSION_ICON_IDS.put("rar",R.drawable.ic_format_archive);
        EXTENSION_ICON_IDS.put("rtf",R.drawable.ic_format_doc);
        EXTENSION_ICON_IDS.put("sql",R.drawable.ic_format_db);
        EXTENSION_ICON_IDS.put("tar",R.drawable.ic_format_archive);
        EXTENSION_ICON_IDS.put("tga",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("tif",R.drawable.ic_format_img);
        EXTENSION_ICON_IDS.put("text",R.drawable.ic_format_txt);
        EXTENSION_ICON_IDS.put("txt",R.drawable.ic_format_txt);
        EXTENSION_ICON_IDS.put("vcf",R.drawable.ic_format_vcf);
        EXTENSION_ICON_IDS.put("wav", R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("wma",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("3gp",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("3gpp",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("3g2",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("3gpp2",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("webm",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("mkv",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("ts",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("flac",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("mid",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("midi",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("rtttl",R.drawable.ic_format_music);
        EXTENSION_ICON_IDS.put("xls",R.drawable.ic_format_xls);
        EXTENSION_ICON_IDS.put("xlsm",R.drawable.ic_format_xls);
        EXTENSION_ICON_IDS.put("xlsx",R.drawable.ic_format_xls);
        EXTENSION_ICON_IDS.put("xlt",R.drawable.ic_format_xls);
        EXTENSION_ICON_IDS.put("xltx",R.drawable.ic_format_xls);
        EXTENSION_ICON_IDS.put("xps",R.drawable.ic_format_xls);
        EXTENSION_ICON_IDS.put("zip",R.drawable.ic_format_archive);
        EXTENSION_ICON_IDS.put("7z",R.drawable.ic_format_archive);
        EXTENSION_ICON_IDS.put("gz",R.drawable.ic_format_archive);
        EXTENSION_ICON_IDS.put("bz2",R.drawable.ic_format_archive);
    }
    
	/**
	 * Returns null for any key not in the table, including a differently cased one such as "PDF".
	 */
	public Integer getExtensionIconId(String mime) {
		return EXTENSION_ICON_IDS.get(mime);
	}
	
    /**
     * value is the integer the server sends in its reply body, as compared in requestSyncResult.
     */
    public enum ResultCode {
        SYNC_NOT_FOUND(0),
        SYNC_UP_TO_DATE(1),
        SYNC_GET_UPDATE(2),
        SYNC_ERROR(-1);
        
        int value;
        
        ResultCode(int value) {
            this.value = value;
        }
        
        /**
         * Unknown integers map to SYNC_ERROR rather than throwing.
         */
        public static ResultCode fromValue(int value) {
            for (ResultCode resultCode : ResultCode.values()) {
                if (resultCode.value == value)
                    return resultCode;
            }
            return SYNC_ERROR;
        }
        
        public int getValue() {
            return value;
        }
    }
    
	/**
	 * Serializable so it can be passed through the Bundle in requestSyncResult. fileName is set
	 * only by the private constructor, which only the GET_UPDATE path uses.
	 */
	static class SyncResult implements Serializable {
	    private ResultCode resultCode;
	    private String fileName;
	    final WebImageSyncController controller;
	    
	    private SyncResult(WebImageSyncController controller, ResultCode resultCode, String fileName) {
	        this.controller = controller;
            this.resultCode = resultCode;
            this.fileName = fileName;
	    }
	    
	    SyncResult(WebImageSyncController controller, ResultCode resultCode) {
	        this(controller, resultCode, null);
	    }
	    
	    public ResultCode getResultCode() {
	        return resultCode;
	    }
	    
	    public String getFileName() {
	        return fileName;
	    }
	}
	
	/**
	 * Both methods are posted through the controller's Handler, so they run on the thread that
	 * created the singleton.
	 */
	public interface WebImageSyncCallBack {
        void onSuccess(final BitmapDrawable webImageBitmap);
        void onFailure(ResultCode resultCode);
    }
	
	
	/**
	 * Checks the singleton's cache first and falls back to decoding from disk, caching any hit.
	 * Each call wraps the bitmap in a new BitmapDrawable, and null means no decodable file.
	 */
	public BitmapDrawable getDrawable(String fileName) {
	    Bitmap bitmap = instance.bitmapCache.get(fileName);
	    if (bitmap == null) {
	        bitmap = instance.decodeImage(fileName);
	        if (bitmap != null)
	            instance.bitmapCache.put(fileName, bitmap);
	    }
	    return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}
}
