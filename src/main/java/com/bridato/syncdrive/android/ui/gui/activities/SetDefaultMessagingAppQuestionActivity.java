package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

/**
 * Asks the user to make this app the default SMS app, so the messages can be restored; answers
 * RESULT_OK once it is.
 */
public class SetDefaultMessagingAppQuestionActivity extends Activity {
    private DefaultMessagingAppUtils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new DefaultMessagingAppUtils(this);
        if (utils.isDefault()) {
            onActivityResult(0, RESULT_OK, null);
        } else if (savedInstanceState == null) {
            startActivityForResult(utils.createRequestIntent(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(utils.isDefault() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
