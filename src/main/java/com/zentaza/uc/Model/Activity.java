/*
 * Maps the Activities table through ActiveAndroid and finds rows by the server's publication id
 * held in the publication_id column, not by ActiveAndroid's own row id. setIlike,
 * updateCommentsNumber and updateAttendantsNumber each load one row, change one or two fields and
 * save it back. saveActivity inserts rows, replacing an earlier one with the same publication id.
 * getAll and getAvailable read lists ordered by the Date text. The like flag is stored as 0 or 1
 * and read back through getIlike.
 */
package com.zentaza.uc.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "Activities")
public class Activity extends Model {

    /**
     * Server identifier, and the column every lookup by id in this class matches on.
     */
    @Column(name = "publication_id")
    public String  id;
    @Column(name = "Type")
    public String  type;
    @Column(name = "Color")
    public String  color;
    /**
     * Kept as text, so ordering and the bound in getAvailable use SQLite text comparison; this
     * follows calendar order only when values start with a year-month-day form.
     */
    @Column(name = "Date")
    public String  date;
    @Column(name = "Title")
    public String  title;
    @Column(name = "PublishedAt")
    public String  publishedAt;
    @Column(name = "Text")
    public String  text;
    @Column(name = "Brief")
    public String brief;
    @Column(name = "Likes")
    public int  likes;
    @Column(name = "Comments")
    public int  comments;
    @Column(name = "FbShares")
    public int  fbShares;
    @Column(name = "Address")
    public String  address;
    @Column(name = "ImageUrl")
    public String  imageUrl;
    /**
     * Stored as 1 or 0 rather than a boolean; the constructor converts from boolean and getIlike
     * converts back.
     */
    @Column(name = "iLike")
    public int  iLike = 0;
    @Column(name = "Attendants")
    public int attendants;
    /**
     * Databases created before this field existed get the "shares" column from
     * DBMantainer.applyActivitySharesMigration.
     */
    @Column(name = "shares")
    public int shares;
    

    public Activity() {
        super();
    }


    public Activity(String id, String type, String color, String date, String title,String publishedAt, String text, String  brief, int likes, int comments, int fbShares, String address, boolean iLike, String imageUrl, int attendants, int shares) {
        super();
        this.id=id;
        this.type=type;
        this.color=color;
        this.date=date;
        this.title=title;
        this.publishedAt=publishedAt;
        this.text=text;
        this.brief=brief;
        this.likes = likes;
        this.comments=comments;
        this.fbShares=fbShares;
        this.address=address;
        this.iLike = iLike ? 1 : 0;
        this.imageUrl=imageUrl;
        this.attendants=attendants;
        this.shares = shares;
    }

    public boolean getIlike(){
        return iLike == 1;
    }

    public static Activity getSingleActivity(String id) {
        return new Select().from(Activity.class).where("publication_id = ?", id ).executeSingle();
    }

    /**
     * Updates both the current user's like flag and the total count; the row must already be
     * stored under activityId, otherwise the lookup returns null and the assignment throws.
     */
    public static void setIlike(boolean currentUserIlike, String activityId, int likesNum) {
        int currentUserIlikeToInt = currentUserIlike ? 1 : 0;
        Activity activity = new Select().from(Activity.class).where("publication_id = ?", activityId ).executeSingle();
        activity.iLike=currentUserIlikeToInt;
        activity.likes=likesNum;
        activity.save();
    }

    public static List<Activity> getAll() {
        return new Select().from(Activity.class).orderBy("Date DESC").execute();
    }


    /**
     * Returns today's and later activities, earliest first; the day is formatted in the device's
     * default time zone.
     */
    public static List<Activity> getAvailable() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateTime = dateFormat.format(new Date());
        // Date() reduces the bound to year-month-day, so a stored value beginning with today's
        // day, with or without a time after it, compares greater or equal and is kept.
        return new Select().from(Activity.class).orderBy("Date ASC").where("Date >= Date('" + currentDateTime + "')").execute();
    }


    public static void updateCommentsNumber(int commentsCount, String activityId) {
        Activity activity = new Select().from(Activity.class).where("publication_id = ?", activityId ).executeSingle();
        activity.comments=commentsCount;
        activity.save();
    }

    /**
     * Same load, change and save steps as updateCommentsNumber, so the row must already exist.
     */
    public static void updateAttendantsNumber(int attendeesCount, String activityId) {
        Activity activity = new Select().from(Activity.class).where("publication_id = ?", activityId ).executeSingle();
        activity.attendants=attendeesCount;
        activity.save();
    }


    // Saves the current activity into db. Replaces one with same id if it's present.
    public void saveActivity() {
        Activity activity = new Select().from(Activity.class).where("publication_id = ?", id).executeSingle();
        // executeSingle yields at most one row, so if duplicates already exist only one of them is
        // removed.
        if(activity != null) {
            activity.delete();
        }
        super.save();
    }

}
