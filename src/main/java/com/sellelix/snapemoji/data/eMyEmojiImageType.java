/*
 * Image kinds: static, animated or unknown. Declaration order fixes each ordinal.
 */
package com.sellelix.snapemoji.data;

public enum eMyEmojiImageType {
    eMyEmojiImageType_StaticImage,
    eMyEmojiImageType_AnimatedImage,
    eMyEmojiImageType_Unknown
}
