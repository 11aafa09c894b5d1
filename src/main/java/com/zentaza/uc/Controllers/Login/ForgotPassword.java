/*
 * A three-step password reset in which only one step is shown at a time by switching the step
 * layouts' visibility. Step one sends the e-mail to forgotPassword and opens step two when the
 * request succeeds. Step two only stores the typed code in token, without contacting the server.
 * Step three sends that token with the new password to restorePassword. A 401 reply returns the
 * user to step two, and success finishes the screen after a confirmation dialog. Because of this,
 * token must be set by the step-two button before step three can send anything.
 */
package com.zentaza.uc.Controllers.Login;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.Me;
import com.zentaza.uc.RestApi.POSTS.RestorePassword;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPassword extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.forgot_password);

		// Instancia Global
		if (Global.getInstance() == null)
			Global.createInstance(this);

		global = Global.getInstance();

		// A white bar with the navigate_left icon and the home button enabled. Pressing it reaches
		// onOptionsItemSelected as android.R.id.home and goes back.
		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(getString(R.string.action_bar_forgot_password));
		bar.setHomeButtonEnabled(true);
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

		assignLayouts();

	}

	private void assignLayouts() {
		step1 = (LinearLayout) findViewById(R.id.forgot_password_step_1);
		step2 = (LinearLayout) findViewById(R.id.forgot_password_step_2);
		step3 = (LinearLayout) findViewById(R.id.forgot_password_step_3);

		sendCode = (Button) findViewById(R.id.forgot_password_send_email);
		verifyCode = (Button) findViewById(R.id.forgot_password_send_code);
		setPassword = (Button) findViewById(R.id.forgot_password_set_new_password);

		email = (EditText) findViewById(R.id.forgot_password_email);
		code = (EditText) findViewById(R.id.forgot_password_code);
		password = (EditText) findViewById(R.id.forgot_password_new_password);
		passwordConfirmation = (EditText) findViewById(R.id.forgot_password_new_password_confirmation);

		sendCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String emailText = email.getText().toString();

				// Only empty input is rejected. Any other text is sent as typed.
				if (emailText.length() == 0) {
					showDialog("Correo inválido");
				} else {
					// A new loading dialog is made for each request and dismissed in both the
					// success and the failure callback.
					final LoadingDialog loading = new LoadingDialog(ForgotPassword.this);
					loading.show();
					global.client.forgotPassword(new com.zentaza.uc.RestApi.POSTS.ForgotPassword(emailText),
							new Callback<com.zentaza.uc.RestApi.POSTS.ForgotPassword.ForgotPasswordResponse>() {

								@Override
								public void failure(RetrofitError error) {
									error.printStackTrace();
									showDialog("Ocurrió un error solicitando una nueva contraseña");
									loading.dismiss();
								}

								@Override
								public void success(com.zentaza.uc.RestApi.POSTS.ForgotPassword.ForgotPasswordResponse forgotPasswordResponse,
										Response response) {
									// The code goes to the e-mail only; the server checks it with the new password.
									step1.setVisibility(View.GONE);
									step2.setVisibility(View.VISIBLE);
									loading.dismiss();
								}
							});
				}
			}
		});

		verifyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tokenText = code.getText().toString();

				if (tokenText.length() == 0) {
					showDialog("Código inválido");
				} else {
					// The code is kept locally and step three opens at once. A wrong code shows up
					// only when the new password is sent, as a 401.
					token = tokenText;
					step2.setVisibility(View.GONE);
					step3.setVisibility(View.VISIBLE);
				}
			}
		});

		setPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newPassword = password.getText().toString();
				String newPasswordConfirmation = passwordConfirmation.getText().toString();

				// Only equality is checked here. Matching values of any length, including two
				// empty fields, are sent.
				if (!newPassword.equals(newPasswordConfirmation))
					showDialog("Las contraseñas no coinciden");
				else {
					global.client.restorePassword(new RestorePassword(token, newPassword),
							new Callback<Me>() {

								@Override
								public void failure(RetrofitError error) {
									error.printStackTrace();
									// 401: the server knows no such code, so it is asked for again.
									if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
										step3.setVisibility(View.GONE);
										step2.setVisibility(View.VISIBLE);
										showDialog("Código incorrecto");
									} else
										showDialog("Ocurrió un error actualizando la contraseña");
								}

								@Override
								public void success(Me me, Response response) {
									// The callback form keeps this dialog from closing on an
									// outside touch, so finish runs only when OK is pressed.
									MessageDialog dialog = new MessageDialog(
											ForgotPassword.this, "Contraseña actualizada con éxito", new MessageCallback() {
												
												@Override
												public void ok() {
													// Back to the Login that opened this screen.
													finish();
												}
											});
									dialog.show();
								}
							});
				}
			}
		});

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.nil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// onBackPressed finishes this screen, as the system back key does.
				onBackPressed();
				return super.onOptionsItemSelected(item);
	
			default:
				return super.onOptionsItemSelected(item);
		}
	
	}

	private void hideKeyboard(View view) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Uses the callback constructor with an empty ok, so the message cannot be dismissed by
	 * touching outside it and OK only closes it.
	 */
	private void showDialog(String message) {
		MessageDialog dialog = new MessageDialog(ForgotPassword.this, message, new MessageCallback() {
			
			@Override
			public void ok() {
			}
		});
		dialog.show();
	}

	ActionBar bar;
	LinearLayout step1, step2, step3;
	Button sendCode, verifyCode, setPassword;
	EditText email, code, password, passwordConfirmation;
	/**
	 * Carries the code typed in step two to the restorePassword request in step three. It stays
	 * null until the verify button accepts a non-empty code.
	 */
	String token;

	Global global;
}
