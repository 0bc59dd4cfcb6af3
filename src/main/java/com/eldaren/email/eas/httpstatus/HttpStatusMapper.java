/*
 * Turns a failed HTTP response into the exception a caller should raise, chosen by status code.
 * 401 becomes a storage or protocol failure, and 403, 413 and 449 get their own
 * HttpStatusException subtypes. 451 with a location becomes a redirect, while 451 without one and
 * 503 become a RetryException with an absolute retry time. Any other code gives a plain
 * HttpStatusException. The method returns the exception rather than throwing it.
 */
package com.eldaren.email.eas.httpstatus;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.utils.common.HttpDateParser;

import java.util.Date;

public class HttpStatusMapper {
    public static BaseMailException fromHttpResponse(int statusCode, String errorLog,
                                                     HttpConnection connection, boolean isLoadMoreMessage) {
        if(Logger2.DEBUG) Logger2.debug("JadeMail", "http status:%d url:%s  log:%s ", statusCode, connection.getUrl(), errorLog);

        switch (statusCode) {
            case 401:
                HttpStatusException ex = new HttpStatusException(statusCode, errorLog, connection.getUrl());
                // For 401, isLoadMoreMessage selects a StorageException instead of a
                // ProtocolException2, and both keep the HttpStatusException as their cause.
                return isLoadMoreMessage ? new StorageException(ex.getMessage(), ex) : new ProtocolException2(ex.getMessage(), ex);

            case 403:
                return new ForbiddenException(statusCode, errorLog, connection.getUrl());

            case 451:
                // A null header and an empty header both count as missing here.
                String location = connection.getHeaderField("X-MS-Location");
                if (!TextUtils2.isEmpty(location)) {
                    return new RedirectException(statusCode, errorLog, connection.getUrl(), location);
                }
                // Without a redirect location, handle it like 503

            case 503: {
                String headerValue = connection.getHeaderField("Retry-After");
                // Holds absolute epoch milliseconds, not a delay; with no header it is now plus
                // 600000 ms, which is ten minutes.
                long retryTimeMillis;
                if(TextUtils2.isEmpty(headerValue)) {
                    retryTimeMillis = System.currentTimeMillis() + 600000L;
                } else {
                    try {
                        // Retry-After is first read as seconds, and fractions are allowed: "120"
                        // gives now + 120000 ms, "1.5" gives now + 1500 ms. Text that is not a
                        // number throws here and is then tried as an HTTP date.
                        Double seconds = Double.valueOf(headerValue) * 1000;
                        retryTimeMillis = System.currentTimeMillis() + seconds.longValue();
                    } catch (NumberFormatException e) {
                        Date retryDate = HttpDateParser.parseHttpDate(headerValue);
                        if(null != retryDate) {
                            // A parsed date is used as the absolute retry time as it is, even if
                            // it already lies in the past.
                            retryTimeMillis = retryDate.getTime();
                        } else {
                            Logger2.error(Logger2.LogCategory.EAS, "http status: %d, parse retry-after time fail: %s", statusCode, headerValue);
                            retryTimeMillis = System.currentTimeMillis() + 600000L;
                        }
                    }
                }
                return new RetryException("service unavailable, please retry after " + new Date(retryTimeMillis) + ", exception: " + errorLog, retryTimeMillis);
            }

            case 413:
                return new RequestTooLargeException(statusCode, errorLog, connection.getUrl());

            case 449:
                return new RetryWithException(statusCode, errorLog,  connection.getUrl());

            default:
                Logger2.warn("JadeMail", "failed, http status: %d", statusCode);
                break;
        }
        return new HttpStatusException(statusCode, errorLog, connection.getUrl());
    }
}
