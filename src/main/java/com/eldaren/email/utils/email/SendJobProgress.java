/*
 * Scales raw progress into twenty steps and forwards each new step once to subclasses, which also
 * supply a connection check.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.protocol.SokcetNotClosedException;

public abstract class SendJobProgress implements ProgressCallback {
  private long mLastReportedPercent = 0;

  @Override
  public void onProgress(long total, long progress) {
    // For example, total 1000 and progress 260 gives 5, reported as (20, 5). Total must be
    // nonzero.
    final long percent = progress * 20 / total;
    if (percent > mLastReportedPercent) {
      mLastReportedPercent = percent;
      reportPercent(20, percent);
    }
  }

  public abstract void checkConnection() throws SokcetNotClosedException;
  public abstract void reportPercent(long total, long progress);
}
