/*
 * Settings fragment that must be hosted by Main, since the activity is cast to it. onCreateView
 * hides Main's tabs, creates Global if needed, and points the listed rows at onClick, which
 * dispatches by view id. Most rows call a Main navigation method or start an activity. The picture
 * row goes through Main's gallery chooser and stores the bitmap through Global. The log-out row
 * wipes local data and preferences, then replaces Main with Login.
 */
package com.zentaza.uc.Controllers.Sections.Settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.zentaza.uc.Callbacks.ImageCallback;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.Comment;
import com.zentaza.uc.Model.Notification;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.SharedPrefsHandler;
import com.zentaza.uc.R;

/**
 * Settings section shown in Main's container: profile picture, notification sound, calendar sync,
 * faculties, feedback, about and log out.
 */
public class Settings extends Fragment implements View.OnClickListener {
    /**
     * Each id must be a TextView in the settings layout and have a case in onClick; an id the
     * layout lacks makes the setup loop fail on a null view.
     */
    private static final int[] ROWS = {R.id.tv_settings_profile_picture, R.id.tv_settings_notifications,
            R.id.tv_settings_calendar, R.id.tv_settings_faculties, R.id.tv_settings_feedback,
            R.id.tv_settings_about, R.id.tv_settings_logout};

    private View view;
    private Global global;
    /**
     * Host activity, set in onCreateView; null before that.
     */
    Main context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (Main) getActivity();
        // Hides Main's tabs while this section is shown.
        context.showTabs(false);

        // Creates the Global singleton if nothing has yet, because the typefaces and image storage
        // below come from it.
        if (Global.getInstance() == null)
            Global.createInstance(getActivity());
        global = Global.getInstance();
        // Inflated without a parent, so layout params on the layout's root are not applied to the
        // container.
        view = LayoutInflater.from(context).inflate(R.layout.settings, null);

        for (int id : ROWS) {
            TextView row = (TextView) view.findViewById(id);
            row.setTypeface(global.roboto_light);
            row.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_settings_profile_picture:
                // Only the bitmap result is used; a path result or a failure is ignored. The
                // constant tags this request among Main's image requests.
                context.chooseImageFromGallery(new ImageCallback() {
                    @Override
                    public void success(String imageUrl) {
                    }

                    @Override
                    public void success(Bitmap bitmap) {
                        // Written to Global's profile file before display, so the stored file
                        // matches what Main shows.
                        global.saveProfileImageFile(bitmap);
                        context.setProfileImage(bitmap);
                    }

                    @Override
                    public void fail() {
                    }
                }, Main.UPLOAD_IMAGE_FROM_SETTINGS, true);
                break;
            case R.id.tv_settings_notifications:
                context.navigateToSettingsNotifications();
                break;
            case R.id.tv_settings_calendar:
                context.navigateToSettingsCalendar();
                break;
            case R.id.tv_settings_faculties:
                // Faculties runs as its own activity above Main; the other rows go through Main's
                // navigation methods.
                startActivity(new Intent(context, Faculties.class));
                break;
            case R.id.tv_settings_feedback:
                context.navigateToFeedback();
                break;
            case R.id.tv_settings_about:
                context.navigateToSettingsAbout();
                break;
            case R.id.tv_settings_logout:
                logOut();
                break;
        }
    }

    /**
     * Clears the stored user, the local content, the saved profile picture, the guest keys and the
     * token, then Login takes Main's place and shows its form.
     */
    private void logOut() {
        // Deletes every row of the User table through ActiveAndroid, then the notification,
        // publication and comment tables.
        new Delete().from(User.class).execute();
        Notification.deleteAll(global);
        Publication.deleteAll(global);
        Comment.deleteAllTable();
        // The next account on this phone must not inherit the chosen picture.
        global.deleteImageFromFiles(global.profileImageFileName);

        SharedPrefsHandler prefs = new SharedPrefsHandler(context.getApplicationContext());
        // Resets the guest and admission flags and blanks the guest token, so later reads of these
        // keys see a signed-out state.
        prefs.saveKVPair(SharedPrefsHandler.KEYS.IS_LOGGED_AS_INVITED.getStringValue(), false);
        prefs.saveKVPair(SharedPrefsHandler.KEYS.ADMISSION.getStringValue(), false);
        prefs.saveKVPair(SharedPrefsHandler.KEYS.INVITED_TOKEN.getStringValue(), "");
        // The in-memory token and guest flag are reset too, since Global's static state outlives
        // this activity.
        global.setToken(null);
        Global.isGuest = false;

        // Login starts before Main finishes, so the task always has an activity; finishing Main
        // removes this fragment with it.
        startActivity(new Intent(context, Login.class));
        context.finish();
    }
}
