package com.eldaren.email.protocol.mail;

import com.eldaren.email.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ClearSignedMesssageHashValueCalculator extends RfcLineDealer {
    private static final String TAG = ClearSignedMesssageHashValueCalculator.class.getSimpleName();

    /**
     * computeHash: use specific algorithm to compute hash value for given input stream
     *
     * @param hashAlgorithm hash value algorithm "MD5", "SHA-1", "SHA-256" etc.
     * @param is body part input stream
     * @return the hash value, or null on failure
     */
    public byte[] computeHash(String hashAlgorithm, InputStream is) {
        reader = new BufferedReaderWithLF(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
        byte[] digest = null;
        try {
            MessageDigest hashdigest = MessageDigest.getInstance(hashAlgorithm);
            digestBody(hashdigest);
            digest = hashdigest.digest();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "Do not support hash algorithm : %s", hashAlgorithm);
        } catch (IOException e) {
            LogUtils.e(TAG, "IOException");
        } catch (RfcLineDealer.NullLineException e) {
            LogUtils.e(TAG, "encounter null line");
        } catch (RfcLineDealer.NoBoundaryException e){
            LogUtils.d(TAG, "boundary null");
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return digest;
    }

    /**
     * digestBody: get content type and boundary of body, then digest the content
     * up to the next boundary line.
     *
     * @throws IOException
     * @throws RfcLineDealer.NullLineException
     * @throws RfcLineDealer.NoBoundaryException
     */
    private void digestBody(MessageDigest digest) throws RfcLineDealer.NoBoundaryException, RfcLineDealer.NullLineException, IOException {
        String contentType = readLineMatching("content-type", 2).trim();
        String line;
        while (true) {
            line = stripLineEnding(readLine());
            if (line.startsWith("\t") || line.startsWith("\u000B") || line.startsWith(" ")){
                contentType += line;
                continue;
            }
            break;
        }
        String boundary = extractBoundary(contentType);
        if (boundary == null) {
            throw new RfcLineDealer.NoBoundaryException(this);
        }
        String boundaryLine = "--" + boundary;
        if (!line.equalsIgnoreCase(boundaryLine)) {
            readLineMatching(boundaryLine, 1);
        }
        String previousLine = "";
        while(true){
            line = readLine();
            if (stripLineEnding(line).equals(boundaryLine)) {
                if (!stripLineEnding(previousLine).isEmpty()) {
                    digest.update(stripLineEnding(previousLine).getBytes(StandardCharsets.ISO_8859_1));
                }
                return;
            } else {
                digest.update(previousLine.getBytes(StandardCharsets.ISO_8859_1));
                previousLine = line;
            }
        }

    }

    /**
     * extractBoundary: returns the unquoted boundary parameter of the content type, or null
     *
     * @param contentType the content type header value
     */
    private static String extractBoundary(String contentType) {
        String[] params = contentType.split(";");

        for (String param : params) {
            String[] keyValue = param.split("=", 2);
            if (keyValue.length == 2 && "boundary".equalsIgnoreCase(keyValue[0].trim())) {
                String value = keyValue[1].trim();
                if ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\""))) {
                    if (value.length() > 1) {
                        return value.substring(1, value.length() - 1);
                    }
                } else {
                    return value;
                }
            }
        }
        return null;
    }

}
