/*
 * Builds a download notification from the public title, text and intent fields plus an icon. These
 * must be set before prepare, which copies them into a fresh Notification.Builder, and build must
 * come after prepare.
 */
package com.galtenor.open.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

// 下载通知的构建
public final class NotificationBuilder {
    private static final String CHANNEL_ID = "download";
    public CharSequence contentText;
    public CharSequence contentTitle;
    public PendingIntent contentIntent;
    private final Context context;
    private int icon;
    private Notification.Builder builder;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    public NotificationBuilder setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    // 按已设置的内容准备通知（Android 8 起需要通知渠道）
    public NotificationBuilder prepare() {
        // On API 26 and up, the "download" channel is created each time, named after the app label
        // and set to low importance; creating it again with the same id does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setWhen records the time of prepare, not of build.
        builder.setSmallIcon(icon).setContentTitle(contentTitle).setContentText(contentText)
                .setContentIntent(contentIntent).setWhen(System.currentTimeMillis());
        return this;
    }

    /**
     * Calling this before prepare throws NullPointerException, because builder is still null.
     */
    public Notification build() {
        return builder.build();
    }
}
