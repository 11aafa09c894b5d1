package com.zentaza.uc.RestApi.POSTS;

public class Device {
    public String os;
    public String deviceToken;

    /**
     * The type argument is stored as os.
     */
    public Device(String type, String deviceToken) {
        this.os = type;
        this.deviceToken = deviceToken;
    }
}
