/*
 * Stores the signed-in account as an ActiveAndroid row in the Users table. Static helpers load
 * that row, change one field and save it back.
 */
package com.zentaza.uc.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Users")
public class User extends Model {

    @Column(name = "Token")
    public String token;

    @Column(name = "FirstName")
    public String firstName;

    @Column(name = "LastName")
    public String lastName;

    @Column(name = "Image")
    public String imageUrl;

    @Column(name = "Email")
    public String email;

    @Column(name = "NotificSound")
    public int notificSound;

    @Column(name = "Uid")
    public String uid;

    @Column(name = "DeviceId")
    public String deviceId;

    @Column(name = "Sync")
    public int sync;

    @Column(name = "PasswordDigest")
    public String passwordDigest;

    @Column(name = "RefreshToken")
    public String refreshToken;

    /**
     * ActiveAndroid needs this no-argument constructor to build instances when it loads rows.
     */
    public User(){}

    public User(String uid, String token, String firstName, String lastName, String imageUrl, String email, int notificSound, String deviceId, int sync, String passwordDigest, String refreshToken) {
        this.uid = uid;
        this.token = token;
        this.firstName = firstName;
        this.lastName = lastName;
        this.imageUrl = imageUrl;
        this.email = email;
        this.notificSound = notificSound;
        this.deviceId = deviceId;
        this.sync = sync;
        this.passwordDigest = passwordDigest;
        this.refreshToken = refreshToken;
    }

    /**
     * Picks the first row whose Token column is not empty. executeSingle returns null when no row
     * matches.
     */
    public static User getMyUser(){
        return new Select().from(User.class).where("Token != ?", "").executeSingle();
    }

    /**
     * Like the other updaters, this assumes getMyUser finds a row. save then writes the row back,
     * and only the field set here has a new value.
     */
    public static void UpdateNotificSound(int sound){
        User user = User.getMyUser();
        user.notificSound = sound;
        user.save();

    }

    public static void UpdateSync(int sync){
        User user = User.getMyUser();
        user.sync = sync;
        user.save();
    }

    public static void updateImageUrl(String imageUrl){
        User user = User.getMyUser();
        user.imageUrl = imageUrl;
        user.save();
    }

    public static void updateToken(String token){
        User user = User.getMyUser();
        user.token = token;
        user.save();
    }

}
