/*
 * A status response carrying a base URL, a refresh date, a search handle and the sticker search
 * items.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyStickerSearchResult  extends  TYJsonStatusRes {

    public String baseurl;
    public long refreshDate;
    public String searchHandle;

    public ArrayList<MyStickerSearchItem> resources;

}
