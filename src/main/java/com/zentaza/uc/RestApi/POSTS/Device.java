/*
 * Request body pairing an operating system name with a device token.
 */
package com.zentaza.uc.RestApi.POSTS;

public class Device {
    public String os;
    public String deviceToken;

    public Device(String os, String deviceToken) {
        this.os = os;
        this.deviceToken = deviceToken;
    }
}
