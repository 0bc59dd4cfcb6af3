/*
 * Makes and checks PKCE verifiers and derives the challenge from a verifier. All members are
 * static and the constructor is private. generateCodeVerifier creates a fresh verifier, and
 * checkCodeVerifier enforces the length and character rules. deriveCodeChallenge and
 * getCodeChallengeMethod both probe for SHA-256 the same way, so the challenge and its method name
 * match.
 */
package com.eldaren.email.ui.setup.oauth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * PKCE code verifier and challenge of an authorization request (RFC 7636).
 */
class RootManager {
    private static final int MIN_CODE_VERIFIER_LENGTH = 43;
    private static final int MAX_CODE_VERIFIER_LENGTH = 128;
    /**
     * 64 random bytes give 86 encoded characters, which falls inside the 43 to 128 range that
     * checkCodeVerifier enforces.
     */
    private static final int CODE_VERIFIER_ENTROPY = 64;
    /**
     * Only the unreserved characters are allowed. Base64url output uses only letters, digits, "-"
     * and "_", so a generated verifier always matches.
     */
    private static final Pattern CODE_VERIFIER_CHARS = Pattern.compile("^[0-9a-zA-Z\\-._~]+$");
    /**
     * NO_PADDING drops "=" and NO_WRAP drops newlines; neither character is allowed by
     * CODE_VERIFIER_CHARS.
     */
    private static final int BASE64_URL_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private RootManager() {
    }

    /**
     * 64 random bytes, base64url-encoded without padding: 86 characters.
     */
    static String generateCodeVerifier() {
        byte[] randomBytes = new byte[CODE_VERIFIER_ENTROPY];
        new SecureRandom().nextBytes(randomBytes);
        return Base64.encodeToString(randomBytes, BASE64_URL_FLAGS);
    }

    /**
     * Throws IllegalArgumentException when the verifier has the wrong length or characters.
     */
    static void checkCodeVerifier(String codeVerifier) {
        if (codeVerifier.length() < MIN_CODE_VERIFIER_LENGTH
                || codeVerifier.length() > MAX_CODE_VERIFIER_LENGTH
                || !CODE_VERIFIER_CHARS.matcher(codeVerifier).matches()) {
            throw new IllegalArgumentException("invalid code verifier");
        }
    }

    /**
     * The S256 challenge; the verifier itself (method plain) where SHA-256 is not available.
     */
    static String deriveCodeChallenge(String codeVerifier) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest encodes to 43 characters. For verifier characters, ISO-8859-1
            // gives the same bytes as ASCII.
            byte[] digest = sha256.digest(codeVerifier.getBytes("ISO-8859-1"));
            return Base64.encodeToString(digest, BASE64_URL_FLAGS);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // The fallback returns the verifier itself, which matches the "plain" method that
            // getCodeChallengeMethod reports in the same case.
            return codeVerifier;
        }
    }

    static String getCodeChallengeMethod() {
        try {
            MessageDigest.getInstance("SHA-256");
            return "S256";
        } catch (NoSuchAlgorithmException e) {
            return "plain";
        }
    }
}
