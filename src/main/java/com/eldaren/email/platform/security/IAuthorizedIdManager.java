/*
 * Contract for reading email content from streams into an EmailBean, optionally collecting
 * attachments by name, and for wrapping streams to verify, sign or encrypt them; it also reports
 * an algorithm, a content-type check and a version, and notifies registered listeners.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface IAuthorizedIdManager {

	EmailBean readEmail(InputStream stream, EmailBean emailBean);
	EmailBean readEmailWithAttachments(final InputStream stream, Map<String, byte[]> attachments, EmailBean emailBean);
	InputStream getVerifiedStream(InputStream inputStream);
	OutputStream wrapSigningStream(OutputStream outputStream, String refresh);
	/**
	 * Of these methods, only this stream wrapper declares a checked EmailException.
	 */
	OutputStream wrapEncryptingStream(OutputStream outputStream, List<String> recipients, List<String> serials) throws EmailException;
	void addIdListener(IdListener idListener);
	boolean checkContentType(int type, InputStream stream);
	String getAlgorithm(InputStream in);
	Integer getCurrentVersion();

	/**
	 * Callback that receives a reason string.
	 */
	interface IdListener {
		void onIdChanged(String reason);
	}
}
