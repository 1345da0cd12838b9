/*
 * A generic paged status response: a list of items of any type with a total count, a stamp, a
 * refresh date and a base URL.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyHttpResList<T> extends TYJsonStatusRes {

  public long refreshDate;
  public int totalCount;
  public long stamp;
  public String baseUrl;
  public ArrayList<T> resList;
}
