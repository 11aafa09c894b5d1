/*
 * Shows one news item loaded from the local database by the id passed in the launching intent, and
 * lets the user like it, share it as plain text or open its comments. onCreate reads the extras,
 * styles the action bar, loads the item, reports a view to the server and fills the screen.
 * onResume reloads and refills the screen, so counts changed on other screens reappear when the
 * user returns. A like is applied to the screen and the in-memory item first, then sent to the
 * server, saved to the database on success and rolled back on failure. Sharing reports a share
 * event, increments and saves the share count, and rebuilds the screen.
 */
package com.zentaza.uc.Controllers.Sections.Home;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class News extends Activity {

    // Java side
    private Global global;
    /**
     * In-memory copy of the item. assignLayouts replaces it from the database whenever id is set,
     * and the like handlers and share change it in place.
     */
    private com.zentaza.uc.Model.News myNews;
    /**
     * Key for the database lookup and for every server call made from this screen.
     */
    private String id;
    private String imageUrl;
    /**
     * Shown exactly as passed in; it is not reformatted here.
     */
    private String publishedAt;
    /**
     * Parsed body text, reused by both share paths. It starts empty, so a share before parsing
     * would send only the title followed by two line breaks.
     */
    private Spanned htmlText = new SpannedString("");

    // Resources
    private Drawable likeOn, likeOff;

    // Layout
    ActionBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity settings
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.news);

        // Initializing global singleton
        if(Global.getInstance() == null)
            Global.createInstance(this);
        // Global supplies the API client and the token used by the like and event calls.
        global = Global.getInstance();

        // Recovering params
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras under these Publication keys.
        id = extras.getString(Publication.DATA_ID);
        publishedAt = extras.getString(Publication.DATA_PUBLISHED_AT);
        imageUrl = extras.getString(Publication.DATA_IMAGE_URL);

        // ActionBar settings
        bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        bar.setIcon(R.drawable.navigate_left);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setTitle(getString(R.string.action_bar_news));
        bar.setHomeButtonEnabled(true);
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        // Resources
        Resources r = getResources();
        // Like icon states: likeOn marks an item the user already likes, and likeOff marks one
        // they do not.
        likeOn = r.getDrawable(R.drawable.like_rojo);
        likeOff = r.getDrawable(R.drawable.like);

        // We get the news from the DB
        myNews = com.zentaza.uc.Model.News.getSingleNews(id);

        // We notify that we viewed the News
        notifyEvent("view");

        // Assigning UI
        assignLayouts();
    }

    /**
     * This method assigns the UI elements
     */
    private void assignLayouts(){

        // We get the layout elements
        if(id != null)
            myNews = com.zentaza.uc.Model.News.getSingleNews(id);
        // assignLayouts runs from onCreate, from onResume and after each share. Each pass re-reads
        // the item, rewrites every view and replaces the click listeners.
        final ImageView iv_circle = (ImageView) findViewById(R.id.iv_news_item_circle);
        final TextView tv_date = (TextView) findViewById(R.id.tv_news_item_date);
        final TextView tv_title = (TextView) findViewById(R.id.tv_news_item_title);
        final TextView tv_text = (TextView) findViewById(R.id.tv_news_item_text);
        final ImageView iv_news_item_image = (ImageView) findViewById(R.id.iv_news_item_image);
        final LinearLayout ll_news_facebook_button = (LinearLayout) findViewById(R.id.ll_news_facebook_button);
        final TextView tv_news_facebook_number = (TextView) findViewById(R.id.tv_news_facebook_number);
        final LinearLayout ll_news_like_button = (LinearLayout) findViewById(R.id.ll_news_like_button);
        final TextView tv_news_like_number = (TextView) findViewById(R.id.tv_news_like_number);
        final LinearLayout ll_news_chat_button = (LinearLayout) findViewById(R.id.ll_news_chat_button);
        final TextView tv_news_chat_number = (TextView) findViewById(R.id.tv_news_chat_number);
        final ImageView iv_news_like_icon = (ImageView) findViewById(R.id.iv_news_like_icon);

        // Assignment of values to the elements
        tv_date.setText(publishedAt);
        tv_title.setText(myNews.title);
        if(myNews.getIlike())
            iv_news_like_icon.setImageDrawable(likeOn);
        // Picasso loads the image asynchronously. The grey colour fills the view while the image
        // loads and stays if the load fails.
        Picasso.with(getApplicationContext()).load(imageUrl).placeholder(R.color.grey_no_image).error(R.color.grey_no_image).into(iv_news_item_image);
        // The count is joined with an empty string to make text, because setText with a bare int
        // would be read as a resource id.
        tv_news_like_number.setText(myNews.likes + "");
        tv_news_chat_number.setText(myNews.comments + "");
        tv_news_facebook_number.setText(myNews.shares + "");

        // Listeners
        ll_news_like_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests may not like items; they get a message dialog and nothing changes.
                if(Global.isGuest) {
                    MessageDialog dialog = new MessageDialog(News.this, getString(R.string.popup_forbidden_access));
                    dialog.show();
                }
                else if(myNews.getIlike()){
                    // Optimistic unlike: the icon, flag and count change before the server
                    // replies, so 5 likes show as 4 at once.
                    iv_news_like_icon.setImageDrawable(likeOff);
                    myNews.iLike = 0;
                    myNews.likes--;
                    tv_news_like_number.setText(myNews.likes + "");
                    global.client.deleteLike(global.getToken(), id, new ResponseCallback() {
                        @Override
                        public void success(Response response) {
                            // Only a confirmed delete is written to the database, together with
                            // the count already on screen.
                            com.zentaza.uc.Model.News.setIlike(false, id, myNews.likes);
                        }
                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Undoes exactly what the optimistic step changed, so 4 goes back to
                            // 5.
                            iv_news_like_icon.setImageDrawable(likeOn);
                            myNews.iLike = 1;
                            myNews.likes++;
                            tv_news_like_number.setText(myNews.likes + "");
                        }
                    });
                }
                else {
                    // Optimistic like, mirroring the unlike branch: 5 likes show as 6 at once.
                    iv_news_like_icon.setImageDrawable(likeOn);
                    myNews.iLike = 1;
                    myNews.likes++;
                    tv_news_like_number.setText(myNews.likes + "");
                    global.client.postLike(global.getToken(), id, new ResponseCallback() {
                        @Override
                        public void success(Response response) {
                            // The liked state and new count are saved only after the server
                            // accepts them.
                            com.zentaza.uc.Model.News.setIlike(true, id, myNews.likes);
                        }
                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Rolls the optimistic like back, so 6 returns to 5.
                            iv_news_like_icon.setImageDrawable(likeOff);
                            myNews.iLike = 0;
                            myNews.likes--;
                            tv_news_like_number.setText(myNews.likes + "");
                        }
                    });
                }
            }
        });
        ll_news_facebook_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the title and the parsed body; share also updates the share count.
                share(myNews.title + "\n\n" + htmlText.toString());
            }
        });
        ll_news_chat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments receives the publication id, the current comment count and the type
                // label News.
                Intent intent = new Intent(News.this, Comments.class);
                intent.putExtra(Comments.PUBLICATION_ID,id);
                intent.putExtra(Comments.COMMENTS_NUMBER,myNews.comments);
                intent.putExtra(Comments.PUBLICATION_TYPE,"News");
                startActivity(intent);
            }
        });

        // Calling run() instead of start() executes this body on the calling UI thread. As a
        // result, htmlText is parsed before assignLayouts continues, and runOnUiThread runs its
        // task immediately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Links in the raw text are wrapped in tags first, so that Html.fromHtml turns
                // them into link spans.
                String textWithLinks = StringUtils.addTagToTextLinks(myNews.text);
                htmlText = Html.fromHtml(textWithLinks);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_text.setText(htmlText);
                        // LinkMovementMethod makes the link spans respond to taps.
                        tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });
            }
        }).run();

        // Dynamic Settings
        iv_circle.setImageResource(R.drawable.circle_faculty1);
        // The cast requires circle_faculty1 to be a shape drawable. Setting its colour tints the
        // circle with the item's colour.
        GradientDrawable bgShape = (GradientDrawable) iv_circle.getDrawable();
        // myNews.color must be in a form Color.parseColor accepts, for example #FF8800; otherwise
        // it throws IllegalArgumentException.
        bgShape.setColor(Color.parseColor(myNews.color));
    }

    // ActionBar Inflation
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nil, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back, and share sends the same text as the share button. The handled cases
        // still return the superclass result.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.share:
                share(myNews.title + "\n\n" + htmlText.toString());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method opens an intent to share text
     * @param text The text to be shared
     */
    private void share(String text){
        // ACTION_SEND with type text/plain offers the text to any app that accepts plain text.
        // startActivity returns immediately, so the steps below run as soon as the chooser opens.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        // We update the share number in the news object
        notifyEvent("share");
        // After the count is saved, assignLayouts reloads the item from the database by id, so the
        // saved value is what appears on screen.
        myNews.shares++;
        myNews.save();
        // Assigning UI
        assignLayouts();
    }

    /**
     * Reports a view or share event to the server on a new thread. type is compared without regard
     * to case, and any other value sends nothing. Nothing is sent when global is null, and replies
     * are only printed.
     */
    void notifyEvent(final String type){

        if (global != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (type.equalsIgnoreCase("share"))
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
                    if (type.equalsIgnoreCase("view"))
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
            }).start();
    }

    @Override
    protected void onResume() {

        // We refresh the Layout if needed
        myNews = com.zentaza.uc.Model.News.getSingleNews(id);
        assignLayouts();
        super.onResume();
    }
}
