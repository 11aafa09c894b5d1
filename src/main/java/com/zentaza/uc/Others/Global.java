/*
 * Holds app-wide state in one static instance. createInstance builds it from an Activity: it loads
 * five Roboto typefaces from assets, builds a Retrofit Services client for API_URL, and reads the
 * screen size, shared preferences and the private imageDir folder. getInstance returns the
 * instance built last. Screens register themselves here so that one can finish or refresh another,
 * and they pass a calendar event and its callback through paired set and get calls. Helpers turn
 * timestamps into relative-age text or UTC strings, store bitmaps as PNG files under imageDir, and
 * cache the sidebar as JSON in sidebar.json, refreshing it from the server on a background thread.
 */
package com.zentaza.uc.Others;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentaza.uc.Callbacks.ImageCallback;
import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Controllers.Login.Faculties;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Controllers.Sections.Home.HomeActivities;
import com.zentaza.uc.Controllers.Sections.Home.HomeNews;
import com.zentaza.uc.Controllers.Sections.Home.HomePublications;
import com.zentaza.uc.Model.CalendarEvent;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.SidebarWrapper;
import com.zentaza.uc.RestApi.ServiceGenerator;
import com.zentaza.uc.RestApi.Services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Period;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reached through the static instance. The constructor also fills the static BANNER_PATH and
 * imagesPath, so those are set only after createInstance has run once.
 */
public class Global {

    /**
     * Set by the constructor, from the folder that getDir("imageDir") gives.
     */
    public static String BANNER_PATH;
    /**
     * Reads use the same folder that writes get from getDir("imageDir"); set by the constructor.
     */
    private static String imagesPath;
    /**
     * saveBanner and BANNER_PATH both build on this name, so a reader of BANNER_PATH opens the
     * file that saveBanner writes.
     */
    private static final String bannerFileName = "bannerFile.png";
    public static boolean isGuest = false;
    public static String API_URL = "https://api.campus-app.example/";
    /**
     * setSidebar's thread writes this twice, first from the cached file and then from the server
     * response, so it stays null until one of those succeeds.
     */
    public static SidebarWrapper sidebar;

    /**
     * Each createInstance call replaces this, and getInstance returns null until the first call.
     */
    private static Global ourInstance;

    /**
     * Must run before any getInstance caller, with an Activity that has a window and assets. That
     * Activity stays as the context for strings, files and preferences for as long as this
     * instance lives.
     */
    public static Global createInstance(Activity activity) {
        ourInstance = new Global(activity);
        return ourInstance;
    }


    public static Global getInstance() {
        return ourInstance;
    }


    //**** My Attributes
    private String myToken;
    /**
     * An empty string means the value has not been loaded yet, and getRegId then reads it from
     * preferences.
     */
    private String regId = "";
    private SharedPreferences prefs;

    public Services client;
    private Activity context;

    public Typeface roboto_regular;
    public Typeface roboto_light;
    public Typeface roboto_thin;
    public Typeface roboto_bold;
    public Typeface roboto_medium;

    public int screenWidth;
    public int screenHeight;
    public boolean isRecentlyOpen;
    public boolean isRecentlyLogged = false;

    private Faculties facultiesActivity;
    private Login loginActivity;
    private Main mainContext;
    private HomePublications homePublications;
    private HomeActivities homeActivities;
    private HomeNews homeNews;

    public Calendar utilCalendar;
    private CalendarEvent calendarEventAux;
    private ImageCallback calendarEventCallback;
    private boolean calendarAuxIsTimeSetted;


    /**
     * The last two lines must stay in this order, because BANNER_PATH is built from imagesPath.
     * getDir creates imageDir if it is missing, and the save and read helpers below all use that
     * same folder.
     */
    private Global(Activity main) {
        context = main;

        // Define the typographies
        roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        roboto_light = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        roboto_thin = Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");
        roboto_bold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        roboto_medium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");

        // Initialize retrofit client
        client = ServiceGenerator.createService(Services.class, API_URL);

        // This is in order to get the screen resolution
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        isRecentlyOpen = true;

        // This is to load primitive types preferences
        prefs = context.getSharedPreferences("com.zentaza.uc", Context.MODE_PRIVATE);
        imagesPath = context.getDir("imageDir", Context.MODE_PRIVATE).getPath();
        BANNER_PATH = imagesPath + "/" + bannerFileName;
    }


    // **** Functions to store or get faculties Activity, to close when login
    public void storeFacultiesActivity(Faculties act) {
        facultiesActivity = act;
    }


    public void storeLoginActivity(Login act) {
        loginActivity = act;
    }


    /**
     * storeFacultiesActivity and storeLoginActivity must both have been called first. Otherwise
     * the field is null and this call throws.
     */
    public void loginCloseActivities() {
        facultiesActivity.finishFaculties();
        loginActivity.finishLogin();
    }


    public void setToken(String t) {
        myToken = t;
    }


    public String getToken() {
        return myToken;
    }


    /**
     * Caches the stored value in the field after the first non-empty read. If preferences hold
     * nothing, it returns "" and tries preferences again on the next call.
     */
    public String getRegId() {
        if (regId.equals(""))
            regId = prefs.getString("regId", "");

        return regId;
    }


    /**
     * apply() writes in the background, but the field is set first, so getRegId returns the new
     * value at once.
     */
    public void saveRegId(String regId) {
        this.regId = regId;
        prefs.edit().putString("regId", regId).apply();
    }


    /**
     * The resource id is resolved to text with cont.getString before the dialog is built. Any
     * failure, including a bad id, is dropped without output.
     */
    public void showMessage(Context cont, int message) {
        try {
            MessageDialog d = new MessageDialog(cont, cont.getString(message));
            d.show();
        } catch (Exception e) {
            //Activity ended before showing this message
        }
    }


    /**
     * Same as the int overload, except that it takes ready-made text and prints any failure.
     */
    public void showMessage(Context cont, String message) {
        try {
            MessageDialog d = new MessageDialog(cont, message);
            d.show();
        } catch (Exception e) {
            //Activity ended before showing this message
            e.printStackTrace();
        }
    }


    /**
     * Resolves the text the same way as the int overload and passes the callback on to
     * MessageDialog.
     */
    public void showMessage(Context cont, int message, MessageCallback callback) {
        try {
            MessageDialog d = new MessageDialog(cont, cont.getString(message), callback);
            d.show();
        } catch (Exception e) {
            //Activity ended before showing this message
        }
    }


    /**
     * Gets its result by parsing the timestamp, measuring the Period from it to now, and naming
     * only the largest non-zero unit. If parsing fails, jodaTime stays at the current time, so the
     * span is about zero and the text says one second.
     */
    public String getDateFormated(String d) {
        // The appended offset fills the ZZZ field after the quoted Z, so the parser reads the
        // timestamp as UTC whatever the device zone is.
        d = d.concat("-0000");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'.'SSS'Z'ZZZ");
        Date date;
        DateTime jodaTime = new DateTime();
        try {
            date = format.parse(d);
            jodaTime = new DateTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (d.isEmpty())
            jodaTime = new DateTime();

        DateTime now = new DateTime();
        // Period's standard type splits the span into years down to seconds, and each field holds
        // only what is left after the larger ones. For 17 days that gives weeks=2 and days=3.
        Period timePeriod = new Period(jodaTime, now);
        int years = timePeriod.getYears();
        int months = timePeriod.getMonths();
        int weeks = timePeriod.getWeeks();
        int days = timePeriod.getDays();
        int hours = timePeriod.getHours();
        int minutes = timePeriod.getMinutes();
        int seconds = timePeriod.getSeconds();

        String prefix = context.getString(R.string.date_format_prefix);
        String suffix = context.getString(R.string.date_format_sufix);

        // Picks the first unit that is non-zero, using the plural resource for counts above 1 and
        // the singular with a literal " 1 " otherwise. For weeks=2 and days=3 the result is prefix
        // + " 2 " + date_format_weeks + suffix. The last test, seconds <= 1, also catches zero and
        // negative spans, such as a future timestamp, so the result is never empty.
        return (years > 1) ? prefix + " " + years + " " + context.getString(R.string.date_format_years) + suffix :
                (years == 1) ? prefix + " 1 " + context.getString(R.string.date_format_year) + suffix :
                        (months > 1) ? prefix + " " + months + " " + context.getString(R.string.date_format_months) + suffix :
                                (months == 1) ? prefix + " 1 " + context.getString(R.string.date_format_month) + suffix :
                                        (weeks > 1) ? prefix + " " + weeks + " " + context.getString(R.string.date_format_weeks) + suffix :
                                                (weeks == 1) ? prefix + " 1 " + context.getString(R.string.date_format_week) + suffix :
                                                        (days > 1) ? prefix + " " + days + " " + context.getString(R.string.date_format_days) + suffix :
                                                                (days == 1) ? prefix + " 1 " + context.getString(R.string.date_format_day) + suffix :
                                                                        (hours > 1) ? prefix + " " + hours + " " + context.getString(R.string.date_format_hours) + suffix :
                                                                                (hours == 1) ? prefix + " 1 " + context.getString(R.string.date_format_hour) + suffix :
                                                                                        (minutes > 1) ? prefix + " " + minutes + " " + context.getString(R.string.date_format_minutes) + suffix :
                                                                                                (minutes == 1) ? prefix + " 1 " + context.getString(R.string.date_format_minute) + suffix :
                                                                                                        (seconds > 1) ? prefix + " " + seconds + " " + context.getString(R.string.date_format_seconds) + suffix :
                                                                                                                (seconds <= 1) ? prefix + " 1 " + context.getString(R.string.date_format_second) + suffix :
                                                                                                                        "";
    }


    /**
     * The Z in the pattern is a quoted literal, so no offset is read. The UTC zone set here makes
     * "…T10:00:00.000Z" mean 10:00 UTC. If parsing fails, it returns the current time.
     */
    public DateTime getDate(String st) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'.'SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        DateTime jodaTime = new DateTime();
        try {
            date = format.parse(st);
            jodaTime = new DateTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return jodaTime;
    }


    /**
     * Same pattern without a zone, so the text is read as device-local time. The instant differs
     * from getDate's by the device's UTC offset.
     */
    public DateTime getDateNotUTC(String st) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'.'SSS'Z'");
        Date date;
        DateTime jodaTime = new DateTime();
        try {
            date = format.parse(st);
            jodaTime = new DateTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return jodaTime;
    }


    /**
     * Formats the current time in the device zone, but still ends it with a literal Z.
     */
    public String getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");

        return format.format(new Date());
    }


    /**
     * The Calendar only carries new Date() through. The UTC zone on the formatter is what makes
     * the text match getDate(String).
     */
    public String getDateOnUTC() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        return format.format(c.getTime());
    }


    /**
     * Formats in the device zone with a literal Z, so it matches getDateNotUTC rather than
     * getDate.
     */
    public String getDateString(DateTime date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");

        return format.format(date.toDate());
    }


    public static String getDateStringOnUTC(DateTime date) {
        // HH, not kk: an hour past midnight is "00", so the text sorts within its day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        c.setTime(date.toDate());

        return df.format(c.getTime());
    }


    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    public void saveBanner(Bitmap bit) {
        ContextWrapper cw = new ContextWrapper(context);
        // path to /data/data/com.zentaza.uc/app_imageDir, created if missing
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Same folder and name as BANNER_PATH.
        File mypath=new File(directory,Global.bannerFileName);
        // Each home tab saves the banner while the others read it: each write goes to its own
        // file, which then takes the banner's name whole.
        File part = new File(directory, Global.bannerFileName + "." + Thread.currentThread().getId());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(part);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bit.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The stream is closed before the rename so that the whole PNG is on disk before the
            // file takes the banner's name.
            fos.close();
            part.renameTo(mypath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the bitmap in memory before writing. profileImageFile is set only after the write and
     * close succeed, so after a failure getProfileImageFile still returns its earlier value.
     */
    public void saveProfileImageFile(Bitmap bit) {
        profileImage = bit;
        ContextWrapper cw = new ContextWrapper(context);
        // path to /data/data/com.zentaza.uc/app_imageDir, created if missing
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory, profileImageFileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bit.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            profileImageFile = mypath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private File profileImageFile;
    private Bitmap profileImage;
    public String profileImageFileName = "profileImageFile.png";


    public File getProfileImageFile() {
        return profileImageFile;
    }


    /**
     * Decodes from disk each time instead of returning the in-memory bitmap. The folder is the
     * same one saveProfileImageFile writes to.
     */
    public Bitmap getProfileImageFromFile() {
        // Returns null when no file exists yet.
        return getImageFromFiles(profileImageFileName);
    }


    public void setHomePublications(HomePublications c) {
        homePublications = c;
    }


    public void setHomeNews(HomeNews c) {
        homeNews = c;
    }


    public void setHomeActivities(HomeActivities c) {
        homeActivities = c;
    }


    /**
     * Also catches the null-pointer case where setHomeNews was never called, so it never throws.
     */
    public void refreshHomeNews() {
        try {
            homeNews.onRefreshList();
        } catch (Exception e) {
            //Activity maybe was closed previously
            e.printStackTrace();
        }
    }


    /**
     * File(parent, child) resolves a child with a leading slash under the parent, so id "42.png"
     * goes to imageDir/42.png. getImageFromFiles("42.png") then reads it back.
     */
    public void saveImageInFiles(Bitmap bitmap, String id) {
        ContextWrapper cw = new ContextWrapper(context);
        // path to /data/data/com.zentaza.uc/app_imageDir, created if missing
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        id = "/" +id;
        File mypath=new File(directory,id);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The delete result is ignored, so a missing file makes this do nothing.
     */
    public void deleteImageFromFiles(String id) {
        new File(imagesPath, id).delete();
    }


    /**
     * FileNotFoundException is an IOException, so a missing file returns null. decodeStream also
     * returns null for data it cannot decode.
     */
    public Bitmap getImageFromFiles(String path) {
        Bitmap b;
        try {
            File f = new File(imagesPath, path);
            FileInputStream in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            b = null;
            e.printStackTrace();
        }

        return b;
    }


    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {

        // Decode the resource at half its resolution
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds stays false, so a full bitmap is decoded, not just bounds. With a
        // sample size of 2, width and height are both halved.
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }


    /**
     * options must already hold outWidth and outHeight, for example from a bounds-only decode.
     * Example: a 2000x1000 image with a 300x300 request gives halves of 1000x500. Size 1 passes
     * the test and doubles to 2. Then 500 and 250 fail the test, so it returns 2, which decodes to
     * 1000x500, both at or above the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Takes a 1-based month, so 1 gives sidebar_month1 and 12 gives sidebar_month12. Any value
     * outside 1..12 returns "".
     */
    public String getMonthName(int m) {
        String month = "";
        Resources res = context.getResources();
        switch (m - 1) {
            case 0:
                month = res.getString(R.string.sidebar_month1);
                break;
            case 1:
                month = res.getString(R.string.sidebar_month2);
                break;
            case 2:
                month = res.getString(R.string.sidebar_month3);
                break;
            case 3:
                month = res.getString(R.string.sidebar_month4);
                break;
            case 4:
                month = res.getString(R.string.sidebar_month5);
                break;
            case 5:
                month = res.getString(R.string.sidebar_month6);
                break;
            case 6:
                month = res.getString(R.string.sidebar_month7);
                break;
            case 7:
                month = res.getString(R.string.sidebar_month8);
                break;
            case 8:
                month = res.getString(R.string.sidebar_month9);
                break;
            case 9:
                month = res.getString(R.string.sidebar_month10);
                break;
            case 10:
                month = res.getString(R.string.sidebar_month11);
                break;
            case 11:
                month = res.getString(R.string.sidebar_month12);
                break;
        }

        return month;
    }


    public void setMainContext(Main m) {
        mainContext = m;
    }


    public Main getMainContext() {
        return mainContext;
    }


    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12". Negative values also get the leading
     * zero.
     */
    public String getTimeWithZero(int time) {
        return (time < 10) ? "0" + time : "" + time;
    }


    /**
     * Passes an event between screens. The three getters return the values from the last call
     * until the next call replaces them.
     */
    public void setCalendarEventInfo(CalendarEvent e, ImageCallback callback, boolean isTimeSetted) {
        calendarEventAux = e;
        calendarEventCallback = callback;
        calendarAuxIsTimeSetted = isTimeSetted;
    }


    public CalendarEvent getCalendarEventInfo() {
        return calendarEventAux;
    }


    public ImageCallback getCalendarEventCallback() {
        return calendarEventCallback;
    }


    public boolean getCalendarEventIsTimeSetted() {
        return calendarAuxIsTimeSetted;
    }


    //**** Sidebar cache

    public void setSidebar() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final SidebarWrapper sb = getSidebarFromFile();
                if (sb != null) {
                    sidebar = sb;
                }

                client.getSidebar(getToken(), new Callback<SidebarWrapper>() {
                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }

                    @Override
                    public void success(SidebarWrapper sidebarWrapper, Response response) {
                        saveSidebarFile(sidebarWrapper);
                        sidebar = sidebarWrapper;
                    }
                });
            }
        });

        t.start();
    }


    /**
     * MODE_PRIVATE replaces any earlier sidebar.json in the app's files folder, which is separate
     * from imageDir. Write errors are logged only.
     */
    private void saveSidebarFile(SidebarWrapper sb) {
        Gson gson = new Gson();
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("sidebar.json", Context.MODE_PRIVATE));
            outputStreamWriter.write(gson.toJson(sb));
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    /**
     * Returns null for a missing, empty or malformed file.
     */
    public SidebarWrapper getSidebarFromFile() {
        SidebarWrapper wrapper = null;
        String ret = "";
        Gson gson = new Gson();

        try {
            InputStream inputStream = context.openFileInput("sidebar.json");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            ret = null;
        } catch (IOException e) {
            ret = null;
        }

        if (ret != null) {
            try {
                // This parse only checks the text. A syntax error ends the method with null, and
                // the object is built again below.
                gson.fromJson(ret, SidebarWrapper.class);
            } catch (JsonSyntaxException e) {
                return wrapper;
            }
        }

        // The length check makes an empty file return null instead of passing "" to Gson.
        if (ret != null && ret.length() > 0) {
            wrapper = gson.fromJson(ret, SidebarWrapper.class);
        }

        return wrapper;
    }

}
