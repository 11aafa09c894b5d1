/*
 * Shows a month grid of days, hosted by Main, with the month name and year above it and the number
 * of events from now on. The arrows change the shared month field, and refreshCalendar then
 * redraws the adapter and the title. Tapping a day does one of two things: if the day has no
 * events it offers to create an activity on that date, otherwise it lists the day's event titles
 * and opens the one chosen. A sync toggle starts from the user's stored sync value and saves
 * changes through User.UpdateSync for non-guests. assignLayouts runs from both onActivityCreated
 * and onResume, so each return rebuilds the grid, listeners and count.
 */
package com.zentaza.uc.Controllers.Sections.Calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.AcceptCallback;
import com.zentaza.uc.Callbacks.OptionsCallback;
import com.zentaza.uc.Controllers.Dialog.AcceptDialog;
import com.zentaza.uc.Controllers.Dialog.VariableOptionsDialog;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Calendar extends Fragment {
	/**
	 * month is the calendar the grid title shows, and the arrow buttons move it; itemmonth is a
	 * copy taken at each build.
	 */
	public java.util.Calendar month, itemmonth;// calendar instances.

	public CalendarAdapter adapter;// adapter instance
	public Handler handler;
	public ArrayList<String> items; // container for calendar items
	Context context;
	private View view;
	private Global global;
	/**
	 * True only when a non-guest user with a stored profile has sync equal to 1; it picks the sync
	 * icon and whether the sync button turns sync off or asks to turn it on.
	 */
	private boolean sync = false;
	private User myUser;
	public Runnable calendarUpdater = new Runnable() {

		@Override
		public void run() {

		}
	};

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is cast to Main here and in every navigation call, so this fragment must be
		// hosted by Main.
		context = getActivity();
		((Main) context).showTabs(false);
		// Global is created on demand so that global, used for month names and date formatting, is
		// never read before an instance exists.
		if (Global.getInstance() == null) {
			Global.createInstance(getActivity());
		}
		global = Global.getInstance();
		// Kept in a field because assignLayouts and refreshCalendar look up child views in it
		// after this method returns.
		view = LayoutInflater.from(context).inflate(R.layout.calendar, null);
		// Si no es invitado, busca si tiene configuracion de syncronizacion
		if (!Global.isGuest && User.getMyUser() != null) {
			myUser = User.getMyUser();
			if (myUser.sync == 1) {
				sync = true;
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		assignLayouts();
	}

	private void assignLayouts() {
		final LinearLayout all_events = (LinearLayout) view
				.findViewById(R.id.ll_calendar_all_events);
		LinearLayout new_activity = (LinearLayout) view
				.findViewById(R.id.ll_calendar_new_activity);
		LinearLayout ll_scheduled_activities = (LinearLayout) view.findViewById(R.id.ll_calendar_scheduled_activities);
		LinearLayout ll_sync = (LinearLayout) view
				.findViewById(R.id.ll_calendar_sync);

		// Each build resets month to today, so coming back to the fragment drops any month the
		// user had moved to.
		month = java.util.Calendar.getInstance();
		itemmonth = (java.util.Calendar) month.clone();

		items = new ArrayList<String>();

		// The cast requires getInstance to have returned a GregorianCalendar.
		adapter = new CalendarAdapter(context, (GregorianCalendar) month);

		GridView gridview = (GridView) view.findViewById(R.id.gv_calendar_gridview);
		gridview.setAdapter(adapter);

		handler = new Handler();
		handler.post(calendarUpdater);

		TextView title = (TextView) view.findViewById(R.id.tv_calendar_title);
		// MONTH is zero-based, so adding 1 gives getMonthName a value from 1 to 12; for example
		// March is 2 and becomes 3.
		title.setText(global.getMonthName(month.get(java.util.Calendar.MONTH) + 1) + " "
				+ month.get(java.util.Calendar.YEAR));

		TextView activitiesCount = (TextView) view
				.findViewById(R.id.tv_calendar_activities_count);
		// Joining with an empty string makes the count text; setText with a bare int would be read
		// as a resource id.
		activitiesCount.setText(""
				+ CalendarEvent.getAllFromNow().size());

		RelativeLayout previous = (RelativeLayout) view
				.findViewById(R.id.rl_calendar_left_arrow);
		final ImageView iv_sync = (ImageView) view.findViewById(R.id.iv_calendar_sync);
		if (sync){
			iv_sync.setImageResource(R.drawable.sync_rojo);
		}
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousMonth();
				refreshCalendar();
			}
		});

		RelativeLayout next = (RelativeLayout) view
				.findViewById(R.id.rl_calendar_right_arrow);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();

			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				((CalendarAdapter) parent.getAdapter()).setSelected(v);
				// Entries are read as year-month-day: the third part after splitting on '-' is the
				// day, with leading zeros stripped so "07" parses as 7.
				final String selectedGridDate = CalendarAdapter.dayString
						.get(position);
				String gridvalueString = selectedGridDate.split("-")[2]
						.replaceFirst("^0*", "");
				int gridvalue = Integer.parseInt(gridvalueString);
				// Early cells hold the previous month's last days and late cells the next month's
				// first days. A value like 30 at position 5 moves the grid back one month, and a
				// value like 3 at position 33 moves it forward.
				if ((gridvalue > 10) && (position < 8)) {
					setPreviousMonth();
					refreshCalendar();
				} else if ((gridvalue < 7) && (position > 28)) {
					setNextMonth();
					refreshCalendar();
				}
				((CalendarAdapter) parent.getAdapter()).setSelected(v);

				// Year, month and day come from fixed offsets 0–4, 5–7 and 8–10 of the tapped
				// string, so the lookup uses the tapped day even after the grid changed month; the
				// cast requires getAllOnDay to return an ArrayList.
				final ArrayList<CalendarEvent> eventsToday = (ArrayList<CalendarEvent>) CalendarEvent
						.getAllOnDay(Integer.parseInt(selectedGridDate.substring(0, 4)),
								Integer.parseInt(selectedGridDate.substring(5, 7)),
								Integer.parseInt(selectedGridDate.substring(8, 10)));
				if (eventsToday.size() == 0) {
					// The prompt ends with the two-digit day taken from the string, for example
					// "05 ?".
					String text = getString(R.string.popup_no_events) + " " + selectedGridDate.substring(8, 10) + " ?";
					AcceptDialog dialog = new AcceptDialog(context, text, getString(R.string.popup_no_events_button_text),
							new AcceptCallback() {
								
								// Confirming opens the new-activity screen with the tapped date
								// string passed through unchanged.
								@Override
								public void ok() {
									((Main) context).navigateToCalendarNewActivity(selectedGridDate);
								}

								@Override
								public void cancel() {
									
								}
							});

					dialog.show();
				} else {
					// Option i is built from eventsToday entry i, so the selection index below
					// maps straight back to the same event.
					List<String> options = new ArrayList<String>();
					for (CalendarEvent ev : eventsToday) {
						options.add(ev.title);
					}
					VariableOptionsDialog dialog = new VariableOptionsDialog(context, options,
							new OptionsCallback() {

								@Override
								public void select(int selection) {
									CalendarEvent ev = eventsToday.get(selection);
									// An event with no publishedAt is opened with an empty string
									// instead of a formatted date.
									if (ev.publishedAt != null) {
										((Main) context).navigateToCalendarActivity(ev, global
												.getDateFormated(ev.publishedAt));
									} else {
										((Main) context).navigateToCalendarActivity(ev, "");
									}
								}

							});

					dialog.show();
				}

			}

		});
		// Visualizar todas las actividades
		all_events.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) context).navigateToCalendarEventsList();
			}
		});
		
		// Crear nueva actividad
		new_activity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) context).navigateToCalendarNewActivity();
			}
		});
		
		// Ir a mis actividades
		ll_scheduled_activities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Main) context).navigateToCalendarEventsList();
			}
		});
		
		// Sincronizacion
		ll_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning sync off applies at once, but turning it on waits for the dialog's ok;
				// for guests only the local flag and icon change.
				if (sync) {
					sync = false;
					iv_sync.setImageResource(R.drawable.sync);
					if (!Global.isGuest){
						User.UpdateSync(0);
					}
				} else {
					AcceptDialog dialog = new AcceptDialog(context, getString(R.string.popup_sync),
							getString(R.string.popup_sync_button_ok), new AcceptCallback() {
								
								@Override
								public void ok() {
									sync = true;
									iv_sync.setImageResource(R.drawable.sync_rojo);
									if (!Global.isGuest){
										User.UpdateSync(1);
									}
								}

								@Override
								public void cancel() {
									
								}
							});
					dialog.show();
				}
			}
		});


	}

	protected void setNextMonth() {
		// From the calendar's last month it sets the first month of the next year, on day 7;
		// otherwise it adds one month.
		if (month.get(java.util.Calendar.MONTH) == month
				.getActualMaximum(java.util.Calendar.MONTH)) {
			month.set((month.get(java.util.Calendar.YEAR) + 1),
					month.getActualMinimum(java.util.Calendar.MONTH), 7);
		} else {
			month.add(java.util.Calendar.MONTH, 1);
		}

	}

	protected void setPreviousMonth() {
		// From the first month it sets the last month of the previous year, on day 7; otherwise it
		// subtracts one month.
		if (month.get(java.util.Calendar.MONTH) == month
				.getActualMinimum(java.util.Calendar.MONTH)) {
			month.set((month.get(java.util.Calendar.YEAR) - 1),
					month.getActualMaximum(java.util.Calendar.MONTH), 7);
		} else {
			month.add(java.util.Calendar.MONTH, -1);
		}

	}

	/**
	 * Call this after changing month; it rebuilds and redraws the adapter's days, then sets the
	 * title again using the same zero-based month plus 1.
	 */
	public void refreshCalendar() {
		TextView title = (TextView) view.findViewById(R.id.tv_calendar_title);

		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater);

		title.setText(global.getMonthName(month.get(java.util.Calendar.MONTH) + 1) + " "
				+ month.get(java.util.Calendar.YEAR));
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs after onActivityCreated on first display too, so the layout is set up twice
		// then, and again on every return.
		assignLayouts();

	}

}
