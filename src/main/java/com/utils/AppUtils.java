/*
 * Static helpers for the main screen: one asks the ActivityManager whether MediaPlaybackService is
 * running, the other shows a long toast.
 */
package com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.Toast;

import com.mellanex.radiogomer.MediaPlaybackService;

/**
 * Small helpers for the main screen.
 */
public final class AppUtils {

    /**
     * Whether this app's MediaPlaybackService is running.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the list from being cut short; the match is only by the
        // service's class name, so the first matching entry gives true and an empty list gives
        // false.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MediaPlaybackService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
