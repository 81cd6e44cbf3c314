package com.pridebex.androidlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

/**
 * Settings screen where the user lets the app start and notify in the background: the
 * notification settings of the first given channel.
 */
public class AutostartSettingsApp {
    private Context context;
    private Intent intent;

    /**
     * The third argument has no visible meaning and is not used.
     */
    public AutostartSettingsApp(Context context, String[] channels, boolean unused) {
        this.context = context;
        intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (channels != null && channels.length > 0) intent.putExtra(Settings.EXTRA_CHANNEL_ID, channels[0]);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Display name of the screen start() opens, "" when the device has none (below API 26).
     */
    public String name() {
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null) return "";
        CharSequence label = info.loadLabel(pm);
        return label != null ? label.toString() : "";
    }

    public void start(String value) {
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {}
        catch (SecurityException e) {}
    }
}
