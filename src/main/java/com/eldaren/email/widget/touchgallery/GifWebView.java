/*
 * Shows an image inside a WebView by filling an HTML template from a raw resource. loadImage reads
 * only the image bounds, shrinks them to the cached screen size, and injects either base64 content
 * bytes or the attachment URI into the template. updateScreenSize fills the cached size in
 * density-independent units, and readRawResource supplies the template text.
 */
package com.eldaren.email.widget.touchgallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.eldaren.himail.R;

import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class GifWebView extends WebView {
   /**
    * Kept in dp rather than pixels; -1 means not yet measured.
    */
   private int screenWidth = -1;
   private int screenHeight = -1;
   private Context context;

   public GifWebView(Context ctx) {
      super(ctx);
      this.context = ctx;
      this.setBackgroundColor(ContextCompat.getColor(ctx, R.color.black));
      this.updateScreenSize();
   }

   /**
    * Returns true only once HTML has been handed to the WebView; false for no source, unreadable
    * bounds or an IOException.
    */
   public boolean loadImage(EmailSummary email) {
      InputStream is = null;
      boolean result = false;

      try {
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         Uri attachmentUri = AttachmentUris.getAttachmentUri(email);
         // In-memory bytes win over the attachment URI; with neither, the stream stays null and
         // the method returns false.
         if(email.getContentBytes() != null && email.getContentBytes().length > 0) {
            is = new ByteArrayInputStream(email.getContentBytes());
         } else if(attachmentUri != null) {
            is = this.context.getContentResolver().openInputStream(attachmentUri);
         }

         if(is != null) {
            // Only the image bounds are decoded here.
            BitmapFactory.decodeStream(is, null, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // A stream BitmapFactory cannot parse leaves the bounds non-positive, so nothing is
            // loaded.
            if(width <= 0 || height <= 0) {
               return false;
            }

            if(this.screenWidth == -1 || this.screenHeight == -1) {
               this.updateScreenSize();
            }

            // Shrink to fit the screen while keeping the aspect ratio.
            if(width > this.screenWidth || height > this.screenHeight) {
               // The smaller ratio fits both sides, e.g. 800x600 on a 360x640 screen gives
               // min(640/600, 360/800) = 0.45, so 360x270.
               float scale = (float)this.screenHeight / (float)height;
               float scaleWidth = (float)this.screenWidth / (float)width;
               float fitScale = scale < scaleWidth?scale:scaleWidth;
               width = (int)((float)width * fitScale);
               height = (int)((float)height * fitScale);
            }

            if(email.getContentBytes() != null && email.getContentBytes().length > 0) {
               // Flag 0 is Base64.DEFAULT, and the data URI is always labelled image/gif. The
               // template receives the source, the fitted width and height, then their halves.
               String imageData = new String(Base64.encode(email.getContentBytes(), 0));
               this.loadDataWithBaseURL(null, String.format(this.readRawResource(R.raw.gif_wrapper), "data:image/gif;base64," + imageData, Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(width / 2), Integer.valueOf(height / 2)), "text/html", "utf-8", null);
            } else {
               // Without bytes, the WebView loads the attachment URI itself as the image source.
               this.loadDataWithBaseURL(null, String.format(this.readRawResource(R.raw.gif_wrapper), attachmentUri, Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(width / 2), Integer.valueOf(height / 2)), "text/html", "utf-8", null);
            }

            result = true;
         }
      } catch (IOException exception) {
         // The failure is only logged, so result stays false.
         exception.printStackTrace();
      } finally {
         // Also covers the early return and a null stream.
         IOUtils.closeQuietly(is);
      }

      return result;
   }

   /**
    * Reads the whole resource as UTF-8 text and turns any I/O failure into
    * Resources.NotFoundException carrying the hex id.
    */
   private String readRawResource(int resource) {
      InputStreamReader is = null;
      StringBuilder builder = new StringBuilder();

      String content = null;
      try {
         try {
            is = new InputStreamReader(this.context.getResources().openRawResource(resource), "UTF-8");
            char[] buffer = new char[4096];

            while(true) {
               int count = is.read(buffer);
               // read returns -1 at end of stream, which ends the loop with the accumulated text.
               if(count <= 0) {
                  content = builder.toString();
                  break;
               }

               builder.append(buffer, 0, count);
            }
         } finally {
            if(is != null) {
               is.close();
            }
         }
      } catch (IOException exception) {
         throw new Resources.NotFoundException("Unable to open template id=" + Integer.toHexString(resource) + " exception=" + exception.getMessage());
      }

      return content;
   }

   // Screen size in density-independent pixels.
   private void updateScreenSize() {
      // "window" is the value of Context.WINDOW_SERVICE.
      WindowManager wm = (WindowManager)this.context.getSystemService("window");
      Point size = new Point();
      wm.getDefaultDisplay().getSize(size);
      int x = size.x;
      int y = size.y;
      DisplayMetrics display = this.context.getResources().getDisplayMetrics();
      float density = display.density;
      // Pixels are divided by density, e.g. 1080 px at density 3.0 gives 360.
      this.screenWidth = (int)((float)x / density);
      this.screenHeight = (int)((float)y / density);
   }
}
