/*
 * Pairs a phrase string with its use count.
 */
package com.sellelix.snapemoji.data;

public class MyHotExpressItem {

    public String hotExpress;

    public int useCount;
}
