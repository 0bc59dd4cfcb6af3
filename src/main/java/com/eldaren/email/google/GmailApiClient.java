/*
 * Uploads a message's raw bytes to the Gmail send endpoint as one POST authorized with the
 * account's bearer token, and reports upload progress to the listener. The connection in flight is
 * kept in a volatile field so that clear(), called from another thread, can disconnect it;
 * authenticate resets that field in its finally block. A reply other than HTTP 200 becomes an
 * AuthResponse that carries Gmail's error message and the code, and a 200 reply is parsed for the
 * message and thread ids.
 */
package com.eldaren.email.google;

import com.eldaren.email.auth.AuthResponse;
import com.eldaren.email.auth.Authenticator;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.contact.StepProgressListener;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.oauth.AbsOAuth2Provider;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.MessageBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a built message through Gmail's web API (users.messages.send, media upload) with the
 * account's OAuth access token. The credentials it returns are the sent message's Gmail id (as
 * the user name) and its thread id (as the password); a failing reply is an AuthResponse with the
 * HTTP code.
 */
public class GmailApiClient implements Authenticator {
    private static final String TAG = "GmailApiClient";
    private static final String SEND_URL = "https://gmail.googleapis.com/upload/gmail/v1/users/me/messages/send?uploadType=media";
    private static final int TIMEOUT = 60 * 1000;

    private final AccountConfig account;
    private final String sender;
    private volatile HttpURLConnection connection;

    public GmailApiClient(AccountConfig account, String sender) {
        this.account = account;
        this.sender = sender;
    }

    @Override
    public Credentials authenticate(MessageBody mailMessage, final StepProgressListener listener)
            throws StorageException, RemoteException2, AuthResponse, IOException {
        // Tokens are refreshed before the access token is read for the Authorization header below.
        account.refreshTokens(false);
        String url = AbsOAuth2Provider.rebase(Preferences.getInstance().getGmailApiServer(), SEND_URL);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + account.getAccessToken());
            conn.setRequestProperty("Content-Type", "message/rfc822");
            final long total = mailMessage.getSize();
            // Fixed-length mode streams the message without buffering all of it, so writeTo must
            // produce exactly getSize() bytes; HttpURLConnection fails the request if the count
            // differs.
            conn.setFixedLengthStreamingMode(total);
            try (OutputStream out = new FilterOutputStream(conn.getOutputStream()) {
                private long written;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    written += len;
                    // Each chunk reports running totals: a 1000-byte message written as 400 and
                    // then 600 bytes reports (1000, 400) and then (1000, 1000).
                    listener.onProgress(total, written);
                }
            }) {
                mailMessage.writeTo(out);
            }
            listener.execute();
            int code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which may be null; a
            // null stream gives an empty reply.
            InputStream stream = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = stream == null ? "" : IOUtils.toString(stream, StandardCharsets.UTF_8);
            // Any code but 200 is treated as a refusal, including the other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                Logger2.warn(TAG, "Gmail send refused: %d %s", code, reply);
                throw new AuthResponse(sender, null, errorMessage(reply, conn.getResponseMessage()), code);
            }
            JSONObject sent = new JSONObject(reply);
            // optString with a null default leaves a missing id or threadId as null instead of
            // failing.
            return new Credentials(sent.optString("id", null), sent.optString("threadId", null));
        } catch (JSONException e) {
            throw new IOException("Bad Gmail send reply: " + e.getMessage());
        } finally {
            // The field is cleared before disconnecting, so a later clear() finds nothing to drop.
            connection = null;
            conn.disconnect();
        }
    }

    /** The message of Gmail's error reply ({"error":{"message":...}}), or the HTTP status text. */
    private static String errorMessage(String reply, String status) {
        try {
            // An empty or non-JSON reply, or one without error.message, throws JSONException, and
            // the method then falls back to the status text.
            return new JSONObject(reply).getJSONObject("error").getString("message");
        } catch (JSONException e) {
            return status;
        }
    }

    /** Drops the request in flight, if any. */
    @Override
    public void clear() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
