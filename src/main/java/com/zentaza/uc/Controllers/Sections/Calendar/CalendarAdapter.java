/*
 * Builds a month grid. refreshDays walks from the Monday on or before the 1st through whole weeks.
 * It records each date as a yyyy-MM-dd string in the static dayString list and collects dates that
 * have events into eventDays. getView draws each cell from those strings: days outside the month
 * are greyed, today is bold and red, and event days show a dot. Selection is kept as a date
 * string, so it survives view recycling and refreshes. After changing the shared month calendar,
 * call refreshDays and then notify the adapter.
 */
package com.zentaza.uc.Controllers.Sections.Calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Month grid in whole weeks (Monday first), from the week of the 1st to the week of the last day.
 * Each cell is a day; its date (yyyy-MM-dd) is in dayString at the cell's position.
 */
public class CalendarAdapter extends BaseAdapter {

    /**
     * Static and replaced on every refresh, so with two adapters alive it holds the cells of
     * whichever refreshed last.
     */
    public static List<String> dayString = new ArrayList<String>();

    private Context context;
    private GregorianCalendar month;
    /**
     * currentMonth is the yyyy-MM prefix of the shown month; selected is the tapped date string,
     * null until setSelected runs.
     */
    private String currentMonth, today, selected;
    private Set<String> eventDays = new HashSet<String>();
    /**
     * The highlighted cell view; getView moves it when a rebound view shows the selected date.
     */
    private View selectedView;
    /**
     * Locale.US keeps the digits ASCII, which the substring and prefix checks in this class rely
     * on.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public CalendarAdapter(Context context, GregorianCalendar month) {
        this.context = context;
        this.month = month;
        refreshDays();
    }

    /** Recomputes the cells from the shared month calendar, whatever its day of month. */
    public void refreshDays() {
        today = df.format(new java.util.Date());
        // Works on a clone so the caller's calendar keeps its own day of month.
        GregorianCalendar day = (GregorianCalendar) month.clone();
        day.set(java.util.Calendar.DAY_OF_MONTH, 1);
        currentMonth = df.format(day.getTime()).substring(0, 7);
        int last = day.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // Monday is 0, Sunday is 6.
        int lead = (day.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so lead is the number of days from the
        // previous month shown before the 1st, and cells rounds lead plus last up to whole weeks.
        // Example: a 1st on Wednesday (4) in a 31-day month gives lead (4+5)%7 = 2 and cells
        // (2+31+6)/7*7 = 35.
        int cells = (lead + last + 6) / 7 * 7;
        // Moves back to the Monday of the first week; a lead of 0 puts the 1st in the first cell.
        day.add(java.util.Calendar.DAY_OF_MONTH, -lead);
        // A new list rather than clear(), so a list read earlier keeps the old cells.
        dayString = new ArrayList<String>();
        eventDays.clear();
        for (int i = 0; i < cells; i++) {
            String d = df.format(day.getTime());
            dayString.add(d);
            // Runs one getAllOnDay query per cell, between 28 and 42 per refresh; MONTH is
            // zero-based, hence the +1.
            if (CalendarEvent.getAllOnDay(day.get(java.util.Calendar.YEAR),
                    day.get(java.util.Calendar.MONTH) + 1, day.get(java.util.Calendar.DAY_OF_MONTH)).size() > 0)
                eventDays.add(d);
            day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** Marks the tapped cell, and only that one. */
    public void setSelected(View view) {
        // Only the stored view loses its highlight; every other cell gets its background from
        // getView when it is rebound.
        if (selectedView != null)
            selectedView.setBackgroundColor(Color.TRANSPARENT);
        selectedView = view;
        // The tag is the date string set in getView, so the view must be a cell from this adapter.
        selected = (String) view.getTag();
        view.setBackgroundColor(Color.parseColor("#C8DDF2"));
    }

    @Override
    public int getCount() {
        return dayString.size();
    }

    @Override
    public Object getItem(int position) {
        return dayString.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.calendar_adapter_item, parent, false);
        String d = dayString.get(position);
        // The date tag is what setSelected reads back.
        convertView.setTag(d);
        TextView tv = (TextView) convertView.findViewById(R.id.tv_calendar_item_day);
        // Takes the day from the last two characters and drops a leading zero, so 05 shows as 5.
        tv.setText(d.substring(8).replaceFirst("^0", ""));
        boolean isToday = d.equals(today);
        tv.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
        // Compares the yyyy-MM prefix, so this also works across year boundaries. Grey wins over
        // red: a padding day that is today stays grey, but bold.
        tv.setTextColor(!d.startsWith(currentMonth) ? Color.parseColor("#BBBBBB")
                : isToday ? Color.parseColor("#D32F2F") : Color.parseColor("#333333"));
        convertView.findViewById(R.id.v_calendar_item_event)
                .setVisibility(eventDays.contains(d) ? View.VISIBLE : View.INVISIBLE);
        // Each bound view is repainted from selected, so the highlight follows its date through
        // recycling. selectedView is updated too, so the next setSelected clears the right view.
        if (d.equals(selected)) {
            convertView.setBackgroundColor(Color.parseColor("#C8DDF2"));
            selectedView = convertView;
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
