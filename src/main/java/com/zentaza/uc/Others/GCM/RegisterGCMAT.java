package com.zentaza.uc.Others.GCM;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zentaza.uc.Callbacks.RegisterGCMCallback;
import com.zentaza.uc.Others.Global;

import java.io.IOException;

/**
 * Gets the push registration id in the background: the one Global keeps, or a new one from the
 * push client, which is then kept. The callback runs on the main thread.
 */
public class RegisterGCMAT extends AsyncTask<Void, Void, String> {
    private static final String SENDER_ID = "campus-uc";

    private final Context context;
    private final RegisterGCMCallback callback;
    private String error;

    public RegisterGCMAT(Context context, RegisterGCMCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        Global global = Global.getInstance();
        String regId = global.getRegId();
        if (!regId.equals("")) return regId;
        try {
            regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
            global.saveRegId(regId);
            return regId;
        } catch (IOException e) {
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String regId) {
        if (regId != null) callback.done(regId);
        else callback.error(error);
    }
}
