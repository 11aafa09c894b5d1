/*
 * Drives the login screens end to end against AppTest's server: the start-up database upgrade,
 * automatic entry for a stored user or a stored guest, the login form's errors, the guest
 * confirmation, three-step password recovery, which account a relaunch restores, and the faculties
 * and sections onboarding. The helpers type into fields, click, wait for dialog text, and peek at
 * started activities without removing them, so a waited-for intent can still be followed or read
 * afterwards. Results are checked on screen, in Global's token and guest flag, in shared
 * preferences, in the local tables and in what the server recorded.
 */
package com.zentaza.uc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.zentaza.uc.Controllers.Login.Faculties;
import com.zentaza.uc.Controllers.Login.ForgotPassword;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Controllers.Login.Sections;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.SharedPrefsHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Start, login, guest access, forgotten password, onboarding. */
public class LoginFlowTest extends AppTest {
    private static final String ANA = "11111111-1", GUEST = "invitado@campus.example";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void waitDialog(String text) {
        waitFor(() -> dialogText().contains(text));
    }

    private static void okDialog() {
        // This is the message dialog's OK button, not the accept button used by the detail tests.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_dialog_message_ok).performClick();
    }

    private static Intent waitStarted(Activity a) {
        // Peeking leaves the intent queued for a later follow() or getNextStartedActivity().
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).peekNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent next) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private Login login(Login l, String rut, String password) {
        type(l, R.id.et_login_rut, rut);
        type(l, R.id.et_login_password, password);
        click(l, R.id.b_login_login);
        return l;
    }

    private static List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        while (c.moveToNext()) names.add(c.getString(1));
        c.close();
        return names;
    }

    @Test
    public void startBringsAnOldDatabaseUpToDateAndShowsTheLoginForm() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // Each table is replaced by a two-column stub, the database is closed and
        // Application.onCreate runs again, so start-up has to restore the missing columns. Only a
        // sample of those columns is checked, together with the login form staying open and
        // nothing being started.
        for (String t : asList("Notification", "Users", "Activities", "News", "CalendarEvents")) {
            db.execSQL("DROP TABLE \"" + t + "\"");
            db.execSQL("CREATE TABLE \"" + t + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT, Token TEXT)");
        }
        db.close();
        RuntimeEnvironment.getApplication().onCreate();
        Login l = launch();

        assertTrue(columns("Notification").containsAll(asList("read", "visible", "user_id")));
        assertTrue(columns("Users").containsAll(asList("PasswordDigest", "RefreshToken")));
        assertTrue(columns("Activities").contains("shares"));
        assertTrue(columns("News").contains("shares"));
        assertTrue(columns("CalendarEvents").contains("local"));
        String shown = texts(l.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ingresar\nEntrar como invitado\n¿Olvidaste tu contraseña?"));
        assertFalse(l.isFinishing());
        assertNull(shadowOf(l).peekNextStartedActivity());
    }

    @Test
    public void storedUserTokenOpensMainWithTheNotification() {
        // Logging in first leaves a stored user and token. A Login built from the launch intent
        // with a notification_id must then go straight to Main with the extra, finish itself, and
        // restore the token as a non-guest.
        waitStarted(login(launch(), ANA, "secret"));
        String token = User.getMyUser().token;
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Login l = Robolectric.buildActivity(Login.class, start.putExtra("notification_id", "n2")).setup().get();

        Intent next = shadowOf(l).getNextStartedActivity();
        assertOpens(Main.class, next);
        assertEquals("n2", next.getStringExtra("notification_id"));
        assertTrue(l.isFinishing());
        assertEquals(token, Global.getInstance().getToken());
        assertFalse(Global.isGuest);
    }

    @Test
    public void loginRegistersTheDeviceSavesTheUserAndOpensFaculties() {
        Login l = login(launch(), ANA, "secret");
        assertOpens(Faculties.class, waitStarted(l));

        String regId = Global.getInstance().getRegId();
        // The registration id must be non-empty, saved under "regId" in the "com.zentaza.uc"
        // preferences, be the server's only device for the account, and match the stored user's
        // device id.
        assertFalse(regId.isEmpty());
        assertEquals(regId, l.getSharedPreferences("com.zentaza.uc", 0).getString("regId", ""));
        assertEquals(asList(regId), server.devicesOf(ANA));
        User u = User.getMyUser();
        assertEquals("Ana", u.firstName);
        assertEquals(Global.getInstance().getToken(), u.token);
        assertEquals(regId, u.deviceId);
        // The stored digest is compared with a fixed value for the password typed.
        assertEquals("2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411", u.passwordDigest);
        Faculties f = follow(l);
        waitFor(() -> texts(f.getWindow().getDecorView()).contains("Elige tus facultades"));
    }

    @Test
    public void loginErrorsShowTheirMessagesAndKeepTheForm() {
        Login l = launch();
        // Each row holds a RUT, a password and the expected dialog text, all sent through the same
        // Login. The rows cover an empty RUT, an empty password, a wrong password and an unknown
        // account.
        String[][] cases = {{"", "secret", "Ingresa tu RUT"}, {ANA, "", "Ingresa tu contraseña"},
                {ANA, "mala", "RUT o contraseña incorrectos"}, {"99999999-9", "secret", "La cuenta no existe"}};
        for (String[] c : cases) {
            login(l, c[0], c[1]);
            waitDialog(c[2]);
        }
        // With the server stopped, login shows a connection error, starts nothing and stores no
        // user.
        server.stop();
        login(l, ANA, "secret");
        waitDialog("Error de conexión");
        assertNull(shadowOf(l).peekNextStartedActivity());
        assertNull(User.getMyUser());
    }

    @Test
    public void guestConfirmsAndIsKeptForTheNextStart() {
        Login l = launch();
        click(l, R.id.b_login_invited_access);
        // The warning appears before anything starts, and only OK moves on to Main.
        waitDialog("Entrarás como invitado: no podrás dar me gusta ni comentar.");
        assertNull(shadowOf(l).peekNextStartedActivity());
        okDialog();

        assertOpens(Main.class, shadowOf(l).getNextStartedActivity());
        assertTrue(Global.isGuest);
        SharedPrefsHandler prefs = new SharedPrefsHandler(l);
        assertTrue(prefs.getBoolean(SharedPrefsHandler.KEYS.IS_LOGGED_AS_INVITED.getStringValue()));
        String token = prefs.getStringValue(SharedPrefsHandler.KEYS.INVITED_TOKEN.getStringValue());
        assertEquals(Global.getInstance().getToken(), token);
        assertEquals(asList(Global.getInstance().getRegId()), server.devicesOf(GUEST));

        // The in-memory guest flag is cleared, so the relaunch must restore guest mode and the
        // same token from preferences.
        Global.isGuest = false;
        Login again = launch();
        assertOpens(Main.class, shadowOf(again).getNextStartedActivity());
        assertTrue(Global.isGuest);
        assertEquals(token, Global.getInstance().getToken());
    }

    @Test
    public void forgottenPasswordIsReplacedAndTheNewOneLogsIn() {
        Login l = launch();
        click(l, R.id.ll_login_footer_forgot_password);
        ForgotPassword f = follow(l);
        // An empty email is rejected as invalid, an unknown one gets a request error, and a known
        // one reveals step 2.
        click(f, R.id.forgot_password_send_email);
        waitDialog("Correo inválido");
        type(f, R.id.forgot_password_email, "nadie@campus.example");
        click(f, R.id.forgot_password_send_email);
        waitDialog("Ocurrió un error solicitando una nueva contraseña");
        type(f, R.id.forgot_password_email, "ana.rojas@campus.example");
        click(f, R.id.forgot_password_send_email);
        waitFor(() -> f.findViewById(R.id.forgot_password_step_2).getVisibility() == View.VISIBLE);

        type(f, R.id.forgot_password_code, "x1");
        click(f, R.id.forgot_password_send_code);
        type(f, R.id.forgot_password_new_password, "nueva1");
        type(f, R.id.forgot_password_new_password_confirmation, "nueva1");
        // With a wrong code, setting the password fails with "Código incorrecto" and step 2 stays
        // shown. Sending the server's real code reveals step 3 at once.
        click(f, R.id.forgot_password_set_new_password);
        waitDialog("Código incorrecto");
        assertEquals(View.VISIBLE, f.findViewById(R.id.forgot_password_step_2).getVisibility());
        type(f, R.id.forgot_password_code, server.codeOf("ana.rojas@campus.example"));
        click(f, R.id.forgot_password_send_code);
        assertEquals(View.VISIBLE, f.findViewById(R.id.forgot_password_step_3).getVisibility());

        // A mismatched confirmation is refused, and the matching one updates the password.
        type(f, R.id.forgot_password_new_password_confirmation, "nueva2");
        click(f, R.id.forgot_password_set_new_password);
        waitDialog("Las contraseñas no coinciden");
        type(f, R.id.forgot_password_new_password_confirmation, "nueva1");
        click(f, R.id.forgot_password_set_new_password);
        waitDialog("Contraseña actualizada con éxito");
        okDialog();

        // Back on the one Login that opened it.
        assertTrue(f.isFinishing());
        // Nothing else is started, and the new password logs in on the original Login, reaching
        // Faculties.
        assertNull(shadowOf(f).getNextStartedActivity());
        assertOpens(Faculties.class, waitStarted(login(l, ANA, "nueva1")));
    }

    @Test
    public void theAccountThatLoggedInLastIsTheOneRestored() {
        // The second account logs in and then backs out of Faculties; the queue is cleared and Ana
        // logs in. The relaunch must restore Ana, the one who logged in last.
        Login l = login(launch(), "22222222-2", "clave2");
        waitStarted(l);
        click(follow(l), R.id.b_faculties_previous);
        shadowOf(l).clearNextStartedActivities();
        waitStarted(login(l, ANA, "secret"));

        assertOpens(Main.class, shadowOf(launch()).getNextStartedActivity());
        assertEquals("Ana", User.getMyUser().firstName);
        assertEquals(User.getMyUser().token, Global.getInstance().getToken());
    }

    @Test
    public void onboardingSendsTheChosenFacultiesAndClosesTheLoginScreens() {
        Login l = login(launch(), ANA, "secret");
        waitStarted(l);
        Faculties f = follow(l);
        ListView list = (ListView) f.findViewById(R.id.lv_faculties_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 4; i++) names.add(texts(list.getAdapter().getView(i, null, list)).trim());
        assertEquals(asList("Derecho", "Ingeniería", "Medicina", "Institucional"), names);

        // Toggles and sends without idling, so no late faculties reply can reset the choice in between.
        for (int i = 0; i < 4; i++) list.performItemClick(null, i, 0);
        click(f, R.id.b_faculties_next);
        // Every faculty starts out selected, so tapping all four clears the choice and is refused.
        // Tapping rows 1 and 3 then leaves Ingeniería and Institucional, which the server records.
        assertEquals("Debes seleccionar al menos una fuente\nAceptar\n", dialogText());
        okDialog();
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 3, 0);
        click(f, R.id.b_faculties_next);
        assertOpens(Sections.class, waitStarted(f));
        assertEquals(asList("Ingeniería", "Institucional"), server.sourcesOf(ANA));

        Sections s = follow(f);
        assertTrue(texts(s.getWindow().getDecorView()).contains("Secciones"));
        click(s, R.id.b_sections_next);
        assertOpens(Main.class, shadowOf(s).getNextStartedActivity());
        // Next on Sections opens Main and finishes Sections, Faculties and the Login that started
        // the flow.
        assertTrue(s.isFinishing() && f.isFinishing() && l.isFinishing());
    }
}
