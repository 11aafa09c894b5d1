/*
 * Holds one notification's id, image, title, content and publication time; NotificationWrapper
 * nests a single Notification inside another object.
 */
package com.zentaza.uc.RestApi.GETS;

public class Notification {

    public String id;
    public String image;
    public String content;
    public String title;
    public String publishedAt;

    public Notification(String id,
                        String image,
                        String content,
                        String title,
                        String publishedAt) {
        this.id = id;
        this.image = image;
        this.content = content;
        this.title = title;
        this.publishedAt = publishedAt;
    }

    /**
     * Builds a one-line description; publishedAt is not included.
     */
    public String toString() {
        return "id: " + id +
                ", image: " + image +
                ", content: " + content +
                ", title: " + title;
    }

    /**
     * An inner class, so building one directly needs an enclosing Notification instance.
     */
    public class NotificationWrapper {
        public Notification notification;

        public NotificationWrapper(Notification notification) {
            this.notification = notification;
        }
    }

}
