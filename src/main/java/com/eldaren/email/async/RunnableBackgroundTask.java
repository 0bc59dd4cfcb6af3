/*
 * Runs a plain Runnable as a background task, then runs the optional onFinished runnable from the
 * success callback on the UI thread.
 */
package com.eldaren.email.async;

final class RunnableBackgroundTask extends BackgroundTask<Void, Void, Void> {
  Runnable runnable;
  Runnable onFinished;

  @Override
  protected Void doInBackground(Void... params) {
    runnable.run();
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    if (onFinished != null) {
      onFinished.run();
    }
  }
}
