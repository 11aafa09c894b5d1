/*
 * Handles an incoming push broadcast. It reads the title, message and notification id extras, then
 * posts a notification whose tap starts Login in a new task with that id. Afterwards it calls
 * onNewNotification on each listener in the static registry. Screens join through
 * subscribeListener and stay registered until they call unsubscribeListener. Sound is chosen per
 * notification: through a channel on Android 8 and later, through the default sound before that.
 */
package com.zentaza.uc.Others.GCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zentaza.uc.Callbacks.NotificationListener;
import com.zentaza.uc.Controllers.Login.Login;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the pushes: posts a system notification whose tap opens Login with the notification id,
 * and tells every subscribed listener. Sound follows the stored user's notificSound.
 */
public class ListenerServiceReceiver extends BroadcastReceiver {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Static and holding strong references, so a subscriber stays reachable until it unsubscribes.
     */
    private static final List<NotificationListener> listeners = new ArrayList<>();

    public static void subscribeListener(NotificationListener listener) {
        // The contains check makes subscribing the same listener twice a no-op, so it is never
        // called twice for one push.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void unsubscribeListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        String id = intent.getStringExtra(EXTRA_NOTIFICATION_ID);
        User user = User.getMyUser();
        // With no stored user the notification is silent.
        boolean sound = user != null && user.notificSound == 1;

        Intent open = new Intent(context, Login.class);
        open.putExtra(EXTRA_NOTIFICATION_ID, id);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK removes
        // the app's existing activities, so Login starts alone.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The push id's hash serves as both the request code and the notification id. A repeat of
        // the same id therefore replaces the earlier notification, and UPDATE_CURRENT refreshes
        // its extras. Different ids normally stack. A null id always uses 0.
        int code = id != null ? id.hashCode() : 0;
        PendingIntent pending = PendingIntent.getActivity(context, code, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 the channel decides the sound: one channel with sound, one without.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound can't be changed once it exists, so each setting has its own
            // channel id; creating an existing channel again leaves it as it was.
            String channel = sound ? "push_sound" : "push_silent";
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getString(sound ? R.string.push_channel_sound : R.string.push_channel_silent),
                    sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
            if (sound) builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        // BigTextStyle shows a long message in full when the notification is expanded; auto-cancel
        // removes it once tapped.
        builder.setSmallIcon(R.drawable.notifications_blanco).setContentTitle(title).setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(pending).setAutoCancel(true);
        manager.notify(code, builder.build());

        // Loops over a copy, so a listener that unsubscribes inside its callback doesn't break the
        // iteration.
        for (NotificationListener listener : new ArrayList<>(listeners)) {
            listener.onNewNotification();
        }
    }
}
