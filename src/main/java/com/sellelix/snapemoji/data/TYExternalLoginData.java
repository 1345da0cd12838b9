/*
 * Login details from an outside provider: token, provider, ids, platform, email, nickname,
 * picture, gender and signature.
 */
package com.sellelix.snapemoji.data;

public class TYExternalLoginData {

    public String accessToken;
    public String provider;
    public String userId;
    public int clientPlatform;
    public String email;
    public String userNick;
    public String userPic;
    public String anonymousUserId;
    public eTYGender gender;
    public String signature;

    /**
     * Returns a new object with all ten fields assigned from this one. Strings and the enum value
     * are immutable, so the copy is independent. super.clone is never called, so no
     * CloneNotSupportedException can arise even without Cloneable.
     */
    @Override
    public TYExternalLoginData clone() {
        TYExternalLoginData random = new TYExternalLoginData();
        random.accessToken       = this.accessToken;
        random.provider          = this.provider;
        random.userId            = this.userId;
        random.clientPlatform    = this.clientPlatform;
        random.email             = this.email;
        random.userNick          = this.userNick;
        random.userPic           = this.userPic;
        random.anonymousUserId   = this.anonymousUserId;
        random.gender            = this.gender;
        random.signature         = this.signature;
        return random;
    }

}
