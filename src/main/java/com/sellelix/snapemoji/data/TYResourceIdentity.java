/*
 * The root identity for resources: a string id and a creation time. The equals methods of
 * subclasses compare resId.
 */
package com.sellelix.snapemoji.data;

import java.util.Date;

public class TYResourceIdentity {

  public String resId;

  public Date   createdTime;

}
