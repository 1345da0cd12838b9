/*
 * A status response carrying a base URL, a refresh date, a search handle and the template search
 * items.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyEmojiTemplateSearchResult extends  TYJsonStatusRes {

    public String baseurl;
    public long refreshDate;
    public String searchHandle;

    public ArrayList<MyEmojiTemplateSearchItem> resources;

}
