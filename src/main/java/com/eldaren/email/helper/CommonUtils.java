/*
 * Static helpers for form checks (non-empty text, port range, host syntax), IPv6 host bracketing,
 * lenient JSON string reads, PNG encoding of bitmaps and zipping messages as .eml files. The only
 * state is a main-thread Handler, created on first use and then reused.
 */
package com.eldaren.email.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.utils.email.ZipUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
   private static final Pattern ipv6BracketPattern = Pattern.compile("^\\[.*\\]$");
   private static Handler handler;

   /**
    * The Handler is bound to the main looper, so work posted to it runs on the UI thread.
    */
   public static Handler getMainHandler() {
      if(handler == null) {
         handler = new Handler(Looper.getMainLooper());
      }

      return handler;
   }

   public static boolean hasText(TextView text) {
      return !TextUtils.isEmpty(text.getText());
   }

   /**
    * Accepts only a decimal integer from 1 to 65535. The inputs "0", "65536", "abc" and empty text
    * all give false.
    */
   public static boolean isValidPort(TextView port) {
      boolean valid = false;
      CharSequence chars = port.getText();
      if(!TextUtils.isEmpty(chars)) {
         Integer portNum;
         try {
            portNum = Integer.parseInt(chars.toString());
         } catch (NumberFormatException e) {
            return valid;
         }

         if(portNum.intValue() > 0 && portNum.intValue() < 65536) {
            valid = true;
         }
      }

      return valid;
   }

   public static boolean isValidUrl(TextView url) {
      return isValidUri(url.getText().toString());
   }

   /**
    * Text is valid when, after trimming, it is accepted as the host of an http URI with no port or
    * path. Text that cannot form such a URI throws URISyntaxException and yields false.
    */
   private static boolean isValidUri(String url) {
      String testUrl = url.trim();
      boolean matched = false;
      if(TextUtils.isEmpty(testUrl)) {
         return matched;
      } else {
         try {
            new URI("http", null, testUrl, -1, null, null, null);
            matched = true;
         } catch (URISyntaxException e) {
            ;
         }

         return matched;
      }
   }

   /**
    * InetAddress.getByName may do a DNS lookup for names. When the result is an Inet6Address and
    * the text is not already in square brackets, "::1" becomes "[::1]", while "[::1]" is returned
    * unchanged. A failed lookup is logged and the input is returned as is.
    */
   public static String bracketIpv6Host(String url) {
      String resultUrl = url;
      if(!TextUtils.isEmpty(url)) {
         try {
            InetAddress address = InetAddress.getByName(url);
            if(address instanceof Inet6Address && !ipv6BracketPattern.matcher(url).find()) {
               resultUrl = "[" + url + "]";
            }
         } catch (UnknownHostException | SecurityException e) {
            Logger2.error(Logger2.LogCategory.APP, e.toString());
         }
      }

      return resultUrl;
   }

   /**
    * Returns defaultValue whenever getString throws JSONException, for example when the key is
    * missing.
    */
   public static String optString(JSONObject obj, String key, String defaultValue) {
      String value = defaultValue;

      try {
         value = obj.getString(key);
      } catch (JSONException e) {
         ;
      }

      return value;
   }

   /**
    * PNG is lossless, so the quality value of 100 has no effect. When recycle is true, the bitmap
    * is recycled after compression and must not be used afterwards.
    */
   public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
      if(recycle) {
         bitmap.recycle();
      }

      byte[] bytes = bos.toByteArray();

      try {
         bos.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bytes;
   }

   /**
    * Writes the messages as 0.eml, 1.eml and so on into a cache subfolder named by the current
    * time in ms. It then zips that folder into the temp attachment directory and deletes the
    * folder. Returns null if the folder can't be made. With an empty list, the folder holds no
    * files when it is zipped.
    */
   public static File exportEmlZip(Context context, List<MessageItem> msgs) {
      File folder = new File(context.getCacheDir(), "" + System.currentTimeMillis());
      File zipper = null;
      if(folder.isDirectory() || folder.mkdir()) {
         int count = 0;

         // The counter moves in step with the iterator, so the file names follow the list order.
         for(Iterator<MessageItem> iterator = msgs.iterator(); iterator.hasNext(); ++count) {
            MessageItem msg = iterator.next();
            msg.saveAttachment(folder, count + ".eml", false);
         }

         zipper = ZipUtility.zip(folder, new File(AttachmentUtils.getTempAttachmentDir(), System.currentTimeMillis() + ".zip"));
         // deleteQuietly ignores any failure to delete the unzipped copies.
         FileUtils.deleteQuietly(folder);
      }

      return zipper;
   }
}
