/*
 * Drives the calendar section end to end under Robolectric. Each test stores CalendarEvent rows,
 * signs a stored user in through the launcher and opens the section from Main's menu. It then
 * walks the screens by following the activities they start. Before each test the Java and Joda
 * default zones are pinned to a fixed UTC-3 offset, and after it they are restored, so stored UTC
 * strings map to predictable local days and times. Dialogs are read and answered through the
 * latest one shown, gallery and crop results are fed back by hand with receiveResult, and server
 * effects such as attendance are checked on the API server the base class starts.
 */
package com.zentaza.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Controllers.Sections.Calendar.Calendar;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarActivity;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarAdapter;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarEventsList;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarNewActivity;
import com.zentaza.uc.Controllers.Sections.Calendar.EditCalendarActivity;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.GalleryUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** Calendar section, upcoming list, new event, event detail, picking an image. */
public class CalendarTest extends AppTest {
    /**
     * Zones in force before the test, kept so restoreZone can put them back; both defaults are
     * JVM-wide and would otherwise leak into later tests.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void zoneOfChile() {
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
        // Java and Joda keep separate default zones, so both are pinned to the same fixed offset
        // with no daylight shifts; e.g. a local 18:45 is stored as 21:45Z.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(-3));
        // The static field outlives each test, so it is cleared and every test starts without a
        // leftover callback.
        GalleryUtil.imageCallback = null;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    /** A stored user (as a past login leaves it), the app launched, and the calendar menu item tapped. */
    private Main calendar(String rut, int sync) {
        Main main = signedIn(rut, sync);
        // The click's work runs on the main looper, so the looper is idled before any view of the
        // section is read.
        shadowOf(main).clickMenuItem(R.id.calendar);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static CalendarEvent event(String id, String date, String title, boolean local) {
        // Gives each event a fixed colour and place, plus an HTML description whose second
        // paragraph is only a link. With local false the event is treated as a server one: these
        // tests expect it shown at its UTC wall time and deleted on the server too.
        CalendarEvent e = new CalendarEvent(id, "#4a90d9", date, title, null,
                "<p>Ceremonia de bienvenida.</p><p><a href=\"https://www.campus.example/x\">Detalles</a></p>",
                "Casa Central", null, local);
        e.saveCalendarEvent();
        return e;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click lets posted work finish before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the day's cell; gives whether the cell marks events. */
    private static boolean tapDay(Main main, String day) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gv_calendar_gridview);
        // The grid position is the day's index in the adapter's day list, so the day must belong
        // to the grid of the month shown; indexOf gives -1 otherwise.
        int p = CalendarAdapter.dayString.indexOf(day);
        // A fresh cell is built from the adapter so its event marker can be read, and that same
        // view is handed to the click.
        View cell = grid.getAdapter().getView(p, null, grid);
        grid.performItemClick(cell, p, p);
        shadowOf(Looper.getMainLooper()).idle();
        return cell.findViewById(R.id.v_calendar_item_event).getVisibility() == View.VISIBLE;
    }

    /**
     * Month names as the calendar title spells them, lowercase; a date in May 2031 gives "mayo
     * 2031".
     */
    private static final String[] MONTHS = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
            "agosto", "septiembre", "octubre", "noviembre", "diciembre"};

    private static String title(DateTime d) {
        return MONTHS[d.getMonthOfYear() - 1] + " " + d.getYear();
    }

    private static void pick(DateTime d) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0 and Joda's from 1, so May (5) is set as 4.
        date.updateDate(d.getYear(), d.getMonthOfYear() - 1, d.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(int h, int m) {
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour and minute are set in 24-hour form, e.g. 23 and 30 for 23:30 hrs.
        time.updateTime(h, m);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real image file on disk, as the device's gallery gives it. */
    private static File image() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
        // A blank 90x60 PNG written with the JVM's ImageIO, real enough for BitmapFactory to
        // decode later.
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Starts the GalleryUtil that Main asked for and answers its picker with the file. */
    private static GalleryUtil gallery(IntentForResult asked, File picked) {
        // GalleryUtil is built from the intent Main asked for, then the picker it started is
        // answered with the file's Uri; callers relay g's result onward.
        GalleryUtil g = Robolectric.buildActivity(GalleryUtil.class, asked.intent).setup().get();
        IntentForResult picker = shadowOf(g).getNextStartedActivityForResult();
        shadowOf(g).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return g;
    }

    @Test
    public void calendarSectionMovesMonthsTapsDaysCountsAndSyncs() {
        // next is one month ahead. e1 sits at noon on its 15th, which at UTC-3 is stored as 15:00Z
        // on the same day.
        DateTime next = new DateTime().plusMonths(1);
        event("e1", utc(next.withDayOfMonth(15).withTime(12, 0, 0, 0)), "Reunión de curso", true);
        event("e2", utc(new DateTime().plusYears(2)), "Congreso", true);
        event("e3", utc(new DateTime().minusYears(2)), "Pasado", true);
        Main main = calendar("11111111-1", 0);
        assertEquals(title(new DateTime()), text(main, R.id.tv_calendar_title));
        // The count is 2 because both future events count, e1 next month and e2 two years out,
        // while the past e3 does not.
        assertEquals("2", text(main, R.id.tv_calendar_activities_count));

        tap(main, R.id.rl_calendar_right_arrow);
        assertEquals(title(next), text(main, R.id.tv_calendar_title));
        // The 16th of next month has no event, so its cell is unmarked and the tap offers to
        // create one, passing that day in yyyy-MM-dd form.
        assertFalse(tapDay(main, next.toString("yyyy-MM") + "-16"));
        assertTrue(dialogText(), dialogText().contains("No tienes eventos ese día. ¿Deseas crear uno el día 16 ?"));
        dialogButton(R.id.b_dialog_accept_ok);
        assertEquals(next.toString("yyyy-MM") + "-16", shadowOf(main).getNextStartedActivity().getStringExtra(CalendarNewActivity.DEFAULT_DAY));
        // The 15th is marked; its dialog lists e1, and picking row 0 opens the detail with data_id
        // e1.
        assertTrue(tapDay(main, next.toString("yyyy-MM") + "-15"));
        assertTrue(dialogText(), dialogText().contains("Reunión de curso"));
        ((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_options_list)).performItemClick(null, 0, 0);
        assertEquals("e1", shadowOf(main).getNextStartedActivity().getStringExtra("data_id"));
        tap(main, R.id.rl_calendar_left_arrow);
        assertEquals(title(new DateTime()), text(main, R.id.tv_calendar_title));

        // Turning sync on needs confirmation, sets the user's sync flag to 1 and shows the red
        // icon; the second tap sets it back to 0 with no dialog answered.
        tap(main, R.id.ll_calendar_sync);
        assertTrue(dialogText(), dialogText().contains("¿Deseas sincronizar tus eventos"));
        dialogButton(R.id.b_dialog_accept_ok);
        assertEquals(1, User.getMyUser().sync);
        assertEquals(R.drawable.sync_rojo, shadowOf(((ImageView) main.findViewById(R.id.iv_calendar_sync)).getDrawable()).getCreatedFromResId());
        tap(main, R.id.ll_calendar_sync);
        assertEquals(0, User.getMyUser().sync);
    }

    @Test
    public void monthArrowsFromTheLastDaysOfAMonthAndAcrossTheYear() {
        Main main = calendar("11111111-1", 0);
        // month is set straight to the last day of a month, which checks that the arrows move by
        // whole months even into a shorter month. Its set takes a 0-based month, as the titles
        // confirm: 0 is January, 2 March and 11 December.
        Calendar section = (Calendar) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        section.month.set(2031, 0, 31);
        // Moving forward from 31 January must land in February, not roll over into March.
        tap(main, R.id.rl_calendar_right_arrow);
        assertEquals("febrero 2031", text(main, R.id.tv_calendar_title));
        section.month.set(2031, 2, 31);
        // Moving back from 31 March also lands in February.
        tap(main, R.id.rl_calendar_left_arrow);
        assertEquals("febrero 2031", text(main, R.id.tv_calendar_title));
        section.month.set(2031, 11, 31);
        // From 31 December the right arrow crosses into January of the next year, and the left
        // arrow comes back.
        tap(main, R.id.rl_calendar_right_arrow);
        assertEquals("enero 2032", text(main, R.id.tv_calendar_title));
        tap(main, R.id.rl_calendar_left_arrow);
        assertEquals("diciembre 2031", text(main, R.id.tv_calendar_title));
    }

    /** Upcoming list -> row -> detail. */
    private CalendarEventsList upcoming(Main main) {
        tap(main, R.id.ll_calendar_all_events);
        // The list activity started by the "all events" item is read from main's record of started
        // activities.
        return follow(main);
    }

    private static View row(CalendarEventsList list, int p) {
        AdapterView<?> v = (AdapterView<?>) list.findViewById(R.id.events_list);
        return v.getAdapter().getView(p, null, v);
    }

    private CalendarActivity open(Main main, CalendarEventsList list, int p) {
        AdapterView<?> v = (AdapterView<?>) list.findViewById(R.id.events_list);
        // The detail the row click starts is likewise taken through main, as elsewhere in this
        // class.
        v.performItemClick(row(list, p), p, p);
        return follow(main);
    }

    @Test
    public void upcomingListShowsFutureEventsInOrderAndServerDayUnderItsMonth() {
        // p05 is a server event (local false), mine is a local one and old is already past.
        event("p05", "2090-04-01T01:30:00.000Z", "Ceremonia de bienvenida", false);
        event("mine", "2089-11-20T18:05:00.000Z", "Estudio", true);
        event("old", utc(new DateTime().minusDays(3)), "Pasado", true);
        Main main = calendar("22222222-2", 0);
        CalendarEventsList list = upcoming(main);
        // Only the two future events are listed, earliest first: 2089 before 2090.
        assertEquals(2, ((AdapterView<?>) list.findViewById(R.id.events_list)).getAdapter().getCount());
        // The local event at 18:05Z shows three hours earlier, at 15:05, under November 20.
        assertEquals("noviembre\n20\nEstudio\ndomingo, 15:05 hrs\n", texts(row(list, 0)));
        // The server event keeps its UTC wall time: 01:30Z stays 1:30 under April 1 rather than
        // moving to 22:30 on 31 March.
        assertEquals("abril\n1\nCeremonia de bienvenida\nsábado, 1:30 hrs\n", texts(row(list, 1)));
        CalendarActivity detail = open(main, list, 1);
        assertEquals("Ceremonia de bienvenida", text(detail, R.id.tv_calendar_activity_item_title));
    }

    @Test
    public void newEventChecksTitleDateTimeInOrderAndSavesToDeviceCalendarWhenSynced() {
        // With sync 1, saving also writes the event into the device calendar, which is checked
        // through the content resolver's insert log.
        Main main = calendar("22222222-2", 1);
        tap(main, R.id.ll_calendar_new_activity);
        CalendarNewActivity form = follow(main);
        // Scheduling is refused step by step. It asks for a title first, then a date, then a time,
        // and each message appears only once the earlier field is filled.
        shadowOf(form).clickMenuItem(R.id.schedule);
        assertTrue(dialogText(), dialogText().contains("Debes escribir un título"));
        ((TextView) form.findViewById(R.id.et_calendar_new_activity_title)).setText("Estudio grupal");
        shadowOf(form).clickMenuItem(R.id.schedule);
        assertTrue(dialogText(), dialogText().contains("Debes elegir una fecha"));
        tap(form, R.id.ll_calendar_new_activity_date);
        pick(new DateTime(2031, 5, 20, 0, 0));
        shadowOf(form).clickMenuItem(R.id.schedule);
        assertTrue(dialogText(), dialogText().contains("Debes elegir una hora"));
        tap(form, R.id.ll_calendar_new_activity_time);
        pickTime(18, 45);
        ((TextView) form.findViewById(R.id.et_calendar_new_activity_place)).setText("Biblioteca");
        assertEquals("20 de mayo de 2031", text(form, R.id.tv_calendar_edit_activity_date));
        assertEquals("18:45 hrs", text(form, R.id.tv_calendar_new_activity_time));
        shadowOf(form).clickMenuItem(R.id.schedule);
        assertTrue(dialogText(), dialogText().contains("Evento agendado con éxito"));
        CalendarEvent saved = CalendarEvent.getAll().get(0);
        assertEquals("Estudio grupal Biblioteca true", saved.title + " " + saved.address + " " + saved.local);
        // 18:45 at UTC-3 is stored as 21:45Z; only the prefix up to the minutes is checked.
        assertTrue(saved.date, saved.date.startsWith("2031-05-20T21:45:"));
        List<ShadowContentResolver.InsertStatement> in = shadowOf(form.getContentResolver()).getInsertStatements();
        assertEquals("Estudio grupal", in.get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        dialogButton(R.id.b_dialog_message_ok);
        // Accepting the success dialog closes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void eventDetailShownEditedWithImageWithoutCropAndDeletedLocallyAndOnServer() throws Exception {
        event("p05", "2090-06-10T15:00:00.000Z", "Ceremonia de bienvenida", false);
        Main main = calendar("22222222-2", 0);
        // The server counts one attendant for p05 once the section is open, and deletion below
        // must bring that to 0.
        assertEquals(1, server.attendantsOf("p05"));
        CalendarActivity detail = open(main, upcoming(main), 0);
        // The detail shows the server time as stored, 15:00, and only the description's first
        // paragraph, without the link.
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Ceremonia de bienvenida\n"
                + "10 de junio 2090\n15:00 hrs\nCasa Central\nCeremonia de bienvenida."));

        shadowOf(detail).clickMenuItem(R.id.edit);
        EditCalendarActivity edit = follow(detail);
        assertEquals("Ceremonia de bienvenida.", text(edit, R.id.tv_calendar_edit_activity_text));
        ((TextView) edit.findViewById(R.id.et_calendar_edit_activity_title)).setText("Bienvenida");
        tap(edit, R.id.ll_calendar_new_activity_image);
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The image is asked for from main with request code 203.
        assertEquals(203, asked.requestCode);
        File picked = image();
        GalleryUtil g = gallery(asked, picked);
        // GalleryUtil returns the picked file's path in the picturePath extra.
        assertEquals(picked.getPath(), shadowOf(g).getResultIntent().getStringExtra("picturePath"));
        assertEquals("Imagen seleccionada", text(edit, R.id.tv_calendar_edit_activity_image));
        shadowOf(edit).clickMenuItem(R.id.save);
        assertTrue(dialogText(), dialogText().contains("Evento actualizado con éxito"));
        // Saving changes the title but leaves the stored date untouched, and writes the image
        // under the event's id in the app's imageDir.
        CalendarEvent saved = CalendarEvent.getSingleEvent("p05");
        assertEquals("Bienvenida", saved.title);
        assertEquals("2090-06-10T15:00:00.000Z", saved.date);
        assertTrue(new File(edit.getDir("imageDir", 0), "p05").exists());
        dialogButton(R.id.b_dialog_message_ok);
        assertTrue(edit.isFinishing());
        // Resuming the detail by hand, as returning from the edit screen would, must reload the
        // new title.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(detail);
        assertEquals("Bienvenida", text(detail, R.id.tv_calendar_activity_item_title));

        shadowOf(detail).clickMenuItem(R.id.delete);
        assertTrue(dialogText(), dialogText().contains("¿Deseas quitar este evento de tu calendario?"));
        dialogButton(R.id.b_dialog_accept_ok);
        // The local row goes at once. The detail finishes only after the server call answers, so
        // waitFor idles the main looper until it does.
        assertNull(CalendarEvent.getSingleEvent("p05"));
        waitFor(detail::isFinishing);
        assertEquals(0, server.attendantsOf("p05"));
    }

    @Test
    public void imagePickedAndCroppedForNewEventKeepsPickedDateAndTimeAndIsSavedUnderItsId() throws Exception {
        Main main = calendar("11111111-1", 0);
        tap(main, R.id.ll_calendar_new_activity);
        CalendarNewActivity form = follow(main);
        ((TextView) form.findViewById(R.id.et_calendar_new_activity_title)).setText("Taller");
        tap(form, R.id.ll_calendar_new_activity_date);
        pick(new DateTime(2031, 5, 20, 0, 0));
        tap(form, R.id.ll_calendar_new_activity_time);
        // 23:30 at UTC-3 crosses midnight, so it must be stored as 02:30Z on 21 May.
        pickTime(23, 30);
        tap(form, R.id.ll_calendar_new_activity_image);
        // The form closes when the image is requested, so its title, date and time must survive
        // until a new form opens.
        assertTrue(form.isFinishing());
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        File picked = image();
        GalleryUtil g = gallery(asked, picked);
        // GalleryUtil's result is relayed to main by hand, and main then asks for a crop of the
        // same file through the camera crop action.
        shadowOf(main).receiveResult(asked.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        // The crop answers with a bitmap in the data extra, after which main reopens the form.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", BitmapFactory.decodeFile(picked.getPath())));

        CalendarNewActivity back = follow(main);
        assertEquals("Taller", text(back, R.id.et_calendar_new_activity_title));
        assertEquals("20 de mayo de 2031", text(back, R.id.tv_calendar_edit_activity_date));
        assertEquals("23:30 hrs", text(back, R.id.tv_calendar_new_activity_time));
        assertEquals("Imagen seleccionada", text(back, R.id.tv_calendar_new_activity_image));
        shadowOf(back).clickMenuItem(R.id.schedule);
        CalendarEvent saved = CalendarEvent.getAll().get(0);
        assertTrue(saved.date, saved.date.startsWith("2031-05-21T02:30:"));
        assertTrue(new File(back.getDir("imageDir", 0), saved.activityId).exists());
        // With sync 0 nothing goes to the device calendar.
        assertTrue(shadowOf(back.getContentResolver()).getInsertStatements().isEmpty());
    }

    private static String titles(List<CalendarEvent> events) {
        // Joins titles in list order with spaces, so an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (CalendarEvent e : events) sb.append(e.title).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void daysAndUpcomingEventsFollowThePhonesZone() {
        // A real zone with daylight rules replaces the fixed offset. Whether Santiago sits at -3
        // or -4, 21:30 on 20 January is stored on the 21st in UTC, at 00:30Z or 01:30Z.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/Santiago"));
        event("late", utc(new DateTime(2090, 1, 20, 21, 30)), "Tarde", true);
        event("past", utc(new DateTime().minusDays(1).withTime(21, 10, 0, 0)), "Ayer", true);
        Main main = calendar("11111111-1", 0);
        // Only the 2090 event counts, because yesterday's is past.
        assertEquals("1", text(main, R.id.tv_calendar_activities_count));
        // Days are matched in the phone's zone, so the event belongs to the 20th and not to its
        // UTC day, the 21st.
        assertEquals("Tarde", titles(CalendarEvent.getAllOnDay(2090, 1, 20)));
        assertEquals("", titles(CalendarEvent.getAllOnDay(2090, 1, 21)));
    }

    @Test
    public void upcomingListDropsAnEventDeletedFromItsScreen() {
        event("p05", "2090-06-10T15:00:00.000Z", "Ceremonia de bienvenida", false);
        Main main = calendar("22222222-2", 0);
        CalendarEventsList list = upcoming(main);
        CalendarActivity detail = open(main, list, 0);
        shadowOf(detail).clickMenuItem(R.id.delete);
        dialogButton(R.id.b_dialog_accept_ok);
        waitFor(detail::isFinishing);
        // Resuming the list re-reads the events, so the deleted one is gone and the empty-list
        // message shows.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        assertEquals(0, ((AdapterView<?>) list.findViewById(R.id.events_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_events_no_events).getVisibility());
    }

    @Test
    public void galleryLeftWithoutAPickOrNoCropperReopensTheFormWithoutAnImage() throws Exception {
        Main main = calendar("11111111-1", 0);
        tap(main, R.id.ll_calendar_new_activity);
        CalendarNewActivity form = follow(main);
        String none = text(form, R.id.tv_calendar_new_activity_image);
        tap(form, R.id.ll_calendar_new_activity_image);
        // Cancelling the gallery reopens the form with the image label unchanged.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        CalendarNewActivity back = follow(main);
        assertEquals(none, text(back, R.id.tv_calendar_new_activity_image));

        tap(back, R.id.ll_calendar_new_activity_image);
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        GalleryUtil g = gallery(asked, image());
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // nothing resolves, so the crop request fails as it would with no cropper installed. The
        // form must still reopen without an image.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).receiveResult(asked.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        assertEquals(none, text(follow(main), R.id.tv_calendar_new_activity_image));
    }

    @Test
    public void rulesEventsOfADayEventsFromNowAndEditedDescriptionCleanUp() {
        event("a", "2090-03-05T12:00:00.000Z", "A", true);
        event("b", "2090-03-05T18:00:00.000Z", "B", true);
        event("c", "2090-03-06T12:00:00.000Z", "C", true);
        event("d", "2090-03-04T12:00:00.000Z", "D", true);
        event("e", utc(new DateTime().minusDays(2)), "E", true);
        // At UTC-3, a and b fall on 5 March at 09:00 and 15:00. getAllOnDay takes a 1-based month
        // and lists the later event first.
        assertEquals("B A", titles(CalendarEvent.getAllOnDay(2090, 3, 5)));
        // A day that doesn't exist, 31 April, yields no events rather than an error.
        assertEquals("", titles(CalendarEvent.getAllOnDay(2090, 4, 31)));
        // getAllFromNow keeps only future events, earliest first, across all days.
        assertEquals("D A B C", titles(CalendarEvent.getAllFromNow()));

        calendar("11111111-1", 0);
        // Each description is stored on event a and then shown cleaned on the edit screen. A link
        // paragraph is dropped even when a newline splits its tag, tags are stripped, the hex
        // entity becomes é, and semicolons in plain text survive.
        String[][] cases = {
                {"<p>Muestra abierta.</p><p><a\nhref=\"https://x\">Programa</a></p>", "Muestra abierta."},
                {"<b>Charla</b> en el caf&#xE9; central", "Charla en el café central"},
                {"Sala 3; B; caf&#xE9;", "Sala 3; B; café"}};
        for (String[] c : cases) {
            CalendarEvent e = CalendarEvent.getSingleEvent("a");
            e.text = c[0];
            e.save();
            // The edit screen is built straight from an intent that carries the event id, with no
            // detail screen before it.
            EditCalendarActivity edit = Robolectric.buildActivity(EditCalendarActivity.class,
                    new Intent().putExtra(EditCalendarActivity.EDIT_EVENT_ID, "a")).setup().get();
            assertEquals(c[1], text(edit, R.id.tv_calendar_edit_activity_text));
        }
    }
}
