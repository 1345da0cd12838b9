/*
 * A login result: access token and type, user id and name, gender as an enum, and picture URL.
 */
package com.sellelix.snapemoji.data;

public class TYLoginReturnData {

    public String   access_token;
    public String   token_type;
    public String   userId;
    public String   userName;
    public eTYGender gender;
    public String             userPic;

}
