/*
 * Shows the app's name and version. onCreate locks portrait, inflates the layout and creates
 * Global if needed for its typefaces. It styles the action bar with a back-arrow icon, then fills
 * the version name into a string resource.
 */
package com.zentaza.uc.Controllers.Sections.Settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

/**
 * The app's name and its version from the package info.
 */
public class SettingsAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.settings_about);

		// Global supplies the fonts, so it is created here if no earlier screen has made it.
		if(Global.getInstance() == null)
			Global.createInstance(this);
		Global global = Global.getInstance();

		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setTitle(getString(R.string.action_bar_settings_about));
		// Makes a tap on the icon reach onOptionsItemSelected as android.R.id.home.
		bar.setHomeButtonEnabled(true);

		TextView name = (TextView) findViewById(R.id.tv_settings_about_name);
		TextView version = (TextView) findViewById(R.id.tv_settings_about_version);
		name.setTypeface(global.roboto_regular);
		version.setTypeface(global.roboto_light);

		// If the package lookup fails, the version line stays empty.
		try {
			// Flags of 0 are enough, since only the basic package info holding versionName is
			// needed.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// settings_about_version is a format string that takes the version name as its
			// argument.
			version.setText(getString(R.string.settings_about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// The home icon behaves like the back button.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			this.onBackPressed();
		return super.onOptionsItemSelected(item);
	}
}
