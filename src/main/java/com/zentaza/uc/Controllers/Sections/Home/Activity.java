/*
 * Shows one stored activity, looked up by the id in the launching intent's extras, and lets the
 * user like it, add it to or remove it from their schedule, open its comments and share it.
 * assignLayouts fills every view from the local model and attaches the button listeners. The like
 * and schedule listeners change the screen and model first, then call the server through the
 * client held by Global, and undo part of the change when the server fails. Sharing and viewing
 * are reported to the backend on a background thread. The fields myActivity, isScheduled and
 * htmlText are shared between the lifecycle methods, the listeners and the options menu.
 */
package com.zentaza.uc.Controllers.Sections.Home;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.AcceptCallback;
import com.zentaza.uc.Controllers.Dialog.AcceptDialog;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Activity extends android.app.Activity {

    /**
     * Loaded once in onCreate; the like listener swaps the icon between these two, with likeOn
     * meaning the user has liked the activity.
     */
    private Drawable likeOff, likeOn;
    private Global global;
    /**
     * Configured in onCreate with a left-arrow icon and the home button enabled, so a tap on it
     * reaches onOptionsItemSelected as android.R.id.home.
     */
    ActionBar bar;
    /**
     * Local model row for id, read again in onCreate and onResume. assignLayouts and share
     * dereference it without a null check, so the row must already exist locally when this screen
     * opens.
     */
    private com.zentaza.uc.Model.Activity myActivity;
    /**
     * Copied from the intent extras. id keys the local lookup, every server call and the comments
     * screen; imageUrl is handed to Picasso.
     */
    private String id, imageUrl, publishedAt;
    /**
     * True when a saved CalendarEvent exists for this activity. It decides whether the schedule
     * button offers to schedule or to unschedule.
     */
    private boolean isScheduled = false;
    private Activity activity;
    /**
     * Starts as an empty span so that share can call toString on it before the description has
     * been parsed.
     */
    private Spanned htmlText = new SpannedString("");

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        activity = this;
        // Locks the screen to portrait, so a rotation does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity);

        // Creación de singleton
        if(Global.getInstance() == null)
            Global.createInstance(this);
        // Global is created on demand here because later steps need its client, token and date
        // helpers.
        global = Global.getInstance();

        // getExtras returns null when the intent has no extras, so the launching intent must
        // always supply the three publication keys.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString(Publication.DATA_ID);
        publishedAt = bundle.getString(Publication.DATA_PUBLISHED_AT);
        imageUrl = bundle.getString(Publication.DATA_IMAGE_URL);

        // Action bar
        bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        bar.setIcon(R.drawable.navigate_left);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setTitle(getString(R.string.action_bar_activity));
        bar.setHomeButtonEnabled(true);
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        Resources r = getResources();
        // like_rojo is the liked state; like is the default state.
        likeOn = r.getDrawable(R.drawable.like_rojo);
        likeOff = r.getDrawable(R.drawable.like);

        // Revisar si ya existe y/o esta guardada
        myActivity = com.zentaza.uc.Model.Activity.getSingleActivity(id);

        // Asignación de layouts
        assignLayouts();

        // Mandar analytics al backend
        notifyEvent("view");
    }

    private void getEvent() {
        String[] projection = new String[] { "calendar_id", "title", "description", "dtstart", "dtend", "eventLocation" };
        Uri calendarsUri;
        // Chooses the calendar provider authority by SDK level: FROYO and later use
        // com.android.calendar, and older releases use the calendar authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            calendarsUri = Uri.parse("content://com.android.calendar/events");
        } else {
            calendarsUri = Uri.parse("content://calendar/events");
        }
        Cursor calendarCursor = this.getContentResolver().query(calendarsUri, projection, null, null, null);
        // The cursor is moved to row 0 before the loop, so each pass reads the current row and
        // then advances; the loop runs getCount times.
        calendarCursor.moveToFirst();
        String[] calendarIds = new String[calendarCursor.getCount()];
        for (int i = 0; i < calendarIds.length; i++) {
            String calendarId = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_id"));
            calendarCursor.moveToNext();
        }
    }

    /**
     * Finds every view, writes the model's values into it, attaches the like, chat and schedule
     * listeners, parses the HTML description and tints the faculty circle. The listeners capture
     * these views, which is why several of them are final.
     */
    private void assignLayouts() {

        // Circle
        final ImageView iv_circle = (ImageView) findViewById(R.id.iv_activity_item_circle);

        // Date
        TextView tv_date = (TextView) findViewById(R.id.tv_activity_item_date);

        // Title
        TextView tv_title = (TextView) findViewById(R.id.tv_activity_item_title);

        // Text
        final TextView tv_text = (TextView) findViewById(R.id.tv_activity_item_text);

        // Image
        final ImageView iv_image = (ImageView) findViewById(R.id.iv_activity_item_image);

        // Grid text
        TextView tv_grid_text = (TextView) findViewById(R.id.tv_activity_item_grid_text);

        // Grid timetable
        TextView tv_grid_timetable = (TextView) findViewById(R.id.tv_activity_item_grid_timetable);

        // Grid place
        TextView tv_grid_place = (TextView) findViewById(R.id.tv_activity_item_grid_place);

        // Schedule button
        final LinearLayout ll_activity_schedule_button = (LinearLayout) findViewById(R.id.ll_activity_schedule_button);

        // Schedule number of assists
        final TextView tv_activity_schedule_number = (TextView) findViewById(R.id.tv_activity_schedule_number);

        // Like button
        final LinearLayout ll_activity_like_button = (LinearLayout) findViewById(R.id.ll_activity_like_button);

        // Like number
        final TextView tv_activity_like_number = (TextView) findViewById(R.id.tv_activity_like_number);

        // Chat button
        LinearLayout ll_activity_chat_button = (LinearLayout) findViewById(R.id.ll_activity_chat_button);

        // Chat number
        TextView tv_activity_chat_number = (TextView) findViewById(R.id.tv_activity_chat_number);

        // iv_like
        final ImageView iv_activity_like_icon = (ImageView) findViewById(R.id.iv_activity_like_icon);

        // iv_schedule
        final ImageView iv_activity_schedule_icon = (ImageView) findViewById(R.id.iv_activity_schedule_icon);

        // The header date view is checked for null, so a layout without it still works. When it is
        // present it shows the day, a resource word, the month name and the year, for example "20
        // <word> <monthName(9)> 2014".
        if(tv_date != null) {
            DateTime date = global.getDate(myActivity.date);
            // Converting to UTC means the fields read below are the UTC values whatever the device
            // zone is. For example, 09:30 at -05:00 becomes 14:30 UTC.
            date = date.toDateTime(DateTimeZone.UTC);
            String dateString = date.getDayOfMonth()+ " " +getString(R.string.sidebar_day_of_month) + " " + global.getMonthName(date.getMonthOfYear())+ " " +date.getYear();
            tv_date.setText(dateString);
        }

        tv_title.setText(myActivity.title);
        // The "" prefix turns the int into text; setText(int) would treat it as a string resource
        // id.
        tv_activity_schedule_number.setText("" + myActivity.attendants);

        // Model -> Layout
        if(myActivity.getIlike()) {
            // Only the liked case is set here; the unliked icon comes from the layout.
            iv_activity_like_icon.setImageDrawable(likeOn);
        }

        // Imagen
        Picasso.with(getApplicationContext())
                .load(imageUrl)
                .placeholder(R.color.grey_no_image)
                .error(R.color.grey_no_image)
                .into(iv_image);

        // Grid view
        DateTime date = global.getDate(myActivity.date);
        // This uses the same UTC conversion as the header, so the grid date and time match it.
        date = date.toDateTime(DateTimeZone.UTC);

        // Día de la semana (ej. 20 de Septiembre, 2014)
        tv_grid_text.setText(date.getDayOfMonth()+ " " +getString(R.string.sidebar_day_of_month) + " " + global.getMonthName(date.getMonthOfYear())+ " " +date.getYear());

        // Horario (ej. 14:30 hrs)
        tv_grid_timetable.setText(global.getTimeWithZero(date.getHourOfDay()) + ":" + global.getTimeWithZero(date.getMinuteOfHour()) + " hrs");

        // Lugar (ej. 5 de mayo #123)
        tv_grid_place.setText(myActivity.address);

        // Like numbers
        tv_activity_like_number.setText("" + myActivity.likes);

        // Comment numbers
        tv_activity_chat_number.setText("" + myActivity.comments);

        // Me llevo al calendario?
        CalendarEvent event = CalendarEvent.getSingleEvent(myActivity.id);
        // A saved event for this activity id marks it as scheduled and turns its icon red.
        if (event != null){
            isScheduled = true;
            iv_activity_schedule_icon.setImageResource(R.drawable.fecha_rojo);
        }

        // Guests get a message only. Registered users toggle between the like and unlike requests
        // according to the model's current iLike value.
        ll_activity_like_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Global.isGuest is a static flag, so it is read fresh on each tap.
                if(Global.isGuest) {
                    final MessageDialog dialog = new MessageDialog(Activity.this, getString(R.string.popup_forbidden_access));
                    dialog.show();
                } else {

                    // The icon and count change before the server replies. The stored row is only
                    // updated in success, and failure puts the on-screen state back.
                    if (myActivity.getIlike()){

                        // Cambiar ícono
                        iv_activity_like_icon.setImageDrawable(likeOff);

                        // Reducir número de likes
                        myActivity.iLike = 0;
                        // For example, with 5 likes an unlike shows 4 at once, and a failed
                        // request brings the count back to 5.
                        myActivity.likes--;
                        tv_activity_like_number.setText("" + myActivity.likes);

                        // Modificar en el servidor
                        global.client.deleteLike(global.getToken(), id, new ResponseCallback() {
                            @Override
                            public void success(Response response) {
                                // The local store is written only after the server confirms. This
                                // is why the reload in onResume shows the confirmed state.
                                com.zentaza.uc.Model.Activity.setIlike(false, id, myActivity.likes);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                iv_activity_like_icon.setImageDrawable(likeOn);
                                myActivity.iLike = 1;
                                myActivity.likes++;
                                tv_activity_like_number.setText("" + myActivity.likes);
                            }
                        });
                    }
                    else {

                        // Cambiar ícono
                        iv_activity_like_icon.setImageDrawable(likeOn);

                        // Aumentar número de likes
                        myActivity.iLike = 1;
                        // For example, with 5 likes a like shows 6 at once, and failure brings the
                        // count back to 5.
                        myActivity.likes++;
                        tv_activity_like_number.setText("" + myActivity.likes);

                        // Modificar en el servidor
                        global.client.postLike(global.getToken(), id, new ResponseCallback() {
                            @Override
                            public void success(Response response) {
                                // The count saved is the model's value at reply time.
                                com.zentaza.uc.Model.Activity.setIlike(true, id, myActivity.likes);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                iv_activity_like_icon.setImageDrawable(likeOff);
                                myActivity.iLike = 0;
                                myActivity.likes--;
                                tv_activity_like_number.setText("" + myActivity.likes);
                            }
                        });
                    }
                }
            }
        });

        ll_activity_chat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the comments screen with this id, the model's current comment count and
                // the type "Event".
                Intent intent = new Intent(Activity.this, Comments.class);
                intent.putExtra(Comments.PUBLICATION_ID, id);
                intent.putExtra(Comments.COMMENTS_NUMBER, myActivity.comments);
                intent.putExtra(Comments.PUBLICATION_TYPE, "Event");
                startActivity(intent);
            }
        });

        // Both branches ask for confirmation through an AcceptDialog, and cancel leaves everything
        // unchanged. The branch is chosen by isScheduled when the button is tapped.
        ll_activity_schedule_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if(!isScheduled) {

                    // Popup de one click
                    final AcceptDialog dialog = new AcceptDialog(Activity.this, getString(R.string.popup_schedule_activity), getString(R.string.popup_schedule_activity_button_ok), new AcceptCallback() {
                        @Override
                        public void ok() {

                            // Crear evento
                            CalendarEvent event = new CalendarEvent(id, myActivity.color, myActivity.date, myActivity.title, myActivity.publishedAt, myActivity.text, myActivity.address, myActivity.imageUrl, false);
                            event.saveCalendarEvent();
                            isScheduled = true;

                            // Cambiar icono del evento a rojo y mostrar el contador
                            iv_activity_schedule_icon.setImageResource(R.drawable.fecha_rojo);
                            tv_activity_schedule_number.setText("" + myActivity.attendants);
                            // This stores the attendant count as it is before the increment for
                            // registered users below; their increased count reaches storage
                            // through myActivity.save.
                            com.zentaza.uc.Model.Activity.updateAttendantsNumber(myActivity.attendants, myActivity.id);

                            // Guardar en el calendario del telefono
                            // Usuario invitado o usuario registrado con sync igual a 1
                            if(Global.isGuest || User.getMyUser().sync == 1) {

                                String textWithLinks = StringUtils.addTagToTextLinks(myActivity.text);
                                DateTime date = global.getDate(myActivity.date);
                                date = date.toDateTime(DateTimeZone.UTC);
                                // The device zone offset at that instant is subtracted from the
                                // UTC millis. For example, at UTC-5 the offset is -18,000,000, so
                                // 14:30 UTC becomes 19:30 UTC, which the phone shows as 14:30
                                // local, the same clock time as the screen.
                                long offset = TimeZone.getDefault().getOffset(date.getMillis());
                                Intent intent = new Intent(Intent.ACTION_INSERT)
                                        .setData(CalendarContract.Events.CONTENT_URI)
                                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getMillis()-offset)
                                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getMillis()+DateUtils.HOUR_IN_MILLIS-offset)
                                        .putExtra(CalendarContract.Events.TITLE, myActivity.title)
                                        .putExtra(CalendarContract.Events.DESCRIPTION, Html.fromHtml(textWithLinks).toString())
                                        .putExtra(CalendarContract.Events.EVENT_LOCATION, myActivity.address)
                                        .putExtra(CalendarContract.Events._ID, 3)
                                        .putExtra(CalendarContract.Events.HAS_ALARM, 1);
                                // This opens the calendar app's insert screen with the fields
                                // filled in. The user finishes the entry there, and no result
                                // comes back here.
                                startActivity(intent);
                            }

                            // Si soy usuario registrado y no invitado
                            if(!Global.isGuest) {

                                // Sumar el contador de assistentes
                                myActivity.attendants++;
                                // Only registered users count toward attendants, so guests see the
                                // number unchanged.
                                tv_activity_schedule_number.setText("" + myActivity.attendants);

                                // Guardar en la DB local
                                myActivity.save();
                            }

                            // Avisar al servidor
                            global.client.postSchedule(global.getToken(), myActivity.id, new ResponseCallback() {
                                @Override
                                public void success(Response response) {

                                    // Todo bien... no hacer nada
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                    // The server did not record it: not scheduled here either
                                    event.delete();
                                    // The local event row, the flag and the icon go back to
                                    // unscheduled. Registered users also get their attendant count
                                    // decremented and saved.
                                    isScheduled = false;
                                    iv_activity_schedule_icon.setImageResource(R.drawable.calendar_add);

                                    // Usuario registrado
                                    if(!Global.isGuest){

                                        // Decrementar contador
                                        myActivity.attendants--;
                                        tv_activity_schedule_number.setText("" + myActivity.attendants);

                                        // Guardar
                                        myActivity.save();
                                    }
                                }
                            });
                        }

                        @Override
                        public void cancel() {

                        }
                    });

                    dialog.show();

                } else {

                    // Popup de one click
                    final AcceptDialog dialog = new AcceptDialog(Activity.this, getString(R.string.popup_unschedule_activity), getString(R.string.popup_unschedule_activity_button_ok), new AcceptCallback() {
                        @Override
                        public void ok() {

                            // Quitar el evento guardado
                            CalendarEvent event = CalendarEvent.getSingleEvent(myActivity.id);
                            // isScheduled was only set true after this lookup succeeded or after a
                            // save, so the row is expected to exist here.
                            event.delete();
                            isScheduled = false;

                            // Cambiar icono del evento a gris
                            iv_activity_schedule_icon.setImageResource(R.drawable.calendar_add);
                            // As in the schedule path, this stores the count before the
                            // registered-user decrement below.
                            com.zentaza.uc.Model.Activity.updateAttendantsNumber(myActivity.attendants, myActivity.id);

                            // Si soy usuario registrado y no invitado
                            if(!Global.isGuest) {

                                // Restar el contador de assistentes
                                myActivity.attendants--;
                                tv_activity_schedule_number.setText("" + myActivity.attendants);

                                // Guardar en la DB local
                                myActivity.save();
                            }

                            // Avisar al servidor
                            global.client.deleteSchedule(global.getToken(), myActivity.id, new ResponseCallback() {
                                @Override
                                public void success(Response response) {

                                    // Todo bien... no hacer nada
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                    // Usuario registrado
                                    if(!Global.isGuest){

                                        // Incrementar el contador
                                        myActivity.attendants++;
                                        tv_activity_schedule_number.setText("" + myActivity.attendants);

                                        // Guardar en local
                                        myActivity.save();
                                    }
                                }
                            });
                        }

                        @Override
                        public void cancel() {

                        }
                    });

                    dialog.show();
                }
            }
        });

        // Textview
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {

                // Texto HTML
                String textWithLinks = StringUtils.addTagToTextLinks(myActivity.text);
                // Link text in the description is wrapped in tags first, so Html.fromHtml produces
                // clickable URL spans.
                htmlText = Html.fromHtml(textWithLinks);

                // Asignar en el thread de UI
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        tv_text.setText(htmlText);
                        // LinkMovementMethod makes the link spans respond to taps.
                        tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });
            }
        });

        // Ejecutar en el thread actual
        thread.run();

        // Círculo de facultad
        iv_circle.setImageResource(R.drawable.circle_faculty1);
        // circle_faculty1 must be a shape drawable for this cast to succeed.
        GradientDrawable bgShape = (GradientDrawable) iv_circle.getDrawable();
        // Color.parseColor throws IllegalArgumentException unless the value is a form it accepts,
        // such as "#RRGGBB".
        bgShape.setColor(Color.parseColor(myActivity.color));
    }

    /**
     * Runs again after each invalidateOptionsMenu call, which share makes. This refreshes the
     * share badge from myActivity.shares and rebinds the click on the custom action view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(menu != null) {

            // Menu Item
            MenuItem shareItem = menu.findItem(R.id.share);

            // Icon list
            LinearLayout shareView = (LinearLayout) shareItem.getActionView();

            // Share counter textview
            final TextView counter = (TextView) shareView.findViewById(R.id.share_activity_badge_counter);

            // The item uses a custom action view, so taps on it arrive through this listener
            // rather than through onOptionsItemSelected.
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(myActivity, htmlText.toString());
                }
            });

            // The null check protects the badge update if the model was not found.
            if(myActivity != null)
                counter.setText(String.valueOf(myActivity.shares));

            // Returning true keeps the menu shown; a null menu returns false.
            return true;
        }

        return false;
    }

    /**
     * Inflates the news menu and binds the share view and its badge, in the same way as
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news, menu);

        // Menu Item
        MenuItem shareItem = menu.findItem(R.id.share);

        // Icon list
        LinearLayout shareView = (LinearLayout) shareItem.getActionView();

        // Share counter textview
        final TextView counter = (TextView) shareView.findViewById(R.id.share_activity_badge_counter);

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(myActivity, htmlText.toString());
            }
        });

        if(myActivity != null)
            counter.setText(String.valueOf(myActivity.shares));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share and home cases also fall through to the superclass result; other items are
        // handed to it at once.
        switch (item.getItemId()) {
            case R.id.share:
                share(myActivity, htmlText.toString());
                break;
            case  android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title and address come from the activity parameter, while the date comes from the
     * myActivity field; both callers pass myActivity. The date and time use the same UTC
     * conversion as the screen.
     */
    private void share(com.zentaza.uc.Model.Activity activity, String text) {

        // Día de la semana (ej. 20 de Septiembre, 2014)
        DateTime date = global.getDate(myActivity.date);
        date = date.toDateTime(DateTimeZone.UTC);
        String dateString = date.getDayOfMonth()+ " " +getString(R.string.sidebar_day_of_month) + " " + global.getMonthName(date.getMonthOfYear())+ " " +date.getYear();

        // Horario (ej. 14:30 hrs)
        String timetable = global.getTimeWithZero(date.getHourOfDay()) + ":" + global.getTimeWithZero(date.getMinuteOfHour()) + " hrs";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The text body is htmlText.toString(), so the spans are dropped and only plain text is
        // sent after the labelled date, time and address lines.
        String messageText = activity.title+"\n\nFecha: "+dateString+"\n\nHorario: "+timetable+"\n\nDirección: "+activity.address+"\n\n"+text;
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
        sendIntent.setType("text/plain");
        // The share count is raised and saved when the share sheet opens. invalidateOptionsMenu
        // then makes onPrepareOptionsMenu redraw the badge with the new value.
        myActivity.shares++;
        myActivity.save();
        invalidateOptionsMenu();
        startActivity(sendIntent);

        // Notificar al backend
        notifyEvent("share");
    }

    // Request para analytics
    void notifyEvent(final String type) {

        // Runs only after Global exists. The type is compared case-insensitively, and any value
        // other than share or view sends nothing. Results are only printed to standard output.
        if(global != null) {

            new Thread(new Runnable(){
                @Override
                public void run() {

                    // Si es share
                    if (type.equalsIgnoreCase("share")) {
                        global.client.addPublicationShare(global.getToken(), id, new ResponseCallback() {

                            @Override
                            public void success(Response response) {
                                System.out.print(response.toString());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                System.out.print(error.toString());
                            }
                        });
                    }

                    // Si es view
                    if (type.equalsIgnoreCase("view")) {
                        global.client.addPublicationView(global.getToken(), id, new ResponseCallback() {
                            @Override
                            public void success(Response response) {
                                System.out.print(response.toString());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                System.out.print(error.toString());
                            }
                        });
                    }

                }
            }).start();
        }
    }

    @Override
    protected void onResume() {

        // Revisar si ya existe y/o esta guardada
        myActivity = com.zentaza.uc.Model.Activity.getSingleActivity(id);

        // Asignación de layouts
        assignLayouts();

        // The model is reloaded and the views filled again on every resume. This way, counts
        // changed on other screens, such as comments, appear when the user returns.
        super.onResume();
    }
}
