/*
 * Tests Main's home area: the three action-bar tabs whose lists live in ViewPager fragments,
 * switching sections through the action bar and the drawer, loading the banner, sidebar and badge,
 * and paging each tab's pull-to-refresh list. start() signs in or relaunches, list() finds a tab's
 * list fragment inside the pager, and rows() reads the row titles, where null marks the loading
 * row. toEnd() and pull() drive paging. noConnection() points Global.API_URL at a local HttpServer
 * that fails every call except sidebar calls, which it can proxy; stopDown() shuts that server
 * after each test. copies() enlarges the seed before start() so that lists span several pages.
 */
package com.zentaza.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Controllers.Sections.Calendar.Calendar;
import com.zentaza.uc.Controllers.Sections.Home.Activity;
import com.zentaza.uc.Controllers.Sections.Home.HomeActivities;
import com.zentaza.uc.Controllers.Sections.Home.HomeNews;
import com.zentaza.uc.Controllers.Sections.Home.HomePublications;
import com.zentaza.uc.Controllers.Sections.Home.News;
import com.zentaza.uc.Controllers.Sections.Notifications.Notifications;
import com.zentaza.uc.Controllers.Sections.Settings.Settings;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeTest extends AppTest {
    private static final String FIRST = "Comienza el segundo semestre", FERIA = "Feria de proyectos de ingeniería";
    private static final Locale ES = new Locale("es");
    /**
     * Set by start() and reused by every helper that reads the screen.
     */
    private Main main;
    /**
     * Atomic because the HttpServer handler increments it on its own thread while the test thread
     * reads it.
     */
    private final AtomicInteger sidebarCalls = new AtomicInteger();
    private HttpServer down;
    /**
     * Volatile because the test thread flips it while the server thread reads it.
     */
    private volatile boolean sidebarUp;

    /** Ana is stored as logged in, so the launcher goes straight to Main. */
    private void start() {
        // With no stored user, a fresh sign-in runs; otherwise the stored user is relaunched. This
        // lets a test call start() several times.
        main = User.getMyUser() == null ? signedIn("11111111-1", 0) : follow(launch());
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission request
    }

    /** Points the app at a server that answers 503, counting the sidebar calls; with sidebarUp it passes those on. */
    private void noConnection() throws Exception {
        // Port 0 makes the system pick a free port, which is read back when the URL is built.
        down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", x -> {
            // An empty body means the exchange ends as a 503 with no body; only a proxied sidebar
            // reply turns it into a 200.
            byte[] b = new byte[0];
            if (x.getRequestURI().getPath().endsWith("sidebar")) {
                sidebarCalls.incrementAndGet();
                if (sidebarUp) {
                    // The request is forwarded to the real test server with the same Authorization
                    // header. The "\\A" delimiter reads the whole response as one token.
                    URLConnection c = new URL(server.url() + "sidebar").openConnection();
                    c.setRequestProperty("Authorization", x.getRequestHeaders().getFirst("Authorization"));
                    b = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8");
                }
            }
            // With HttpExchange, a length of -1 means no response body, so writing the empty array
            // adds nothing.
            x.sendResponseHeaders(b.length > 0 ? 200 : 503, b.length > 0 ? b.length : -1);
            x.getResponseBody().write(b);
            x.close();
        });
        down.start();
        Global.API_URL = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
    }

    @After
    public void stopDown() {
        if (down != null) down.stop(0);
    }

    private PullToRefreshListView list(Class<? extends Fragment> tab) {
        // Idling the main looper first lets pending fragment transactions finish before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f) && f.getId() == R.id.pager) return (PullToRefreshListView) f.getView().findViewById(R.id.ptr_home_list);
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** Titles of the list's rows in order; the loading row gives null. */
    private static List<String> rows(PullToRefreshListView p) {
        ListView lv = p.getRefreshableView();
        // Unwrapping the header adapter makes index 0 the first data row rather than the
        // pull-to-refresh header.
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is inflated fresh with a null convertView. The loading row has no title
            // view, so it yields null.
            TextView t = (TextView) a.getView(i, null, lv).findViewById(R.id.tv_home_item_title);
            l.add(t == null ? null : t.getText().toString());
        }
        return l;
    }

    /** The visibility of the spinner above the tab's list. */
    private static int spinner(PullToRefreshListView p) {
        return ((View) p.getParent()).findViewById(R.id.pb_home_top).getVisibility();
    }

    /** Scrolls to the last row and lets the scroll come to rest there. */
    private static void toEnd(PullToRefreshListView p) {
        ListView lv = p.getRefreshableView();
        // getCount includes the header and footers. Subtracting one and the footer count selects
        // the last data or loading row; for example, 15 rows plus 1 header and 0 footers gives
        // position 15.
        lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The library's end-of-list handling is reached only through a scroll-state change, so an
        // idle state is sent by hand.
        p.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps the given row (-1 is the list's header) and returns the screen it asked for, if any. */
    private Intent tap(PullToRefreshListView p, int row) {
        // Adding 1 turns a data index into a list position past the header, so row -1 taps the
        // header itself.
        p.getRefreshableView().performItemClick(null, row + 1, 0);
        // Null when the tap opened nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertOpens(Class<?> screen, String id, Intent i) {
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Detail screens receive the publication id in the "data_id" extra.
        assertEquals(id, i.getStringExtra("data_id"));
    }

    /** Taps the action-bar item (0: none) and returns the section then shown. */
    private Fragment section(int menuItem) {
        // With 0, nothing is clicked and the section currently shown is returned, for example
        // after a drawer tap.
        if (menuItem != 0) main.getWindow().getDecorView().findViewById(menuItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private String drawer() {
        ListView l = (ListView) main.findViewById(R.id.left_drawer);
        StringBuilder sb = new StringBuilder();
        // Joins the texts of the drawer rows that are laid out.
        for (int i = 0; i < l.getChildCount(); i++) sb.append(texts(l.getChildAt(i)));
        return sb.toString();
    }

    private ImageView banner() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HomePublications && f.getId() == R.id.pager) return (ImageView) f.getView().findViewById(R.id.iv_home_banner);
        throw new AssertionError("no banner");
    }

    /** The banner shows the server's picture (solid #1f4e8c), not the placeholder. */
    private boolean bannerShown() {
        // Checks one pixel, with full alpha in the ARGB value.
        return ((BitmapDrawable) banner().getDrawable()).getBitmap().getPixel(1, 1) == 0xff1f4e8c;
    }

    @Test
    public void mainShowsThreeTabsAndFourSections() {
        start();
        ActionBar bar = main.getActionBar();
        // Checks the tab count and the tab order.
        assertEquals(3, bar.getTabCount());
        assertEquals("Publicaciones Noticias Eventos", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " " + bar.getTabAt(2).getText());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Selecting the third tab moves the pager to item 2. The other sections hide the pager,
        // and home shows it again. Drawer row 0 opens Settings and row 1 opens Calendar.
        bar.getTabAt(2).select();
        list(HomeActivities.class);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(section(R.id.calendar) instanceof Calendar);
        assertEquals(View.GONE, pager.getVisibility());
        assertTrue(section(R.id.notifications) instanceof Notifications);
        assertTrue(section(R.id.settings) instanceof Settings);
        assertTrue(section(R.id.home) instanceof HomePublications);
        assertEquals(View.VISIBLE, pager.getVisibility());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 0, 0);
        assertTrue(section(0) instanceof Settings);
        drawer.performItemClick(null, 1, 0);
        assertTrue(section(0) instanceof Calendar);
    }

    @Test
    public void mainFetchesAndKeepsBannerPictureSidebarAndBadge() throws Exception {
        start();
        File saved = new File(main.getDir("imageDir", 0), "bannerFile.png"), cache = new File(main.getFilesDir(), "sidebar.json");
        // Waits until the banner is saved in the private imageDir and drawn, the sidebar is cached
        // in sidebar.json and loaded into Global.sidebar, and the user's image URL is stored.
        waitFor(() -> saved.exists() && bannerShown() && cache.exists() && Global.sidebar != null && User.getMyUser().imageUrl != null);
        assertEquals(server.url() + "img/e07b39.png", User.getMyUser().imageUrl);
        assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("Portal académico"));
        TextView badge = (TextView) main.getWindow().getDecorView().findViewById(R.id.notifications);
        // The badge's drawable must come from the blue notifications resource.
        assertEquals(R.drawable.notifications_badge_blue, shadowOf(badge.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void sidebarWithoutConnectionAskedOnceThenCached() throws Exception {
        // The Spanish date heading is computed before start() so that the drawer text can be
        // compared with it.
        String today = new SimpleDateFormat("EEEE d 'de' MMMM", ES).format(new Date());
        noConnection();
        start();
        PullToRefreshListView p = list(HomePublications.class);
        // Under 503s the publications list ends up empty, and the sidebar is requested once and
        // not retried.
        waitFor(() -> sidebarCalls.get() >= 1 && rows(p).isEmpty());
        assertEquals(1, sidebarCalls.get());
        // Without entries, the drawer shows only the date line.
        assertEquals(today + "\n", drawer());

        sidebarUp = true; // only the sidebar answers: it is kept in sidebar.json
        start();
        waitFor(() -> Global.sidebar != null);
        sidebarUp = false;
        Global.sidebar = null; // the next start, offline again, shows the kept entries
        start();
        String d = drawer();
        assertTrue(d, d.startsWith(today));
        for (String e : new String[]{"Nuestra universidad", "Mapas del campus", "Directorio", "Portal académico"}) assertTrue(d, d.contains(e));
    }

    @Test
    public void publicationsPageRefreshAndTapByType() {
        // An old news item is stored before start(), so it is shown after the server's first page,
        // at the end of the list.
        new com.zentaza.uc.Model.News("old1", "News", "#123456", "Noticia antigua", "2001-01-01T10:00:00.000Z", "", "", 0, 0, 0, false, null, 0).saveNews();
        start();
        PullToRefreshListView p = list(HomePublications.class);
        // A list with no null has no loading row left.
        waitFor(() -> rows(p).contains(FIRST) && !rows(p).contains(null));
        List<String> r = rows(p);
        assertEquals(FIRST, r.get(0));
        assertEquals("Noticia antigua", r.get(r.size() - 1));
        // This title lies beyond the first page.
        assertFalse(r.contains("Foro constitucional"));

        toEnd(p);
        // Reaching the end appends the loading row at index r.size(). Tapping it, or tapping the
        // header, opens nothing.
        assertNull(rows(p).get(r.size()));
        assertNull(tap(p, r.size()));
        assertNull(tap(p, -1));
        waitFor(() -> rows(p).contains("Foro constitucional") && !rows(p).contains(null));
        // After the second page there are 21 rows: 15 first-page rows, the stored old item and 5
        // more.
        assertEquals(21, rows(p).size());

        assertOpens(News.class, "p01", tap(p, 0));
        // The row's type picks the screen: news opens News and events open Activity.
        assertOpens(Activity.class, "p02", tap(p, rows(p).indexOf(FERIA)));

        // A pull reloads only the first page and drops the old local item, leaving 15 rows.
        // Reaching the end again adds the 5 second-page rows, for 20.
        pull(p);
        waitFor(() -> !rows(p).contains("Noticia antigua"));
        assertEquals(15, rows(p).size());
        toEnd(p);
        waitFor(() -> !rows(p).contains(null));
        assertEquals(20, rows(p).size());
    }

    @Test
    public void newsTabListsNewsOnly() {
        start();
        main.getActionBar().getTabAt(1).select();
        PullToRefreshListView p = list(HomeNews.class);
        // Twelve news items fit in one page, so the spinner is already hidden.
        waitFor(() -> rows(p).size() == 12 && !rows(p).contains(null));
        List<String> r = rows(p);
        assertEquals(View.GONE, spinner(p));
        assertEquals(FIRST, r.get(0));
        assertEquals("Nuevas ciclovías en el campus", r.get(11));
        assertFalse(r.contains(FERIA));
        assertOpens(News.class, "p03", tap(p, 1));

        // The end shows a loading row at index 12, after which the list comes back unchanged.
        toEnd(p);
        assertNull(rows(p).get(12));
        waitFor(() -> !rows(p).contains(null));
        assertEquals(r, rows(p));
        pull(p);
        // A pull on a list that is already complete must still finish refreshing.
        waitFor(() -> !p.isRefreshing());
    }

    @Test
    public void eventsTabListsEventsFromToday() {
        start();
        main.getActionBar().getTabAt(2).select();
        PullToRefreshListView p = list(HomeActivities.class);
        waitFor(() -> rows(p).contains("Competencia de litigación") && !rows(p).contains(null));
        List<String> r = rows(p);
        assertEquals(View.GONE, spinner(p));
        List<String> clear = new ArrayList<>(r);
        // retainAll keeps the list's order, so this checks which of these titles appear and in
        // what order.
        clear.retainAll(Arrays.asList(FERIA, "Jornada de salud pública", "Competencia de litigación",
                "Taller de programación", "Seminario de bioética", "Foro constitucional"));
        assertEquals(Arrays.asList(FERIA, "Jornada de salud pública", "Competencia de litigación"), clear);
        SimpleDateFormat day = new SimpleDateFormat("d 'de' MMMM yyyy", ES);
        // The expected date cell is the UTC day two days after now, formatted in Spanish.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        ListView lv = p.getRefreshableView();
        View feria = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(r.indexOf(FERIA), null, lv);
        assertEquals(day.format(new Date(System.currentTimeMillis() + 2 * 86400000L)), ((TextView) feria.findViewById(R.id.tv_home_item_date)).getText().toString());
        assertOpens(Activity.class, "p02", tap(p, r.indexOf(FERIA)));

        toEnd(p);
        assertNull(rows(p).get(r.size()));
        waitFor(() -> !rows(p).contains(null));
        assertEquals(r, rows(p));
        pull(p);
        waitFor(() -> !p.isRefreshing());
    }

    /** Copies of the seed's publication with that title, numbered from 1, after the seed's own. */
    private void copies(String title, int n) throws Exception {
        // The seed list is changed while holding the server's monitor. The loop runs over a copy,
        // since adding to pubs while iterating it would throw ConcurrentModificationException.
        List<Object> pubs = seedList("publications");
        Gson g = new Gson();
        synchronized (server) {
            for (Object x : new ArrayList<>(pubs)) {
                JsonObject o = g.toJsonTree(x).getAsJsonObject();
                if (!o.get("title").getAsString().equals(title)) continue;
                for (int i = 1; i <= n; i++) {
                    // The same JsonObject is edited on each pass, and fromJson builds a new object
                    // every time. For FIRST with a type of "News", pass 1 gives id "News1" and the
                    // title "Comienza el segundo semestre 1".
                    o.addProperty("id", o.get("type").getAsString() + i);
                    o.addProperty("title", title + " " + i);
                    pubs.add(g.fromJson(o, x.getClass()));
                }
            }
        }
    }

    @Test
    public void publicationsEndReachedTwiceBeforeTheReplyStillLoadsPageThree() throws Exception {
        copies(FIRST, 20); // 40 publications: pages of 15, 15 and 10
        start();
        PullToRefreshListView p = list(HomePublications.class);
        waitFor(() -> !rows(p).isEmpty() && !rows(p).contains(null));
        toEnd(p);
        // A second idle-scroll event is sent before page 2 has answered, and the test waits a
        // second so that both replies land. A further end-of-list still has to reach page 3, for
        // 15 + 15 + 10 = 40 rows.
        p.onScrollStateChanged(p.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        long replies = System.currentTimeMillis() + 1000; // both answers to page 2
        waitFor(() -> System.currentTimeMillis() > replies && !rows(p).contains(null));
        toEnd(p);
        waitFor(() -> !rows(p).contains(null));
        assertEquals(40, rows(p).size());
    }

    @Test
    public void newsAndEventsTabsReachTheThirdPageAfterAPull() throws Exception {
        copies(FIRST, 20); // 32 news and 32 events: pages of 15, 15 and 2
        copies(FERIA, 24);
        start();
        for (int tab = 1; tab <= 2; tab++) {
            main.getActionBar().getTabAt(tab).select();
            PullToRefreshListView p = list(tab == 1 ? HomeNews.class : HomeActivities.class);
            // Copies follow the seed entries. With 12 seed news, copy 18 is the 30th news, the
            // last of page two, and copy 20 is the 32nd, on page three. With 8 seed events, copies
            // 22 and 24 fall in the same places.
            String pageTwo = tab == 1 ? FIRST + " 18" : FERIA + " 22", pageThree = tab == 1 ? FIRST + " 20" : FERIA + " 24";
            waitFor(() -> !rows(p).isEmpty() && !rows(p).contains(null));
            toEnd(p);
            waitFor(() -> rows(p).contains(pageTwo) && !rows(p).contains(null));
            // A pull between pages must not stop a later end-of-list from reaching page three.
            pull(p);
            waitFor(() -> !p.isRefreshing());
            toEnd(p);
            waitFor(() -> !rows(p).contains(null));
            assertTrue(rows(p).contains(pageThree));
        }
    }
}
