/*
 * Shows one calendar event's details in portrait. onCreate reads the event id from the intent
 * extras, loads the event and fills the views. onResume loads it again and refills them, so
 * changes made on the edit screen are shown. The menu goes back, opens EditCalendarActivity with
 * the event's activityId, or deletes the event after confirmation. Deleting removes the local
 * event, asks the server to delete the schedule, and then leaves the screen. The event text
 * becomes HTML with tappable links.
 */
package com.zentaza.uc.Controllers.Sections.Calendar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.AcceptCallback;
import com.zentaza.uc.Controllers.Dialog.AcceptDialog;
import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CalendarActivity extends Activity {

	ActionBar bar;
	private CalendarEvent myEvent;
	private String id;
	private String publishedAt;
	private Global global;
	private Spanned htmlText = new SpannedString("");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.calendar_activity);
		if (Global.getInstance() == null) {
			Global.createInstance(CalendarActivity.this);
		}
		global = Global.getInstance();

		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras; data_id selects the event loaded in onCreate and onResume
		// and the one deleted.
		id = bundle.getString("data_id");
		publishedAt = bundle.getString("data_published_at");

		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(getString(R.string.action_bar_activity));
		bar.setHomeButtonEnabled(true);
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.white)));

		// Later code reads fields of myEvent directly, so getSingleEvent must find an event for
		// this id.
		myEvent = CalendarEvent.getSingleEvent(id);
		assignLayouts();

	}

	private void assignLayouts() {
		ImageView iv_circle = (ImageView) findViewById(R.id.iv_calendar_activity_item_circle);
		TextView tv_date = (TextView) findViewById(R.id.tv_calendar_activity_item_date);
		TextView tv_title = (TextView) findViewById(R.id.tv_calendar_activity_item_title);
		final TextView tv_text = (TextView) findViewById(R.id.tv_calendar_activity_item_text);
		ImageView iv_calendar_activity_item_image = (ImageView) findViewById(R.id.iv_calendar_activity_item_image);
		TextView tv_grid_text = (TextView) findViewById(R.id.tv_calendar_activity_item_grid_text);
		TextView tv_grid_timetable = (TextView) findViewById(R.id.tv_calendar_activity_item_grid_timetable);
		TextView tv_grid_place = (TextView) findViewById(R.id.tv_calendar_activity_item_grid_place);

		// This header date is only written when the layout contains it, and it always converts to
		// UTC, unlike the grid date below.
		if (tv_date != null) {
			DateTime date = global.getDate(myEvent.date);
			date = date.toDateTime(DateTimeZone.UTC);
			String dateString = date.getDayOfMonth() + " "
					+ getString(R.string.sidebar_day_of_month) + " "
					+ global.getMonthName(date.getMonthOfYear()) + " "
					+ date.getYear();
			tv_date.setText(dateString);
		}

		if (myEvent.title != null) {
			tv_title.setText(myEvent.title);
		}

		// Local events keep the zone getDate gives them, and others are shown in UTC; the date
		// line and the time line both use this value.
		DateTime date = global.getDate(myEvent.date);
		if (!myEvent.local) {
			date = date.toDateTime(DateTimeZone.UTC);
		}
		tv_grid_text.setText(date.getDayOfMonth() + " "
				+ getString(R.string.sidebar_day_of_month) + " "
				+ global.getMonthName(date.getMonthOfYear()) + " "
				+ date.getYear());
		// Hour and minute are passed through getTimeWithZero and joined as hour:minute followed by
		// " hrs".
		tv_grid_timetable.setText(global.getTimeWithZero(date.getHourOfDay())
				+ ":" + global.getTimeWithZero(date.getMinuteOfHour()) + " hrs");
		tv_grid_place.setText(myEvent.address);

		try {
			// An image stored under the event id takes priority. Without one, Picasso loads
			// imageUrl with grey as placeholder and error image, and any exception here also
			// leaves the grey colour.
			Bitmap bitmap = global.getImageFromFiles(id);
			if (bitmap != null) {
				iv_calendar_activity_item_image.setImageBitmap(bitmap);
			} else {
				Picasso.with(global.getMainContext().getApplication())
						.load(myEvent.imageUrl)
						.placeholder(R.color.grey_no_image)
						.error(R.color.grey_no_image)
						.into(iv_calendar_activity_item_image);
			}
		} catch (Exception e) {
			iv_calendar_activity_item_image
					.setImageResource(R.color.grey_no_image);
		}
		
		//Text with HTML
		Thread thread = new Thread(new Runnable() {

			public void run() {
				// Links in the event text are wrapped in tags so Html.fromHtml produces link
				// spans, which LinkMovementMethod below makes tappable.
				String textWithLinks = StringUtils
						.addTagToTextLinks(myEvent.text);
				
				htmlText = Html.fromHtml(textWithLinks);
				CalendarActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						tv_text.setText(htmlText);
						tv_text.setMovementMethod(LinkMovementMethod.getInstance());
					}
				});
			}
		});
		// Calling run executes the runnable on the current thread, so the text is set before
		// assignLayouts returns.
		thread.run();

		
		iv_circle.setImageResource(R.drawable.circle_faculty1);
		// The cast requires circle_faculty1 to be a GradientDrawable, and parseColor requires
		// color to be a colour string such as "#FF0000", or it throws.
		GradientDrawable bgShape = (GradientDrawable) iv_circle.getDrawable();
		bgShape.setColor(Color.parseColor(myEvent.color));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calendar_event, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items break and still return super's result instead of true.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.delete:
			delete();
			break;
		case R.id.edit:
			editEvent();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	private void editEvent() {
		Intent i = new Intent(CalendarActivity.this,
				EditCalendarActivity.class);
		Bundle b = new Bundle();
		// The edit screen receives activityId rather than the data_id extra this screen was opened
		// with.
		b.putString(EditCalendarActivity.EDIT_EVENT_ID, myEvent.activityId);
		i.putExtras(b);
		startActivity(i);

	}

	private void delete() {
		AcceptDialog dialog = new AcceptDialog(this, getString(R.string.popup_unschedule_activity), getString(R.string.popup_unschedule_activity_button_ok),
				new AcceptCallback() {
			
			@Override
			public void ok() {
				final LoadingDialog loading = new LoadingDialog(CalendarActivity.this);
				loading.show();
				// The local event is removed before the server call, and both success and failure
				// close the loading dialog and go back, so the local removal stays either way.
				CalendarEvent event = CalendarEvent.getSingleEvent(id);
				event.delete();
				global.client.deleteSchedule(global.getToken(), id,
						new ResponseCallback() {

							@Override
							public void success(Response response) {
								loading.dismiss();
								onBackPressed();
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								loading.dismiss();
								onBackPressed();								
							}
						});
				
			}
			
			@Override
			public void cancel() {
				
			}
		});
		
		dialog.show();
		
	
	}
	@Override
	protected void onResume() {
		// Loading again before filling the views shows any changes saved on the edit screen.
		myEvent = CalendarEvent.getSingleEvent(id);
		assignLayouts();
		super.onResume();
	}
}
