/*
 * Sends one EAS command over HTTP and returns the connected client so the caller can read the
 * response. execute rejects an empty password, creates a client for the command's URL, sets
 * headers and the read timeout, and then sends the request. The last client created is kept in a
 * field so that cancel can disconnect it later. Send failures are translated: SSL peer or
 * certificate errors become CertificateNotTrustException, and other I/O errors, except those from
 * PingCommand, become exceptions built from the HTTP status code and the error body.
 */
package com.eldaren.email.exchange.eas;

import static com.eldaren.email.log.LogUtils.LogCategory.EAS;

import android.text.TextUtils;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.exchange.eas.httpstatus.HttpStatusExceptionFactory;
import com.eldaren.email.exchange.eas.ping.PingCommand;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.connection.HttpConnectionUtility;
import com.eldaren.email.platform.connection.IHttpClient;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.security.SecurityUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class JadeHttpClient {
	/**
	 * Built once when the class loads, from the product name and the device model.
	 */
	private static final String userAgent = EasConstants.productName + "/" + Configurations.getInstance().getDeviceModel() + "-EAS-1.3";

	/**
	 * Overwritten by each execute call; cancel only ever disconnects the most recent client.
	 */
	private IHttpClient httpClient;

	public IHttpClient execute(EasCommand command) throws IOException, ProtocolException, CertificateNotTrustException, UserPasswordException {

		// Checked before any client is created, so a missing password never reaches the network.
		if (TextUtils.isEmpty(command.getPassword())) {
			throw new UserPasswordException("empty password");
		}

        IHttpClient httpClient = createClient(command.buildUrl());
        // Stored before sending so that cancel can disconnect a request that is still in progress.
        this.httpClient = httpClient;
		addRequestHeaders(httpClient, command);

        httpClient.setReadTimeout(command.getTimeout());
        sendRequest(httpClient, command);
		return httpClient;
	}
	
	private void logHeaders(final IHttpClient httpClient) {
        Set<Entry<String, List<String>>> headers = httpClient.getRequestProperties().entrySet();
        LogUtils.log(EAS, "HEADERS:");
        for (Entry<String, List<String>> entry : headers) {
            String values = "";
            if ("Authorization".equalsIgnoreCase(entry.getKey())) {
                // Never write credentials to the log.
                values = "***";
            } else {
                // Multiple values are joined with no separator, so ["a","b"] is logged as "ab".
                for (String value: entry.getValue()) {
                    values += value;
                }
            }
            LogUtils.log(EAS, "%s:%s", entry.getKey(), values);
        }
    }

    private IHttpClient createClient(String url) throws MalformedURLException {
        return HttpConnectionUtility.getInstance().createClient(url);
    }
	
	private void addRequestHeaders(final IHttpClient httpClient, final EasCommand command) throws FileNotFoundException {
		addHeader(httpClient, "Authorization", command.getAuthHeader());
		addHeader(httpClient, "User-Agent", userAgent);
        addHeader(httpClient, "Content-Type", command.getContentType());
		addHeader(httpClient, "MS-ASProtocolVersion", command.getProtocolVersion());
		// The policy key header is sent only when a non-empty key exists.
		if (!TextUtils.isEmpty(command.getPolicyKey())) {
            addHeader(httpClient, "X-MS-PolicyKey", command.getPolicyKey());
		}

        // Runs after every header is set, so the log shows the complete request headers.
        if (LogUtils.DEBUG) {
            LogUtils.log(EAS, "URL:%s", command.buildUrl());
            logHeaders(httpClient);
        }
	}

	private void addHeader(final IHttpClient httpClient, String name, String value) {
		// A null value leaves the header unset instead of sending the text "null".
		if (value != null) {
            httpClient.setRequestProperty(name, value);
		} else if (LogUtils.DEBUG) {
			LogUtils.d("EasLog", "Ignoring header %s because its value was null.", name);
		}
	}
	
	private void sendRequest(final IHttpClient httpClient, final EasCommand command) throws CertificateNotTrustException, ProtocolException, SSLException, IOException {
		try {
            // Retryable commands write a request body; all other commands go out as a bodiless
            // OPTIONS request.
            if (command.isRetryable()) {
                httpClient.setDoOutput(true);
                command.sendRequest(httpClient);
            } else {
                httpClient.setRequestMethod("OPTIONS");
            }
            // Requesting the response stream is what sends the request, so connection and HTTP
            // failures surface here and reach the catch blocks below.
            httpClient.getInputStream();
		} catch (final SSLException e) {
			// SSLException is caught before the general IOException so certificate failures are
			// not treated as HTTP status errors; other SSL errors are rethrown unchanged.
			if (e instanceof SSLPeerUnverifiedException || e.getCause() instanceof CertificateException) {
                throw new CertificateNotTrustException(httpClient.getHost(), SecurityUtility.getInstance().getAcceptedIssuers(), e);
			} else {
				throw e;
			}
		} catch (IOException e) {
			// Don't handle Ping exception.
			if (command instanceof PingCommand) {
				throw e;
			}
			
			throwHttpStatusError(httpClient, e);
        }
	}

	private void throwHttpStatusError(final IHttpClient httpClient, IOException e) throws IOException {
        // Always throws; the message is the original exception text followed by the server's error
        // body, and reading that body can itself throw IOException.
        throw HttpStatusExceptionFactory.create(httpClient.getResponseCode(), e.toString() + getResponseBody(httpClient), httpClient);
    }

    private String getResponseBody(final IHttpClient httpClient) throws IOException {
        return httpClient.readErrorStream();
    }

    public void cancel() {
		// Calling cancel before any execute does nothing.
		if (null == httpClient) {
			return;
		}

		// Any failure while disconnecting is swallowed, so cancel never throws.
		try {
            httpClient.disconnect();
        } catch (Exception e) {
            // Ignore
        }
	}
}
