/*
 * Decides at start whether to skip the login form, and otherwise runs credential or guest login
 * against the REST client. A stored user token or a guest flag in shared preferences sends the app
 * straight to Main, passing along any notification id from the launching intent. Either login path
 * sets the global token, registers for GCM through RegisterGCMAT, sends the device id to the
 * server, then saves the user with saveUser and moves on. The password field carries the typed
 * password from login() into the later callbacks, where saveUser hashes it.
 */
package com.zentaza.uc.Controllers.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Callbacks.RegisterGCMCallback;
import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.GCM.ListenerServiceReceiver;
import com.zentaza.uc.Others.GCM.RegisterGCMAT;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.SharedPrefsHandler;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.POSTS.Device;
import com.zentaza.uc.RestApi.POSTS.UserLogin;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stored in Global through storeLoginActivity; finishLogin lets holders of that reference close
 * this screen.
 */
public class Login extends Activity {
    private LoadingDialog loading;
    private EditText et_rut;
    private EditText et_password;
    /**
     * Set by login() before the request is sent and read by saveUser inside the response
     * callbacks; guest saves never read it.
     */
    private String password;
    private Global global;
    /**
     * Same object as this; the guest callbacks check it is not finishing before showing a dialog,
     * because the reply can arrive after the screen closed.
     */
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.login);
        instance = this;

        if (Global.getInstance() == null)
            Global.createInstance(this);

        this.global = Global.createInstance(this);
        // Registers this screen with the shared Global object before any session check may finish
        // it.
        this.global.storeLoginActivity(this);
        this.loading = new LoadingDialog(this);

        // Any exception while reading preferences or the stored user marks the session as a fresh
        // login and falls through to the form.
        try {
            SharedPrefsHandler prefsHandler = new SharedPrefsHandler(this.getApplicationContext());
            boolean isInvited = prefsHandler.getBoolean(SharedPrefsHandler.KEYS.IS_LOGGED_AS_INVITED.getStringValue());
            boolean isAdmission = prefsHandler.getBoolean(SharedPrefsHandler.KEYS.ADMISSION.getStringValue());

            Log.d("DEBUG invite", isInvited? "true" : "false");
            Log.d("DEBUG isAdmission ", isAdmission ? "true" : "false");

            User myUser = User.getMyUser();
            // A missing user row counts as having no token.
            String userToken = myUser == null? null : myUser.token;
            // The session is restored when there is a non-empty token or the guest flag is set;
            // for example, token "" with isInvited false keeps the form on screen.
            if ((userToken != null && !userToken.equals("")) || isInvited) {
                Log.d("DEBUG pasó", "sí");
                // The guest flag wins over a stored token: guests use the INVITED_TOKEN
                // preference, not the user row's token.
                if (!isInvited) {
                    Global.isGuest = false;
                    global.setToken(userToken);
                } else {
                    Global.isGuest = true;
                    global.setToken(prefsHandler.getStringValue(SharedPrefsHandler.KEYS.INVITED_TOKEN.getStringValue()));
                }

                Intent intent = new Intent(this, Main.class);

                // A normal launch may have no extras, so getExtras can be null; the exception is
                // caught and Main still opens, just without the notification id.
                try {
                    intent.putExtra(Main.NOTIFICATION_ID_EXTRA, (String) getIntent().getExtras().get(ListenerServiceReceiver.EXTRA_NOTIFICATION_ID));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Marks this as a restored session rather than a fresh login; the catch below sets
                // it to true.
                global.isRecentlyLogged = false;
                startActivity(intent);
                // Finishing removes the login screen from the back stack, so pressing back in Main
                // does not return here.
                finish();
            }
        }catch (Exception e){
            global.isRecentlyLogged = true;
        }



        assignLayouts();
    }

    /**
     * Binds the views, applies the Global fonts and wires the listeners; login can be started
     * either from the button or with Enter in the password field.
     */
    private void assignLayouts() {
        et_rut = (EditText) findViewById(R.id.et_login_rut);
        et_password = (EditText) findViewById(R.id.et_login_password);

        Button b_invited_access = (Button) findViewById(R.id.b_login_invited_access);
        Button b_login = (Button) findViewById(R.id.b_login_login);

        LinearLayout ll_nodo = (LinearLayout) findViewById(R.id.ll_login_footer_nodo);
        LinearLayout ll_forgot_password = (LinearLayout) findViewById(R.id.ll_login_footer_forgot_password);

        TextView tv_login_enable = (TextView) findViewById(R.id.tv_login_enable);
        TextView tv_login_nodo = (TextView) findViewById(R.id.tv_login_nodo);
        TextView tv_login_forgot_password = (TextView) findViewById(R.id.tv_login_forgot_password);
        TextView tv_login_reestablish = (TextView) findViewById(R.id.tv_login_reestablish);

        //Asignar fuentes a los text views
        et_rut.setTypeface(global.roboto_regular);
        et_password.setTypeface(global.roboto_regular);
        b_invited_access.setTypeface(global.roboto_regular);
        b_login.setTypeface(global.roboto_regular);
        tv_login_enable.setTypeface(global.roboto_light);
        tv_login_nodo.setTypeface(global.roboto_bold);
        tv_login_forgot_password.setTypeface(global.roboto_light);
        tv_login_reestablish.setTypeface(global.roboto_regular);

        //listener del boton login
        b_login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                // The keyboard is hidden after the request has started, so the loading dialog
                // stays visible.
                hideKeyboard(v);
            }
        });

        //listener del boton de acceso como invitado
        b_invited_access.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest access: log in with the fixed guest account, register the device, then
                // confirm in a dialog before saving anything.
                loading.show();
                com.zentaza.uc.RestApi.POSTS.Login login = new com.zentaza.uc.RestApi.POSTS.Login("invitado@campus.example", "");
                global.client.loginGuest(login, new Callback<UserLogin>() {
                    @Override
                    public void success(UserLogin userLogin, Response response) {
                        Log.wtf("REST", userLogin.toString());
                        // The token goes into Global first because saveUser later reads it back
                        // through getToken.
                        global.setToken(userLogin.accessToken);
                        Global.isGuest = true;

                        SharedPrefsHandler prefsHandler = new SharedPrefsHandler(getApplicationContext());
                        // ADMISSION is saved as soon as the guest login succeeds, before the
                        // dialog is confirmed; onCreate only logs this flag.
                        prefsHandler.saveKVPair(SharedPrefsHandler.KEYS.ADMISSION.getStringValue(), true);

                        //GCM
                        final RegisterGCMAT task = new RegisterGCMAT(Login.this, new RegisterGCMCallback() {
                            @Override
                            public void done(String regId) {
                                Log.wtf("Login", "Register GCM, regId: " + regId);

                                // Kept on the login object so that saveUser persists the
                                // registration id.
                                userLogin.deviceId = regId;

                                Device device = new Device("android", regId);

                                global.client.setDevice(userLogin.accessToken, device, new ResponseCallback() {
                                    @Override
                                    public void success(Response response) {

                                        Log.wtf("Login", "device ID Enviado correctamente");

                                        if (loading != null && loading.isShowing()) {
                                            loading.dismiss();
                                        }
                                        MessageDialog message = new MessageDialog(Login.this, getString(R.string.popup_guest_access), new MessageCallback() {
                                            @Override
                                            public void ok() {
                                                // Passing true stores an empty password digest for
                                                // the guest.
                                                saveUser(userLogin, true);

                                                SharedPrefsHandler prefsHandler = new SharedPrefsHandler(getApplicationContext());
                                                // These two preferences are what onCreate checks on
                                                // the next start to restore the guest session.
                                                prefsHandler.saveKVPair(SharedPrefsHandler.KEYS.IS_LOGGED_AS_INVITED.getStringValue(), true);
                                                prefsHandler.saveKVPair(SharedPrefsHandler.KEYS.INVITED_TOKEN.getStringValue(), userLogin.accessToken);

                                                Intent intent = new Intent(Login.this, Main.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                        // Showing a dialog on an activity that is finishing fails,
                                        // so the dialog is skipped in that case.
                                        if(instance != null && !instance.isFinishing()) {
                                            message.show();
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        Log.wtf("Login", "Fallo el envio del deviceID");
                                        if (loading != null && loading.isShowing()) {
                                            loading.dismiss();
                                        }
                                        // Neither this path nor the GCM error path calls saveUser
                                        // or writes the guest preferences, so the next start shows
                                        // the login form again.
                                        Intent intent = new Intent(Login.this, Main.class);
                                        startActivity(intent);
                                    }
                                });
                            }

                            @Override
                            public void error(String msg) {
                                Log.wtf("Login", "Register GCM Error: " + msg);
                                loading.dismiss();
                                Intent intent = new Intent(Login.this, Main.class);
                                startActivity(intent);
                            }
                        });

                        task.execute();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        loading.hide();
                        try {
                            // getResponse is null when no HTTP reply came back; the resulting
                            // exception falls into the catch and shows the connection message, as
                            // any status other than 400 does.
                            if (retrofitError.getResponse().getStatus() == 400) {
                                global.showMessage(Login.this, R.string.login_error_wrong);
                            } else {
                                global.showMessage(Login.this, R.string.login_error_conection);
                            }
                        } catch (Exception e) {
                            global.showMessage(Login.this, R.string.login_error_conection);
                        }
                    }
                });
            }
        });

        //Listener del texto de contraseña olvidada
        ll_forgot_password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, ForgotPassword.class);
                startActivity(intent);
            }
        });

        //Listener del pie de página de Nodo, abre el sitio en el navegador
        ll_nodo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.studio.example"));
                startActivity(browserIntent);
            }
        });

        //Listener para cuando se intenta loguear desde el teclado del EditText de Password
        et_password.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    login();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Checks both fields before any network call; for example, an empty rut shows the rut-empty
     * message and sends no request.
     */
    private void login() {
        // The loading dialog appears first, so every validation branch must hide it again.
        loading.show();
        String rut = et_rut.getText().toString();
        // Kept in the field because saveUser runs later, inside the asynchronous callbacks.
        password = et_password.getText().toString();

        if (rut.isEmpty()) {
            loading.hide();
            global.showMessage(Login.this, R.string.login_error_rut_empty);
        } else if (password.isEmpty()) {
            loading.hide();
            global.showMessage(Login.this, R.string.login_error_password_empty);
        } else {
            global.client.login(new com.zentaza.uc.RestApi.POSTS.Login(rut, password), new Callback<UserLogin>() {
                @Override
                public void success(final UserLogin userLogin, Response response) {
                    Log.wtf("REST", userLogin.toString());
                    // The token is set globally right away so that it is available to the rest of
                    // the flow. The user is persisted later, once the device registration is answered.
                    global.setToken(userLogin.accessToken);
                    Global.isGuest = false;

                    //GCM
                    final RegisterGCMAT task = new RegisterGCMAT(Login.this, new RegisterGCMCallback() {
                        @Override
                        public void done(String regId) {
                            Log.wtf("Login", "Register GCM, regId: " + regId);

                            userLogin.deviceId = regId;

                            Device device = new Device("android", regId);

                            global.client.setDevice(userLogin.accessToken, device, new ResponseCallback() {
                                @Override
                                public void success(Response response) {
                                    Log.wtf("Login", "device ID Enviado correctamente");
                                    loading.dismiss();
                                    // The user is saved whether or not the device was registered,
                                    // so the next start restores this login.
                                    saveUser(userLogin, false);
                                    goNext();
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    Log.wtf("Login", "Fallo el envio del deviceID");
                                    loading.dismiss();
                                    saveUser(userLogin, false);
                                    goNext();
                                }
                            });
                        }

                        @Override
                        public void error(String msg) {
                            Log.wtf("Login", "Register GCM Error: " + msg);
                            loading.dismiss();
                            saveUser(userLogin, false);
                            goNext();
                        }
                    });

                    task.execute();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    loading.hide();
                    try {
                        // Maps the status to a message: 400 is wrong credentials, 404 is not
                        // found, anything else is a connection error; a null response is handled
                        // by the catch.
                        int errorCode = retrofitError.getResponse().getStatus();
                        if (errorCode == 400) {
                            global.showMessage(Login.this, R.string.login_error_wrong);
                        } else if (errorCode == 404) {
                            global.showMessage(Login.this, R.string.login_error_not_found);
                        } else {
                            global.showMessage(Login.this, R.string.login_error_conection);
                        }
                    } catch (Exception e) {
                        global.showMessage(Login.this, R.string.login_error_conection);
                    }

                }
            });
        }
    }

    /**
     * Persists the logged-in user. Regular users get a SHA-256 hex digest of the entered password;
     * guests get an empty string. If hashing throws, passwordDigest also stays empty.
     */
    private void saveUser(UserLogin user, boolean guest) {
        // Stays empty for guests and when hashing throws.
        String passwordDigest = "";

        if(!guest) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(password.getBytes("UTF-8"));
                byte[] digest = md.digest();
                // BigInteger(1, ...) reads the digest as a positive number, and %064x pads it to
                // 64 hex digits; a digest starting with byte 0x00 would otherwise print only 62
                // digits.
                passwordDigest = String.format("%064x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The token comes from Global, where the login callback stored it; notif_sound is stored
        // as 1 for true and 0 for false.
        User savedUser = new User(user.user._id, global.getToken(), user.user.firstName, user.user.lastName, user.user.profilePicture, user.user.email, user.user.notif_sound ? 1 : 0, user.deviceId, 1, passwordDigest, user.refreshToken);
        // Only the account that logged in last is kept, so getMyUser restores that one.
        new Delete().from(User.class).execute();
        savedUser.save();
    }

    /**
     * Opens Faculties without finishing, so this screen stays on the back stack.
     */
    private void goNext() {
        Intent intent = new Intent(this, Faculties.class);
        startActivity(intent);
    }

    /**
     * Uses the window token of the view that triggered the action; flag 0 hides the keyboard
     * however it was opened.
     */
    private void hideKeyboard(View currentView) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    /**
     * Public so that code holding a reference to this activity can close it.
     */
    public void finishLogin() {
        finish();
    }
}
