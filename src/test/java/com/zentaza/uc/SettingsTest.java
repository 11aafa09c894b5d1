/*
 * Tests the settings section, reached from Main's menu after NotificationsTest.enter has logged
 * Ana in. They cover picking a profile picture through GalleryUtil and a crop, sound and
 * calendar-sync choices stored on User, faculty choices sent to the server, feedback, about and
 * logout. open taps a settings row and uses follow to start the screen that row asked for. Some
 * tests check the result in another part of the app: the drawer picture, the push channel or the
 * server's records.
 */
package com.zentaza.uc;

import static com.zentaza.uc.NotificationsTest.ANA;
import static com.zentaza.uc.NotificationsTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.Notification;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.GalleryUtil;
import com.zentaza.uc.Others.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SettingsTest extends AppTest {

    /** Main with the settings section open, reached from the action-bar menu. */
    private Main settings() {
        Main main = enter(this).get();
        shadowOf(main).clickMenuItem(R.id.settings);
        // Idling lets the menu click finish building the settings views before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps a settings row and starts the screen it asked for. */
    private <T extends Activity> T open(Main main, int row) {
        main.findViewById(row).performClick();
        return follow(main);
    }

    @Test
    public void profilePictureFromGalleryAndCropReachesTheDrawer() throws Exception {
        Main main = settings();
        // The picture row starts GalleryUtil for a result. The test runs GalleryUtil itself,
        // answers whatever it started with a picked file, and then hands GalleryUtil's result code
        // and intent back to Main.
        main.findViewById(R.id.tv_settings_profile_picture).performClick();
        ShadowActivity.IntentForResult toGallery = shadowOf(main).getNextStartedActivityForResult();
        GalleryUtil gallery = Robolectric.buildActivity(GalleryUtil.class, toGallery.intent).setup().get();
        File picked = new File(main.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 40 by 40 PNG is written to the cache, so the file Uri handed back points at
            // an image.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(main).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        // Main answers the picked image by asking for a crop of that same file.
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        Bitmap cropped = Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888);
        // The crop result carries the bitmap in its data extra. assertSame proves the drawer shows
        // that very bitmap, and Main also writes it to the profile file.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        View drawerTop = ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0);
        assertSame(cropped, ((BitmapDrawable) ((ImageView) drawerTop.findViewById(R.id.iv_sidebar_item_image)).getDrawable()).getBitmap());
        assertNotNull(Global.getInstance().getProfileImageFromFile());
    }

    @Test
    public void savedProfilePictureIsShownAfterARestartAndGoesWithLogOut() {
        settings();
        Global.getInstance().saveProfileImageFile(Bitmap.createBitmap(33, 33, Bitmap.Config.ARGB_8888));
        // A fresh launch follows Login into a new Main, whose drawer loads the picture from the
        // file; the width of 33 tells it apart from any other bitmap.
        Main again = follow(launch());
        View drawerTop = ((ListView) again.findViewById(R.id.left_drawer)).getChildAt(0);
        assertEquals(33, ((BitmapDrawable) ((ImageView) drawerTop.findViewById(R.id.iv_sidebar_item_image)).getDrawable()).getBitmap().getWidth());

        shadowOf(again).clickMenuItem(R.id.settings);
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out deletes the stored picture file as well.
        again.findViewById(R.id.tv_settings_logout).performClick();
        assertNull(Global.getInstance().getProfileImageFromFile());
    }

    @Test
    public void soundAndSyncChoicesAreStoredAndAboutShowsTheVersion() {
        Main main = settings();
        CheckBox sound = (CheckBox) open(main, R.id.tv_settings_notifications).findViewById(R.id.cb_settings_notifications_sound);
        // Sound starts on; one click stores 0 on the current user.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertEquals(0, User.getMyUser().notificSound);
        // The push receiver honours it: a push now goes out on the silent channel.
        assertEquals("push_silent", NotificationsTest.push("n2", "Inscripción de ramos", "Mañana").get(0).getChannelId());

        // Calendar sync starts checked, and one click stores 0 on the user as well.
        CheckBox sync = (CheckBox) open(main, R.id.tv_settings_calendar).findViewById(R.id.cb_settings_calendar_sync);
        assertTrue(sync.isChecked());
        sync.performClick();
        assertEquals(0, User.getMyUser().sync);
        // About shows the app name and version.
        assertTrue(texts(open(main, R.id.tv_settings_about).getWindow().getDecorView()).contains("UC\nVersión 1.0"));
    }

    @Test
    public void facultiesChangedFromSettingsReachTheServer() throws Exception {
        // Four seeded faculties plus eight added ones make twelve rows.
        addFaculties(8);
        Activity faculties = open(settings(), R.id.tv_settings_faculties);
        ListView lv = (ListView) faculties.findViewById(R.id.lv_faculties_list);
        // Both loads (one from onCreate, one from onResume) end by redrawing the list.
        int[] redrawn = {0};
        // Counts notifyDataSetChanged calls, so the test waits until both loads have finished
        // before reading the adapter.
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        waitFor(() -> redrawn[0] == 2);
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals("Medicina\n", texts(lv.getAdapter().getView(10, null, lv)));
        assertEquals("Institucional\n", texts(lv.getAdapter().getView(11, null, lv)));

        // Tapping every row leaves none selected, as the refusal that follows shows; tapping rows
        // 10 and 11 then selects exactly those two, and the server receives them in that order.
        for (int i = 0; i < 12; i++) lv.performItemClick(null, i, 0);
        View save = faculties.findViewById(R.id.b_faculties_next);
        save.performClick();
        assertTrue(dialogText().contains("Debes seleccionar al menos una fuente"));
        lv.performItemClick(null, 10, 0);
        lv.performItemClick(null, 11, 0);
        save.performClick();
        // Saving goes to the server and finishes the screen only when the save succeeds.
        waitFor(faculties::isFinishing);
        assertEquals(Arrays.asList("Medicina", "Institucional"), server.sourcesOf(ANA));
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() {
        Activity feedback = open(settings(), R.id.tv_settings_feedback);
        View send = feedback.findViewById(R.id.tv_feedback_comment_button);
        // Sending with an empty comment is refused with a dialog, and nothing reaches the server.
        send.performClick();
        assertTrue(dialogText().contains("Escribe tu comentario antes de enviarlo"));
        EditText text = (EditText) feedback.findViewById(R.id.et_feedback_comment_text);
        text.setText("Más horario de biblioteca");
        send.performClick();
        // After a successful send, the server has recorded the text once and the input is cleared.
        waitFor(() -> dialogText().contains("Gracias, tu comentario fue enviado"));
        assertEquals(Collections.singletonList("Más horario de biblioteca"), server.feedbacks);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void logOutClearsTheSessionAndTheNextStartShowsTheForm() {
        Main main = settings();
        // Logout starts Login, finishes Main, and removes the stored user and every stored
        // notification.
        main.findViewById(R.id.tv_settings_logout).performClick();
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(User.getMyUser());
        assertEquals(0, new Select().from(Notification.class).execute().size());

        // The queue of started activities is cleared so the check on the next launch cannot see
        // the intent from the logout.
        shadowOf(main).clearNextStartedActivities();
        Login next = launch();
        // With no stored session, Login starts nothing and shows its form.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertTrue(texts(next.getWindow().getDecorView()).contains("Ingresar"));
    }

    /** Eight more faculties on the server ("Escuela 01".., sorted between Derecho and Ingeniería): twelve. */
    private void addFaculties(int n) throws Exception {
        List<Object> faculties = seedList("faculties");
        synchronized (server) {
            for (int i = 1; i <= n; i++)
                faculties.add(new Gson().fromJson("{\"_id\":\"e" + i + "\",\"name\":\"Escuela 0" + i + "\",\"color\":\"#5d6d7e\"}", faculties.get(0).getClass()));
        }
    }
}
