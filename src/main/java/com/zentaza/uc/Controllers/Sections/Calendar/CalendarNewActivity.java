/*
 * A form screen gathers a title, date, time, place, text and an optional picture for a new
 * calendar event, then saves the event and the picture through CalendarEvent and Global. One
 * DateTime, `date`, is shared by the two picker dialogs, their click listeners and schedule, while
 * the date and time labels double as markers that the user made a choice. Picking a picture
 * snapshots the form into Global, starts the gallery through the main context and closes this
 * screen. When the screen opens again in upload-image mode, assignLayouts restores the form from
 * that snapshot. Saving may also insert a copy into the device calendar provider.
 */
package com.zentaza.uc.Controllers.Sections.Calendar;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentaza.uc.Callbacks.ImageCallback;
import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class CalendarNewActivity extends Activity {
	/**
	 * Intent extra keys: a boolean marking a return from picture picking, the preselected day
	 * string, and the cropped Bitmap read in assignLayouts.
	 */
	public static final String UPLOAD_IMAGE_MODE = "upload_image_mode";
	public static final String DEFAULT_DAY = "dia_predefinido";
    public static final String CROP_PIC_EXTRA = "croppic";
	
    //info
	EditText et_title;
	TextView tv_date, tv_time;
	EditText et_place;
	TextView tv_text;

	//Image
	TextView tv_image;
	ImageView iv_image;

    //Calendar
	DatePickerDialog dateDialog;
	TimePickerDialog timeDialog;
	/**
	 * Working date-time edited by both pickers and read by schedule; assignLayouts makes sure it
	 * is non-null before any listener can run.
	 */
	DateTime date;

    //Event Info
	String title;
	String place;
	/**
	 * Stays null unless a picture arrives through the crop extra or the picker callback.
	 */
	Bitmap image;
	String text;
	
	String time;

    //Aux
	Global global;
    ActionBar bar;
    
    private boolean upload_image_mode = false;
    String preselectedDay = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	

		setContentView(R.layout.calendar_new_activity);

		// The Global singleton is created here with this activity when absent, before any call
		// below reads it.
		if(Global.getInstance() == null) 
			Global.createInstance(this);
		global = Global.getInstance();

        bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        bar.setIcon(R.drawable.navigate_left);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setTitle(getString(R.string.action_bar_calendar_new_activity));
        bar.setHomeButtonEnabled(true);
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        
        // getExtras() returns null for an intent without extras, so the empty catch keeps the
        // default false here and null below.
        try{
        	upload_image_mode = getIntent().getExtras().getBoolean(UPLOAD_IMAGE_MODE);
        } catch (Exception e) {}

        try{
        	preselectedDay = getIntent().getExtras().getString(DEFAULT_DAY);
        } catch (Exception e) {}
        
		// Must come after both extras are read, since assignLayouts branches on them.
		assignLayouts();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.new_activity, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
	    // Home goes back, and scheduling happens only after validate passes; both handled cases
	    // still finish with super's result.
	    switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
	    case R.id.schedule:
	    	if(validate())
	    		schedule();
	        break;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	
	    return super.onOptionsItemSelected(item);
	}

    @SuppressLint("NewApi")
    private void assignLayouts() {
    	//new layouts
    	et_title = (EditText) findViewById(R.id.et_calendar_new_activity_title);
		tv_date = (TextView) findViewById(R.id.tv_calendar_edit_activity_date);
		tv_time = (TextView) findViewById(R.id.tv_calendar_new_activity_time);
		et_place = (EditText) findViewById(R.id.et_calendar_new_activity_place);
		tv_text = (TextView) findViewById(R.id.tv_calendar_new_activity_text);
		tv_image = (TextView) findViewById(R.id.tv_calendar_new_activity_image);
		iv_image = (ImageView) findViewById(R.id.iv_calendar_new_activity_image);
		
		LinearLayout ll_date = (LinearLayout) findViewById(R.id.ll_calendar_new_activity_date);
		LinearLayout ll_time = (LinearLayout) findViewById(R.id.ll_calendar_new_activity_time);
		LinearLayout ll_image = (LinearLayout) findViewById(R.id.ll_calendar_new_activity_image);
		
		// Returning from the gallery, the form is refilled from the snapshot Global kept before
		// this screen closed.
		if(upload_image_mode) {
			CalendarEvent calendarEvent = global.getCalendarEventInfo();
			
			title = et_title.getText().toString();
			place = et_place.getText().toString();
			text = tv_text.getText().toString();
			
			// The time flag travels separately because a stored date string alone does not tell
			// whether the user picked a time.
			boolean _timeSetted = global.getCalendarEventIsTimeSetted();
			
			if(calendarEvent.title != null)
				et_title.setText(calendarEvent.title);
			
			if(calendarEvent.date != null) {
				date = global.getDate(calendarEvent.date);
				
				// The label joins day, separator, month name and separator, then year, using the
				// same string resource for both separators.
				String _date = date.getDayOfMonth() + " " + getString(R.string.sidebar_day_of_month) + " " + 
						 	   global.getMonthName(date.getMonthOfYear()) +  " " + getString(R.string.sidebar_day_of_month) + " " +
						 	   date.getYear();
				
				tv_date.setText(_date);
			}
			
			if(_timeSetted) {
				date = global.getDate(calendarEvent.date);
				String _time = global.getTimeWithZero(date.getHourOfDay()) + ":" + global.getTimeWithZero(date.getMinuteOfHour()) + " hrs";
				tv_time.setText(_time);
				
				et_title.setText(calendarEvent.title);
			}
			
			if(calendarEvent.address != null)
				et_place.setText(calendarEvent.address);
			
			if(calendarEvent.text != null)
				tv_text.setText(calendarEvent.text);
			
			// Cropped picture passed back as a Parcelable Bitmap; it can be null.
			image = getIntent().getExtras().getParcelable(CROP_PIC_EXTRA);
			iv_image.setImageBitmap(image);
			
			// 50 dp converted to pixels, so on a density of 2.0 the thumbnail is 100 by 100 px;
			// the margins of 5 are raw pixels.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
	        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	        layoutParams.setMargins(5, 0, 5, 0);
	        iv_image.setLayoutParams(layoutParams);
			
			// A gallery left without a pick comes back here with no picture.
			if (image != null)
				tv_image.setText(getString(R.string.calendar_new_activity_item5_image_selected));
		}
		
		// With nothing restored, the form starts at the current moment; a preselected day then
		// replaces only year, month and day and keeps the current time of day.
		if (date == null)
			date = new DateTime();

		// preselectedDay is expected as "yyyy-MM-dd..."
		if(preselectedDay != null) {
			// Characters 0 to 3 hold the year, 5 to 6 the month and 8 to 9 the day, skipping the
			// separators at 4 and 7; a shorter or non-numeric string throws here.
			int year = Integer.parseInt(preselectedDay.substring(0, 4));
			date = date.withYear(year);

			int month = Integer.parseInt(preselectedDay.substring(5, 7));
			date = date.withMonthOfYear(month);
			
			int day = Integer.parseInt(preselectedDay.substring(8,10));
			date = date.withDayOfMonth(day);
			
			String _date = date.getDayOfMonth() + " " + getString(R.string.sidebar_day_of_month) + " " + 
					 	   global.getMonthName(date.getMonthOfYear()) +  " " + getString(R.string.sidebar_day_of_month) + " " +
					 	   date.getYear();
			
			tv_date.setText(_date);
		}
				
		// DatePicker months are zero-based, hence the +1 when writing into the one-based DateTime.
		// The initial values from global.utilCalendar are replaced by updateDate before every
		// show.
		dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
	    	  @Override
	    	  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    		  	String _date = dayOfMonth + " " + getString(R.string.sidebar_day_of_month) + " " + 
	    		  				   global.getMonthName(monthOfYear + 1) + " " + getString(R.string.sidebar_day_of_month) + " " +
	    		  				   year;
	    		  	
	    		  	tv_date.setText(_date);
	    		  	
	    		  	// Only the date fields change, so an hour and minute already chosen survive a
	    		  	// later date pick.
	    		  	date = date.withYear(year);
	    		  	date = date.withMonthOfYear(monthOfYear + 1);
	    		  	date = date.withDayOfMonth(dayOfMonth);
		      }
		  }, global.utilCalendar.get(Calendar.YEAR), global.utilCalendar.get(Calendar.MONTH), global.utilCalendar.get(Calendar.DAY_OF_MONTH));
		
	    // The final true selects the 24-hour picker, matching the 24-hour label format.
	    timeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
	
	    	  @Override
	    	  public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
	    		  String _time = global.getTimeWithZero(selectedHour) + ":" + global.getTimeWithZero(selectedMinute) + " hrs";
				  tv_time.setText(_time);
		    	  	
		    	  // Only hour and minute change, so the date part set by the other picker is kept.
		    	  date = date.withHourOfDay(selectedHour);
		    	  date = date.withMinuteOfHour(selectedMinute);
	    	  }
	    }, global.utilCalendar.get(Calendar.HOUR_OF_DAY), global.utilCalendar.get(Calendar.MINUTE), true);
	    
	    ll_date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-syncs the dialog to the current `date` on each open, converting the one-based
				// month back to zero-based.
				dateDialog.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
				dateDialog.show();
			}
		});
	    
	    ll_time.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		timeDialog.updateTime(date.getHourOfDay(), date.getMinuteOfHour());
	    		timeDialog.show();
	    	}
	    });
	    
	    ll_image.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Only the Bitmap variant does anything; it stores the picture and marks the label
				// as selected.
				ImageCallback callback = new ImageCallback() {
					@Override
					public void success(Bitmap image) {
						CalendarNewActivity.this.image = image;
						
						iv_image.setImageBitmap(CalendarNewActivity.this.image);
						tv_image.setText(getString(R.string.calendar_new_activity_item5_image_selected));
					}
					
					@Override
					public void success(String imageUrl) { }
					
					@Override
					public void fail() { }
				};
				
				// Snapshot of the form in which only non-empty values are set; empty ones stay
				// null, which the restore branch tests for.
				CalendarEvent event = new CalendarEvent();
				
		    	title = et_title.getText().toString();
		    	place = et_place.getText().toString();
		    	text = tv_text.getText().toString();
		    	
		    	boolean timeIsSetted = false;
				
				if(!title.isEmpty())
					event.title = title;
				
				// `date` is never null here, so a non-empty label is the only sign that the user
				// picked a date.
				if(!tv_date.getText().toString().isEmpty())
					event.date = Global.getDateStringOnUTC(date);
				
				// The chosen hour and minute already ride inside event.date; this flag only
				// records that they were chosen.
				if(!tv_time.getText().toString().isEmpty())
					timeIsSetted = true;
				
				if(!place.isEmpty())
					event.address = place;
				
				if(!text.isEmpty())
					event.text = text;
				
				// Snapshot and callback are stored before the gallery starts so that the next
				// instance of this screen can restore them.
				global.setCalendarEventInfo(event, callback, timeIsSetted);
				global.getMainContext().chooseImageFromGallery(callback, Main.UPLOAD_IMAGE_FROM_CALENDAR, true);
				
				// This instance closes right after launching the picker; only the snapshot in
				// Global carries the form forward.
				CalendarNewActivity.this.onBackPressed();
			}
		});
    }
    
	/**
	 * Checks title, then date, then time, showing the message for the first one missing. Date and
	 * time are judged by their labels, not by `date`.
	 */
	private boolean validate() {
		boolean validated = false;
		
		title = et_title.getText().toString();
    	place = et_place.getText().toString();
    	text = tv_text.getText().toString();
		
		if(title.isEmpty()) {
			global.showMessage(this, R.string.calendar_new_activity_error_no_title);
			return false;
		} else if(tv_date.getText().toString().isEmpty()) {
			global.showMessage(this, R.string.calendar_new_activity_error_no_date);
			return false;
		} else if(tv_time.getText().toString().isEmpty()) {
			global.showMessage(this, R.string.calendar_new_activity_error_no_time);
			return false;
		} else
			validated = true;
		
		return validated;
	}
    
    private void schedule() {    	
    	// Local id built from the title, "-" and the current timestamp, so two events with the
    	// same title still get different ids.
    	String localId = title + "-" + new DateTime().toString();
    	
    	// The chosen date goes through Global.getDateStringOnUTC, the same conversion used for the
    	// picture snapshot.
    	CalendarEvent event = new CalendarEvent(localId, 
    								    		"#808080", 
    								    		Global.getDateStringOnUTC(date),
    								    		title, 
    								    		global.getDate(), 
    								    		text, 
    								    		place,
    								    		"",
    								    		true);
    	// The picture is saved under the event's activityId after the event itself; image is null
    	// when none was picked.
    	event.saveCalendarEvent();
    	global.saveImageInFiles(image, event.activityId);
    	
		// show() does not block, so the device-calendar insert below runs while the dialog is
		// visible; pressing OK closes the screen.
		MessageDialog dialog = new MessageDialog(this,
											getString(R.string.calendar_new_activity_success_message), 
											new MessageCallback() {
												@Override
												public void ok() {
													CalendarNewActivity.this.onBackPressed();
												}
											});
		dialog.show();
		
		// Only guests and synced users get the event in the device calendar
		if(Global.isGuest || User.getMyUser().sync != 1) {
			if(!Global.isGuest)
				return;
		}
		
		// The device time zone is used, the month is shifted to zero-based, and seconds and
		// milliseconds keep their values from the current moment.
		Calendar cal = Calendar.getInstance();
		cal.set(date.getYear(), 
				date.getMonthOfYear() - 1, 
				date.getDayOfMonth(), 
				date.getHourOfDay(), 
				date.getMinuteOfHour());
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DESCRIPTION, text);
		values.put(CalendarContract.Events.EVENT_LOCATION, place);

		long startTime = cal.getTimeInMillis(); 
		values.put(CalendarContract.Events.DTSTART, startTime);
		// The end time is three hours after the start, so a start of 18:00 gives an end of 21:00.
		cal.add(Calendar.HOUR, 3);
		long endTime = cal.getTimeInMillis();
		values.put(CalendarContract.Events.DTEND, endTime);
		values.put(CalendarContract.Events.ALL_DAY, 0); 
	    values.put(CalendarContract.Events.HAS_ALARM, 1);
	    // Same zone id that Calendar.getInstance used when computing the millisecond times above.
	    String timeZone = TimeZone.getDefault().getID();
	    values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
	    
	    Uri baseUri;
	    // Provider authority chosen by SDK level; the insert returns the Uri of the new row.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	        baseUri = Uri.parse("content://com.android.calendar/events");
	    } else {
	        baseUri = Uri.parse("content://calendar/events");
	    }
	    Uri uri = this.getContentResolver().insert(baseUri, values);
	    
	    Cursor eventCursor = getContentResolver().query(uri, 
	                                               new String[]{CalendarContract.Events.DTSTART, 
	                                                            CalendarContract.Events.DTEND}, 
	                                               null,
	                                               null,
	                                               null);
	    if (eventCursor != null)
	        eventCursor.close();
    }
}
