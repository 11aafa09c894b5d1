/*
 * Shows one notification from the local database, found by the id in the launching intent, and
 * marks it read both on the server and locally. onCreate reads the extras, sends the read report
 * on a background thread, styles the action bar, loads the notification, sets its read flag and
 * saves it, then fills the views. The date shown is the one passed in, or, when none was passed,
 * the stored date formatted by Global. Links in the body are tagged, and the body is then parsed
 * as HTML with a custom tag handler.
 */
package com.zentaza.uc.Controllers.Sections.Notifications;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaza.uc.Model.Notification;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationDetail extends Activity {

    // Java side
    private Global global;
    /**
     * Loaded once in onCreate. A row must exist for the id, because its fields are read right
     * away.
     */
    private Notification myNotification;
    private String id;
    private String publishedAt;
    /**
     * Kept as a field so the parsing runnable can hand the result to the UI runnable.
     */
    private Spanned htmlText = new SpannedString("");

    // Layout elements
    private TextView tv_date;

    // Layout
    ActionBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity settings
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.notification_detail);

        // Initializing global singleton
        if(Global.getInstance() == null)
            Global.createInstance(this);
        global = Global.getInstance();

        // The extras use the literal keys data_id and data_published_at; data_published_at may be
        // absent.
        final Bundle extras = getIntent().getExtras();
        id = extras.getString("data_id");
        publishedAt = extras.getString("data_published_at");

        // We notify the server that we have read the notification
        notifyNotificationRead();

        // ActionBar settings
        bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        bar.setIcon(R.drawable.navigate_left);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setTitle(getString(R.string.action_bar_notification));
        bar.setHomeButtonEnabled(true);
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        // We get the notification from the BD
        myNotification = Notification.getSingleNotification(id);
        // We mark the notification as read
        myNotification.read = true;
        // The saved read flag makes the Notifications list draw this row with the white read
        // background.
        myNotification.save();

        // Call to assign layout elements values
        assignLayouts();
    }

    private void assignLayouts(){

        // We get the layout elements
        final TextView tv_circle = (TextView) findViewById(R.id.iv_notification_item_circle);
        tv_date = (TextView) findViewById(R.id.tv_notification_item_date);
        TextView tv_title = (TextView) findViewById(R.id.tv_notification_item_title);
        final TextView tv_text = (TextView) findViewById(R.id.tv_notification_item_text);
        ImageView iv_image = (ImageView) findViewById(R.id.iv_notification_item_image);

        // Null means the caller passed no date, so the stored publishedAt is formatted here. An
        // empty string passed in is shown as given.
        if(publishedAt == null)
            tv_date.setText(global.getDateFormated(myNotification.publishedAt));
        else
            tv_date.setText(publishedAt);
        tv_title.setText(myNotification.title);
        // Both the placeholder and the error image are the grey no-image colour.
        Picasso.with(NotificationDetail.this).load(myNotification.image).error(R.color.grey_no_image).placeholder(R.color.grey_no_image).into(iv_image);

        // run() executes this body on the calling UI thread, so parsing finishes before
        // assignLayouts returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String textWithLinks = StringUtils.addTagToTextLinks(myNotification.content);
                // With a null image getter, img tags are not fetched. Tags that need custom
                // handling go to UlTagHandler.
                htmlText = Html.fromHtml(textWithLinks, null, new UlTagHandler());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_text.setText(htmlText);
                        tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });
            }
        }).run();

        // Dynamic Settings
        tv_circle.setTextColor(Color.parseColor("#808080"));
    }

    // ACTION BAR INFLATION
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nil, menu);
        return true;
    }
    /**
     * Only home is handled, by going back. Both paths return the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sends the read report on a new thread when global exists. The reply is only printed and does
     * not change the local read flag set in onCreate.
     */
    private void notifyNotificationRead(){

        if (global != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    global.client.putNotificationView(global.getToken(), id, new ResponseCallback() {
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
            }).start();
    }
}
