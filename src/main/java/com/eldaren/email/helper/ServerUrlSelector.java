/*
 * Picks the first server base URL, from a string-array resource, whose /reachable_test.html
 * returns a body starting with "website OK", and caches that choice. getBaseUrl returns the
 * current pick at once. When the last check is more than five minutes old and the network is up,
 * it also schedules a background re-check. checkReachability probes the URLs in order. Both
 * methods lock the singleton and share currentIndex and lastCheckTime. Until loadUrls sets the
 * list, both fall back to the "serverUrl" preference or a built-in address.
 */
package com.eldaren.email.helper;

import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.context.Preferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class ServerUrlSelector {
   private static ServerUrlSelector instance;
   private String[] urls;
   /**
    * Index into urls of the last server that answered, or 0 when none did.
    */
   private int currentIndex;
   /**
    * Time in ms of the last probe or scheduled probe. A value of 0 makes the next
    * checkReachability call probe.
    */
   private long lastCheckTime;
   private static final long cacheTtlMs;

   public static synchronized ServerUrlSelector getInstance() {
      if(instance == null) {
         instance = new ServerUrlSelector();
      }

      return instance;
   }

   private ServerUrlSelector() {
   }

   /**
    * An empty array is replaced by a one-element array holding defaultUrl(). The getBaseUrl call
    * then schedules the first background probe if the network is up.
    */
   public void loadUrls(int resId) {
      this.urls = AppRuntime.getResources().getStringArray(resId);
      if(this.urls.length <= 0) {
         this.urls = new String[]{defaultUrl()};
      }

      this.getBaseUrl();
   }

   public synchronized String getBaseUrl() {
      if(this.urls == null) {
         return defaultUrl();
      } else {
         long now = System.currentTimeMillis();
         if(now - this.lastCheckTime > cacheTtlMs && PlatformServices.getInstance().isNetworkAvailable()) {
            // Setting the time now keeps repeated calls within the TTL from scheduling more
            // probes.
            this.lastCheckTime = now;
            TaskExecutor.executePrioritized(new Runnable() {
               public void run() {
                  synchronized(ServerUrlSelector.this) {
                     // Cleared first so that checkReachability does not see the timestamp just set
                     // and return without probing.
                     ServerUrlSelector.this.lastCheckTime = 0L;
                     ServerUrlSelector.this.checkReachability();
                  }
               }
            }, TaskPriority.BACKGROUND, true);
         }

         // Returns the current, possibly stale, choice without waiting for the scheduled probe.
         return this.urls[this.currentIndex];
      }
   }

   public synchronized String checkReachability() {
      if(this.urls == null) {
         return defaultUrl();
      } else {
         long now = System.currentTimeMillis();
         // Within the TTL, or with no network, the current URL is returned without probing.
         if(now - this.lastCheckTime <= cacheTtlMs) {
            return this.urls[this.currentIndex];
         } else if(!PlatformServices.getInstance().isNetworkAvailable()) {
            return this.urls[this.currentIndex];
         } else {
            int i = 0;

            // The outer loop body runs once and always returns. The inner loop stops at the first
            // URL whose probe succeeds.
            while(true) {
               while(i < this.urls.length) {
                  FormHttpRequest request = new FormHttpRequest();
                  request.setUrl(this.urls[i] + "/reachable_test.html");
                  request.setMethod(FormHttpRequest.HttpMethod.GET);
                  request.setRequestListener(new FormHttpRequest.RequestListener() {
                     // A probe succeeds only when the body starts with "website OK". A read error
                     // counts as failure.
                     public boolean handleResponse(HttpURLConnection conn) {
                        boolean success = false;

                        try {
                           String body = FormHttpRequest.readStream(conn.getInputStream(), "UTF-8");
                           if(body != null && body.startsWith("website OK")) {
                              success = true;
                           }
                        } catch (IOException e) {
                           ;
                        }

                        return success;
                     }

                     public void onProgress(long i, long j) {
                     }

                     public void onError(HttpResponseException e) {
                     }
                  });
                  request.execute();
                  if(request.isSuccess()) {
                     break;
                  }

                  ++i;
               }

               // Example: with three URLs where only the second answers, i stops at 1 and that URL
               // becomes current. If none answer, i reaches 3 and the first URL is used.
               if(i < this.urls.length) {
                  this.currentIndex = i;
               } else {
                  this.currentIndex = 0;
               }

               // With no network, lastCheckTime keeps its older value, so a later call past the
               // TTL probes again.
               if(PlatformServices.getInstance().isNetworkAvailable()) {
                  this.lastCheckTime = System.currentTimeMillis();
               }

               return this.urls[this.currentIndex];
            }
         }
      }
   }

   /**
    * The "serverUrl" setting when set, else the built-in server.
    */
   private static String defaultUrl() {
      String serverUrl = Preferences.getInstance().getServerUrl();
      return serverUrl != null ? serverUrl : "http://mailservice.example";
   }

   static {
      // Five minutes, or 300000 ms.
      cacheTtlMs = TimeUnit.MINUTES.toMillis(5L);
   }
}
