/*
 * Keeps the current user's notifications in the Notification table and syncs them from the server.
 * Every query except deleteAll is limited by user_id, which is the logged-in user's uid with
 * non-alphanumerics removed, or a generic id when no user is stored. getLatestNotifications
 * fetches a page, inserts notifications not yet stored, marks known ones visible again, and then
 * hides every one published before the oldest item in the page. With resetDB it hides all rows
 * first, so afterwards only the fetched page stays visible. Hiding only clears a flag, while
 * deleteAll removes the rows and their image files.
 */
package com.zentaza.uc.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.RestApi.GETS.Notifications;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.functions.Action1;

@Table(name = "Notification")
public class Notification extends Model {

    @Column(name = "notification_id")
    public String id;
    @Column(name = "circle_color")
    public int circleColor;
    @Column(name = "image")
    public String image;
    @Column(name = "content")
    public String content;
    @Column(name = "title")
    public String title;
    @Column(name = "publishedAt")
    public String publishedAt;
    @Column(name = "brief")
    public String brief;
    @Column(name = "read")
    public boolean read;
    @Column(name = "visible")
    public boolean visible;
    @Column(name = "user_id")
    public String userId;

    /**
     * Used as user_id when no user is stored, so notifications saved while logged out share one
     * group.
     */
    private static final String GENERIC_USER_ID = "generic-user";

    public Notification() {
    }

    public Notification(String id, int circleColor, String image, String content, String title, String publishedAt, String brief, boolean read, boolean visible, String userId) {
        this.id = id;
        this.circleColor = circleColor;
        this.image = image;
        this.content = content;
        this.title = title;
        this.publishedAt = publishedAt;
        this.brief = brief;
        this.read = read;
        this.visible = visible;
        this.userId = userId;
    }

    public static Notification getSingleNotification(String notifId) {
        User.getMyUser();
        // The two where calls are joined with AND, so a row stored under another user id is not
        // returned.
        return new Select().from(Notification.class).where("notification_id = ?", notifId).where(getWhereUserIdQuery()).executeSingle();
    }

    public static List<Notification> getAllVisible() {
        // The user clause is appended after "visible = 1 AND" and relies on getWhereUserIdQuery
        // wrapping itself in parentheses.
        return new Select().from(Notification.class).where("visible = 1 AND " + getWhereUserIdQuery()).orderBy("PublishedAt DESC").execute();
    }

    public static List<Notification> getAll() {
        return new Select().from(Notification.class).where(getWhereUserIdQuery()).orderBy("PublishedAt DESC").execute();
    }

    /**
     * Checks only visible rows and stops at the first unread one; an empty list gives false.
     */
    public static boolean areUnreadNotifications() {
        List<Notification> list = Notification.getAllVisible();
        boolean hasUnread = false;
        for (Notification n : list) {
            if (!n.read) {
                hasUnread = true;
                break;
            }
        }
        return hasUnread;
    }

    public static String getQueryUserId() {

        User u = User.getMyUser();
        // Keeps only ASCII letters and digits, so the value holds no quote when inlined into SQL;
        // for example "ab-12_c" becomes "ab12c", and uids that differ only in removed characters
        // map to the same id.
        return u == null ? GENERIC_USER_ID : u.uid.replaceAll("[^A-Za-z0-9]", "");
    }

    private static String getWhereUserIdQuery() {
        return "(user_id = '" + getQueryUserId() + "')";
    }

    /**
     * First page of 15, with visibility reset first and no error callback.
     */
    public static void getLatestNotifications(final Global global, Action1<Notification> onEachNotif, Action1<Void> onSuccess) {
        Notification.getLatestNotifications(global, true, 1, 15, onEachNotif, onSuccess, null);
    }

    /**
     * Fetches a page of notifications from the server, stores the new ones and updates which
     * notifications of the current user are visible.
     *
     * @param resetDB if true, all notifications of the current user are hidden first
     */
    public static void getLatestNotifications(final Global global, final boolean resetDB, int page, int limit, Action1<Notification> onEachNotif, final Action1<Void> onSuccess, final Action1<RetrofitError> onError) {
        global.client.getNotifications(global.getToken(), page, limit, new Callback<Notifications>() {

            @Override
            public void success(Notifications notifications, Response response) {
                // Hiding before the merge means any stored notification that is missing from this
                // page ends up hidden, while the ones in the page are shown again below.
                if (resetDB) {
                    Notification.hideAll();
                }

                // The map is built after hideAll from every stored row of this user, hidden ones
                // included, so a known hidden notification is shown again rather than inserted
                // twice.
                List<Notification> currentNotifications = getAll();

                HashMap<String, Notification> idNotificationMap = new HashMap<>();
                for (Notification n : currentNotifications) {
                    idNotificationMap.put(n.id, n);
                }
                for (com.zentaza.uc.RestApi.GETS.Notification current : notifications.notifications) {
                    String brief;
                    // The brief is the first 200 characters of content; 350 characters are cut to
                    // 200, and 120 stay whole.
                    if (current.content.length() > 200) {
                        brief = current.content.substring(0, 200);
                    } else {
                        brief = current.content;
                    }

                    boolean existsInDB = idNotificationMap.containsKey(current.id);
                    if (!existsInDB) {
                        // New rows start unread and visible, with circle colour 0, and are tagged
                        // with the current user id.
                        Notification notification = new Notification(current.id, 0, current.image, current.content, current.title, current.publishedAt, brief, false, true, Notification.getQueryUserId());
                        notification.save();
                        // Fires only for inserts, not for notifications that are shown again.
                        if (onEachNotif != null) {
                            onEachNotif.call(notification);
                        }
                    } else {
                        // Known rows only get visible = 1; their read flag and stored content stay
                        // unchanged.
                        new Update(Notification.class).set("visible = 1").where("notification_id = ? AND " + getWhereUserIdQuery(), current.id).execute();
                    }
                }
                // Runs after the inserts, so only rows published before the page's oldest item are
                // hidden.
                Notification.hideAllBeforeOldest(notifications.notifications);
                if (onSuccess != null) {
                    onSuccess.call(null);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                if (onError != null) {
                    onError.call(retrofitError);
                }
            }
        });
    }

    /**
     * Picks the item with the smallest parsed time; an empty page hides nothing.
     */
    private static void hideAllBeforeOldest(List<com.zentaza.uc.RestApi.GETS.Notification> notifications) {

        if (notifications.size() > 1) {
            long time;
            com.zentaza.uc.RestApi.GETS.Notification oldest = notifications.get(0);
            long oldestTime = getPublishedTime(oldest);

            for (com.zentaza.uc.RestApi.GETS.Notification notification : notifications) {
                time = getPublishedTime(notification);

                // The strict less-than keeps the first of equal times, and an unparseable date
                // counts as 0, so such an item is picked as the oldest.
                if (time < oldestTime) {
                    oldestTime = time;
                    oldest = notification;
                }
            }
            hideAllBefore(oldest);
        } else if (notifications.size() == 1) {
            hideAllBefore(notifications.get(0));
        }
    }

    private static void hideAllBefore(com.zentaza.uc.RestApi.GETS.Notification notification) {

        // Compares publishedAt as text against the oldest item's raw string rather than its parsed
        // time, so this follows time order only for strings in one sortable format.
        new Update(Notification.class).set("visible = 0").where("publishedAt < ? AND " + getWhereUserIdQuery(), notification.publishedAt).execute();
    }

    /**
     * Gets the publication timestamp of a notification.
     *
     * @param notification the notification to read the timestamp from
     * @return the timestamp in milliseconds, or 0 if the date can't be parsed
     */
    private static long getPublishedTime(com.zentaza.uc.RestApi.GETS.Notification notification) {
        long time = 0;
        try {
            // The Z is matched as a literal, so the text is read in the device's default time zone
            // rather than as UTC.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date date = formatter.parse(notification.publishedAt);
            time = date.getTime();
        } catch (ParseException e) {
            // Unparseable dates are treated as 0
        }

        return time;
    }

    private static void hideAll() {
        new Update(Notification.class).set("visible = 0").where(getWhereUserIdQuery()).execute();
    }

    /**
     * Removes every user's notifications; they are listed first because their ids are needed to
     * delete the matching image files after the rows are gone.
     */
    public static void deleteAll(Global global) {
        List<Notification> notifications = new Select().from(Notification.class).execute();
        new Delete().from(Notification.class).execute();

        for (int i = 0; i < notifications.size(); i++) {
            global.deleteImageFromFiles(notifications.get(i).id);
        }
    }
}
