/*
 * A version string, a description and a download URL for an update.
 */
package com.sellelix.snapemoji.data;

public class MyUpdateItem {

    public String  vesion;
    public String  description;
    public String downloadurl;


}
