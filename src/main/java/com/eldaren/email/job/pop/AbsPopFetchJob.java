/*
 * Abstract message job base whose constructor passes a null message.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.job.MessageJob;

public abstract class AbsPopFetchJob extends MessageJob{
  protected AbsPopFetchJob(){
    super(null);
  }
}
