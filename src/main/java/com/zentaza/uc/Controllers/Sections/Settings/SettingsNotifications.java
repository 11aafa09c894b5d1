/*
 * Toggles the stored user's notification sound. The checkbox starts checked when the User row has
 * notificSound 1, and each change writes 1 or 0 through User.UpdateNotificSound. Unlike the
 * calendar screen, guests are not excluded here; only a missing User row stops the write.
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
 * Notification sound on or off for the stored user. The push receiver reads the same flag.
 */
public class SettingsNotifications extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.settings_notifications);

		if(Global.getInstance() == null)
			Global.createInstance(this);

		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setTitle(getString(R.string.action_bar_settings_notifications));
		bar.setHomeButtonEnabled(true);

		CheckBox sound = (CheckBox) findViewById(R.id.cb_settings_notifications_sound);
		sound.setTypeface(Global.getInstance().roboto_light);
		User user = User.getMyUser();
		// With no User row the box shows unchecked.
		sound.setChecked(user != null && user.notificSound == 1);
		// Attached after the initial setChecked, so opening the screen writes nothing.
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The receiver reads the flag when it posts, so a change applies from the next
				// push on.
				if (User.getMyUser() != null)
					User.UpdateNotificSound(isChecked ? 1 : 0);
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
