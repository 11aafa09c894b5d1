/*
 * Holds one feed item: text and media fields, counters for likes, comments and shares, an
 * attendants count, a liked flag and the Faculty it came from. The same class is the element type
 * of Publications, News and Events, so any change here reaches all three lists.
 */
package com.zentaza.uc.RestApi.GETS;

public class Publication {
    public String id;
    public String type;
    public String color;
    public String image;
    public String content;
    public String brief;
    public int likes;
    public String title;
    public String publishedAt;
    public int comments;
    public int fbShares;
    public String address;
    public String date;
    public boolean liked;
    public int attendants;
    public int shares;
    /**
     * Reuses Faculty, so the source carries a name, color and contact details and can be sorted by
     * name.
     */
    public Faculty source;

    /**
     * Takes all seventeen fields by position; neighbouring parameters often share a type (the int
     * counters, the String text fields), so swapped arguments still compile.
     */
    public Publication(
            String id,
            String type,
            String color,
            String image,
            String content,
            String brief,
            int likes,
            String title,
            String publishedAt,
            int comments,
            int fbShares,
            String address,
            String date,
            boolean liked,
            int attendants,
            int shares,
            Faculty source) {

        this.id = id;
        this.type = type;
        this.color = color;
        this.image = image;
        this.content = content;
        this.brief = brief;
        this.likes = likes;
        this.title = title;
        this.publishedAt = publishedAt;
        this.comments = comments;
        this.fbShares = fbShares;
        this.address = address;
        this.date = date;
        this.liked = liked;
        this.attendants = attendants;
        this.shares = shares;
        this.source = source;
    }

    /**
     * Lists fields in declaration order but stops at attendants, so shares and source never appear
     * in the output.
     */
    public String toString() {
        return "id: " + id +
                ", type: " + type +
                ", color: " + color +
                ", image: " + image +
                ", content: " + content +
                ", brief: " + brief +
                ", likes: " + likes +
                ", title: " + title +
                ", publishedAt: " + publishedAt +
                ", comments: " + comments +
                ", fbShares: " + fbShares +
                ", address: " + address +
                ", date: " + date +
                ", liked: " + liked +
                ", attendants: " + attendants;
    }
}
