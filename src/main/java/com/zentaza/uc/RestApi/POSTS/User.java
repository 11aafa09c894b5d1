/*
 * Holds a user's id, names, picture, email and a notification sound flag, and prints them as one
 * line.
 */
package com.zentaza.uc.RestApi.POSTS;

public class User {

    public String _id;
    public String firstName;
    public String lastName;
    public String profilePicture;
    public String email;
    public boolean notif_sound;

    /**
     * The id argument is stored in the _id field.
     */
    public User(
            String id,
            String firstName,
            String lastName,
            String profilePicture,
            String email,
            boolean notif_sound) {

        this._id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profilePicture = profilePicture;
        this.email = email;
        this.notif_sound = notif_sound;

    }

    /**
     * Labels profilePicture as profileImage in the output, so the printed name and the field name
     * differ.
     */
    public String toString() {
        return "id: " + _id +
                ", firstName: " + firstName +
                ", lastName: " + lastName +
                ", profileImage: " + profilePicture +
                ", email: " + email +
                ", notif_sound: " + notif_sound;
    }

}
