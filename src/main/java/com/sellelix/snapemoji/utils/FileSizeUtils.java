/*
 * Computes the size of a file or of a whole directory tree in bytes, then converts it to B, KB, MB
 * or GB rounded to two decimals. getFileSize chooses between the recursive directory walk and the
 * single-file length. An exception from either leaves the byte count at zero before formatSize
 * converts it.
 */
package com.sellelix.snapemoji.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 获取文件或文件夹的大小
 */
public class FileSizeUtils {

    /**
     * 获取文件指定文件的指定单位的大小
     *
     * @param filePath
     *            ：文件路径
     * @param sizeType
     *            ：获取大小的类型1为B、2为KB、3为MB、4为GB
     * @return double值的大小
     */
    public static double getFileSize(String filePath, int sizeType) {

        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小", "获取失败!");
        }
        // blockSize is assigned only after a helper returns. A failure partway through a directory
        // walk therefore discards the partial sum, and the result is 0.
        return formatSize(blockSize, sizeType);
    }

    /**
     * 获取指定文件大小
     */
    private static long getFileLength(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            // The size is the file length, read while a freshly opened stream is held.
            try {
                size = f.length();
            } finally {
                fis.close();
            }
        } else {
            // A missing path is created here as an empty file and counts as 0 bytes.
            f.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * 获取指定文件夹大小
     */
    private static long getDirectorySize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                // Subdirectories are summed recursively, so the total covers every nested regular
                // file.
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }
        }
        return size;
    }

    /**
     * 规定格式化大小
     *
     * @return double值的大小
     */
    private static double formatSize(long size, int sizeType) {
        double resultSize = 0;
        // Locale.US forces '.' as the decimal separator so Double.valueOf can parse the formatted
        // text. "#.00" rounds to two places; for example, 1536 bytes with sizeType 2 gives "1.50",
        // which parses to 1.5.
        DecimalFormat formater = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)); // 保留两位小数
        switch (sizeType) {
        case 1:
            resultSize = Double.valueOf((formater.format((double) size)));
            break;
        case 2:
            resultSize = Double.valueOf(formater.format((double) size / 1024));
            break;
        case 3:
            resultSize = Double.valueOf(formater.format((double) size / 1048576));
            break;
        case 4:
            resultSize = Double.valueOf(formater.format((double) size / 1073741824));
            break;
        // Any sizeType outside 1 to 4 returns 0.
        default:
            break;
        }
        return resultSize;
    }
}
