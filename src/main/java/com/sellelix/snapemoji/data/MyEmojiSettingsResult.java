/*
 * A status response carrying settings both as a list of MySettingItem and as a key-to-value table,
 * with stamp, count and refresh date.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;
import java.util.Hashtable;

public class MyEmojiSettingsResult extends  TYJsonStatusRes {

    public long stamp;
    public int  totalCount;
    public long refreshDate;

    public ArrayList<MySettingItem> resList;

    public Hashtable<String, Object>  key2values ;

}
