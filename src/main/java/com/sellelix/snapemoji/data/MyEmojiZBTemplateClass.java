/*
 * Groups a list of frame-based templates under one class name.
 */
package com.sellelix.snapemoji.data;

import java.util.List;

public class MyEmojiZBTemplateClass {
    public String className;
    public List<MyEmojiZBTemplate> myEmojiZBTemplates;
}
