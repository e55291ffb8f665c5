package com.milevo.mobill.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text, as the developer payload travels through the store.
 */
public class CodecUtils {
    private CodecUtils() {
    }

    /**
     * NO_WRAP keeps the result on one line, with no line breaks however long the text.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * DEFAULT decoding also accepts line-broken input, such as text from a wrapping encoder.
     */
    public static String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
