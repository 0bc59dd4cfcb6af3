/*
 * Loads candidate site URLs from a string-array resource and picks which one to use. getCurrentUrl
 * returns the current pick at once. Once more than five minutes have passed since lastCheckTime,
 * and only while Configurations reports isBackgroundRestricted, it also schedules findReachableUrl
 * as a background job. That probe requests a test page on each URL in order, takes the first that
 * answers as expected and records the check time. The instance lock guards the index and timestamp
 * that both paths share.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.http.HttpRequestException;
import com.eldaren.email.http.JadeHttpRequest;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class WebsiteAdviser {
    private static WebsiteAdviser instance;
    private static final long CHECK_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);
    public static synchronized WebsiteAdviser getInstance(){
        if (instance == null){
            instance = new WebsiteAdviser();
        }
        return instance;
    }

    private String[] urls;
    private int currentIndex;
    private long lastCheckTime;

    private WebsiteAdviser(){

    }

    public void loadUrls(int resId){
        urls = UIEnvironmentUtils.getResources().getStringArray(resId);
        // An empty resource array falls back to a one-entry list holding the built-in URL, so
        // indexing by currentIndex still finds an element. The getCurrentUrl call that follows may
        // start the first background probe.
        if (urls.length <= 0){
            urls = new String[]{"http://mailapp.example"};
        }
        getCurrentUrl();
    }

    public synchronized String getCurrentUrl(){
       if (urls == null){
           return "http://mailapp.example";
       } else {
           long now = System.currentTimeMillis();
           // Stamping lastCheckTime before scheduling stops calls within the next five minutes
           // from queueing more probes while one is pending.
           if (now - lastCheckTime > CHECK_INTERVAL_MILLIS) {
               if (Configurations.getInstance().isBackgroundRestricted()) {
                   lastCheckTime = now;
                   JadeExecutor.executeWithPriority(new Runnable() {
                       @Override
                       public void run() {
                           // Zeroing lastCheckTime under the lock lets findReachableUrl pass its
                           // own interval test, which the stamp just written would otherwise fail.
                           synchronized (WebsiteAdviser.this) {
                               lastCheckTime = 0;
                               findReachableUrl();
                           }
                       }
                   }, Job.Priority.BACKGROUND, true);
               }
           }
           return urls[currentIndex];
       }
    }

    // Picks the first URL whose test page answers, falling back to the first URL.
    public synchronized String findReachableUrl(){
        // Without loaded URLs, the built-in fallback URL is returned and no request is made.
        if (urls == null){
            return "http://mailapp.example";
        } else {
            long now = System.currentTimeMillis();
            if (now - lastCheckTime > CHECK_INTERVAL_MILLIS) {
                if (Configurations.getInstance().isBackgroundRestricted()) {
                    int i;
                    // The loop runs while the instance lock is held, so getCurrentUrl callers wait
                    // for it to finish.
                    for (i = 0; i < urls.length; i++) {
                        JadeHttpRequest request = new JadeHttpRequest();
                        request.setUrl(urls[i] + "/reachable_test.html");
                        request.setMethod(JadeHttpRequest.PERMITTED_USER_METHODS.GET);
                        request.setResponseHandler(new JadeHttpRequest.HttpResponseHandler() {
                            @Override
                            public boolean onResponse(HttpURLConnection connection) {
                                try {
                                    String response = JadeHttpRequest.readStreamAsString(connection.getInputStream(), "UTF-8");
                                    if (response != null && response.startsWith("website OK")) {
                                        return true;
                                    }
                                } catch (IOException e) {
                                }
                                return false;
                            }

                            @Override
                            public void onProgress(long total, long current) {

                            }

                            @Override
                            public void onError(HttpRequestException e) {

                            }
                        });
                        request.execute();
                        if (request.isSucceeded()){
                            break;
                        }
                    }
                    // i equals urls.length when no URL answered, so the first URL becomes current.
                    // For example, with three URLs where only the second answers, currentIndex
                    // becomes 1.
                    if (i < urls.length){
                        currentIndex = i;
                    } else {
                        currentIndex = 0;
                    }

                    if (Configurations.getInstance().isBackgroundRestricted()) {
                        lastCheckTime = System.currentTimeMillis();
                    }
                }
            }
            return urls[currentIndex];
        }
    }
}
