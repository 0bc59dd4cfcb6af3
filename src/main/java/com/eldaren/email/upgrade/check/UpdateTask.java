package com.eldaren.email.upgrade.check;

import android.os.Handler;
import android.os.Looper;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * One update check: posts the parameters to the check URL, parses the answer with the parser
 * and reports on the main thread. Status 100 means an update is offered (onSuccess), unless a check
 * that is not forced finds the version that the user chose to ignore; any other status, or such an
 * ignored version, means there is none (onStart); a failed request or an unparsable answer gives
 * onError.
 */
class UpdateTask implements Runnable {
    /**
     * The status the parser sets when the server offers an update.
     */
    private static final int STATUS_HAS_UPDATE = 100;
    /**
     * The status the parser sets when the answer cannot be used.
     */
    private static final int STATUS_INVALID = 103;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean silent;
    private String url;
    private TreeMap<String, String> params;
    private UpdateParser parser;
    private UpdateCallback callback;
    private String responseText;

    void setSilent(boolean silent) {
        this.silent = silent;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setParams(TreeMap<String, String> params) {
        this.params = params;
    }

    void setParser(UpdateParser parser) {
        this.parser = parser;
    }

    void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FormHttpRequest request = new FormHttpRequest();
        request.setUrl(url);
        request.setMethod(FormHttpRequest.HttpMethod.POST);
        request.setBodyEncoding(FormHttpRequest.BodyEncoding.URL_ENCODED);
        if (params != null) {
            request.setFormFields(new HashMap<String, Object>(params));
        }
        request.setRequestListener(new FormHttpRequest.RequestListener() {
            @Override
            public void onProgress(long uploadSize, long totalSize) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection connection) {
                try {
                    responseText = FormHttpRequest.readStream(connection.getInputStream(), "UTF-8");
                } catch (Exception e) {
                    responseText = null;
                }
                return responseText != null;
            }

            @Override
            public void onError(HttpResponseException exception) {
            }
        });
        request.execute();

        if (!request.isSuccess()) {
            logFailure("update check request failed: %s", url);
            postError(STATUS_INVALID, "request failed");
            return;
        }

        final UpdateInfo info;
        try {
            info = parser.parse(responseText);
        } catch (UpgradeException e) {
            logFailure("update check answer not parsed: %s", e.getErrorMessage());
            postError(e.getErrorCode(), e.getErrorMessage());
            return;
        }
        if (info == null || info.getVersionCode() == STATUS_INVALID) {
            logFailure("update check answer invalid: %s", responseText);
            postError(STATUS_INVALID, "invalid response");
            return;
        }
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (info.getVersionCode() == STATUS_HAS_UPDATE && (UpdateChecker.getInstance().getForceCheck()
                        || !Preferences.getInstance().isUpdateVersionIgnored("" + info.getSdkVersion()))) {
                    callback.onSuccess(info);
                } else {
                    callback.onStart();
                }
            }
        });
    }

    /**
     * A silent check only logs its failures in verbose mode.
     */
    private void logFailure(String format, Object arg) {
        if (!silent || Logger2.VERBOSE) {
            Logger2.categoryInfo(LogCategory.UPDATE, format, arg);
        }
    }

    private void postError(final int code, final String message) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message);
            }
        });
    }
}
