/*
 * A login result whose gender arrives as an int. toLoginReturnData converts it into the enum-based
 * TYLoginReturnData.
 */
package com.sellelix.snapemoji.data;

public class TYLoginReturnDataWithIntGender {

    public String access_token;
    public String token_type;
    public String userId;
    public String userName;
    public int    gender;
    public String userPic;


    public TYLoginReturnData toLoginReturnData(){
        TYLoginReturnData output = new TYLoginReturnData();
        output.access_token = this.access_token;
        output.token_type = this.token_type;
        output.userId = this.userId;
        output.userName = this.userName;
        // Maps the int through the enum's declared order. 0 gives Male and 1 gives Female, while
        // any other value, such as 2 or -1, falls to Other.
        if(this.gender == eTYGender.Male.ordinal()) {
            output.gender = eTYGender.Male;
        }else if(this.gender == eTYGender.Female.ordinal()){
            output.gender = eTYGender.Female;
        }else{
            output.gender = eTYGender.Other;
        }
        output.userPic = this.userPic;
        return  output;

    }


}
