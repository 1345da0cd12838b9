/*
 * The base of response types: a version, a status code and a status description.
 */
package com.sellelix.snapemoji.data;

public class TYJsonStatusRes {
    public String ver;
    public int    statuscode;
    public String statusdesc;

}
