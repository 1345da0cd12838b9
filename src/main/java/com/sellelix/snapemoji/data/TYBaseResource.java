/*
 * Common data for published resources, on top of id and creation time: title, description, tags
 * and categories, usage and engagement counters, modified time, owner info, ready and feature
 * flags, and unlock settings.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;
import java.util.Date;

public class TYBaseResource extends TYResourceIdentity {


  public String title;
  public String resDescription;
  public ArrayList<MyTag>  tags;
  public ArrayList<String> catagories;
  public long    useCount;
  public long    useUsers;
  public int     favoriteCount;
  public int     likeCount;
  public int     downloadCount;
  public Date    modifiedTime;
  public TYUserPublicInfo userInfo;
  public boolean isReady;
  public boolean isFeature;
  
  public boolean isNeedUnlock;
  public String unlockAction;


}
