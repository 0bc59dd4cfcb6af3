/*
 * Turns strings into numeric hashes: sha1Hash folds a SHA-1 digest into a non-negative int by
 * picking four digest bytes at an offset the digest itself chooses, and hashToLong mixes a few
 * 7-byte windows of the trimmed string with its length. A linear array search based on equals sits
 * alongside.
 */
package com.eldaren.email.utils.common;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtility {
	public static String sha1Hash(String stringToHash) {
		int otp = 0;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
	    } catch (NoSuchAlgorithmException nsae) {
	        return null;
	    }
        md.update(CharsetUtility.toBytes(stringToHash));
        otp = extractInt(md.digest());
        return Integer.toString(otp);
    }

	static int extractInt(byte[] digest) {

        // A SHA-1 digest is 20 bytes, so digest[19] is its last byte, and its low nibble gives an
        // offset of at most 15, which leaves room for the four bytes read.
        final int offset = (digest[19] & 0x0f);
        // Masking the top byte with 0x7f clears the sign bit, so the result is never negative.
        final int binary = ((digest[offset] & 0x7f) << 24)
                           | ((digest[offset + 1] & 0xff) << 16)
                           | ((digest[offset + 2] & 0xff) << 8)
                           | (digest[offset + 3] & 0xff);
        return binary;
    }

	public static long hashToLong(String s) {
		if (TextUtils.isEmpty(s))
			return 0;
		s = s.trim();
		return sampledHash(s, 3);
	}

	private static long sampledHash(String s, int sample) {
		if (s == null || s.isEmpty() || s.length() == 0)
			return 0;

		byte[] data = s.getBytes();
		long hash = 0;

		// Windows start at 0, segmentSize and 2*segmentSize, and one more at length-7 covers the
		// tail; for example, 31 bytes give segmentSize 8 and windows at 0, 8, 16 and 24.
		int segmentSize = (data.length - 7) / sample;
		if (segmentSize <= 0) {
			// Strings under 10 bytes hash to their length plus their first seven bytes packed
			// together.
			hash = data.length + packBytes(data, 0);
		} else {
			for (int i = 0; i < sample; i++) {
				hash = hash ^ packBytes(data, segmentSize * i);
			}
			hash = (hash ^ packBytes(data, data.length - 7)) + data.length;
		}

		return hash;
	}

	/*
	 * Pack a byte array into a long
	 */
	private static long packBytes(byte[] bytes, int start) {
		long ret = 0;
		int len = 7;
		// Clamps the window so it never reads past the end of the array.
		if (len + start >= bytes.length)
			len = bytes.length - start;
		if (len < 0)
			len = 0;

        for (int i = 0; i < len; i++) {
			ret <<= 8;
			ret |= ((int) bytes[start + i] & 0xff);
        }

		return ret;
    }

	public static boolean contains(Object[] array, Object object) {
		return indexOf(array, object) >= 0;
	}

	public static int indexOf(Object[] array, Object object) {
		for (int i = 0, len = array.length; i < len; i++) {
			// Elements must be non-null, since each one is asked to compare itself with the
			// object.
			if (array[i].equals(object))
				return i;
		}
		return -1;
	}
}
