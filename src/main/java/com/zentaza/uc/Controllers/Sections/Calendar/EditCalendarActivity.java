/*
 * Lets the user edit a stored calendar event. onCreate loads the event by the id in the intent
 * extras and strips HTML from its text. assignLayouts then fills the title, place, text, date,
 * time and image views and wires the date, time and image pickers. The pickers update the shared
 * date, image and imageUrl fields. The save menu item runs validate and then saveEvent, which
 * copies the form back into the event, stores any new bitmap under the event's activityId and
 * saves the event.
 */
package com.zentaza.uc.Controllers.Sections.Calendar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentaza.uc.Callbacks.ImageCallback;
import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Others.GalleryUtil;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Calendar;

public class EditCalendarActivity extends Activity {
	ActionBar bar;
	public static final String UPLOAD_IMAGE_MODE = "upload_image_mode";
	/**
	 * Intent extra key holding the id that onCreate passes to CalendarEvent.getSingleEvent.
	 */
	public static final String EDIT_EVENT_ID = "event_id";
	public static final String DEFAULT_DAY = "dia_predefinido";
	public static final String CROP_PIC_EXTRA = "croppic";
	Global global;
	CalendarEvent event;

	ImageView iv_image;
	TextView tv_date;
	TextView tv_time;
	TextView tv_text;

	EditText et_title;
	EditText et_place;
	TextView tv_image;

	/**
	 * The edited date and time: set from the event in assignLayouts, changed by the two picker
	 * listeners, and written back as a UTC string by saveEvent.
	 */
	DateTime date;
	String time;
	String title;
	String place;
	String text;

	/**
	 * File path of an image picked from the gallery; saveEvent replaces event.imageUrl with it
	 * only when it is set.
	 */
	String imageUrl;
	/**
	 * Picked bitmap, which saveEvent stores in files under the event's activityId.
	 */
	Bitmap image;

	DatePickerDialog dateDialog;
	TimePickerDialog timeDialog;
	private boolean upload_image_mode = false;
	String preselectedDay = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.calendar_edit_activity);
		// assignLayouts and the listeners all call through global, so the singleton is created
		// here when it is absent.
		if (Global.getInstance() == null)
			Global.createInstance(this);
		global = Global.getInstance();

		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(getString(R.string.action_bar_calendar_edit_activity));
		bar.setHomeButtonEnabled(true);
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.white)));

		String eventId = getIntent().getExtras().getString(EDIT_EVENT_ID);
		event = CalendarEvent.getSingleEvent(eventId);
		// The text is cleaned before assignLayouts puts it into tv_text, so a save writes the
		// cleaned text back to the event.
		event.text = sanitizeDescription();

		try {
			this.upload_image_mode = getIntent().getExtras().getBoolean(
					UPLOAD_IMAGE_MODE);
		} catch (Exception e) {

		}

		try {
			this.preselectedDay = getIntent().getExtras()
					.getString(DEFAULT_DAY);
		} catch (Exception e) {

		}

		assignLayouts();
	}

	// Strips links and HTML tags from the event text and replaces numeric character references
	private String sanitizeDescription() {
		// (?s) lets the dot match line breaks, so a link or tag spread over several lines is still
		// removed. Links go together with their text; any other tag goes but its text stays.
		String delA = "(?s)<a.*?</a>";
		String delHTMLTag = "(?s)<.*?>";

		String desc = event.text.replaceAll(delA, "");
		desc = desc.replaceAll(delHTMLTag, "");

		// A piece before a ";" that ends in "&#x" and hex digits is a character reference. For
		// example, "caf&#xE9;!" splits into "caf&#xE9" and "!", "E9" parses to 0xE9, and "caf"
		// plus 'é' plus "!" is kept. Any other piece keeps its ";".
		if (desc.indexOf("&#") != -1) {
			String decoded = "";
			// The limit -1 keeps empty trailing pieces, so the text after the last ';' is appended
			// unchanged below and no ';' is added at the end.
			String[] words = desc.split(";", -1);
			for (int i = 0; i < words.length - 1; i++) {
				boolean error = false;
				int at = words[i].lastIndexOf("&#x");
				String hex = at == -1 ? "" : words[i].substring(at + 3);

				int codePoint = 0;
				try {
					// A piece without "&#x" gives an empty hex string, which fails to parse, so
					// the piece keeps its ';'. A decimal reference such as "caf&#233;" takes this
					// path and is then dropped by the pattern below, leaving "caf".
					codePoint = Integer.parseInt(hex, 16);
				} catch (Exception e) {
					error = true;
				}

				if (!error)
					decoded += words[i].substring(0, at)
							+ Character.toString((char) codePoint);
				else
					decoded += words[i] + ";";
			}
			decoded += words[words.length - 1];

			// Any named entity such as "&amp;" that is still left is removed entirely.
			decoded = decoded.replaceAll("&#?\\w+;", "");
			desc = decoded;
		}

		return desc;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_calendar_event, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			// When validate fails, saveEvent only shows a message, so the screen stays open.
			saveEvent();
			break;

		case android.R.id.home:
			onBackPressed();
			break;
		}

		// Both handled items still fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void assignLayouts() {
		et_title = (EditText) findViewById(R.id.et_calendar_edit_activity_title);
		tv_date = (TextView) findViewById(R.id.tv_calendar_edit_activity_date);
		tv_time = (TextView) findViewById(R.id.tv_calendar_edit_activity_time);
		et_place = (EditText) findViewById(R.id.et_calendar_edit_activity_place);
		tv_text = (TextView) findViewById(R.id.tv_calendar_edit_activity_text);
		tv_image = (TextView) findViewById(R.id.tv_calendar_edit_activity_image);
		iv_image = (ImageView) findViewById(R.id.iv_calendar_edit_activity_image);

		LinearLayout ll_date = (LinearLayout) findViewById(R.id.ll_calendar_new_activity_date);
		LinearLayout ll_time = (LinearLayout) findViewById(R.id.ll_calendar_new_activity_time);
		LinearLayout ll_image = (LinearLayout) findViewById(R.id.ll_calendar_new_activity_image);

		if (event != null) {
			et_title.setText(event.title);
			et_place.setText(event.address);
			tv_text.setText(event.text);

			// A non-local event's date is shown in UTC, so its hour and minute are the UTC ones.
			// saveEvent writes the date back as a UTC string in either case.
			date = global.getDate(event.date);
			if (!event.local)
				date = date.toDateTime(DateTimeZone.UTC);
			String currentTime = global.getTimeWithZero(date.getHourOfDay())
					+ ":" + global.getTimeWithZero(date.getMinuteOfHour())
					+ " hrs";
			// Built from the day, the sidebar_day_of_month string, the month name from Global,
			// that string again and the year; the date picker listener builds the same text.
			String currentDate = date.dayOfMonth().get() + " "
					+ getString(R.string.sidebar_day_of_month) + " "
					+ global.getMonthName(date.monthOfYear().get()) + " "
					+ getString(R.string.sidebar_day_of_month) + " "
					+ date.year().get();
			tv_date.setText(currentDate);
			tv_time.setText(currentTime);
			
			try {
				// A bitmap saved in files under the activityId takes precedence over the remote
				// imageUrl. Picasso shows the grey colour while loading or on error, and any
				// exception here also leaves the grey colour.
				Bitmap bitmap = global.getImageFromFiles(event.activityId);
				if (bitmap != null) {
					iv_image.setImageBitmap(bitmap);
				} else {
					Picasso.with(global.getMainContext().getApplication())
							.load(event.imageUrl)
							.placeholder(R.color.grey_no_image)
							.error(R.color.grey_no_image).into(iv_image);
				}
			} catch (Exception e) {
				iv_image.setImageResource(R.color.grey_no_image);
			}

			int sizeInDP = 50;
			int sizeInPx;
			// 50 dp is converted to pixels for this screen, for example 100 px at a density of 2.
			// The margins below are raw pixels.
			sizeInPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, sizeInDP, getResources()
							.getDisplayMetrics());

			LayoutParams params = new LayoutParams(sizeInPx, sizeInPx);
			params.gravity = Gravity.CENTER;
			params.setMargins(5, 0, 5, 0);
			iv_image.setLayoutParams(params);

		}

		dateDialog = new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// The picker's month runs from 0 to 11, hence month + 1 for the month name and for
				// Joda, which counts months from 1 to 12.
				String currentDate = day + " "
						+ getString(R.string.sidebar_day_of_month) + " "
						+ global.getMonthName(month + 1) + " "
						+ getString(R.string.sidebar_day_of_month) + " " + year;

				tv_date.setText(currentDate);
				// Year, then month, then day. Joda lowers a day that the new month lacks, so the
				// 31st moved to February becomes the 28th or 29th. withDayOfMonth then sets the
				// picked day, so no step lands on an invalid date.
				date = date.withYear(year);
				date = date.withMonthOfYear(month + 1);
				date = date.withDayOfMonth(day);
			}
		}, global.utilCalendar.get(Calendar.YEAR), global.utilCalendar
				.get(Calendar.MONTH), global.utilCalendar
				.get(Calendar.DAY_OF_MONTH));

		// The dialog opens in 24-hour mode. The listener formats hour and minute with
		// getTimeWithZero and copies both into date.
		timeDialog = new TimePickerDialog(this, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
				String currentTime = global.getTimeWithZero(hour) + ":"
						+ global.getTimeWithZero(minutes) + " hrs";
				tv_time.setText(currentTime);
				date = date.withHourOfDay(hour);
				date = date.withMinuteOfHour(minutes);
			}
		}, global.utilCalendar.get(Calendar.HOUR_OF_DAY), global.utilCalendar
				.get(Calendar.MINUTE), true);

		ll_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialogs were built from global.utilCalendar. They are reset to the edited
				// date each time before they are shown.
				dateDialog.updateDate(date.getYear(),
						date.getMonthOfYear() - 1, date.getDayOfMonth());
				// getMonthOfYear() - 1 converts Joda's 1-based month back to the picker's 0-based
				// month.
				dateDialog.show();
			}
		});

		ll_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				timeDialog.updateTime(date.getHourOfDay(),
						date.getMinuteOfHour());
				timeDialog.show();
			}
		});

		ll_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The callback is stored in GalleryUtil.imageCallback and also passed to Main.
				// Each of its three methods clears that static reference when it runs.
				ImageCallback imageCallback = new ImageCallback() {

					@Override
					public void success(String fileLoc) {
						imageUrl = fileLoc;
						Options bmOptions = new Options();
						Bitmap bitmap = BitmapFactory.decodeFile(fileLoc,
								bmOptions);

						// Scales to a third of the screen width and keeps the aspect ratio.
						// Multiplying before dividing keeps integer precision: a 1080-wide screen
						// and a 2000x1500 bitmap give 360x270.
						int newWidth = global.screenWidth / 3;
						int newHeight = bitmap.getHeight() * newWidth / bitmap.getWidth();

						bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
						image = bitmap;

						tv_image.setText(getString(R.string.calendar_new_activity_item5_image_selected));

						int sizeInDP = 50;
						int sizeInPx = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, sizeInDP,
								getResources().getDisplayMetrics());

						LayoutParams params = new LayoutParams(sizeInPx,
								sizeInPx);
						params.gravity = Gravity.CENTER;
						params.setMargins(5, 0, 5, 0);

						iv_image.setLayoutParams(params);
						iv_image.setImageBitmap(image);
						GalleryUtil.imageCallback = null;
					}

					@Override
					public void success(Bitmap bitmap) {
						// This path sets no imageUrl and keeps the current layout params, so on
						// save only the bitmap is stored.
						image = bitmap;
						iv_image.setImageBitmap(image);
						tv_image.setText(getString(R.string.calendar_new_activity_item5_image_selected));
						GalleryUtil.imageCallback = null;
					}

					@Override
					public void fail() {
						GalleryUtil.imageCallback = null;
					}
				};

				GalleryUtil.imageCallback = imageCallback;
				global.getMainContext().chooseImageFromGallery(imageCallback,
						Main.UPLOAD_IMAGE_FROM_CALENDAR, false);
			}
		});
	}

	private boolean validate() {
		// The checks run in order and only the first failure is shown, so an empty title hides a
		// missing date or time.
		boolean valid = false;
		title = et_title.getText().toString();
		place = et_place.getText().toString();
		text = tv_text.getText().toString();

		if (title.isEmpty())
			global.showMessage(EditCalendarActivity.this,
					R.string.calendar_new_activity_error_no_title);
		else if (tv_date.getText().toString().isEmpty())
			global.showMessage(EditCalendarActivity.this,
					R.string.calendar_new_activity_error_no_date);
		else if (tv_time.getText().toString().isEmpty())
			global.showMessage(EditCalendarActivity.this,
					R.string.calendar_new_activity_error_no_time);
		else
			valid = true;

		return valid;
	}

	private void saveEvent() {
		if (validate()) {
			title = et_title.getText().toString();
			place = et_place.getText().toString();
			text = tv_text.getText().toString();

			event.title = title;
			event.address = place;
			event.text = text;
			if (imageUrl != null)
				event.imageUrl = imageUrl;
			if (image != null) {
				// This is the same key that assignLayouts reads first, so the new image appears
				// the next time this event is edited.
				global.saveImageInFiles(image, event.activityId);
			}
			event.date = Global.getDateStringOnUTC(date);
			event.save();

			MessageDialog dialog = new MessageDialog(this,
					getString(R.string.calendar_edit_activity_success_message),
					new MessageCallback() {
						@Override
						public void ok() {
							// The screen closes only after the user confirms the success message.
							onBackPressed();
						}
					});

			dialog.show();
		}
	}
}
