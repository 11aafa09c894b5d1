/*
 * Plain holder for one message string, not stored through ActiveAndroid.
 */
package com.zentaza.uc.Model;

public class Message {
    public String message;
    public Message(String message){
        super();
        this.message = message;
    }
}
