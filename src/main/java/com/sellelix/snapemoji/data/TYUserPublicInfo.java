/*
 * A public user profile: id, nickname, image URL, gender and login channel.
 */
package com.sellelix.snapemoji.data;

public class TYUserPublicInfo {
    public String userId;
    public String nickName;
    public String userImageUrl;
    public eTYGender gender;
    public eTYLoginCanal canal;

    public TYUserPublicInfo()
    {

    }

    /**
     * Sets only the id, nickname and image, so gender and canal stay null.
     */
    public TYUserPublicInfo(String uId,String uNick,String imgUrl)
    {
        this.userId = uId;
        this.nickName = uNick;
        this.userImageUrl = imgUrl;
    }



}
