/*
 * A status response wrapping a single value of any type.
 */
package com.sellelix.snapemoji.data;

public class MyHttpReturnValue<T> extends TYJsonStatusRes {
    public T value;
}
