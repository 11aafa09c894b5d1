/*
 * Runs the app's main screen: one fragment container whose section is switched by four action bar
 * items (home, calendar, notifications, settings), a three-page ViewPager kept in step with three
 * action bar tabs, and a side drawer. The drawer has two fixed rows (profile picture, today's
 * date) followed by one row per sidebar entry held in Global. onCreate builds all of this and
 * subscribes the activity to ListenerServiceReceiver; onDestroy undoes the subscription. When the
 * launching intent carries a notification id, onCreate loads that notification, stores it if it is
 * new, and opens its detail screen. Other screens call the navigateTo methods to open detail
 * activities, and chooseImageFromGallery starts a gallery-then-crop chain whose result
 * onActivityResult reports through a static ImageCallback.
 */
package com.zentaza.uc.Controllers.Main;

import android.Manifest;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaza.uc.Callbacks.ImageCallback;
import com.zentaza.uc.Callbacks.NotificationListener;
import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarActivity;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarEventsList;
import com.zentaza.uc.Controllers.Sections.Calendar.CalendarNewActivity;
import com.zentaza.uc.Controllers.Sections.Home.Activity;
import com.zentaza.uc.Controllers.Sections.Home.HomePublications;
import com.zentaza.uc.Controllers.Sections.Home.News;
import com.zentaza.uc.Controllers.Sections.Notifications.NotificationDetail;
import com.zentaza.uc.Controllers.Sections.Notifications.Notifications;
import com.zentaza.uc.Controllers.Sections.Settings.Feedback;
import com.zentaza.uc.Controllers.Sections.Settings.Settings;
import com.zentaza.uc.Controllers.Sections.Settings.SettingsAbout;
import com.zentaza.uc.Controllers.Sections.Settings.SettingsCalendar;
import com.zentaza.uc.Controllers.Sections.Settings.SettingsNotifications;
import com.zentaza.uc.Controllers.Sidebar.SidebarFragment;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.GCM.ListenerServiceReceiver;
import com.zentaza.uc.Others.GalleryUtil;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.MLRoundedImageView;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.Banner;
import com.zentaza.uc.RestApi.GETS.Me;
import com.zentaza.uc.RestApi.GETS.Notification;
import com.zentaza.uc.RestApi.GETS.SidebarWrapper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.functions.Action1;

/**
 * Implements NotificationListener so that, while subscribed in onCreate, it can be told of new
 * notifications through onNewNotification.
 */
public class Main extends FragmentActivity implements NotificationListener {

    /**
     * Intent extra key for the id of a notification to open at launch; onCreate reads it, fetches
     * that notification and opens its detail screen.
     */
    public static final String NOTIFICATION_ID_EXTRA = "notification_id";

    // Public static constants
    public static final int UPLOAD_IMAGE_FROM_SETTINGS = 288;
    /**
     * Values for uploadImageType. Only UPLOAD_IMAGE_FROM_CALENDAR changes what onActivityResult
     * does: it also reopens CalendarNewActivity in upload mode. Any other value only informs the
     * image callback.
     */
    public static final int UPLOAD_IMAGE_FROM_CALENDAR = 287;

    // Global variables
    private static ImageCallback imageCallback;
    /**
     * Links the drawer to the action bar home button. It must see option clicks before the section
     * switch in onOptionsItemSelected, and it is synced in onPostCreate and on configuration
     * change.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Section shown in the fragment container. onResume and onCreateOptionsMenu use it to decide
     * whether the notifications icon is drawn in its active style.
     */
    private CurrentView currentView;
    private DrawerLayout mDrawerLayout;
    PagerAdapter pagerAdapter;
    /**
     * Holds the three home pages. Its page changes select the matching tab, and tabListener moves
     * it when a tab is chosen, so page index and tab position stay equal.
     */
    ViewPager viewPager;
    ActionBar.TabListener tabListener;
    ActionBar bar;
    /**
     * Set in onCreateOptionsMenu from menu positions 0 to 3. onBackPressed, navigateToHome,
     * selectItem and the section switch all rely on these fields already being set.
     */
    MenuItem homeItem, calendarItem, notificationsItem, settingsItem;
    /**
     * True while the tabbed home view is shown. showTabs switches it, and onBackPressed leaves the
     * activity only when it is true; otherwise Back returns to home.
     */
    boolean inHome = true;
    Calendar calendar;
    /**
     * Text of drawer row 1. It is computed in onCreate and recomputed each time the drawer opens.
     */
    String dateString;

    private ListView mDrawerList;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    /**
     * Shared app object. It provides the REST client, the token, sidebar data, fonts and stored
     * images used throughout this class.
     */
    Global global;
    /**
     * Static, so the value outlives a single instance. It records the style last passed to
     * updateNotificationsIcon(boolean) so the no-argument overload can repeat it.
     */
    private static boolean lastIconWasActive = false;

    /**
     * Image view of drawer row 0. It is captured each time that row is bound, and setProfileImage
     * writes to it directly.
     */
    private MLRoundedImageView profilePic;
    // The picture saved on this phone (read in onCreate, or just chosen), shown by the drawer's
    // row 0.
    private Bitmap profileImage;

    private String notificationId;
    /**
     * Kept from chooseImageFromGallery until onActivityResult so the result can be routed to the
     * calendar form when needed.
     */
    private int uploadImageType;

    // Request codes for the gallery and the crop activities
    private final int GALLERY_ACTIVITY_CODE = 200;
    /**
     * Request codes for the gallery and crop steps. onActivityResult tells the two steps apart by
     * these codes, and performCrop's fallback passes RESULT_CROP itself.
     */
    private final int RESULT_CROP = 400;


    /*******************************************************************************************************************
     * Overrided methods
     ******************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);

        // Permission requests are asynchronous, so the rest of onCreate continues before the user
        // answers.
        checkPermissions(1, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.VIBRATE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Home publications are placed in the container first, which matches currentView being set
        // to HOME on the next line.
        ft.replace(R.id.main_fragment_container, new HomePublications());
        ft.commit();
        currentView = CurrentView.HOME;

        // Listener (broadcastreceiver) subscription
        ListenerServiceReceiver.subscribeListener(this);

        // Global object creation
        if (Global.getInstance() == null) {
            // Global is created only when no instance exists yet; otherwise the existing one is
            // reused and just given this activity as its main context.
            Global.createInstance(this);
        }
        global = Global.getInstance();
        global.setMainContext(this);
        global.setSidebar();

        // On an ordinary launch with no extras, getExtras() returns null and the call on it
        // throws. That exception is swallowed here, so the notification lookup is simply skipped.
        try {
            // Obtengo el ID de la notificación
            notificationId = (String) getIntent().getExtras().get(NOTIFICATION_ID_EXTRA);

            // The loading dialog stays up until either callback runs; both callbacks close it.
            LoadingDialog loading = new LoadingDialog(this);
            loading.show();

            global.client.getNotification(global.getToken(), notificationId, new retrofit.Callback<Notification.NotificationWrapper>() {
                @Override
                public void success(Notification.NotificationWrapper wrapper, Response response) {
                    // brief keeps at most the first 200 characters of the content. A 350-character
                    // content gives characters 0 to 199, a 120-character one is kept whole, and
                    // null content leaves brief empty.
                    String brief = "";
                    if(wrapper.notification.content!=null) {
                        if(wrapper.notification.content.length()>200) {
                            brief = wrapper.notification.content.substring(0, 200);
                        }
                        else {
                            brief = wrapper.notification.content;
                        }
                    }

                    final com.zentaza.uc.Model.Notification n = new com.zentaza.uc.Model.Notification(wrapper.notification.id, 0, wrapper.notification.image, wrapper.notification.content,
                            wrapper.notification.title, wrapper.notification.publishedAt, brief,
                            true, true, com.zentaza.uc.Model.Notification.getQueryUserId());
                    // Linear scan of every stored notification by id. The new one is saved only
                    // when no match exists, so opening the same notification twice stores it once.
                    boolean exists = false;
                    for(com.zentaza.uc.Model.Notification stored : com.zentaza.uc.Model.Notification.getAll()) {
                        if(stored.id.equals(wrapper.notification.id)) {
                            exists=true;
                        }
                    }
                    if(!exists) {
                        n.save();
                    }
                    // The dialog is dismissed only while the activity is alive and the dialog is
                    // still showing, because the response can arrive after the activity has
                    // started finishing.
                    if (!isFinishing() && loading!=null && loading.isShowing()) {
                        loading.dismiss();
                    }
                    // The detail screen opens whether or not the notification was already stored;
                    // publishedAt is passed as null.
                    navigateToNotification(n, null);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // On failure the dialog is closed and no screen is opened; any exception from
                    // dismissing is ignored.
                    try {
                        if (!isFinishing() && loading!=null && loading.isShowing()) {
                            loading.dismiss();
                        }
                    }
                    catch(Exception e) {}
                }
            });

        }
        catch(Exception e) {}

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks the server for the user's picture URL and stores it on the local User.
                // Picasso's fetch() then downloads the image into its cache, so later loads such
                // as drawer row 0 can use it.
                global.client.getProfileImage(global.getToken(), new retrofit.Callback<Me>() {
                    @Override
                    public void success(Me me, Response response) {
                        User.updateImageUrl(me.response.user.profilePicture);
                        Picasso.with(getApplicationContext()).load(me.response.user.profilePicture).fetch();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        retrofitError.printStackTrace();
                    }
                });
            }
        });
        t.run();

        // Pager Adapter configuration and view access
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // A swipe selects the tab with the same index; the reverse direction is handled in
        // tabListener.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActionBar().setSelectedNavigationItem(position);
            }
        });

        // Calendar configuration
        calendar = Calendar.getInstance();
        // The same Calendar instance is shared through global.utilCalendar.
        global.utilCalendar = calendar;
        dateString = getDateString();

        // Drawer layout configuration
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Drawer rows: 0 is the profile picture, 1 is today's date, and each row from 2 on shows
        // sidebar entry position minus 2.
        mDrawerList.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                // Sidebar data is read from file the first time it is needed and cached in the
                // static Global.sidebar.
                SidebarWrapper sb = Global.sidebar;
                if(sb==null) {
                    sb = global.getSidebarFromFile();
                    Global.sidebar = sb;
                }
                // With no sidebar data only the two fixed rows are shown; with 5 entries the count
                // is 7.
                return sb != null ? sb.sideBar.length + 2 : 2;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Holder holder;
                // Rows are recycled: child views are looked up once and kept in a Holder tag.
                // Because of that, each branch below sets every visibility it relies on, or a
                // reused row would keep its old state.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) Main.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.sidebar_item, null);
                    holder = new Holder();
                    holder.text = (TextView) convertView.findViewById(R.id.tv_sidebar_item);
                    holder.date = (TextView) convertView.findViewById(R.id.tv_sidebar_item_date);
                    holder.small = (TextView) convertView.findViewById(R.id.tv_sidebar_item_small);
                    holder.big = (TextView) convertView.findViewById(R.id.tv_sidebar_item_big);
                    holder.image = (MLRoundedImageView) convertView.findViewById(R.id.iv_sidebar_item_image);
                    holder.background = (RelativeLayout) convertView.findViewById(R.id.tv_sidebar_item_background);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }
                if (position == 0) {
                    // Captured on every bind of row 0, since recycling can give that row a
                    // different view.
                    profilePic = holder.image;
                    // A picture chosen in settings is shown before the server's.
                    if (profileImage != null) {
                        // A bitmap set through setProfileImage takes priority; otherwise Picasso
                        // loads the stored URL, showing the default avatar while loading and on
                        // error.
                        holder.image.setImageBitmap(profileImage);
                    } else if (User.getMyUser() != null) {
                        Picasso.with(getApplicationContext()).load(User.getMyUser().imageUrl).placeholder(R.drawable.user_avatar).error(R.drawable.user_avatar).into(holder.image);
                    }
                    holder.image.setVisibility(View.VISIBLE);
                    holder.text.setVisibility(View.GONE);
                    holder.date.setVisibility(View.GONE);

                } else if (position == 1) {
                    // The date row hides the image and label and shows only today's date text.
                    holder.image.setVisibility(View.GONE);
                    holder.text.setVisibility(View.GONE);
                    holder.date.setVisibility(View.VISIBLE);
                    holder.date.setText(dateString);
                    holder.text.setTypeface(global.roboto_light);
                } else {
                    // Maps the row to its entry; for example, row 4 shows sideBar[2].
                    SidebarWrapper.SidebarContent c = Global.sidebar.sideBar[position - 2];
                    holder.image.setVisibility(View.GONE);
                    holder.text.setVisibility(View.VISIBLE);
                    holder.date.setVisibility(View.GONE);
                    holder.text.setText(c.label);
                    // textColor is a color string read by Color.parseColor, which throws
                    // IllegalArgumentException on an unknown format; entries without one are shown
                    // in black.
                    if (c.textColor != null) {
                        holder.text.setTextColor(Color.parseColor(c.textColor));
                    } else {
                        holder.text.setTextColor(Color.BLACK);
                    }
                    holder.text.setTypeface(global.roboto_bold);
                }
                return convertView;
            }

        });

        // Clicks are passed to selectItem with the row position.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerTitle = "";
        mTitle = "";
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle also swaps the action bar title between mDrawerTitle and mTitle, both empty
        // here, and rebuilds the options menu on open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.sidebar_blue,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
                // The date is rebuilt on every open, and the list is redrawn only when the text
                // has changed, for example when the drawer is first opened on a new day.
                String auxDate = getDateString();
                if (!dateString.equals(auxDate)) {
                    dateString = getDateString();
                    ((BaseAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                // Restores the closed-drawer title and rebuilds the menu.
                super.onDrawerClosed(view);
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }
        };
        // Registers the toggle so drawer open and close events reach the overrides above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setBackgroundResource(R.color.background);
        mDrawerList.setBackgroundResource(R.color.background);

        // ActionBar tabs configuration
        bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        bar.setIcon(R.drawable.logo_uc_actionbar);
        // Tabs mode shows the three tabs. showTabs switches between this mode and standard mode
        // when sections change.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setTitle("");
        // Home-as-up must be enabled so the drawer toggle receives clicks on the home button.
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        // Selecting a tab moves the pager to the same index. Unselect and reselect need no action.
        tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) { }

            @Override
            public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) { }
        };
        // Tabs are added in pager page order (publications, news, activities), so tab position
        // equals page index.
        ActionBar.Tab publications = bar.newTab().setText(getString(R.string.home_tab1)).setTabListener(tabListener);
        ActionBar.Tab news = bar.newTab().setText(getString(R.string.home_tab2)).setTabListener(tabListener);
        ActionBar.Tab activities = bar.newTab().setText(getString(R.string.home_tab3)).setTabListener(tabListener);
        bar.addTab(publications);
        bar.addTab(news);
        bar.addTab(activities);

        // Profile image setting
        Bitmap pic;
        // A picture saved on the device is stored through setProfileImage, so drawer row 0 shows
        // it instead of the server image. Errors are printed and ignored.
        try {
            pic = global.getProfileImageFromFile();
            if(pic!=null) {
                setProfileImage(pic);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Updates the notifications icon in case that there are some news
        com.zentaza.uc.Model.Notification.getLatestNotifications(global, null, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // After the latest notifications load, the icon is redrawn in its inactive style,
                // matching the home section shown at start.
                updateNotificationsIcon(false);
            }
        });
    }

    // Used to check all permissions given at once and ask for the denieds
    private void checkPermissions(int requestCode, String... permissions) {
        // allGranted stays true only if every permission is granted. If any is missing, the whole
        // list is requested, and the system returns already-granted ones without asking again.
        boolean allGranted = true;
        for (String p : permissions) {
            allGranted = allGranted && ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }

        if (!allGranted) ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer state restored after onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        // The icon is refreshed on each return so it shows the current unread state, drawn active
        // only while the notifications section is shown.
        super.onResume();

        // Updates the notifications icon in case that there are some news
        updateNotificationsIcon(currentView==CurrentView.NOTIFICATIONS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Outside the tabbed home, Back acts like pressing the home menu item instead of closing
        // the activity.
        if (inHome) {
            super.onBackPressed();
        } else {
            onOptionsItemSelected(homeItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Items are read by position, so the order in R.menu.main must stay home, calendar,
        // notifications, settings; reordering the menu would swap what each field holds.
        homeItem = menu.getItem(0);
        calendarItem = menu.getItem(1);
        notificationsItem = menu.getItem(2);
        settingsItem = menu.getItem(3);
        updateNotificationsIcon(currentView==CurrentView.NOTIFICATIONS);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing balances the subscription made in onCreate.
        super.onDestroy();

        // Unregister the listener when the service is NOT in use
        ListenerServiceReceiver.unsubscribeListener(this);
    }

    /*******************************************************************************************************************
     * Public methods
     ******************************************************************************************************************/

    /**
     * Updates notifications icon setting it to unread (if there is unread notifications) or read.
     * The activeIcon parameter asks if we are requesting to put the icon in active mode, which is also
     * different from the others
     */
    public void updateNotificationsIcon() {
        // Used by onNewNotification: it keeps whichever style was last chosen and only re-checks
        // the unread state.
        updateNotificationsIcon(lastIconWasActive);
    }

    private void updateNotificationsIcon(boolean activeIcon) {
        // Saved before the null check, so the chosen style is remembered even before the menu
        // exists.
        lastIconWasActive = activeIcon;
        if (notificationsItem != null) {
            // Four icons in total: with or without the unread badge, each in a light (active) or
            // normal version.
            if (com.zentaza.uc.Model.Notification.areUnreadNotifications()) {
                notificationsItem.setIcon(activeIcon ? R.drawable.notifications_badge_blue_light : R.drawable.notifications_badge_blue);
            } else {
                notificationsItem.setIcon(activeIcon ? R.drawable.notifications_blue_light : R.drawable.notifications_blue);
            }
        }
    }

    /**
     * Banner URL is obtained and fetched. It's saved in file.
     *
     * @param onReady Action to do when the banner is ready, fetched and saved.
     */
    public void fetchAndSetMainBanner(final Action1<Boolean> onReady) {
        // Success runs in two stages: first the request returns the banner's picture URL, then
        // Picasso downloads that picture. A request failure reports false to onReady.
        global.client.getBanner(global.getToken(), new retrofit.Callback<Banner>() {
            @Override
            public void success(Banner banner, Response response) {
                // NO_CACHE together with a key built from the current time and this transformation
                // means Picasso never serves a cached transformed result, nor joins two tabs'
                // fetches in the same millisecond into one. The transform step therefore runs on
                // every fetch and acts as the hook that saves the banner.
                Picasso.with(getApplicationContext()).load(banner.picture).memoryPolicy(MemoryPolicy.NO_CACHE).transform(new Transformation() {

                    @Override
                    public Bitmap transform(Bitmap source) {
                        // Runs on the thread Picasso uses for transformations, not the main
                        // thread. onReady is therefore called there too, after the banner has been
                        // saved.
                        global.saveBanner(source);
                        if (onReady != null) onReady.call(true);
                        return source;
                    }

                    @Override
                    public String key() {
                        return System.currentTimeMillis() + "-" + hashCode();
                    }
                }).fetch();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (onReady != null) onReady.call(false);
            }
        });
    }

    /*******************************************************************************************************************
     * Navigation managing methods
     ******************************************************************************************************************/

    /**
     * There are 4 basic views of the app. This method selects the one that was clicked in the ActionBar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Drawer toggle clicks are consumed here before the section switch sees them.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each section case closes the drawer, replaces the container fragment, lights that
        // section's icon, darkens the others and sets currentView.
        switch (item.getItemId()) {
            case R.id.home:
                mDrawerLayout.closeDrawer(mDrawerList);
                ft.replace(R.id.main_fragment_container, new HomePublications());
                homeItem.setIcon(R.drawable.home_blue_light);
                calendarItem.setIcon(R.drawable.calendar_blue);
                // The notifications icon goes through updateNotificationsIcon, because its
                // drawable also depends on the unread state.
                updateNotificationsIcon(false);
                currentView = CurrentView.HOME;
                settingsItem.setIcon(R.drawable.settings_blue);
                break;
            case R.id.calendar:
                mDrawerLayout.closeDrawer(mDrawerList);
                ft.replace(R.id.main_fragment_container, new com.zentaza.uc.Controllers.Sections.Calendar.Calendar());
                homeItem.setIcon(R.drawable.home_blue);
                calendarItem.setIcon(R.drawable.calendar_blue_light);
                updateNotificationsIcon(false);
                settingsItem.setIcon(R.drawable.settings_blue);
                currentView = CurrentView.CALENDAR;
                break;
            case R.id.notifications:
                mDrawerLayout.closeDrawer(mDrawerList);
                ft.replace(R.id.main_fragment_container, new Notifications());
                homeItem.setIcon(R.drawable.home_blue);
                calendarItem.setIcon(R.drawable.calendar_blue);
                updateNotificationsIcon(true);
                settingsItem.setIcon(R.drawable.settings_blue);
                currentView = CurrentView.NOTIFICATIONS;
                break;
            case R.id.settings:
                mDrawerLayout.closeDrawer(mDrawerList);
                ft.replace(R.id.main_fragment_container, new Settings());
                homeItem.setIcon(R.drawable.home_blue);
                calendarItem.setIcon(R.drawable.calendar_blue);
                updateNotificationsIcon(false);
                settingsItem.setIcon(R.drawable.settings_blue_light);
                currentView = CurrentView.SETTINGS;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // The transaction is committed only for the four sections; the default case returns before
        // reaching this line.
        ft.commit();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewNotification() {
        // Reloads the latest notifications, then redraws the icon in the style it already had,
        // which is read from lastIconWasActive.
        com.zentaza.uc.Model.Notification.getLatestNotifications(global, null, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                updateNotificationsIcon();
            }
        });
    }

    /**
     * Row 0 (profile) opens settings and row 1 (date) opens the calendar, both through
     * onOptionsItemSelected so icons and currentView update as for a menu click.
     */
    private void selectItem(int position) {
        if (position == 0) {
            mDrawerLayout.closeDrawer(mDrawerList);
            onOptionsItemSelected(settingsItem);
        } else if (position == 1) {
            mDrawerLayout.closeDrawer(mDrawerList);
            onOptionsItemSelected(calendarItem);
        } else {
            SidebarWrapper.SidebarContent c = Global.sidebar.sideBar[position - 2];
            updateNotificationsIcon(false);
            mDrawerLayout.closeDrawer(mDrawerList);
            // A links entry opens its url in another app and leaves the current section unchanged.
            // Any other type replaces the container with a SidebarFragment.
            if (c.type.equals("links")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.url));
                startActivity(browserIntent);
            } else {
                // OTHER marks sidebar content, which is none of the four menu sections.
                currentView = CurrentView.OTHER;
                Fragment fragment = new SidebarFragment();
                Bundle args = new Bundle();
                // The fragment receives only the entry's _id under the key content_id.
                args.putString("content_id", c._id);
                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment).commit();

                // Marks the row as checked and uses the entry label as the activity title.
                mDrawerList.setItemChecked(position, true);
                setTitle(c.label);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    }

    /**
     * Obtains todays date from the calendar. The string locale is obtained from the Resources object,
     * which is the string files of the system locale
     *
     * @return date in string
     */
    private String getDateString() {
        // Builds the text as day, day of month, a joining word, then month. Sunday maps to
        // sidebar_day7 and Monday to sidebar_day1, so the day resources run Monday to Sunday. For
        // example, a Tuesday the 5th of March gives day2, then 5, then sidebar_day_of_month, then
        // month3, separated by spaces.
        String day = "";
        String month = "";
        Resources res = getResources();
        // A fresh instance reads the current time, unlike the calendar field captured in onCreate,
        // so the drawer can detect a change of day.
        Calendar calendarAux = Calendar.getInstance();
        switch (calendarAux.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                day = res.getString(R.string.sidebar_day7);
                break;
            case Calendar.MONDAY:
                day = res.getString(R.string.sidebar_day1);
                break;
            case Calendar.TUESDAY:
                day = res.getString(R.string.sidebar_day2);
                break;
            case Calendar.WEDNESDAY:
                day = res.getString(R.string.sidebar_day3);
                break;
            case Calendar.THURSDAY:
                day = res.getString(R.string.sidebar_day4);
                break;
            case Calendar.FRIDAY:
                day = res.getString(R.string.sidebar_day5);
                break;
            case Calendar.SATURDAY:
                day = res.getString(R.string.sidebar_day6);
                break;
            default:
                break;
        }
        // Calendar.MONTH counts from zero, with JANUARY equal to 0, and the cases use the named
        // constants.
        switch (calendarAux.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                month = res.getString(R.string.sidebar_month1);
                break;
            case Calendar.FEBRUARY:
                month = res.getString(R.string.sidebar_month2);
                break;
            case Calendar.MARCH:
                month = res.getString(R.string.sidebar_month3);
                break;
            case Calendar.APRIL:
                month = res.getString(R.string.sidebar_month4);
                break;
            case Calendar.MAY:
                month = res.getString(R.string.sidebar_month5);
                break;
            case Calendar.JUNE:
                month = res.getString(R.string.sidebar_month6);
                break;
            case Calendar.JULY:
                month = res.getString(R.string.sidebar_month7);
                break;
            case Calendar.AUGUST:
                month = res.getString(R.string.sidebar_month8);
                break;
            case Calendar.SEPTEMBER:
                month = res.getString(R.string.sidebar_month9);
                break;
            case Calendar.OCTOBER:
                month = res.getString(R.string.sidebar_month10);
                break;
            case Calendar.NOVEMBER:
                month = res.getString(R.string.sidebar_month11);
                break;
            case Calendar.DECEMBER:
                month = res.getString(R.string.sidebar_month12);
                break;
            default:
                break;
        }
        // The day of month is not zero-padded, so the 5th shows as 5.
        return day + " " + calendarAux.get(Calendar.DAY_OF_MONTH) + " " + res.getString(R.string.sidebar_day_of_month) + " " + month;
    }

    /**
     * Tab navigation bar can be ahided when we want to change the current view. The method also kwnows if we
     * are on the 3 tabs or in any other view.
     *
     * @param show
     */
    public void showTabs(boolean show) {
        // Any exception from the bar or pager is swallowed, so a call made before onCreate has set
        // them has no effect.
        try {
            if (show) {
                inHome = true;
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                viewPager.setVisibility(View.VISIBLE);
            } else {
                inHome = false;
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                viewPager.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * For use anywhere in the app. Navigates to the home fragment
     */
    public void navigateToHome() {
        // Goes through the same path as tapping the home item, so icons, currentView and the
        // drawer are updated.
        onOptionsItemSelected(homeItem);
    }

    /**
     * Navigates to the news view. Needs the concrete publication that we want to show and its date as a String
     * @param publication
     * @param publishedAt
     */
    public void navigateToNews(Publication publication, String publishedAt) {
        // News receives the publication id, its date text and its image URL under the Publication
        // key constants.
        Intent intent = new Intent(this, News.class);
        intent.putExtra(Publication.DATA_ID, publication.id);
        intent.putExtra(Publication.DATA_PUBLISHED_AT, publishedAt);
        intent.putExtra(Publication.DATA_IMAGE_URL, publication.imageUrl);
        startActivity(intent);
    }

    /**
     * Navigates to the activity view. Needs the concrete publication that we want to show and its date as a String
     * @param publication
     * @param publishedAt
     */
    public void navigateToActivity(Publication publication, String publishedAt) {
        // Same extras as navigateToNews, but opens the activity detail screen.
        Intent intent = new Intent(this, Activity.class);
        intent.putExtra(Publication.DATA_ID, publication.id);
        intent.putExtra(Publication.DATA_PUBLISHED_AT, publishedAt);
        intent.putExtra(Publication.DATA_IMAGE_URL, publication.imageUrl);
        startActivity(intent);
    }

    /**
     * Navigates to calendar event view. Needs the concrete event that we want to show and its date as a String
     * @param event
     * @param publishedAt
     */
    public void navigateToCalendarActivity(CalendarEvent event, String publishedAt) {
        Intent intent = new Intent(this, CalendarActivity.class);
        // The event's activityId is sent as the id, under the literal keys data_id and
        // data_published_at.
        intent.putExtra("data_id", event.activityId);
        intent.putExtra("data_published_at", publishedAt);
        startActivity(intent);
    }

    /**
     * Navigates to calendar events management view to create a calendar event
     */
    public void navigateToCalendarNewActivity() {
        Intent intent = new Intent(this, CalendarNewActivity.class);
        startActivity(intent);
    }

    /**
     * Navigates to calendar events management view to create a calendar event on a predefined day
     */
    public void navigateToCalendarNewActivity(String day) {
        Intent intent = new Intent(this, CalendarNewActivity.class);
        // The day text is passed under DEFAULT_DAY so the new-event form starts on that day.
        intent.putExtra(CalendarNewActivity.DEFAULT_DAY, day);
        startActivity(intent);

    }

    /**
     * Navigates to calendar List Events.
     */
    public void navigateToCalendarEventsList() {
        Intent intent = new Intent(this, CalendarEventsList.class);
        startActivity(intent);
    }

    /**
     * Navigates to notification detail screen. Asks for the Notification object
     * @param notificacion
     * @param publishedAt
     */
    public void navigateToNotification(com.zentaza.uc.Model.Notification notificacion, String publishedAt) {
        // Only the id and the date text are sent; the date text is null when called from onCreate.
        Intent intent = new Intent(this, NotificationDetail.class);
        intent.putExtra("data_id", notificacion.id);
        intent.putExtra("data_published_at", publishedAt);
        startActivity(intent);

    }

    public void navigateToSettingsNotifications() {
        Intent intent = new Intent(this, SettingsNotifications.class);
        startActivity(intent);
    }

    public void navigateToSettingsCalendar() {
        Intent intent = new Intent(this, SettingsCalendar.class);
        startActivity(intent);
    }

    public void navigateToSettingsAbout() {
        Intent intent = new Intent(this, SettingsAbout.class);
        startActivity(intent);
    }

    public void navigateToFeedback() {
        Intent intent = new Intent(this, Feedback.class);
        startActivity(intent);
    }


    /**
     * OTHER covers sidebar content shown by selectItem.
     */
    private enum CurrentView {
        SETTINGS, CALENDAR, NOTIFICATIONS, HOME, OTHER
    }

    /**
     * Child views of one drawer row, looked up once and stored as the row's tag.
     */
    private class Holder {
        TextView text;
        TextView date;
        TextView small;
        TextView big;
        MLRoundedImageView image;
        RelativeLayout background;
    }

    /**
     * Forwards drawer clicks to selectItem with the row position.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Stores the bitmap so row 0 shows it the next time it is bound, then updates the row 0 view.
     * profilePic must already be set, which happens only once row 0 has been bound.
     */
    public void setProfileImage(Bitmap image) {
        profileImage = image;
        profilePic.setImageBitmap(image);
    }

    /**
     * Open the galery activity just by setting the callback and the update type. When the image is chosen, the callback is used.
     * This has a boolean indicating if the image should be cropped in a square shape.
     *
     * @param imageCallback
     * @param uploadImageType
     * @param crop
     */

    public void chooseImageFromGallery(ImageCallback imageCallback, int uploadImageType, boolean crop) {
        this.uploadImageType = uploadImageType;
        // The callback is static and is replaced on every call, so only the latest caller receives
        // the result.
        Main.imageCallback = imageCallback;
        Intent galleryIntent = new Intent(getApplicationContext(), GalleryUtil.class);
        // With crop, the result comes back under GALLERY_ACTIVITY_CODE and continues to
        // performCrop; otherwise the gallery is started with request code 203.
        if (crop) {
            startActivityForResult(galleryIntent, GALLERY_ACTIVITY_CODE); // launch the activity
        } else {
            startActivityForResult(galleryIntent, 203);
        }
    }

    public void refreshHomePublications() {
        // Moves the pager to page 2 and then back to page 0, so it ends on the publications page.
        viewPager.setCurrentItem(2);
        viewPager.setCurrentItem(0);
    }

    /**
     * Handles the results of the gallery and crop activities and reports the chosen image
     * through the image callback.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery step: GalleryUtil returns the chosen file path in the picturePath extra, which
        // goes on to the crop step.
        if (requestCode == GALLERY_ACTIVITY_CODE) {
            if (resultCode == RESULT_OK) {
                String picturePath = data.getStringExtra("picturePath");
                performCrop(picturePath);  //method to handle crop
            } else {
                // On cancel or failure, a calendar upload first reopens the calendar form in
                // upload mode, and then the callback is told of the failure.
                if(uploadImageType == UPLOAD_IMAGE_FROM_CALENDAR){
                    Intent intent = new Intent(this, CalendarNewActivity.class);
                    intent.putExtra(CalendarNewActivity.UPLOAD_IMAGE_MODE, true);
                    startActivity(intent);
                }
                imageCallback.fail();
            }
        }
        // Crop step, reached from the crop activity or from performCrop's fallback.
        if (requestCode == RESULT_CROP) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                Bitmap selectedBitmap = null;
                try {
                    // Crops requested with return-data deliver the bitmap as the data parcelable.
                    // A RuntimeException while reading it is printed, and the code falls through
                    // to the URI path below.
                    selectedBitmap = extras.getParcelable("data"); //prepared to accept crop as param
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                // No inline bitmap, so the image is decoded from the result's content URI instead.
                // An IOException leaves selectedBitmap null, which is reported as a failure.
                if (selectedBitmap == null) {
                    InputStream inputStream = null;  //Handles uncropped
                    try {
                        inputStream = getContentResolver().openInputStream(data.getData());
                        selectedBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        selectedBitmap = null;
                    }
                }
                // A calendar upload sends the bitmap to the calendar form in upload mode; the
                // callback is still informed afterwards, as for any upload type.
                if(uploadImageType == UPLOAD_IMAGE_FROM_CALENDAR && selectedBitmap != null) {
                    Intent intent = new Intent(this, CalendarNewActivity.class);
                    intent.putExtra(CalendarNewActivity.CROP_PIC_EXTRA, selectedBitmap);
                    intent.putExtra(CalendarNewActivity.UPLOAD_IMAGE_MODE, true);
                    startActivity(intent);
                }

                if (selectedBitmap != null) {
                    imageCallback.success(selectedBitmap);
                } else {
                    imageCallback.fail();
                }
            } else {
                // Cancelled crop. performCrop's fallback also lands here with data null, which
                // this branch never reads.
                if(uploadImageType == UPLOAD_IMAGE_FROM_CALENDAR){
                    Intent intent = new Intent(this, CalendarNewActivity.class);
                    intent.putExtra(CalendarNewActivity.UPLOAD_IMAGE_MODE, true);
                    startActivity(intent);
                }
                imageCallback.fail();
            }
        }
    }

    // Crops the image, and when done calls the [onActivityResult] method
    // for the result.
    private void performCrop(String picturePath) {
        try {
            // The crop action is not available on every device, so starting it can throw
            // ActivityNotFoundException, which is handled below.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            // The crop activity is given a file URI built from the path returned by the gallery.
            Uri contentUri = Uri.fromFile(new File(picturePath));

            cropIntent.setDataAndType(contentUri, "image/*");

            cropIntent.putExtra("crop", "true");
            // A 1:1 aspect ratio with a 280 by 280 output gives a square picture.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);

            // return-data asks for the bitmap inside the result extras, which onActivityResult
            // reads first.
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, RESULT_CROP);

        } catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "your device doesn't support the crop action!";
            // The toast is shown before the fallback, so the user sees why the crop step was
            // skipped.
            Toast toast = Toast.makeText(this, errorMessage,
                    Toast.LENGTH_SHORT);
            toast.show();
            // Taken as a crop that was left: a calendar upload reopens its form, and the callback is told.
            onActivityResult(RESULT_CROP, RESULT_CANCELED, null);
        }
    }

}
