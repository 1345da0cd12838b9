/*
 * Stand-in for com.crypto.cipher.TextCipher (a small text-encryption helper of unknown origin):
 * AES-GCM under a 256-bit key that is the SHA-256 hash of the password; the random nonce and the
 * cipher text travel together as one Base64 string.
 */
package com.crypto.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TextCipher {
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private TextCipher() {
    }

    /**
     * Encrypts plain under password; the result is Base64 of the nonce followed by the cipher
     * text.
     */
    public static String encrypt(String password, String plain) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password), new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
    }

    /**
     * Decrypts what encrypt returned for the same password; throws if the password is wrong or
     * the text was altered.
     */
    public static String decrypt(String password, String base64) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(password), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
        return new String(cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
