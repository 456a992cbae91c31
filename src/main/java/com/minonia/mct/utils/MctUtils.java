package com.minonia.mct.utils;

import android.content.Context;
import android.os.Build;

import com.minonia.mct.sdk.R;

public final class MctUtils {
    private MctUtils() {
    }

    /** Judged by the lower of the app's target SDK and the device's SDK. */
    public static boolean isSdkAtLeast(int sdk, Context context) {
        return Math.min(context.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT) >= sdk;
    }

    /** True when the app runs on its own rather than as the transfer part of a launching app. */
    public static boolean isStandaloneApp(Context context) {
        return context.getResources().getBoolean(R.bool.mct_standalone_app);
    }

    /** The folder under DataStorage's path that receives this transfer's content. */
    public static String getDeviceFolderName(Context context) {
        return context.getString(R.string.mct_device_folder_name);
    }

    /** A setting of the engine (shared preferences "mct_settings"), else its default resource. */
    public static String getSetting(Context context, String key, int defaultResId) {
        return context.getSharedPreferences("mct_settings", Context.MODE_PRIVATE)
                .getString(key, context.getString(defaultResId));
    }
}
