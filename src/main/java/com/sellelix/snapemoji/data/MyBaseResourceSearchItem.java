/*
 * Common fields for the search item subclasses, whose equals methods match on resId.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyBaseResourceSearchItem {

    public String resId;

    public String  desc;
    public String  title;

    public ArrayList<String> tags;//string arry;
}
