/*
 * Stand-in for me.kaede.tagview.Tag of android-tagview: one tag chip's text and look. Sizes are
 * in sp (text) and dp (radius, border).
 */
package me.kaede.tagview;

public class Tag {
    public String text;
    public int tagTextColor;
    public float tagTextSize;
    public int layoutColor;
    public int layoutColorPress;
    public float radius;
    public float layoutBorderSize;
    public int layoutBorderColor;

    public Tag(String text) {
        this.text = text;
    }
}
