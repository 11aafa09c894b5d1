/*
 * Tests rules that need little UI: relative date wording in Global, tracking query tags added to
 * links by StringUtils, how Publication merges news and events, and which events Activity counts
 * as upcoming. Every test launches the app first, so the database and Global exist. Dates are
 * built as Joda DateTime offsets from now and turned into strings by utc.
 */
package com.zentaza.uc;

import static org.junit.Assert.assertEquals;


import com.zentaza.uc.Model.Activity;
import com.zentaza.uc.Model.News;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;

import org.joda.time.DateTime;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;

/** Date wording, link tagging, feed order, upcoming events. */
public class RulesTest extends AppTest {

    /**
     * Launching first makes getInstance return a Global set up by the running app.
     */
    private Global global() {
        launch();
        return Global.getInstance();
    }

    @Test
    public void dateWordingNamesTheLargestUnit() {
        Global g = global();
        DateTime now = new DateTime();
        // The extra hour or minutes keep each case past a unit boundary. Three days and one hour
        // reads as 3 days, and 10 days reads as 1 week, so the largest whole unit wins.
        assertEquals("hace 3 días", g.getDateFormated(utc(now.minusDays(3).minusHours(1))));
        assertEquals("hace 1 día", g.getDateFormated(utc(now.minusDays(1).minusMinutes(5))));
        assertEquals("hace 1 semana", g.getDateFormated(utc(now.minusDays(10))));
        assertEquals("hace 2 meses", g.getDateFormated(utc(now.minusMonths(2).minusDays(1))));
        assertEquals("hace 5 horas", g.getDateFormated(utc(now.minusHours(5).minusMinutes(1))));
        assertEquals("hace 1 minuto", g.getDateFormated(utc(now.minusSeconds(70))));
        assertEquals("hace 3 años", g.getDateFormated(utc(now.minusYears(3).minusDays(2))));
        // Unreadable text counts as now.
        assertEquals("hace 1 segundo", g.getDateFormated("ayer"));
    }

    @Test
    public void linksGetTheTrackingQueryAndOtherTextStays() {
        // Each href gets the tracking query appended inside its quotes, and each rewritten tag
        // gains a space before its closing bracket.
        String tagged = StringUtils.addTagToTextLinks("Ver <a href=\"http://a.example/x\">aquí</a> y <a href=\"http://b.example\">allá</a>");
        assertEquals("Ver <a href=\"http://a.example/x?utm_source=nodo_app&utm_medium=mobile\" >aquí</a> y "
                + "<a href=\"http://b.example?utm_source=nodo_app&utm_medium=mobile\" >allá</a>", tagged);
        // An href that already has a query is joined with & instead of ?.
        assertEquals("<a href=\"http://a.example/x?id=7&utm_source=nodo_app&utm_medium=mobile\" >", StringUtils.addTagToTextLinks("<a href=\"http://a.example/x?id=7\">"));
        assertEquals("sin enlaces", StringUtils.addTagToTextLinks("sin enlaces"));
    }

    @Test
    public void feedMergesNewsAndEventsNewestFirst() {
        launch();
        DateTime now = new DateTime();
        // n1 is saved twice, yet the feed holds three entries, so a second save with the same id
        // adds no row.
        new News("n1", "News", "#112233", "Noticia vieja", utc(now.minusDays(3)), "t", "b", 0, 0, 0, false, "", 0).saveNews();
        // The event's publication date of one day ago places it between the two news items; its
        // event date is tomorrow.
        new Activity("e1", "Event", "#445566", utc(now.plusDays(1)), "Evento", utc(now.minusDays(1)), "t", "b", 0, 0, 0, "Aula", false, "", 0, 0).saveActivity();
        new News("n2", "News", "#112233", "Noticia nueva", utc(now.minusHours(2)), "t", "b", 0, 0, 0, false, "", 0).saveNews();
        new News("n1", "News", "#112233", "Noticia vieja", utc(now.minusDays(3)), "t", "b", 0, 0, 0, false, "", 0).saveNews();

        List<Publication> feed = Publication.getAll();
        assertEquals(3, feed.size());
        assertEquals("n2", feed.get(0).id);
        assertEquals("e1", feed.get(1).id);
        // The event's place survives the merge into Publication.
        assertEquals("Aula", feed.get(1).address);
        assertEquals("n1", feed.get(2).id);
    }

    @Test
    public void upcomingEventsAreTodayOrLaterSoonestFirst() {
        launch();
        DateTime now = new DateTime();
        String[][] events = {{"pasado", utc(now.minusDays(2))}, {"manana", utc(now.plusDays(1))},
                {"hoy", new SimpleDateFormat("yyyy-MM-dd").format(now.toDate()) + "T23:59:00.000Z"}, {"semana", utc(now.plusDays(7))}};
        for (String[] e : events) {
            new Activity(e[0], "Event", "#445566", e[1], e[0], utc(now), "t", "b", 0, 0, 0, "", false, "", 0, 0).saveActivity();
        }
        List<Activity> available = Activity.getAvailable();
        assertEquals(3, available.size());
        assertEquals("hoy", available.get(0).id);
        assertEquals("manana", available.get(1).id);
        assertEquals("semana", available.get(2).id);
    }
}
