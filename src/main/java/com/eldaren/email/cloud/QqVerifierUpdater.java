/*
 * Keeps a local copy of qq_verifier.js in step with the cloud service by ETag revalidation. A
 * conditional GET is sent only when both the file and a stored ETag exist. A full body is written
 * through SecurityFacade's wrapped stream and its new ETag saved, while a 304 leaves the file
 * alone. An AtomicBoolean shared with the listener carries the outcome back. It is true both after
 * a fresh download and after a 304.
 */
package com.eldaren.email.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.form.FormHttpRequest.HttpMethod;
import com.eldaren.email.form.FormHttpRequest.RequestListener;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class QqVerifierUpdater {
    private static final String QQ_VERIFIER_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/dynamicresource/qq_verifier.js/";

    public static boolean refreshQqVerifier() {
        CloudRequest request = new CloudRequest();
        // The fixed number is appended straight after the slash, so the request targets
        // ".../qq_verifier.js/1601060602".
        final String url = QQ_VERIFIER_URL + 1601060602;
        request.setUrl(url);
        request.setMethod(HttpMethod.GET);

        File fakeJsFile = AppRuntime.getContext().getFileStreamPath("qq_verifier.js");
        String etag = AppSettings.getInstance().getQqJsFileEtag();
        // Without the file or a stored ETag, no If-None-Match header goes out, so the server is
        // asked for the full script.
        if (fakeJsFile != null && fakeJsFile.exists() && !TextUtils.isEmpty(etag)) {
            request.addHeader("If-None-Match", etag);
        }

        // A final holder the anonymous listener can set. It stays false on every failure path, so
        // the method returns true only after a completed write or a 304.
        final AtomicBoolean updated = new AtomicBoolean(false);
        request.setRequestListener(new RequestListener() {
            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public boolean handleResponse(HttpURLConnection responseConnection) {
                InputStream responseStream = null;
                OutputStream fos = null;
                try {
                    responseStream = responseConnection.getInputStream();
                    // The whole body is read into memory before the file is opened, so a failed
                    // read leaves the old file and ETag untouched.
                    byte[] content = IOUtils.toByteArray(responseStream);
                    // Opening truncates the file, so the old ETag no longer matches its content.
                    AppSettings.getInstance().setQqJsFileEtag("");
                    fos = AppRuntime.getContext().openFileOutput("qq_verifier.js", Context.MODE_PRIVATE);
                    OutputStream wrapped = SecurityFacade.getInstance().wrapOutput(fos);
                    // By this point the file has been opened, which truncates it, and the ETag has
                    // been cleared. Returning here keeps updated false, and the next run sends no
                    // If-None-Match header.
                    if (wrapped == null) {
                        return false;
                    }
                    // Replacing fos with the wrapper means the finally block closes the wrapper
                    // rather than the raw file stream.
                    fos = wrapped;

                    fos.write(content);
                    fos.flush();
                    // The ETag is stored only after a successful write. If the header is absent,
                    // no ETag is kept.
                    String newEtag = responseConnection.getHeaderField("etag");
                    if (!TextUtils.isEmpty(newEtag)) {
                        AppSettings.getInstance().setQqJsFileEtag(newEtag);
                    }
                    updated.set(true);
                } catch (IOException e) {
                    Logger2.exception(Logger2.LogCategory.CLOUD, e, e.getMessage());
                    return false;
                } finally {
                    IOUtils.closeQuietly(responseStream);
                    IOUtils.closeQuietly(fos);
                }
                return true;
            }

            @Override
            public void onError(HttpResponseException he) {
                // 304: the stored file is still current
                if(he.statusCode == 304) {
                    updated.set(true);
                    return;
                }

                String errorMsg = CloudRequest.readStream(he.errorStream, "UTF-8");
                Logger2.error(Logger2.LogCategory.LOGIN, "Sync js file error, msg is %s", errorMsg);
            }
        });
        CloudRequest.logRequest(url, (HashMap<String, Object>) null);
        request.execute();
        return updated.get();
    }
}
