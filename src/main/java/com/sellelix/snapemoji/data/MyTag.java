/*
 * A tag string with a list of hidden tags, and the list has package access only.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyTag {

    public String tag;
    ArrayList<String> hidenTags;
}
