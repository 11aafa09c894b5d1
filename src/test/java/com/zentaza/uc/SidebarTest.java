/*
 * Tests the drawer entries built from the sidebar the server sends. They cover HTML content pages
 * and a picture gallery, each with a chooser, a directory with map, call and mail actions, and an
 * entry that opens a link in the browser. open first enters Main through NotificationsTest.enter
 * and waits for Global.sidebar before tapping a drawer row. choose and confirm then drive the
 * app's option-list dialog and its two-button dialog.
 */
package com.zentaza.uc;

import static com.zentaza.uc.NotificationsTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.TouchImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SidebarTest extends AppTest {

    /** Main once the server's sidebar is in, with the drawer row for the given entry (0 = first) tapped. */
    private Main open(Main main, int entry) {
        // A null Main means a fresh login and a wait for the sidebar; passing an existing Main
        // reuses it for the next entry.
        if (main == null) {
            main = enter(this).get();
            waitFor(() -> Global.sidebar != null);
        }
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, entry + 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks an option of the chooser the view opens. */
    private static void choose(View opener, int option) {
        opener.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_options_list)).performItemClick(null, option, 0);
    }

    /** Confirms the two-button dialog shown last and returns what it started. */
    private static Intent confirm(Activity a) {
        // Tapping OK on the latest dialog starts the action the dialog asked about.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_dialog_message_bi_ok).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void contentPagesAndPicturesHaveChoosersAndLinksOpenTheBrowser() {
        Main main = open(null, 0);
        assertEquals("Historia", text(main, R.id.sb_content_html_title));
        assertTrue(text(main, R.id.sb_content_html_text).contains("Fundada en 1888"));
        // Option 1 of the chooser switches to the second content page.
        choose(main.findViewById(R.id.sb_content_html_navigation), 1);
        assertEquals("Misión", text(main, R.id.sb_content_html_title));
        assertTrue(text(main, R.id.sb_content_html_text).contains("Formar personas"));

        open(main, 1);
        assertEquals("Casa Central", text(main, R.id.sb_images_title));
        assertTrue(main.findViewById(R.id.sb_images_image) instanceof TouchImageView);
        choose(main.findViewById(R.id.sb_images_navigation), 1);
        assertEquals("Campus Ingeniería", text(main, R.id.sb_images_title));

        // Entry 3 is a link, so tapping it starts a view intent for its address.
        open(main, 3);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://portal.campus.example"), browser.getData());
    }

    @Test
    public void directoryRowsOfferMapCallMailAndTheirPhoneList() {
        Main main = open(null, 2);
        ListView list = (ListView) main.findViewById(R.id.sb_directory_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertTrue(texts(row).contains("Admisión"));

        row.findViewById(R.id.sb_directory_item_address).performClick();
        assertTrue(dialogText().contains("¿Deseas ver esta dirección en el mapa?"));
        // The address is sent as a geo query with the text encoded.
        assertEquals(Uri.parse("geo:0,0?q=" + Uri.encode("Av. Central 100, Santiago")), confirm(main).getData());
        row.findViewById(R.id.sb_directory_item_phone).performClick();
        assertTrue(dialogText().contains("¿Deseas llamar a este número?"));
        Intent dial = confirm(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+56 2 2354 0001", dial.getDataString());
        row.findViewById(R.id.sb_directory_item_email).performClick();
        assertTrue(dialogText().contains("¿Deseas enviar un correo?"));
        // The mail intent comes wrapped in a chooser, so the real one is read from its
        // EXTRA_INTENT extra.
        Intent mail = confirm(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("admision@campus.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Tapping the row itself, rather than one of its fields, opens a screen listing that
        // unit's phone numbers.
        row.performClick();
        Activity inside = follow(main);
        assertEquals("Directorio", inside.getTitle().toString());
        String phones = texts(inside.getWindow().getDecorView());
        assertTrue(phones, phones.contains("Mesa central") && phones.contains("Matrícula"));
    }
}
