/*
 * The list adapter reads the array field on every getCount and getView call, so onResume only
 * needs to replace that field and call notifyDataSetChanged. Each row shows the month name, the
 * day number, the title, the weekday and time, and a circle in the event's colour. A tap opens the
 * detail screen through the main context held by Global. The menu's new item opens the
 * new-activity screen the same way.
 */
package com.zentaza.uc.Controllers.Sections.Calendar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Others.DateUtils;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * List of events from now on, read again each time the screen comes back to the front.
 */
public class CalendarEventsList extends Activity {
	ActionBar bar;
	Global global;
	private ArrayList<CalendarEvent> array;
	private BaseAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.events_list);
		if (Global.getInstance() == null) {
			Global.createInstance(CalendarEventsList.this);
		}
		global = Global.getInstance();
		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(getString(R.string.action_bar_calendar_events));
		bar.setHomeButtonEnabled(true);
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

		// Starts empty so the adapter built in assignLayouts shows no rows until onResume loads
		// the events.
		array = new ArrayList<CalendarEvent>();

		assignLayouts();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Read here rather than in onCreate, so an event deleted or edited from its screen does
		// not stay listed as it was. The cast requires getAllFromNow to return an ArrayList.
		array = (ArrayList<CalendarEvent>) CalendarEvent.getAllFromNow();
		// Shows the no-events text only when the loaded list is empty and hides it otherwise.
		findViewById(R.id.tv_events_no_events).setVisibility(array.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.events_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.calendar_new:
			// Navigation goes through the Main context stored in Global rather than through this
			// activity.
			global.getMainContext().navigateToCalendarNewActivity();
			break;
		
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	private void assignLayouts() {
		ListView list = (ListView) findViewById(R.id.events_list);

		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Reads the field on each call instead of a list captured when the adapter was
				// built, which is why replacing array in onResume works.
				return array.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem returns null and getItemId returns 0, so the click handler reads array
				// by position.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Holder holder;
				// Recycled rows reuse the Holder stored in the view's tag, so child lookups happen
				// only when a row is first inflated.
				if (convertView == null){
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.event_item, null);
					holder = new Holder();
					holder.circle = (ImageView) convertView.findViewById(R.id.iv_event_item_circle);
					holder.headerTitle = (TextView) convertView.findViewById(R.id.tv_event_item_header_title);
					holder.date = (TextView) convertView.findViewById(R.id.tv_event_item_date);
					holder.title = (TextView) convertView.findViewById(R.id.tv_event_item_title);
					holder.timeline = (TextView) convertView.findViewById(R.id.tv_event_item_timeline);

					convertView.setTag(holder);
				}else{
					holder = (Holder) convertView.getTag();
				}

				DateTime date = global.getDate(
						array.get(position).date);
				// Same zone rule as the detail screen: local events keep getDate's zone and others
				// are shown in UTC.
				if (!array.get(position).local){
					date = date.toDateTime(DateTimeZone.UTC);
				}
				holder.date.setText(date.getDayOfMonth()+"");
				holder.title.setText(array.get(position).title);
				holder.headerTitle.setText(global.getMonthName(date.getMonthOfYear()));
				int minutes = date.getMinuteOfHour();
				String minutesText = "";
				// Only minutes are padded, so 9 hours and 5 minutes shows as "9:05 hrs".
				if (minutes < 10){
					minutesText = "0" + minutes;
				}else{
					minutesText = minutes+ "";
				}
				// getDayOfWeek follows Joda numbering, 1 for Monday through 7 for Sunday, which is
				// what DateUtils.getDayString receives.
				holder.timeline.setText(
						DateUtils.getDayString(date.getDayOfWeek(), getResources()) + ", "  
								+ date.getHourOfDay() + ":" + minutesText + " hrs");
				// The background is set again on every bind so a recycled row takes this event's
				// colour; parseColor throws on a colour string it cannot read.
				holder.circle.setBackgroundResource(R.drawable.circle_faculty1);
				GradientDrawable bgShape = (GradientDrawable) holder.circle.getBackground();
				bgShape.setColor(Color.parseColor(array.get(position).color));

				return convertView;
			}

		};
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CalendarEvent ev = array.get(position);
				// As in the day dialog, an event without publishedAt opens with an empty date
				// string.
				if (ev.publishedAt != null){
					global.getMainContext().navigateToCalendarActivity(ev, global.getDateFormated(ev.publishedAt));
				}else{
					global.getMainContext().navigateToCalendarActivity(ev, "");
				}
			}
		});

	}
	/**
	 * Holds one row's views so getView does not search the row for them again.
	 */
	private class Holder {
		TextView headerTitle, date, title, timeline;
		ImageView circle;
	}
}
