/*
 * Shows one image attachment in a WebView, scaled down to fit the screen. loadGif reads only the
 * image bounds, from the attachment's bytes or from its content URI. It shrinks both sides by one
 * factor so they fit the screen size in density-independent units. It then fills the raw
 * image_template with the source, the scaled size and half of each side, and loads the HTML.
 * In-memory bytes take precedence and are embedded as a base64 data URI; otherwise the location
 * string goes into the template as is.
 */
package com.eldaren.email.widget.touchgallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class GifView extends WebView {
  private int screenWidth = -1;
  private int screenHeight = -1;
  private Context context;
  public GifView(Context context) {
    super(context);
    this.context = context;
    setBackgroundColor(ContextCompat.getColor(context, R.color.touch_gallery_background));
    computeScreenSize();
  }

  /**
   * Returns false when the attachment has neither bytes nor a location, the stream cannot be
   * opened, the bounds cannot be read, or an IOException occurs; returns true once the HTML is
   * loaded.
   */
  public boolean loadGif(IAttachment attachment) {
    InputStream input = null;
    try {
      final BitmapFactory.Options option = new BitmapFactory.Options();
      // Decodes only the header to fill outWidth and outHeight, without allocating pixels.
      option.inJustDecodeBounds = true;
      if (attachment.getContent() != null && attachment.getContent().length > 0) {
        input = new ByteArrayInputStream(attachment.getContent());
      } else if (!TextUtils.isEmpty(attachment.getLocation())) {
        input = context.getContentResolver().openInputStream(Uri.parse(attachment.getLocation()));
      } else {
        return false;
      }

      if (input == null) {
        return false;
      }
      BitmapFactory.decodeStream(input, null, option);
      int width = option.outWidth;
      int height = option.outHeight;
      if (width <= 0 || height <= 0) {
        return false;
      }

      if (screenWidth == -1 || screenHeight == -1) {
        computeScreenSize();
      }
      int scaleWidth = width;
      int scaleHeight = height;
      // Example: on a 360x640 screen a 720x480 image gives scales 0.5 and 1.33; the smaller one,
      // 0.5, is kept, so the image becomes 360x240 with its aspect ratio intact. Images that
      // already fit keep their own size.
      if (width > screenWidth || height > screenHeight) {
        float widthScale = (float)screenWidth / width;
        float heightScale = (float)screenHeight / height;
        float scale = (heightScale < widthScale) ? heightScale
                                                 : widthScale;
        scaleWidth = (int) (width * scale);
        scaleHeight = (int) (height * scale);
      }
      if (attachment.getContent() != null && attachment.getContent().length > 0) {
        String loadData = new String(Base64.encode(attachment.getContent(), 0));
        loadDataWithBaseURL(null, String.format(readTemplate(R.raw.image_template), "data:image/gif;base64," + loadData, scaleWidth, scaleHeight, scaleWidth / 2, scaleHeight / 2), "text/html", "utf-8", null);
      } else {
        loadDataWithBaseURL(null, String.format(readTemplate(R.raw.image_template), attachment.getLocation(), scaleWidth, scaleHeight, scaleWidth / 2, scaleHeight / 2), "text/html", "utf-8", null);
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      IOUtils.closeQuietly(input);
    }
  }

  private String readTemplate(int resourceId) {
    final StringBuilder builder = new StringBuilder();
    InputStreamReader inputReader = null;
    try {
      try {
        inputReader = new InputStreamReader(context.getResources().openRawResource(resourceId), "UTF-8");
        char[] buffer = new char[4096];
        int bytes;
        while ((bytes = inputReader.read(buffer)) > 0) {
          builder.append(buffer, 0, bytes);
        }
        return builder.toString();
      } finally {
        if (inputReader != null) {
          inputReader.close();
        }
      }
    } catch (IOException e) {
      // Read failures surface as an unchecked resource exception that carries the id in hex.
      throw new Resources.NotFoundException("Unable to open template id=" + Integer.toHexString(resourceId) + " exception=" + e.getMessage());
    }
  }

  private void computeScreenSize() {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point size = new Point();
    wm.getDefaultDisplay().getSize(size);
    int width = size.x;
    int height = size.y;
    float scale = context.getResources().getDisplayMetrics().density;

    // Pixels are divided by density, so a 1080x1920 display at density 3 gives 360x640.
    screenWidth = (int)(width / scale);
    screenHeight = (int)(height / scale);
  }
}
