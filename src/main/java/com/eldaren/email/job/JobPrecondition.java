/*
 * A yes-or-no check, implemented by PushPrecondition and SendPrecondition.
 */
package com.eldaren.email.job;

public interface JobPrecondition {
    boolean isSatisfied();
}
