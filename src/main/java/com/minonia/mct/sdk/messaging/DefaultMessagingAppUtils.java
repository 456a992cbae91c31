package com.minonia.mct.sdk.messaging;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;

import javax.inject.Inject;

/**
 * Restoring messages needs this app to be the default SMS app: asks for it, and hands the role
 * back to the app that had it.
 */
public class DefaultMessagingAppUtils {
    private static final String PREVIOUS_APP = "previous_default_sms_app";
    private final Context context;

    @Inject
    public DefaultMessagingAppUtils(Context context) {
        this.context = context;
    }

    private RoleManager roleManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? context.getSystemService(RoleManager.class) : null;
    }

    public boolean isDefault() {
        RoleManager roles = roleManager();
        return roles != null ? roles.isRoleHeld(RoleManager.ROLE_SMS)
                : context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    public boolean canRequestDefault() {
        RoleManager roles = roleManager();
        return roles != null ? roles.isRoleAvailable(RoleManager.ROLE_SMS) : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public boolean needsToBeDefault(boolean force) {
        return force || !isDefault();
    }

    /** The intent that asks the user to make this app the default SMS app. */
    public Intent createRequestIntent() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREVIOUS_APP, Telephony.Sms.getDefaultSmsPackage(context)).apply();
        RoleManager roles = roleManager();
        return roles != null ? roles.createRequestRoleIntent(RoleManager.ROLE_SMS)
                : new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
    }

    /** Hands the default SMS app back to the one that had it before the transfer. */
    public void restoreDefaultMessagingApp() {
        String previous = PreferenceManager.getDefaultSharedPreferences(context).getString(PREVIOUS_APP, null);
        if (previous == null || !isDefault()) {
            return;
        }
        // From Android 10 only the user can give the role to another app, in the settings.
        Intent intent = roleManager() != null ? new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                : new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previous);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
