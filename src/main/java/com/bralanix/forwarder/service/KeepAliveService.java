/*
 * Foreground service that keeps the app's process, and with it RulesProvider, alive for the module.
 */
package com.bralanix.forwarder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class KeepAliveService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel that already exists leaves the settings the user changed, so this can
        // run on every start.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("keep_alive", "后台运行", NotificationManager.IMPORTANCE_LOW));
        // The notification is ongoing, so the user cannot swipe it away while the service runs.
        Notification notification = new Notification.Builder(this, "keep_alive")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("转发助手运行中")
            .setContentText("保持转发服务在后台运行")
            .setOngoing(true)
            .build();
        // From Android 10 the foreground type is passed, and it must be among the types declared
        // for the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
        // After the system kills the process, it restarts the service with a null intent, which
        // this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
