/*
 * Merges every stored News and Activity row into one list of plain Publication objects for a mixed
 * home feed, sorted newest first by published time. getAll reads both tables through
 * ActiveAndroid, copies each row's shared fields into a Publication and sorts the result with
 * DatesComparator, which parses dates through the Global singleton. deleteAll clears both tables
 * and then removes the image file kept under each deleted row's id.
 */
package com.zentaza.uc.Model;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zentaza.uc.Others.Global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Clase utilizada para la creación de la lista mixta home
public class Publication{
    public String id;
    public String type;
    public String brief;
    public String text;
    public String address;
    public String date;
    public String title;
    public String publishedAt;
    public boolean iLike;
    public int likes;
    public int comments;
    public int fbShares;
    public String color;
    public String image;
    public String imageUrl;
    public int shares;

    /**
     * Empty constructor leaves every field at its Java default: null strings, zero counts and
     * false for iLike.
     */
    public Publication(){

    }
    public Publication(String id, String type, String color, String date, String title, String publishedAt, String text, String brief, int likes, int comments, int fbShares, String address, boolean iLike, String imageUrl, int shares) {
        this.id = id;
        this.type = type;
        this.color = color;
        this.date = date;
        this.title = title;
        this.publishedAt = publishedAt;
        this.text = text;
        this.brief = brief;
        this.likes = likes;
        this.comments = comments;
        this.fbShares = fbShares;
        this.address = address;
        this.iLike = iLike;
        this.imageUrl = imageUrl;
        this.shares = shares;
    }

    /**
     * Builds a fresh list of new Publication objects on each call, so callers may reorder or trim
     * it without changing the stored rows.
     */
    public static List<Publication> getAll(){
        List<Publication> listPublication = new ArrayList<>();
        List<News> listNews = new Select().from(News.class).execute();
        List<Activity> listActivities = new Select().from(Activity.class).execute();
        for(int i=0; i<listNews.size();i++){
            News news = listNews.get(i);
            // News has no event date or address, so both are set to empty strings rather than
            // null. Only activities fill them.
            Publication publication = new Publication(news.id, news.type, news.color, "", news.title, news.publishedAt, news.text, news.brief, news.likes, news.comments, news.fbShares, "", news.getIlike(), news.imageUrl, news.shares);
            listPublication.add(publication);
        }
        for(int i=0; i<listActivities.size();i++){
            Activity activity = listActivities.get(i);
            Publication publication = new Publication(activity.id, activity.type, activity.color, activity.date, activity.title, activity.publishedAt, activity.text, activity.brief, activity.likes, activity.comments, activity.fbShares, activity.address, activity.getIlike(), activity.imageUrl, activity.shares);
            listPublication.add(publication);
        }
        // Collections.sort is stable, so publications whose dates compare equal keep their
        // news-before-activity order.
        Collections.sort(listPublication, new DatesComparator());
        return listPublication;
    }

    public static final String DATA_ID = "data_id";
    public static final String DATA_IMAGE_URL = "data_image_url";
    public static final String DATA_PUBLISHED_AT = "data_published_at";

    /**
     * Orders newest first by comparing right's date to left's. For example, if left was published
     * earlier than right, the result is positive and left is placed after right.
     */
    protected static class DatesComparator implements Comparator<Publication> {
        public int compare( Publication left, Publication right ) {
            Global global = Global.getInstance();
            return global.getDate(right.publishedAt).compareTo(global.getDate(left.publishedAt));
        }
    }

    /**
     * Both tables are read before the deletes run because the ids are still needed to remove each
     * row's image file. Reading after deleting would find no rows and leave the files behind.
     */
    public static void deleteAll(Global global){
        List<News> listNews = new Select().from(News.class).execute();
        List<Activity> listActivities = new Select().from(Activity.class).execute();
        new Delete().from(News.class).execute();
        new Delete().from(Activity.class).execute();
        for(int i=0; i<listNews.size();i++){
            global.deleteImageFromFiles(listNews.get(i).id);
        }

        for(int i=0; i<listActivities.size();i++){
            global.deleteImageFromFiles(listActivities.get(i).id);
        }
    }
}
