/*
 * Stores comments in the Comment table and offers lookups and bulk deletes by publication id or by
 * comment id. The constructor never sets publicationId, so a caller must assign it before saving
 * or getAllFromPublication and deleteAllFromPublication will not match the row.
 */
package com.zentaza.uc.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Comment")
public class Comment extends Model {

    /**
     * Server comment id; delete(String) matches on this column.
     */
    @Column(name = "comment_id")
    public String  id;
    @Column(name = "Message")
    public String  message;
    @Column(name = "OwnerName")
    public String ownerName;
    @Column(name = "ImageUrl")
    public String  imageUrl;
    @Column(name = "PublishedAt")
    public String  publishedAt;
    @Column(name = "OwnerId")
    public String  ownerId;
    @Column(name = "Color")
    public String  color;
    /**
     * publication_id of the item the comment belongs to; the per-publication query and delete
     * filter on it.
     */
    @Column(name = "publication_id")
    public String  publicationId;


    public Comment() {
        super();
    }

    public Comment(String id, String message, String ownerName, String imageUrl, String publishedAt, String ownerId, String color) {
        super();
        this.id=id;
        this.message=message;
        this.ownerName=ownerName;
        this.imageUrl=imageUrl;
        this.publishedAt=publishedAt;
        this.ownerId=ownerId;
        this.color=color;
    }

    public static List<Comment> getAllFromPublication(String publicationId) {
        // Newest first, with PublishedAt sorted as text.
        return new Select().from(Comment.class).where("publication_id = ?", publicationId ).orderBy("PublishedAt DESC").execute();
    }


    /**
     * Every comment stored for publicationId is removed.
     */
    public static void deleteAllFromPublication(String publicationId) {
        new Delete().from(Comment.class).where("publication_id = ?", publicationId ).execute();

    }


    // Deletes the comment with the given comment id.
    public static void delete(String c_id) {

        new Delete().from(Comment.class).where("comment_id = ?", c_id ).execute();
    }

    /**
     * Removes the comments of every publication, not just one.
     */
    public static void deleteAllTable() {
            new Delete().from(Comment.class).execute();
    }

}
