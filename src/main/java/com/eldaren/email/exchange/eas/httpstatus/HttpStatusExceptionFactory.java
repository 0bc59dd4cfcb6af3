/*
 * Maps an HTTP error status from an EAS request to the EmailException the caller surfaces, reading
 * the URL and response headers from the IHttpClient. Statuses 401 and 403 become a
 * UserPasswordException wrapping an HttpStatusException, 449 a ProvisionException, and 451 with an
 * X-MS-Location header a RedirectException. Status 451 without that header, and 503, become a
 * RequestExceedLimitException carrying a retry deadline; every other status becomes a plain
 * HttpStatusException.
 */
package com.eldaren.email.exchange.eas.httpstatus;

import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.connection.IHttpClient;
import com.eldaren.email.utils.common.HttpDateParser;

import java.util.Date;

public class HttpStatusExceptionFactory {
    public static EmailException create(int status, String logMessage, IHttpClient client) {
        if (LogUtils.DEBUG) {
            LogUtils.v("JadeMail", "http status:%d url:%s  log:%s ", Integer.valueOf(status), client.getUrl(), logMessage);
        }
        switch (status) {
            case 401:
            case 403: {
                HttpStatusException exception = new HttpStatusException(status, logMessage, client.getUrl());
                return new UserPasswordException(exception.getMessage(), exception);
            }
            case 449:
                return new ProvisionException(status, logMessage, client.getUrl());
            case 451: {
                String location = client.getHeaderField("X-MS-Location");
                if (!TextUtils.isEmpty(location)) {
                    return new RedirectException(status, logMessage, client.getUrl(), location);
                }
            }
            // without a location header this is handled like 503
            case 503: {
                String retryTime = client.getHeaderField("Retry-After");
                // The deadline defaults to ten minutes from now and is kept when Retry-After is
                // absent or cannot be parsed.
                long time = System.currentTimeMillis() + 10 * 60 * 1000;
                if (!TextUtils.isEmpty(retryTime)) {
                    try {
                        // Retry-After as a number of seconds, fractions allowed: "120" gives now
                        // plus 120000 ms, and "1.5" gives now plus 1500 ms.
                        time = System.currentTimeMillis() + (long) (Double.valueOf(retryTime) * 1000d);
                    } catch (NumberFormatException e) {
                        // Not a number, so the header is tried as an HTTP date; that date is used
                        // as the absolute deadline.
                        Date date = HttpDateParser.parseHttpDate(retryTime);
                        if (date == null) {
                            LogUtils.e(LogUtils.LogCategory.EAS, "http status: %d, parse retry-after time fail: %s", status, retryTime);
                        } else {
                            time = date.getTime();
                        }
                    }
                }
                // The deadline is passed as absolute epoch milliseconds and also formatted into
                // the message.
                return new RequestExceedLimitException("service unavailable, please retry after " + new Date(time), time);
            }
            default: {
                LogUtils.d("JadeMail", "failed, http status: %d", status);
                return new HttpStatusException(status, logMessage, client.getUrl());
            }
        }
    }
}
