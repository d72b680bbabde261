package com.belrivio.implayer.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for Stalker portal requests.
 */
public class StalkerUtils {

    /**
     * The get_profile signature: upper-case hex SHA-256 of mac + random.
     */
    public static String buildSignature(String mac, String random) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((mac + random).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * host[:port] of the URL, e.g. "portal.example:8080" for "http://portal.example:8080/c/".
     */
    public static String getHost(String url) {
        URI uri = URI.create(url);
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }
}
