package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;

/**
 * Last screen of a transfer: tells the launcher service that the app is done and says so, with
 * the app shortcuts that arrived when there are any.
 */
public class ClientExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getString(R.string.exit_message);
        ArrayList<String> shortcuts = getIntent().getStringArrayListExtra("app_shortcuts");
        if (shortcuts != null) {
            text += "\n\n" + getString(R.string.app_shortcuts_title) + "\n" + TextUtils.join("\n", shortcuts);
        }
        TextView message = new TextView(this);
        message.setText(text);
        setContentView(message);
        sendBroadcast(new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
    }
}
