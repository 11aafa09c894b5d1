/*
 * Shows the contact rows nested under one directory entry of a sidebar section. It reads the "id"
 * and "position" extras that a DirectoryList row puts into its Intent, finds that section in
 * Global.sidebar, and hands the entry's phoneContent array to a DirectoryList adapter. The action
 * bar Home button returns to the previous screen.
 */
package com.zentaza.uc.Controllers.Sidebar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.SidebarWrapper.SidebarDisplayContent;

public class DirectoryInside extends Activity {

	private Global global;
	int position;
	String id;
	ListView list;
	ActionBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sb_directory_inside);
		setTitle(getString(R.string.directory_title));

		id = getIntent().getExtras().getString("id");
		position = getIntent().getExtras().getInt("position");

		// Both extras must be present, since getExtras() returns null when the Intent carries
		// none. Position must also be a valid index into the section's directoryContent array.
		SidebarDisplayContent[] phoneContent = Global.sidebar.getById(id).directoryContent[position].phoneContent;

		// Get Global
		if (Global.getInstance() == null)
			Global.createInstance(this);
		global = Global.getInstance();

		/* Action bar look */
		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setHomeButtonEnabled(true);
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		
		ListView lv = (ListView) findViewById(R.id.sb_directory_inside);
		// A null id gives these rows no whole-row click listener, so this screen never opens a
		// further nested level.
		DirectoryList adapter = new DirectoryList(this, phoneContent, null);
		lv.setAdapter(adapter);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The default onBackPressed finishes this activity, which returns to the list that
			// opened it.
			onBackPressed();
			handled = super.onOptionsItemSelected(item);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

}
