// Stand-in for the push service client (play-services-gcm is served by no registry): hands out registration tokens.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    // The token names the app and the sender and carries a random part, so each device install differs.
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
            throw new IOException("MISSING_SENDER");
        return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
