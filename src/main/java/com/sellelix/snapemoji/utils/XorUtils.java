/*
 * XORs each character of a string with the key's characters, reusing the key cyclically; applying
 * it again with the same key restores the input.
 */
package com.sellelix.snapemoji.utils;

public class XorUtils {

    public static String xorEncrypt(String src) {
        return xorEncrypt(src, "");
    }

    public static String xorEncrypt(String src, String key) {
        String result = src;

        if (src != null && src.length() >= 1 && key != null && key.length() >= 1) {
            StringBuilder builder = new StringBuilder(src.length());

            for (int i = 0; i < src.length(); i++) {
                char srcChar = src.charAt(i);
                // With a 3-character key, index 4 uses key index 1.
                char keyChar = key.charAt(i % key.length());

                int encryptChar = (srcChar & 0xFFFF) ^ (keyChar & 0xFFFF);
                builder.append((char)encryptChar);
            }

            result = builder.toString();
        }

        return result;
    }
}
