package com.sellelix.snapemoji.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class HashUtils {

    /**
     * Hashes the string {@code source}.
     * @param source text to hash
     * @return a {@code String} built from the hashed value
     * @throws NoSuchAlgorithmException if the algorithm doesn't exist.
     */
    public static String hashString(String source) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(source.getBytes());
        return formatBytes(digest.digest());
    }

    public static String hashBytes(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(bytes);
        return formatBytes(digest.digest());
    }

    /**
     * Formats each byte of an array and joins the results into a string.
     * @param bytes The array of bytes to be converted
     * @return The formatted string
     */
    private static String formatBytes(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();

        for (int i=0; i<bytes.length; i++) {
            hexString.append(String.format("%02x", bytes[i]));
        }

        return hexString.toString();
    }

    public static String randomHash() {
        UUID uuid = UUID.randomUUID();
        String hash = null;
        try {
            hash = HashUtils.hashString(uuid.toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
