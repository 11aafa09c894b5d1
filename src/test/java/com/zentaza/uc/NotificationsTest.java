/*
 * Robolectric tests of the notifications feature against the AppTest server. They cover the paged
 * pull-to-refresh list in Main, read marking through the detail screen, push broadcasts that
 * become system notifications, and how Notification stores rows per user and page. Most tests
 * first call enter, which stores a logged-in user, follows Login into Main and waits until the
 * first fetch has stored seven rows. section then opens the list from the menu and waits for its
 * first page of five. The helpers map data positions to on-screen rows past the refresh header,
 * read row backgrounds to tell unread rows apart, and search the window for the action-bar menu.
 */
package com.zentaza.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Controllers.Sections.Notifications.NotificationDetail;
import com.zentaza.uc.Model.Notification;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationsTest extends AppTest {
    /**
     * Account id used to get a server token for the stored user and to ask the server what it
     * recorded for her; SettingsTest imports it as well.
     */
    static final String ANA = "11111111-1";

    /** Ana stored as login stores her, the app started: Main, once its first fetch (all 7) is stored. */
    static ActivityController<Main> enter(AppTest t) {
        // The stored user carries a valid server token for ANA, so Login starts the next screen at
        // once, and that started intent is what Main is built from.
        new User("u1", t.server.tokenFor(ANA), "Ana", "Rojas", null, "ana.rojas@campus.example", 1, "d1", 1, "", "").save();
        Login login = t.launch();
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup();
        // Main fetches in the background, so the test blocks until all seven seeded notifications
        // are in the database before going on.
        waitFor(() -> Notification.getAll().size() == 7);
        return c;
    }

    /**
     * Returns null until the notifications section's layout has been added to Main, which is why
     * section checks for null before counting rows.
     */
    private static PullToRefreshListView ptr(Main main) {
        return (PullToRefreshListView) main.findViewById(R.id.ptr_notifications_list);
    }

    /**
     * The adapter count includes header and footer views, so they are subtracted; for example, 7
     * adapter items with one header and one footer give 5 data rows.
     */
    private static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Data position 0 is list position 1, after the refresh header. */
    private static View row(ListView lv, int position) {
        // getChildAt indexes only the children on screen, so the first visible position is
        // subtracted; data position 2 with first visible position 1 gives child 2, and a row
        // scrolled off screen gives null.
        return lv.getChildAt(position + 1 - lv.getFirstVisiblePosition());
    }

    private static int background(ListView lv, int position) {
        // Rows are expected to have plain ColorDrawable backgrounds, and the color is what tells
        // unread rows from read ones.
        return ((ColorDrawable) row(lv, position).getBackground()).getColor();
    }

    /** Main with the notifications section opened from the menu and its first page listed. */
    private static ListView section(Main main) {
        shadowOf(main).clickMenuItem(R.id.notifications);
        // Both conditions are needed: the list must exist before it can be counted, and 5 is the
        // size of the first page.
        waitFor(() -> ptr(main) != null && rows(ptr(main).getRefreshableView()) == 5);
        return ptr(main).getRefreshableView();
    }

    /** The broadcast the push service sends; returns the system notifications posted so far. */
    static List<android.app.Notification> push(String id, String title, String message) {
        Context app = RuntimeEnvironment.getApplication();
        // The receive action and the app's package category route the intent to the app's push
        // receiver; the title, message and notification_id extras are what the test later finds in
        // the posted notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zentaza.uc")
                .putExtra("title", title).putExtra("message", message).putExtra("notification_id", id));
        // Idling the main looper runs the receiver and any work it posts before the notification
        // manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every notification posted so far, not just the new one, so callers can check the
        // count.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A finger pulling the list down from its top and letting go. */
    /** The resource of the notifications icon in the action bar. */
    private static int iconOf(Main main) {
        // The drawable's shadow reports the resource it was created from, so the plain icon and
        // the badge icon can be compared by resource id.
        return shadowOf(menu(main.getWindow().getDecorView()).findItem(R.id.notifications).getIcon()).getCreatedFromResId();
    }

    /**
     * Depth-first search for the first ActionMenuView in the tree; for a view that is not a
     * ViewGroup the loop runs zero times, and null comes back when no menu exists.
     */
    private static Menu menu(View v) {
        if (v instanceof ActionMenuView) return ((ActionMenuView) v).getMenu();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu m = menu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Keeps the order of getAllVisible, because the tests compare the result with exact ordered
     * lists.
     */
    private static List<String> visibleIds() {
        List<String> l = new ArrayList<>();
        for (Notification n : Notification.getAllVisible()) l.add(n.id);
        return l;
    }

    @Test
    public void notificationsSectionPagesMarksUnreadAndOpensDetail() {
        ActivityController<Main> c = enter(this);
        Main main = c.get();
        ListView lv = section(main);
        assertTrue(texts(lv).contains("Cambio de sala\nLa clase de Cálculo II"));
        int unread = main.getResources().getColor(R.color.unread_notification_background);
        // n1 is the first row, and it arrives unread from the server.
        assertEquals(unread, background(lv, 0));

        // List position 1 is passed because the refresh header takes position 0.
        lv.performItemClick(row(lv, 0), 1, 0);
        // Main is paused and stopped the way it would be behind the detail screen, so the later
        // restart runs its return-to-list path.
        c.pause().stop();
        NotificationDetail detail = follow(main);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Cambio de sala\nLa clase de Cálculo II se traslada a la sala A-201."));
        // Marking as read reaches the server asynchronously, so the test waits for the server
        // before checking the local flag.
        waitFor(() -> server.isRead(ANA, "n1"));
        assertTrue(Notification.getSingleNotification("n1").read);

        // Back on the list: the row is no longer marked, and the end of the list asks for page 2, not page 1 again.
        c.restart().resume();
        waitFor(() -> background(lv, 0) == main.getResources().getColor(R.color.white));
        assertEquals(unread, background(lv, 1));
        // onScroll with first item 0 and a visible count equal to the total reports the last item
        // as visible, and the idle state completes the gesture; this end-of-list signal loads page
        // 2, giving 5 + 2 = 7 rows.
        ptr(main).onScroll(lv, 0, lv.getCount(), lv.getCount());
        ptr(main).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> rows(lv) == 7);

        // A pull reloads from page 1, so the list drops back to 5 rows and only those 5 stored
        // rows stay visible.
        pull(ptr(main));
        waitFor(() -> rows(lv) == 5);
        assertEquals(5, Notification.getAllVisible().size());

        // With the server stopped, the next pull fails, and the failure must appear as an error
        // dialog.
        server.stop();
        pull(ptr(main));
        waitFor(() -> dialogText().contains("No fue posible cargar las notificaciones"));
    }

    @Test
    public void pushIsShownRefreshesBadgeAndListAndOpensItsDetail() {
        ActivityController<Main> c = enter(this);
        Main main = c.get();
        ListView lv = section(main);
        // Every stored notification read, n1 not fetched yet: no badge, four rows.
        new Update(Notification.class).set("read = 1").execute();
        new Delete().from(Notification.class).where("notification_id = ?", "n1").execute();
        // Pausing and resuming makes Main read the changed database again: four rows are left, and
        // with nothing unread the icon has no badge.
        c.pause().resume();
        assertEquals(4, rows(lv));
        assertEquals(R.drawable.notifications_blue_light, iconOf(main));

        List<android.app.Notification> posted = push("n1", "Cambio de sala", "Sala A-201");
        // Exactly one system notification is posted for the push.
        assertEquals(1, posted.size());
        Bundle shown = posted.get(0).extras;
        // android.title and android.text are the framework's notification title and text extras.
        assertEquals("Cambio de sala/Sala A-201", shown.getString("android.title") + "/" + shown.getString("android.text"));
        // Besides posting, the push switches the menu icon to the badge and refetches the list,
        // which brings n1 back unread at the top.
        waitFor(() -> iconOf(main) == R.drawable.notifications_badge_blue_light && rows(lv) == 5);
        assertEquals("Cambio de sala", ((TextView) row(lv, 0).findViewById(R.id.tv_notifications_item_title)).getText().toString());
        assertEquals(main.getResources().getColor(R.color.unread_notification_background), background(lv, 0));

        // Tapping it starts the app with its id: Main opens its detail, without storing it twice.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The notification's saved intent starts Login, which forwards to Main; the tap's
        // notification id then makes Main open the detail.
        Main opened = follow(Robolectric.buildActivity(Login.class, open).setup().get());
        waitFor(() -> {
            Intent next = shadowOf(opened).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(NotificationDetail.class.getName());
        });
        NotificationDetail detail = follow(opened);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Cambio de sala"));
        // n1 was fetched by the refresh and opened from the push, yet only one row with its id is
        // stored.
        assertEquals(1, new Select().from(Notification.class).where("notification_id = ?", "n1").execute().size());
        waitFor(() -> server.isRead(ANA, "n1"));
    }

    @Test
    public void emptyLabelGoesWhenAPullBringsNotifications() throws Exception {
        Main main = enter(this).get();
        // Emptying the server's notification list makes the section's first load return nothing,
        // which shows the empty label; the contents are kept so they can be put back before the
        // pull.
        List<Object> seed = seedList("notifications"), kept;
        synchronized (server) { kept = new ArrayList<>(seed); seed.clear(); }
        shadowOf(main).clickMenuItem(R.id.notifications);
        // Idling runs the menu click so the section's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View empty = main.findViewById(R.id.tv_notifications_no_notifications);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        synchronized (server) { seed.addAll(kept); }
        pull(ptr(main));
        waitFor(() -> rows(ptr(main).getRefreshableView()) == 5);
        assertEquals(View.GONE, empty.getVisibility());
    }

    private static void fetch(boolean reset, int page, int limit) {
        boolean[] done = {false};
        // The callback sets a one-element array because a lambda can only capture effectively
        // final locals; the two null arguments go unused in these tests.
        Notification.getLatestNotifications(Global.getInstance(), reset, page, limit, null, v -> done[0] = true, null);
        waitFor(() -> done[0]);
    }

    @Test
    public void notificationRowsArePerUserPagedAndHidden() {
        enter(this);
        // A refresh of page 1 shows that page only; a next page keeps earlier rows visible.
        fetch(true, 1, 5);
        // A refresh of page 1 with a limit of 5 leaves only n1 to n5 visible.
        assertEquals(Arrays.asList("n1", "n2", "n3", "n4", "n5"), visibleIds());
        fetch(false, 2, 5);
        // Page 2 without reset adds the last two rows: 5 + 2 = 7.
        assertEquals(7, visibleIds().size());
        // Hidden unread rows don't count as unread.
        fetch(true, 1, 2);
        assertEquals(Arrays.asList("n1", "n2"), visibleIds());
        new Update(Notification.class).set("read = 1").where("notification_id IN ('n1', 'n2')").execute();
        assertFalse(Notification.areUnreadNotifications());

        // Another user on the device sees none of Ana's rows and gets rows of his own.
        new Update(User.class).set("Token = ''").execute();
        new User("u2", server.tokenFor("22222222-2"), "Pedro", "", null, "", 0, "", 1, "", "").save();
        assertEquals(0, Notification.getAll().size());
        // Global's token must belong to the current user so that the fetch asks the server as
        // Pedro.
        Global.getInstance().setToken(User.getMyUser().token);
        fetch(true, 1, 15);
        assertEquals(7, Notification.getAll().size());
        assertTrue(Notification.areUnreadNotifications());
        // A raw select with no user filter counts both users' rows: 7 + 7 = 14.
        assertEquals(14, new Select().from(Notification.class).execute().size());
    }
}
