/*
 * Saves an image shown in the reader into the public downloads directory on a background task.
 * onPreExecute shows a "downloading" toast. doInBackground calls openSource to get a stream and a
 * file name, copies the bytes into a new file, then registers that file with the media scanner and
 * DownloadManager. onPostExecute picks a success or failure toast from the returned flag. The
 * fields input and fileName are written only by openSource and read after it returns.
 */
package com.eldaren.email.ui.reader;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.common.FileUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.Base64InputStream;

class WebViewContextMenu$SaveImageTask extends JAsyncTask<Void, Void, Boolean> {
   /**
    * Supplies the context, the attachment callback, isLocalUri and DATA_URI_PATTERN that the task
    * needs.
    */
   final WebViewContextMenu menu;
   private InputStream input;
   private String fileName;
   private String url;

   public WebViewContextMenu$SaveImageTask(WebViewContextMenu menu, String url) {
      super();
      this.menu = menu;
      this.url = url;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      ToastManager.showIconToastResource(R.drawable.ic_alert_success, R.string.now_downloading);
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      // The pooled buffer is handed back in finally on every path, including the early return when
      // there is no storage directory.
      byte[] buf = ByteBufferPool.obtain();
      OutputStream output = null;
      try {
         File externalDir = UIEnvironmentUtils.getExternalStoragePublicDirectory(Environment
                 .DIRECTORY_DOWNLOADS);
         // Returning here happens before any stream is opened, so the closeQuietly calls in
         // finally receive nulls.
         if(externalDir == null) {
            return false;
         }
         // Must run before createFile, because it is what sets fileName.
         openSource();
         externalDir.mkdirs();

         File file = FileUtils.createFile(externalDir, fileName);
         output = new FileOutputStream(file);
         long fileSize = IOUtils.copyLarge(input, output, buf);
         output.flush();
         // The streams are closed here so the file is complete before it is scanned; the
         // closeQuietly calls in finally only matter when an exception skips these lines.
         output.close();
         input.close();
         String fileAbsPath = file.getAbsolutePath();

         MediaScannerConnection.scanFile(menu.context, new String[]{fileAbsPath}, null, null);
         DownloadManager downloadManager = (DownloadManager) menu.context.getSystemService(Context.DOWNLOAD_SERVICE);
         downloadManager.addCompletedDownload(file.getName(), file.getName(), false, "image/*",
                 fileAbsPath, fileSize, true);
         return true;
      } catch (IOException e) {
         return false;
      } finally {
         IOUtils.closeQuietly(output);
         IOUtils.closeQuietly(input);
         ByteBufferPool.recycle(buf);
      }
   }

   private void openSource() throws IOException {
      if(menu.isLocalUri(url)) {
         Uri uri = Uri.parse(url);
         input = menu.context.getContentResolver().openInputStream(uri);
         IAttachment attachment = menu.callback.getAttachment(url);
         if(attachment != null) {
            fileName = attachment.getFileName();
         } else {
            fileName = URLUtil.guessFileName(url, null, menu.context.getContentResolver().getType(uri));
         }
      } else {
         // saveImage has already removed "data:", so for "image/png;base64,..." group 2 is
         // "image/png" and group 3 is the text after the comma.
         Matcher dataUriMatcher = WebViewContextMenu.DATA_URI_PATTERN.matcher(url);
         if(dataUriMatcher.find()) {
            String mimeType = dataUriMatcher.group(2);
            String encodedData = dataUriMatcher.group(3);
            input = new Base64InputStream(IOUtils.toInputStream(encodedData));
            // The URL passed is empty, so the guessed name depends only on the MIME type.
            fileName = URLUtil.guessFileName("", null, mimeType);
         } else {
            URL fileURL = new URL(url);
            URLConnection connection = fileURL.openConnection();
            input = connection.getInputStream();
            fileName = URLUtil.guessFileName(url, null, connection.getContentType());
         }
      }
   }

   @Override
   protected void onPostExecute(Boolean success) {
      if(success) {
         ToastManager.showIconToastResource(R.drawable.ic_alert_success, R.string.image_saved);
      } else {
         ToastManager.showIconToastResource(R.drawable.ic_alert_error, R.string.save_image_failed);
      }
   }
}
