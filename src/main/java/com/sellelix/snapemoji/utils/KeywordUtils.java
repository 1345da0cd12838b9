package com.sellelix.snapemoji.utils;

import android.content.Context;

import com.hankcs.hanlp.HanLP;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Other written forms of a search keyword: simplified and traditional Chinese (HanLP) and pinyin
 * (pinyin4j), lowercase and without tones.
 */
public class KeywordUtils {

    static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

    static {
        pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static String toSimplified(String text, Context context) {
        return HanLP.convertToSimplifiedChinese(text);
    }

    public static String toTraditional(String text, Context context) {
        return HanLP.convertToTraditionalChinese(text);
    }

    public static boolean containsChinese(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first reading of a Chinese character, e.g. "hao"; null for a character without one.
     */
    public static String charToPinyin(char ch) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Full pinyin, e.g. "nihao"; characters without pinyin are kept as they are.
     */
    public static String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String py = charToPinyin(text.charAt(i));
            if (py != null && py.length() > 0) {
                sb.append(py);
            } else {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * First letter of each pinyin, e.g. "nh"; characters without pinyin are kept as they are.
     */
    public static String toPinyinInitials(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String py = charToPinyin(text.charAt(i));
            if (py != null && py.length() > 0) {
                sb.append(py.charAt(0));
            } else {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }
}
