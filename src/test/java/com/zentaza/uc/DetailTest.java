/*
 * Exercises the news and event detail screens and the comments screen through Robolectric against
 * the test server held by AppTest. Each test starts Main through main(), as a signed-in user or as
 * a guest, then taps a publication in the home list through open() and clicks the detail buttons.
 * Results are checked in three places that must agree: the on-screen counters, the locally stored
 * model read by stored() or event(), and the server's own counts. On-screen counters are asserted
 * right after a click, while server and stored values that arrive later are polled with waitFor.
 */
package com.zentaza.uc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Controllers.Sections.Home.Activity;
import com.zentaza.uc.Controllers.Sections.Home.Comments;
import com.zentaza.uc.Controllers.Sections.Home.News;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.SharedPrefsHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class DetailTest extends AppTest {

    /** Stores the user as the login stores it (guest: also the guest flag) and starts the app; returns Main. */
    private Main main(boolean guest) {
        // The guest branch writes the invited flag and the invited token to preferences and saves
        // a User row carrying that same token before launching. The signed-in branch hands the
        // work to signedIn.
        if (guest) {
            String token = server.tokenFor("invitado@campus.example");
            SharedPrefsHandler p = new SharedPrefsHandler(RuntimeEnvironment.getApplication());
            p.saveKVPair(SharedPrefsHandler.KEYS.IS_LOGGED_AS_INVITED.getStringValue(), true);
            p.saveKVPair(SharedPrefsHandler.KEYS.INVITED_TOKEN.getStringValue(), token);
            new User("g1", token, "Invitado", "", null, "invitado@campus.example", 1, "dev", 1, "", "r").save();
            return follow(launch());
        }
        return signedIn("11111111-1", 1);
    }

    /** Taps the publication with this id in Main's publications list and starts the screen it opens. */
    private <T extends android.app.Activity> T open(Main m, String id) {
        final ListView lv = ((PullToRefreshListView) m.findViewById(R.id.ptr_home_list)).getRefreshableView();
        // A one-element array lets the lambda given to waitFor record the position it finds, with
        // -1 meaning not found yet. waitFor repeats the scan until the list has loaded and holds
        // the id. If the id appears twice, the last match wins.
        final int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object o = lv.getAdapter().getItem(i);
                if (o instanceof Publication && ((Publication) o).id.equals(id)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The scan used the list view's own adapter, so at[0] already counts any header row and is
        // clicked with no offset. HomeTest.tap, by contrast, works on wrapped-adapter indexes and
        // adds one.
        lv.performItemClick(null, at[0], 0);
        return follow(m);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void okDialog() {
        // Uses the accept button of the newest dialog, a different id from the message dialog's OK
        // button that LoginFlowTest uses.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_dialog_accept_ok).performClick();
    }

    private static Intent started(android.app.Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // start, or null.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The comment row showing this message, or null. */
    private static View row(Comments c, String message) {
        // Only child views that are currently laid out are searched, so a comment scrolled out of
        // view counts as absent.
        ListView lv = (ListView) c.findViewById(R.id.lv_comments_list);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            if (((TextView) r.findViewById(R.id.tv_comments_item_text)).getText().toString().equals(message)) return r;
        }
        return null;
    }

    @Test
    public void newsDetailLikesSharesReportsViewAndOpensComments() {
        final News n = open(main(false), "p01");
        assertEquals("Comienza el segundo semestre", text(n, R.id.tv_news_item_title));
        assertEquals("1", text(n, R.id.tv_news_like_number));
        // Opening the detail screen should record exactly one view on the server, which arrives
        // asynchronously.
        waitFor(() -> server.viewsOf("p01") == 1);

        // The like counter moves at once from 1 to 2, before the server replies. The wait then
        // checks the server count, the stored like flag and the stored likes together. The second
        // click reverses all three back to 1.
        n.findViewById(R.id.ll_news_like_button).performClick();
        assertEquals("2", text(n, R.id.tv_news_like_number));
        waitFor(() -> server.likesOf("p01") == 2 && stored("p01").getIlike() && stored("p01").likes == 2);
        n.findViewById(R.id.ll_news_like_button).performClick();
        assertEquals("1", text(n, R.id.tv_news_like_number));
        waitFor(() -> server.likesOf("p01") == 1 && !stored("p01").getIlike() && stored("p01").likes == 1);

        // Sharing starts an ACTION_SEND whose text begins with the title, a blank line and then
        // the body. The counter and the stored shares already read 3 without waiting, while the
        // server count is polled.
        n.findViewById(R.id.ll_news_facebook_button).performClick();
        Intent send = started(n);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Comienza el segundo semestre\n\nLas clases"));
        assertEquals("3", text(n, R.id.tv_news_facebook_number));
        assertEquals(3, stored("p01").shares);
        waitFor(() -> server.sharesOf("p01") == 3);

        // The chat button opens Comments for this same publication, which must list its seeded
        // comment.
        n.findViewById(R.id.ll_news_chat_button).performClick();
        Comments c = follow(n);
        waitFor(() -> row(c, "¡Excelente noticia!") != null);
    }

    @Test
    public void guestsMayNotLikeButScheduleIntoTheDeviceCalendarUncounted() {
        // As a guest, both like buttons raise the forbidden-access dialog and leave the counters
        // at 1. Scheduling still goes through: it starts a calendar insert and stores a
        // CalendarEvent, and the server's attendance count becomes 1, yet the screen's attendance
        // counter stays at 0.
        Main m = main(true);
        News n = open(m, "p01");
        n.findViewById(R.id.ll_news_like_button).performClick();
        assertTrue(dialogText().contains(str(R.string.popup_forbidden_access)));
        assertEquals("1", text(n, R.id.tv_news_like_number));
        Activity e = open(m, "p02");
        e.findViewById(R.id.ll_activity_like_button).performClick();
        assertTrue(dialogText().contains(str(R.string.popup_forbidden_access)));
        assertEquals("1", text(e, R.id.tv_activity_like_number));
        e.findViewById(R.id.ll_activity_schedule_button).performClick();
        okDialog();
        assertEquals(Intent.ACTION_INSERT, started(e).getAction());
        assertEquals("0", text(e, R.id.tv_activity_schedule_number));
        assertNotNull(CalendarEvent.getSingleEvent("p02"));
        waitFor(() -> server.attendantsOf("p02") == 1);
        // Confirms that neither refused like reached the server.
        assertEquals(1, server.likesOf("p01"));
        assertEquals(1, server.likesOf("p02"));
    }

    @Test
    public void eventDetailLikesSchedulesSharesAndOpensComments() {
        final Activity e = open(main(false), "p02");
        assertTrue(texts(e.getWindow().getDecorView()).contains("Feria de proyectos de ingeniería\n"));
        assertEquals("15:00 hrs", text(e, R.id.tv_activity_item_grid_timetable));
        assertEquals("Auditorio Ingeniería, Vicuña 4860", text(e, R.id.tv_activity_item_grid_place));
        assertEquals("0", text(e, R.id.tv_activity_schedule_number));

        e.findViewById(R.id.ll_activity_like_button).performClick();
        assertEquals("2", text(e, R.id.tv_activity_like_number));
        waitFor(() -> server.likesOf("p02") == 2 && event("p02").likes == 2 && event("p02").getIlike());

        // The first schedule click asks with the schedule prompt. After OK, the counter and stored
        // attendants read 1, a CalendarEvent with the title is saved, and an insert intent
        // carrying the location is started. The second click shows the unschedule prompt and
        // undoes each of these, deleting the CalendarEvent.
        e.findViewById(R.id.ll_activity_schedule_button).performClick();
        assertTrue(dialogText().contains(str(R.string.popup_schedule_activity)));
        okDialog();
        assertEquals("1", text(e, R.id.tv_activity_schedule_number));
        assertEquals(1, event("p02").attendants);
        assertEquals("Feria de proyectos de ingeniería", CalendarEvent.getSingleEvent("p02").title);
        Intent insert = started(e);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Auditorio Ingeniería, Vicuña 4860", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        waitFor(() -> server.attendantsOf("p02") == 1);

        e.findViewById(R.id.ll_activity_schedule_button).performClick();
        assertTrue(dialogText().contains(str(R.string.popup_unschedule_activity)));
        okDialog();
        assertEquals("0", text(e, R.id.tv_activity_schedule_number));
        assertEquals(0, event("p02").attendants);
        assertNull(CalendarEvent.getSingleEvent("p02"));
        waitFor(() -> server.attendantsOf("p02") == 0);

        ((View) e.getWindow().getDecorView().findViewById(R.id.share_activity_badge_counter).getParent()).performClick();
        Intent send = started(e);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Horario: 15:00 hrs\n\nDirección: Auditorio Ingeniería"));
        assertEquals(1, event("p02").shares);
        waitFor(() -> server.sharesOf("p02") == 1
                && "1".equals(((TextView) e.getWindow().getDecorView().findViewById(R.id.share_activity_badge_counter)).getText().toString()));

        e.findViewById(R.id.ll_activity_chat_button).performClick();
        Comments c = follow(e);
        waitFor(() -> row(c, "Allí estaré con mi grupo.") != null);
    }

    @Test
    public void noDeviceCalendarEntryWithSyncOff() {
        Main m = main(false);
        // Calendar sync is switched off after Main has started and before the event opens.
        User.UpdateSync(0);
        Activity e = open(m, "p05");
        e.findViewById(R.id.ll_activity_schedule_button).performClick();
        okDialog();
        Intent next = started(e);
        // The next start may be null or some other screen; only a calendar insert fails the test.
        // Attendance still rises, to 2 for this event.
        assertFalse(next != null && Intent.ACTION_INSERT.equals(next.getAction()));
        assertEquals("2", text(e, R.id.tv_activity_schedule_number));
        waitFor(() -> server.attendantsOf("p05") == 2);
    }

    @Test
    public void commentsListedPostedEmptyRefusedOwnDeleted() {
        News n = open(main(false), "p01");
        n.findViewById(R.id.ll_news_chat_button).performClick();
        final Comments c = follow(n);
        waitFor(() -> row(c, "Gracias por avisar.") != null && row(c, "¡Excelente noticia!") != null);
        assertTrue(texts(row(c, "¡Excelente noticia!")).startsWith("Pedro Soto\n"));
        // The delete control stays hidden on a comment written by another user.
        assertEquals(View.GONE, row(c, "¡Excelente noticia!").findViewById(R.id.tv_comments_item_delete).getVisibility());

        View send = c.findViewById(R.id.tv_comments_comment_button);
        // Sending an empty text raises an error dialog and posts nothing. After text is typed, the
        // new row appears under the signed-in user's name and the stored comment count goes from 2
        // to 3.
        send.performClick();
        assertTrue(dialogText().contains(str(R.string.comments_comment_text_empty_error)));
        ((EditText) c.findViewById(R.id.et_comments_comment_text)).setText("Nos vemos el lunes");
        send.performClick();
        waitFor(() -> row(c, "Nos vemos el lunes") != null && stored("p01").comments == 3);
        assertTrue(texts(row(c, "Nos vemos el lunes")).startsWith("Ana Rojas\n"));

        // Deleting the user's own comment needs a confirmation. Afterwards the server holds
        // exactly the two remaining messages, in the order asserted.
        row(c, "Gracias por avisar.").findViewById(R.id.tv_comments_item_delete).performClick();
        assertTrue(dialogText().contains(str(R.string.popup_delete_comment_text)));
        okDialog();
        waitFor(() -> row(c, "Gracias por avisar.") == null && stored("p01").comments == 2);
        assertEquals(Arrays.asList("Nos vemos el lunes", "¡Excelente noticia!"), server.commentsOf("p01"));
    }

    @Test
    public void guestsGetNoCommentBar() {
        News n = open(main(true), "p01");
        new Delete().from(User.class).execute(); // as a guest login whose device sign-up failed leaves it
        n.findViewById(R.id.ll_news_chat_button).performClick();
        final Comments c = follow(n);
        assertEquals(View.GONE, c.findViewById(R.id.ll_comments_coment_bar).getVisibility());
        assertTrue(dialogText().contains(str(R.string.popup_comments_unavailable)));
        waitFor(() -> row(c, "¡Excelente noticia!") != null);
    }

    @Test
    public void serverDownUndoesAttendanceAndCommentsTellOfIt() {
        final Activity e = open(main(false), "p02");
        // The server is stopped before scheduling. The counter first changes and is then rolled
        // back to 0, along with the stored attendants, once the request fails. Opening comments
        // then shows the connection-error dialog.
        server.stop();
        e.findViewById(R.id.ll_activity_schedule_button).performClick();
        okDialog();
        waitFor(() -> "0".equals(text(e, R.id.tv_activity_schedule_number)) && event("p02").attendants == 0);
        e.findViewById(R.id.ll_activity_chat_button).performClick();
        follow(e);
        waitFor(() -> dialogText().contains(str(R.string.comments_comment_text_conection_error)));
    }

    /**
     * Reads the stored event model with this id from the local database.
     */
    private static com.zentaza.uc.Model.Activity event(String id) {
        return com.zentaza.uc.Model.Activity.getSingleActivity(id);
    }

    /**
     * Reads the stored news model with this id from the local database.
     */
    private static com.zentaza.uc.Model.News stored(String id) {
        return com.zentaza.uc.Model.News.getSingleNews(id);
    }
}
