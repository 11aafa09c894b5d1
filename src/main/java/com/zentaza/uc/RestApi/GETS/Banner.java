package com.zentaza.uc.RestApi.GETS;

public class Banner {
    public String picture;

    /**
     * Stores the image argument under the field name picture.
     */
    public Banner(String image) {
        this.picture = image;
    }
}
