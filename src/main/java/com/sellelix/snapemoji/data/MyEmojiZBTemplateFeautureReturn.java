/*
 * A frame-based template plus a feature order, a region and a feature time.
 */
package com.sellelix.snapemoji.data;

import java.util.Date;

public class MyEmojiZBTemplateFeautureReturn extends MyEmojiZBTemplate {

    public int order;
    public String region;
    public Date featureTime;
}
