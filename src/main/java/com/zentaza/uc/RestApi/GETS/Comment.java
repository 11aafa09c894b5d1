/*
 * Holds one comment's text, author name, author picture, author id, publication time and color as
 * strings, all passed into a single constructor.
 */
package com.zentaza.uc.RestApi.GETS;

public class Comment {
    public String id;
    public String message;
    public String ownerName;
    public String ownerProfileImage;
    public String publishedAt;
    public String ownerId;
    public String color;

    public Comment(
            String id,
            String message,
            String ownerName,
            String ownerProfileImage,
            String publishedAt,
            String ownerId,
            String color) {

        this.id = id;
        this.message = message;
        this.ownerName = ownerName;
        this.ownerProfileImage = ownerProfileImage;
        this.publishedAt = publishedAt;
        this.ownerId = ownerId;
        this.color = color;
    }

    /**
     * Builds a one-line description; publishedAt and color are left out, so two comments that
     * differ only in those fields print alike.
     */
    public String toString() {
        return "id: " + id +
                ", message: " + message +
                ", ownerName: " + ownerName +
                ", ownerProfileImage: " + ownerProfileImage +
                ", ownerId: " + ownerId;
    }
}
