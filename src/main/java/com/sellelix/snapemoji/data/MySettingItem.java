/*
 * A single setting: key and value strings with a region and a modify time.
 */
package com.sellelix.snapemoji.data;

import java.util.Date;

public class MySettingItem {

    public String key;
    public String value;

    public String region;

    public Date modifyTime;

}
