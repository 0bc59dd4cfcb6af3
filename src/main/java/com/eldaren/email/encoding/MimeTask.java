/*
 * Single-method callback whose run may fail with a BaseMailException.
 */
package com.eldaren.email.encoding;

import com.eldaren.email.exception.BaseMailException;

public interface MimeTask {
    public void run() throws BaseMailException;
}
