/*
 * Request body pairing the given token with the fixed os value "android".
 */
package com.zentaza.uc.RestApi.POSTS;

public class RenewToken {

    String os;
    String newToken;

    public RenewToken(String token) {
        this.os = "android";
        this.newToken = token;

    }
}
