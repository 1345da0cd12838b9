/*
 * A plain holder of per-frame settings. Position is stored as strings, durations and effect
 * durations as float arrays, and the rest as single color, alignment, font, angle, shape, limit
 * and format values.
 */
package com.sellelix.snapemoji.data;

public class MyFrame {
    public String    name;
    public String[] position;
    public float[] duration;
    public String color;
    public int       align;
    public String    hint;
    public int       font;
    public int       angle;
    public int       type;
    public int       effect;
    public float[] effect_duration;
    public int       shape;
    public String    area;
    public int       limit;
    public int       overlap;
    public int       format;

}
