/*
 * Holds access and refresh tokens, a device id and a User; toString prints only accessToken and
 * user, and user must be non-null.
 */
package com.zentaza.uc.RestApi.POSTS;

public class UserLogin {
    public String accessToken;
    public String refreshToken;
    public String deviceId;
    public User user;

    public String toString() {
        return "accessToken: " + accessToken +
                ", user: " + user.toString();
    }
}
