package com.pridebex.androidlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handle of one posted or pending local notification: id and ref are its id and tag in
 * NotificationManager.
 */
public class PendingLocalNotification {
    public int id;
    public String ref;

    private boolean cancelled = false;

    /**
     * Keeps a running loadIconNotify from posting. The caller cancels the notification itself right
     * after, so a post already under way finishes before this returns.
     */
    public synchronized void cancelNotify() {
        cancelled = true;
    }

    /**
     * Loads iconUrl (http or https) on its own thread, sets it as large icon and posts the
     * prepared builder. On any load failure the builder is posted with its default icon.
     */
    public void loadIconNotify(final NotificationManager nm, final Notification.Builder builder, final String iconUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadIcon(iconUrl);
                if (bitmap != null) builder.setLargeIcon(bitmap);
                synchronized (PendingLocalNotification.this) {
                    if (!cancelled) nm.notify(ref, id, builder.build());
                }
            }
        }).start();
    }

    private static Bitmap loadIcon(String iconUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(iconUrl);
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) return null;
            connection = (HttpURLConnection)url.openConnection();
            // Without a timeout a stalled server would keep the notification from ever appearing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }
}
