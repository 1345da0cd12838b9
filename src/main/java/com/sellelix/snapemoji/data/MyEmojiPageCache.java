/*
 * Holds a list of paged HTTP result lists of any item type, together with a long stamp.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyEmojiPageCache<T> {

    public ArrayList<MyHttpResList<T> > cachedPages;
    public long laststamp;
}
