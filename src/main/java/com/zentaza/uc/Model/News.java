/*
 * Maps the News table the same way Activity maps its table, with rows found by the publication_id
 * column. setIlike and updateCommentsNumber load one row, change it and save it, so the row must
 * already be stored. saveNews removes an earlier row with the same id before inserting. The
 * constructor fills an empty publish date with the current time.
 */
package com.zentaza.uc.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Databases created before the "shares" column existed get it from
 * DBMantainer.applyNewsSharesMigration.
 */
@Table(name = "News")
public class News extends Model{

    @Column(name = "publication_id")
    public String    id;
    @Column(name = "Type")
    public String    type;
    @Column(name = "Color")
    public String  color;
    @Column(name = "Title")
    public String  title;
    @Column(name = "PublishedAt")
    public String  publishedAt;
    @Column(name = "Text")
    public String  text;
    @Column(name = "Brief")
    public String  brief;
    @Column(name = "Likes")
    public int  likes;
    @Column(name = "Comments")
    public int  comments;
    @Column(name = "FbShares")
    public int  fbShares;
    @Column(name = "ImageUrl")
    public String  imageUrl;
    @Column(name = "shares")
    public int  shares;
    @Column(name = "iLike")
    public int  iLike = 0;

    public News() {
        super();
    }

    /**
     * publishedAt must not be null, because isEmpty is called on it below.
     */
    public News(String id, String type, String color, String title,String publishedAt, String text, String brief, int likes, int comments, int fbShares, boolean iLike, String imageUrl, int shares) {
        super();
        this.id=id;
        this.type=type;
        this.color=color;
        this.title=title;
        this.publishedAt=publishedAt;
        this.text=text;
        this.brief=brief;
        this.likes=likes;
        this.comments=comments;
        this.fbShares=fbShares;
        this.iLike = iLike ? 1 : 0;
        this.imageUrl=imageUrl;
        this.shares=shares;

        // An empty date becomes the current local time in Joda's ISO-8601 text, which includes the
        // offset.
        if(publishedAt.isEmpty()){
            this.publishedAt = new DateTime().toString();
        }

    }

    public boolean getIlike(){
        return iLike == 1;
    }

    public static News getSingleNews(String id) {
        return new Select().from(News.class).where("publication_id = ?", id ).executeSingle();
    }

    /**
     * The row must already exist under newsId; otherwise the lookup returns null and the
     * assignment throws.
     */
    public static void setIlike(boolean currentUserIlike, String newsId, int likesNum) {
        int currentUserIlikeToInt = currentUserIlike ? 1 : 0;
        News news = new Select().from(News.class).where("publication_id = ?", newsId ).executeSingle();
        news.iLike=currentUserIlikeToInt;
        news.likes=likesNum;
        news.save();
    }

    public static List<News> getAll() {
        // Sorted as text, so the order follows publish time only when the stored strings share one
        // sortable format.
        return new Select().from(News.class).orderBy("PublishedAt DESC").execute();
    }


    public static void updateCommentsNumber(int commentsCount, String newsId) {
        News news = new Select().from(News.class).where("publication_id = ?", newsId ).executeSingle();
        news.comments=commentsCount;
        news.save();
    }


    // Saves the current news into db. Replaces one with same id if it's present.
    public void saveNews() {
        // Deletes at most one earlier row with this id before this object is saved.
        News news = new Select().from(News.class).where("publication_id = ?", id).executeSingle();
        if(news != null) {
            news.delete();
        }
        super.save();
    }
}
