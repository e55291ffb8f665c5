/*
 * Hashes strings or bytes with MD5 or SHA-1 and returns the digest as a lowercase hex string.
 * Every public method goes through one digest routine that picks the algorithm by name and returns
 * null if the platform lacks it.
 */
package com.pridalio.android.iap.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

    private final static String MD5_ALGORITHM = "MD5";
    private final static String SHA1_ALGORITHM = "SHA-1";

    public static String md5(final String s) {
        return digest(MD5_ALGORITHM, s);
    }

    public static String sha1(final String s) {
        return digest(SHA1_ALGORITHM, s);
    }

    public static String sha1(final byte[] bytes) {
        return digest(SHA1_ALGORITHM, bytes);
    }

    private static String digest(final String algorithm, final String s) {
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // under different defaults.
        return digest(algorithm, s.getBytes());
    }

    private static String digest(final String algorithm, final byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return toHex(digest, bytes);
    }

    private static String toHex(final MessageDigest digest, final byte[] bytes) {
        digest.update(bytes);
        final byte[] byteArray = digest.digest();
        final StringBuilder sb = new StringBuilder();
        for (byte b : byteArray) {
            // Each byte becomes exactly two hex digits, high nibble first, so 0x0A yields "0a"
            // rather than "a" and the output length is twice the digest length.
            sb.append(Integer.toHexString(0xF & (b >> 4)));
            sb.append(Integer.toHexString(0xF & (b >> 0)));
        }
        return sb.toString();
    }
}
