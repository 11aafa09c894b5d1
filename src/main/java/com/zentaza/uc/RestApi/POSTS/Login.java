/*
 * Request body with a uid and password; company is always set to "uc".
 */
package com.zentaza.uc.RestApi.POSTS;

public class Login {
    public String uid;
    public String password;
    public String company;

    public Login(String uid, String password) {
        this.uid = uid;
        this.password = password;
        this.company = "uc";
    }
}
