/*
 * Decodes RFC 2047 encoded words of the form =?charset?encoding?text?= found in header text,
 * leaving other text in place. decodeWithCharset walks the matches one by one and decodes each Q
 * or B payload to raw bytes through the mime4j streams. It buffers bytes that share a charset, so
 * that characters split across adjacent words are rebuilt before the bytes become a String. When
 * several words give unreadable text, it compares its own result with mime4j's DecoderUtil output,
 * using the AddressUtils readability checks. decode wraps this with a silent monitor.
 */
package com.eldaren.email.encoding;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.log.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

public class EncodedWordDecoder {
	/**
	 * Group 1 lazily takes the text before the word, then group 2 the charset, group 3 a single
	 * encoding letter and group 4 the payload; for "ab=?UTF-8?B?xyz?=" these are "ab", "UTF-8",
	 * "B", "xyz". The ^ anchor only works because the loop below moves the region start after each
	 * match.
	 */
	private static final Pattern encodedWordPattern = Pattern.compile("^(.*?)=\\?(.+?)\\?(\\w)\\?(.+?)\\?=", Pattern.DOTALL);
	private static final String TAG = "JadeMail";

	/**
	 * Reads the decoded stream one byte at a time until -1. An IOException becomes an unchecked
	 * exception, which decodeEncodedWord catches and turns into null.
	 */
	private static byte[] decodeQuotedPrintable(String chunk, DecodeMonitor monitor) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();

        try {
        	byte[] chunkAsBytes = chunk.getBytes("US-ASCII");
            QuotedPrintableInputStream quotedPrintable = new QuotedPrintableInputStream(new ByteArrayInputStream(chunkAsBytes), monitor);

            int len;
            while ((len = quotedPrintable.read()) != -1) {
            	decoded.write(len);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return decoded.toByteArray();
    }

    private static byte[] decodeBase64(String chunk, DecodeMonitor monitor) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();

        try {
        	byte[] chunkAsBytes = chunk.getBytes("US-ASCII");
            Base64InputStream base64 = new Base64InputStream(new ByteArrayInputStream(chunkAsBytes), monitor);

            int len;
            while ((len = base64.read()) != -1) {
            	decoded.write(len);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return decoded.toByteArray();
    }

    /**
     * Returns null instead of throwing when decoding raises an IOException, for instance an
     * unsupported charset name in an encoded word.
     */
    public static String decode(String text) {
    	String result = null;
        try {
            result = decodeWithCharset(text, DecodeMonitor.SILENT);
        } catch(IOException e) {
        	e.printStackTrace();
        }

        return result;
    }

    public static String decodeWithCharset(String text, DecodeMonitor monitor) throws IOException {
        ByteArrayOutputStream inMemory = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        String lastCharset = null;

        int previousEnd = 0;
        int encodedWordCount = 0;

        Matcher m = encodedWordPattern.matcher(text);
        while (m.find()) {
            encodedWordCount++;
            String beforeStuff = m.group(1);
            String currentCharset = m.group(2);

            // A null result means an empty payload, an encoding letter other than Q or B, or a
            // decoding failure.
            byte[] decodedText = decodeEncodedWord(m.group(3), m.group(4), monitor);
            if (decodedText != null) {
            	if (!TextUtils2.isEmpty(currentCharset)) {
		            // Blank text between two encoded words is dropped, so adjacent words join
		            // without the separating whitespace.
		            if(!isBlank(beforeStuff)) {
		                inMemory.write(beforeStuff.getBytes());
		            }
		            // flush the bytes collected so far when the charset changes
		            if(TextUtils2.isEmpty(lastCharset) == false && lastCharset.equals(currentCharset) == false) {
		            	String lastCharsetStr = inMemory.toString(lastCharset);
		                sb.append(lastCharsetStr);
		                inMemory.reset();
		            }

		            inMemory.write(decodedText);
            	}
            } else if (!isBlank(beforeStuff)) {
            	// keep the plain text before an undecodable word
            	if (inMemory.size() > 0 && !TextUtils2.isEmpty(lastCharset)) {
            		sb.append(inMemory.toString(lastCharset));
            		inMemory.reset();
            	}
            	sb.append(beforeStuff);
            }
            previousEnd = m.end();
            lastCharset = currentCharset;
            // Restarts the search right after this word, so ^ anchors group 1 at the end of the
            // previous match.
            m.region(m.end(), text.length());
        }

        // No match at all returns the input unchanged.
        if(previousEnd == 0) {
            return text;
        } else {
        	if(inMemory.size() > 0) {
	        	if (!TextUtils2.isEmpty(lastCharset)) {
	        		String lastCharsetStr = inMemory.toString(lastCharset);
	        		sb.append(lastCharsetStr);
	        	}
        	}
            // Text after the last encoded word is appended without decoding.
            sb.append(text.substring(previousEnd));
            String retStr = sb.toString();
            // with several encoded words, fall back to the library decoder if the result is not readable
            if(encodedWordCount != 1 && !AddressUtils.isReadable(retStr)) {
            	String result = DecoderUtil.decodeEncodedWords(text, monitor);
            	if(!AddressUtils.isReadable(result)) {
            		boolean retStrHasGarbledChars = AddressUtils.hasGarbledChars(retStr);
            		if(retStrHasGarbledChars) {
            			boolean decodeStrHasGarbledChars = AddressUtils.hasGarbledChars(result);
						if(decodeStrHasGarbledChars) {
							retStr = "";
						} else {
							retStr = result;
						}
            		}
            	} else {
            		retStr = result;
            	}
            }
            return retStr;
        }
    }

    private static byte[] decodeEncodedWord(String encoding, String encodedText, DecodeMonitor monitor) {
        byte[] out = null;

        if (encodedText.length() == 0) {
            return null;
        }

        try {
            if (encoding.equalsIgnoreCase("Q")) {
            	out = decodeQuotedPrintable(replaceUnderscores(encodedText), monitor);
            } else if (encoding.equalsIgnoreCase("B")) {
            	out = decodeBase64(encodedText, monitor);
            }
        } catch(Exception e) {
        	if (Logger2.DEBUG) {
        		Logger2.debug(TAG, "Fail to decode Base64 or QuotedPrintable encoded string");
        	}
        }

        return out;
    }

    /**
     * In Q encoding an underscore stands for a space, so it becomes =20 before quoted-printable
     * decoding.
     */
    private static String replaceUnderscores(String str) {
        StringBuilder result = new StringBuilder(128);
        for (int i=0; i<str.length(); ++i) {
            char ch = str.charAt(i);
            if( ch == '_' ) {
                result.append("=20");
            } else {
                result.append(ch);
            }
        }

        return result.toString();
    }

    private static boolean isWhitespace(char ch) {
		boolean result = false;
		switch (ch) {
		case ' ':
			result = true;
			break;

		case '\t':
			result = true;
			break;
		case '\r':
			result = true;
			break;
		case '\n':
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Returns true for the empty string or for one made only of space, tab, CR and LF; null
	 * throws.
	 */
	private static boolean isBlank(String s) {
		if (s == null) {
			throw new IllegalArgumentException("String may not be null");
		} else {
			int length = s.length();

			for (int i = 0; i < length; ++i) {
				if (!isWhitespace(s.charAt(i))) {
					return false;
				}
			}

			return true;
		}
	}
}
