/*
 * Classifies MIME parts as S/MIME by MIME type, smime-type parameter and file name, using the
 * PKCS7 type lists from com.eldaren.email.mime.SmimeTypes, and converts digest algorithm OIDs to
 * names and back through one static map. isSmimeContent joins four of the checks, and
 * isSmimeAttachment flags .p7m or .p7s names that none of them caught. The two SendContext checks
 * count attachment item keys by extension.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SmimeTypes {
    /**
     * Two OIDs map to GOST3411, so the reverse lookup is not one-to-one.
     */
    private static final Map<String, String> OID_NAMES;
    static {
        OID_NAMES = new HashMap<String, String>();
        OID_NAMES.put("1.2.840.113549.2.2", "MD2");
        OID_NAMES.put("1.2.840.113549.2.4", "MD4");
        OID_NAMES.put("1.2.840.113549.2.5", "MD5");
        OID_NAMES.put("1.3.14.3.2.26", "SHA1");
        OID_NAMES.put("2.16.840.1.101.3.4.2.4", "SHA224");
        OID_NAMES.put("2.16.840.1.101.3.4.2.1", "SHA256");
        OID_NAMES.put("2.16.840.1.101.3.4.2.2", "SHA384");
        OID_NAMES.put("2.16.840.1.101.3.4.2.3", "SHA512");
        OID_NAMES.put("1.3.36.3.2.2", "RIPEMD128");
        OID_NAMES.put("1.3.36.3.2.1", "RIPEMD160");
        OID_NAMES.put("1.3.36.3.2.3", "RIPEMD256");
        OID_NAMES.put("1.2.643.2.2.9", "GOST3411");
        OID_NAMES.put("1.3.6.1.4.1.5849.1.2.1", "GOST3411");
    }

    public static boolean isSmimeAttachment(String mimeType, String smimeType, String name){
        // name is lower-cased here, so it must be non-null when isSmimeContent is false; e.g.
        // octet-stream 'sig.p7s' passes, while octet-stream 'mail.p7m' already counts as content
        // and gives false.
        return !isSmimeContent(mimeType, smimeType, name)
                && (name.toLowerCase().endsWith(".p7m") || name.toLowerCase().endsWith(".p7s"));
    }
    public static boolean isSmimeContent(String mimeType, String smimeType, String name) {
        // Stops at the first check that holds, left to right; name is used only by
        // isOctetStreamEncrypted.
        return isEnvelopedData(mimeType,smimeType) || isSignedData(mimeType, smimeType) || isSignedType(mimeType) || isOctetStreamEncrypted(mimeType, smimeType, name);
    }


    public static boolean isEnvelopedData(String mimeType, String smimeType) {
        boolean isPkcsContent = false;
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_MIME_TYPES) {
            // Needs a PKCS7 MIME type and smime-type 'enveloped-data', both compared without case.
            if (type.equalsIgnoreCase(mimeType) && "enveloped-data".equalsIgnoreCase(smimeType)) {
                isPkcsContent = true;
                break;
            }
        }
        return isPkcsContent;
    }


    public static boolean isSignedData(String mimeType, String smimeType) {
        boolean isPkcsContent = false;
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_MIME_TYPES) {
            if (type.equalsIgnoreCase(mimeType) && "signed-data".equalsIgnoreCase(smimeType)) {
                isPkcsContent = true;
                break;
            }
        }
        return isPkcsContent;
    }


    /**
     * Checks only the MIME type, against the PKCS7 signature list.
     */
    public static boolean isSignedType(String mimeType) {
        boolean isPkcsSignature = false;
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_SIGNATURE_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                isPkcsSignature = true;
                break;
            }
        }
        return isPkcsSignature;
    }

    private static boolean isOctetStreamEncrypted(String mimeType, String smimeType, String name) {
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_MIME_TYPES) {
            // A PKCS7 MIME type with no smime-type counts as encrypted.
            if (type.equalsIgnoreCase(mimeType) && TextUtils2.isEmpty(smimeType)) {
                return true;
            }
        }

        // The extension test here keeps case, so 'MAIL.P7M' does not match, and name must be
        // non-null when reached.
        if ("application/octet-stream".equalsIgnoreCase(mimeType)
                && name.endsWith(".p7m")) return true;

        return false;
    }

    public static String oidToAlgorithm(String hashOid) {
        String algorithm = OID_NAMES.get(hashOid);
        // Unknown OIDs come back unchanged, e.g. the SHA256 OID gives 'SHA256' and any other
        // string is echoed.
        return algorithm == null ? hashOid : algorithm;
    }

    public static String algorithmToOid(String algorithm) {
        // Reverse lookup ignoring case; for GOST3411, which of its two OIDs is returned depends on
        // HashMap iteration order. No match, or a null algorithm, gives null.
        Iterator<String> iterator = OID_NAMES.keySet().iterator();
        while (iterator.hasNext()) {
            final String next = iterator.next();
            if (OID_NAMES.get(next).equalsIgnoreCase(algorithm)) {
                return next;
            }
        }
        return null;
    }

    public static boolean isOctetStreamEnveloped(String mimeType, String fileName) {
        // Unlike isEnvelopedData, any PKCS7 MIME type counts whatever its smime-type, and the .p7m
        // name is matched without case.
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_MIME_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }

        if ("application/octet-stream".equalsIgnoreCase(mimeType)
                && !TextUtils2.isEmpty(fileName)
                && fileName.toLowerCase().endsWith(".p7m"))
            return true;

        return false;
    }

    public static boolean isOctetStreamSigned(String mimeType, String fileName) {
        // Signature counterpart: a PKCS7 signature type, or octet-stream with a .p7s name in any
        // case.
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_SIGNATURE_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }

        if ("application/octet-stream".equalsIgnoreCase(mimeType)
                && !TextUtils2.isEmpty(fileName)
                && fileName.toLowerCase().endsWith(".p7s"))
            return true;

        return false;
    }

    public static boolean isEnvelopedType(String mimeType) {
        boolean isPkcsContent = false;
        // Same MIME-type test as the first loop of isOctetStreamEnveloped, without the file-name
        // fallback.
        for (String type : com.eldaren.email.mime.SmimeTypes.PKCS7_MIME_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                isPkcsContent = true;
                break;
            }
        }
        return isPkcsContent;
    }

    public static boolean isMultipartSigned(String mimeType) {
        return "multipart/signed".equalsIgnoreCase(mimeType);
    }

    public static boolean hasSingleSignature(SendContext sendContext) {
        boolean hasSignature = false;
        int pkcs7SignatureCount = 0;
        final Collection<MessageDetail> attachments = sendContext.getAttachments();
        // True only when exactly one item key ends in .p7s; other attachments don't matter, and
        // two .p7s files give false.
        for (MessageDetail detail : attachments) {
            final String fileName = detail.getItemKey();
            if (!TextUtils2.isEmpty(fileName)
                    && fileName.toLowerCase().endsWith(".p7s")) {
                pkcs7SignatureCount++;
            }
        }

        if (pkcs7SignatureCount == 1) hasSignature = true;
        return hasSignature;
    }

    public static boolean hasSingleEncrypted(SendContext sendContext) {
        boolean hasEncrypted = false;
        // Needs exactly one attachment whose key ends in .p7m; zero or several attachments give
        // false.
        int attachmentCount = sendContext.getAttachments().size();
        if (attachmentCount == 0) return false;
        else if (attachmentCount == 1) {
            final String fileName = sendContext.getAttachments().get(0).getItemKey();
            hasEncrypted = TextUtils2.isEmpty(fileName)
                    ? false
                    : fileName.toLowerCase().endsWith(".p7m");
        }
        return hasEncrypted;
    }
}
