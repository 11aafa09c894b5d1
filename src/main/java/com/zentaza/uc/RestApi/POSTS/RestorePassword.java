/*
 * Request body pairing a token with a password string.
 */
package com.zentaza.uc.RestApi.POSTS;

public class RestorePassword {
    String token;
    String password;

    public RestorePassword(String token, String password) {
        this.token = token;
        this.password = password;
    }
}
