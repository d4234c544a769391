package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the maker's basic library (no registry serves it): MD5 as lower-case hex.
 */
public class MD5 {

    public static String hexDigest(String content) throws NoSuchAlgorithmException {
        return hexDigest(content.getBytes(StandardCharsets.UTF_8));
    }

    public static String hexDigest(byte[] content) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
