package com.zentaza.uc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import campusapi.CampusApiServer;

/** Starts the campus API stand-in for each test, points the app at it and resets Global's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CampusApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CampusApiServer.start(0);
        Global.API_URL = server.url();
        Global.isGuest = false;
        Global.sidebar = null;
        Field instance = Global.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's seed list of that name (faculties, publications...), to add entries to under its lock. */
    @SuppressWarnings("unchecked")
    protected List<Object> seedList(String name) throws Exception {
        Field seed = CampusApiServer.class.getDeclaredField("s");
        seed.setAccessible(true);
        Object s = seed.get(server);
        Field list = s.getClass().getDeclaredField(name);
        list.setAccessible(true);
        return (List<Object>) list.get(s);
    }

    /** Launches the app's launcher activity as Android would. */
    protected Login launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    /** A user stored as a past login leaves it, then the app started: the launcher goes straight to Main. */
    protected <T extends Activity> T signedIn(String rut, int sync) {
        new User("u1", server.tokenFor(rut), "Ana", "Rojas", null, "ana.rojas@campus.example", 1, "d", sync, "x", "r").save();
        return follow(launch());
    }

    /** Starts the activity that the given one asked for last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started by " + from);
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(type, next);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The time in the app's own text form, in UTC. */
    protected static String utc(DateTime d) {
        return d.toDateTime(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /** Pulls the list down with real touch events, as a user starts a refresh. */
    protected static void pull(PullToRefreshListView p) {
        p.getRefreshableView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 130}, {MotionEvent.ACTION_MOVE, 102},
                {MotionEvent.ACTION_MOVE, 2000}, {MotionEvent.ACTION_UP, 2000}};
        for (int[] s : steps) p.dispatchTouchEvent(MotionEvent.obtain(0, 0, s[0], 10, s[1], 0));
        assertTrue(p.isRefreshing());
    }

    /** The texts of the dialog shown last, joined. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /** Every visible text under the view, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
