/*
 * Settings screen where the user types a comment and sends it to the server as feedback. An empty
 * comment only shows an error dialog. Otherwise a loading dialog stays up while postFeedback runs
 * with the session token: on success the text box is cleared and a confirmation dialog appears,
 * and on failure the error is logged and a connection-error dialog is shown. The action bar home
 * icon returns to the previous screen.
 */
package com.zentaza.uc.Controllers.Sections.Settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Feedback extends Activity {
	
	ActionBar bar;
	Global global;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.feedback);
		
		// Creates the shared Global singleton if needed, since the REST client and token come from
		// it.
		if(Global.getInstance() == null)
			Global.createInstance(this);
		
		this.global = Global.getInstance();
		
		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD); 
		bar.setTitle(getString(R.string.action_bar_feedback));        
		bar.setHomeButtonEnabled(true); 
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		
		assignLayouts();
	}
	
	private void assignLayouts() {
		final EditText comment = (EditText) findViewById(R.id.et_feedback_comment_text);
		TextView send = (TextView) findViewById(R.id.tv_feedback_comment_button);
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String text = comment.getText().toString();
				// Only an empty string is rejected; text made only of spaces passes and is sent.
				if(text.isEmpty()) {
					MessageDialog dialog = new MessageDialog(Feedback.this, getString(R.string.feedback_error_no_text));
					dialog.show();
				} else {
					// Each send creates its own loading dialog, captured by the callback, which
					// dismisses it on either outcome.
					final LoadingDialog loading = new LoadingDialog(Feedback.this);
					loading.show();
					
					String androidVersion = "Android " + Build.VERSION.RELEASE;
					String manufacturer = Build.MANUFACTURER;
					String model = Build.MODEL;					
					String versionName = null;
					
					try {
						versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}					
					
					// The sender name and subject are fixed strings; only the typed text varies.
					com.zentaza.uc.RestApi.POSTS.Feedback feedback = new com.zentaza.uc.RestApi.POSTS.Feedback("Usuario Android", "Feedback desde Android", text);
					
					global.client.postFeedback(global.getToken(), feedback, new ResponseCallback() {
						@Override
						public void success(Response response) {
							loading.dismiss();
							// The box is cleared only on success, so after a failure the user's
							// text remains for another try.
							comment.setText("");
							
							MessageDialog sentDialog = new MessageDialog(Feedback.this, 
									getString(R.string.popup_feedback_sent));
							sentDialog.show();
						}
						
						@Override
						public void failure(RetrofitError retrofitError) {
							Log.wtf("Feedback", "error: " + retrofitError.toString());
							loading.dismiss();
							
							MessageDialog errorDialog = new MessageDialog(Feedback.this, 
									getString(R.string.comments_comment_text_conection_error));
							errorDialog.show();
						}
					});
					
					
				}
				
			}
		});
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// HAcemos efectiva la preparacion de las opciones.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		getMenuInflater().inflate(R.menu.nil, menu);
		return true;
	}

	// Segun la opcion seleccionada en el ActionBar se hace alguna accion.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;
		
		switch (item.getItemId()) {
		// The home icon triggers the same back navigation as the device back key.
		case android.R.id.home:
			this.onBackPressed();
			handled = super.onOptionsItemSelected(item);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
