/*
 * Standard and x-prefixed spellings of the PKCS#7 MIME and signature content types.
 */
package com.eldaren.email.protocol.mail;

public class SmimeConstants {
	public static final String[] PKCS7_MIME_TYPES = { "application/pkcs7-mime", "application/x-pkcs7-mime" };
	public static final String[] PKCS7_SIGNATURE_TYPES = { "application/pkcs7-signature", "application/x-pkcs7-signature" };
}
