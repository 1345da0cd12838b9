/*
 * Guesses an image file's extension from its first four bytes. readFileSignature turns them into
 * an uppercase hex string, and getExtension looks that string up in a fixed table of JPEG, PNG and
 * GIF signatures. Unknown signatures, unreadable files and read errors all yield null.
 */
package com.sellelix.snapemoji.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class FileTypeDetector {

    private static final String JPEG_SIGNTURE = "FFD8FFE0";
    private static final String PNG_SIGNTURE = "89504E47";
    private static final String GIF_SIGNTURE = "47494638";

    /**
     * Keys are eight uppercase hex digits, the format bytesToHex produces. The map is public and
     * mutable, so other code can add entries.
     */
    public static final HashMap<String, String> extensionBySignature = new HashMap<String, String>();

    static  {
        extensionBySignature.put(JPEG_SIGNTURE, "jpg");
        extensionBySignature.put(PNG_SIGNTURE, "png");
        extensionBySignature.put(GIF_SIGNTURE, "gif");
    }

    public static String getExtension(String filePath)  {
        String signature = readFileSignature(filePath);
        return extensionBySignature.get(signature);
    }


    public static String readFileSignature(String filePath)  {
        FileInputStream fis = null;

        String signature = null;
        try {
            fis = new FileInputStream(filePath);
            int signaturelength = 4;
            byte[] signatureBuffer = new byte[signaturelength];

            // The count of bytes read is not checked. For a file shorter than four bytes, the rest
            // of the buffer stays zero and appears as "00" pairs in the signature.
            int readedSignatureLnght = fis.read(signatureBuffer, 0, signatureBuffer.length);

            signature = bytesToHex(signatureBuffer);

        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        // Any exception leaves signature null, and HashMap.get(null) then returns null in
        // getExtension.
        return signature;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if(bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "FF"
            // rather than as a sign-extended int. Single digits get a leading zero, so 8 becomes
            // "08".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }
}
