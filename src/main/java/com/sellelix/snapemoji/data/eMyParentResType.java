/*
 * Parent resource kinds, with ordinals 0 to 2 in declared order.
 */
package com.sellelix.snapemoji.data;

public enum eMyParentResType {
    Unknown,
    Emoji,
    Comment
}
