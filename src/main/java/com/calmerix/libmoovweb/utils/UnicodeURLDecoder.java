package com.calmerix.libmoovweb.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes a url encoded string after replacing the non standard %u unicode escapes
 * with a space, since the standard url decoder does not understand them.
 *
 * Since this is about correctly parsing user inputed data all errors where possible should
 * be left for the url decoder.
 *
 */
public final class UnicodeURLDecoder {
    private static final String UNICODE_PATTERN = "(?i)%u+[0-9a-f]{0,4}";
    private static final String SPACE = " ";

    private UnicodeURLDecoder() {

    }

    public static String decode(final String s, final String enc) throws UnsupportedEncodingException {
        final String replaced = s.replaceAll(UNICODE_PATTERN, SPACE);
        return URLDecoder.decode(replaced, enc);
    }
}
