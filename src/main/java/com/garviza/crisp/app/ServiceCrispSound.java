/*
 * Handles each start command by reading the boosting extra, making sure the notification channel
 * exists and putting the service in the foreground with an ongoing low-importance notification.
 * When the extra is false, or the intent is null, it drops that notification and stops itself in
 * the same call. Creating a channel whose id already exists only updates it, so this repeats
 * harmlessly on every start.
 */
package com.garviza.crisp.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps a notification up while boosting. Started through ContextCompat.startForegroundService
 * with the extra "com.garviza.crisp.app.BoostingStatus": true keeps it in the foreground, false
 * stops it (after going to the foreground, as a service started that way must).
 */
public class ServiceCrispSound extends Service {
    private static final String CHANNEL_ID = "boosting";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as not boosting, so the service then stops.
        boolean boosting = intent != null && intent.getBooleanExtra("com.garviza.crisp.app.BoostingStatus", false);
        // The channel must exist before the notification that names CHANNEL_ID is posted.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_boosting))
                .setOngoing(true)
                .build());
        if (!boosting) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }
}
