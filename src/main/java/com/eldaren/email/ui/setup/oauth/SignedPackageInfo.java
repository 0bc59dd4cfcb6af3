/*
 * Value object describing one installed package by its name, version name, a preferred flag and
 * the SHA-512 hashes of its signing certificates. equals and hashCode cover all four, so two
 * snapshots of the same package with the same flag compare equal.
 */
package com.eldaren.email.ui.setup.oauth;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

class SignedPackageInfo {
    final Boolean preferred;
    final String packageName;

    private final String versionName;
    /**
     * Holds Base64 hashes rather than raw certificates, kept in a set so that the order and
     * duplicates of the platform's signature array do not affect equality.
     */
    private final Set<String> signatures;

    SignedPackageInfo(PackageInfo info, boolean preferred) {
        this(info.packageName, hashSignatures(info.signatures), info.versionName, preferred);
    }

    private SignedPackageInfo(String pacakgeName, Set<String> signatures, String versionName, boolean preferred) {
        this.packageName = pacakgeName;
        this.signatures = signatures;
        this.versionName = versionName;
        this.preferred = preferred;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || !(obj instanceof SignedPackageInfo)) {
            return false;
        }

        SignedPackageInfo that = (SignedPackageInfo) obj;
        return packageName.equals(that.packageName)
                && versionName.equals(that.versionName)
                && preferred == that.preferred
                && signatures.equals(that.signatures);
    }

    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        // Each field is folded in with the same multiplier, in the same order that equals compares
        // them.
        final int prime = 92821;
        result = prime * result + versionName.hashCode();
        result = prime * result + (preferred ? 1 : 0);

        for (String sig : signatures) {
            result = prime * result + sig.hashCode();
        }

        return result;
    }

    private static String hashSignature(Signature sig) {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            byte[] sha512Hash = sha512.digest(sig.toByteArray());
            // URL-safe Base64 without line breaks but with padding. A 64-byte SHA-512 digest
            // becomes 88 characters: 21 full groups give 84 characters, and the last byte gives 4
            // more, ending in "==".
            return Base64.encodeToString(sha512Hash, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Platform does not supportSHA-512 hashing");
        }
    }

    private static Set<String> hashSignatures(Signature[] sigs) {
        Set<String> hashedSigs = new HashSet<>();
        // Each certificate is hashed separately, and identical certificates collapse into one set
        // entry.
        for (Signature sig : sigs) {
            hashedSigs.add(hashSignature(sig));
        }
        return hashedSigs;
    }
}
