/*
 * Holds one picture string for a banner, set once at construction.
 */
package com.zentaza.uc.RestApi.GETS;

public class Banner {
    public String picture;

    public Banner(String picture) {
        this.picture = picture;
    }
}
