/*
 * Request body carrying a single access token string.
 */
package com.zentaza.uc.RestApi.POSTS;

public class RefreshToken {
    public String accessToken;

    public RefreshToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
