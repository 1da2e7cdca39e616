package com.privavik.eclipse.core.util;

/**
 * Base64 encoding, handed on to java.util.Base64.
 */
public class Base64 {

    public static String encodeToString(byte[] data, boolean lineSep) {
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
    }
}
