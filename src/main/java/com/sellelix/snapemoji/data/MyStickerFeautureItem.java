/*
 * A sticker plus a feature order, a region and a feature time.
 */
package com.sellelix.snapemoji.data;

import java.sql.Time;

public class MyStickerFeautureItem extends MyStickerItem {


    public int order;
    public String region;
    public Time featureTime;
}
