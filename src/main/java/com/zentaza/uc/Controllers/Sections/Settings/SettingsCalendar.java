/*
 * Toggles the stored user's calendar sync flag. The checkbox starts checked only for a non-guest
 * whose User row has sync 1. Each change writes 1 or 0 through User.UpdateSync, but only when the
 * user is not a guest and a User row exists. The action bar setup and home-as-back handling match
 * the other settings screens.
 */
package com.zentaza.uc.Controllers.Sections.Settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

/**
 * Calendar sync on or off, the same stored flag as the calendar section's sync toggle. As there,
 * a guest's choice is not stored.
 */
public class SettingsCalendar extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.settings_calendar);

		if(Global.getInstance() == null)
			Global.createInstance(this);

		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setTitle(getString(R.string.action_bar_settings_calendar));
		bar.setHomeButtonEnabled(true);

		CheckBox sync = (CheckBox) findViewById(R.id.cb_settings_calendar_sync);
		sync.setTypeface(Global.getInstance().roboto_light);
		User user = User.getMyUser();
		// A guest always sees the box unchecked, whatever the stored row holds.
		sync.setChecked(!Global.isGuest && user != null && user.sync == 1);
		// The listener is attached after setChecked, so setting the initial state writes nothing.
		sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Guest status and the user row are checked again on each change, not captured
				// when the screen opens.
				if (!Global.isGuest && User.getMyUser() != null)
					User.UpdateSync(isChecked ? 1 : 0);
			}
		});
	}

	// The home icon behaves like the back button.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			this.onBackPressed();
		return super.onOptionsItemSelected(item);
	}
}
