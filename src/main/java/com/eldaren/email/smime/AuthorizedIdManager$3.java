/*
 * AsyncTask that runs a given Runnable on a worker thread and, only after it returns, posts the
 * optional completion to the main handler, so the completion sees the finished work; a null
 * completion is skipped.
 */
package com.eldaren.email.smime;

import android.os.AsyncTask;

import com.eldaren.email.context.EnvironmentUtils;

final class AuthorizedIdManager$3 extends AsyncTask<Void, Void, Void> {
    final Runnable backgroundTask;
    final Runnable completion;

    AuthorizedIdManager$3(Runnable backgroundTask, Runnable completion) {
        this.backgroundTask = backgroundTask;
        this.completion = completion;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runInBackground(params);
    }

    protected Void runInBackground(Void... param) {
        this.backgroundTask.run();
        if(this.completion != null) {
            EnvironmentUtils.getMainHandler().post(this.completion);
        }

        return null;
    }
}
