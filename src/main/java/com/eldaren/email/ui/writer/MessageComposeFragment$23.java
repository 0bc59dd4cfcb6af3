/*
 * Task that exports the local log file under a name taken from string resources and attaches it to
 * the draft. doInBackground and onPostExecute only cast their arguments and forward to
 * collectLogFile and onLogFileCollected, and a null Uri between them means the export failed.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;

import com.eldaren.email.log.LocalFileLogger;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;

class MessageComposeFragment$23 extends JUIAsyncTask {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$23(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        return collectLogFile((Void[]) params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        onLogFileCollected((Uri) result);
    }
    
    protected Uri collectLogFile(Void... params) {
        Uri uri = null;
        
        try {
            String name = UIEnvironmentUtils.getContext().getString(2131296807);
            uri = LocalFileLogger.getInstance().exportLogFile(name);
        } catch (Throwable e) {
            LogUtils.writeCategoryLog(LogUtils.LogCategory.UNCAUGHT, e.toString() + "\n" + LogUtils.formatStackTrace(e.getStackTrace()));
        }
        
        return uri;
    }
    
    protected void onLogFileCollected(Uri uri) {
        // Only a non-null Uri is attached; otherwise a failure event is recorded and the draft is
        // unchanged.
        if(uri != null) {
            UmengStatistics.trackEvent(this.fragment.activity, "feedback", "add_log_success");
            MessageComposeFragment.attachUri(this.fragment, uri);
        } else {
            UmengStatistics.trackEvent(this.fragment.activity, "feedback", "add_log_fail");
        }
        
    }
}
