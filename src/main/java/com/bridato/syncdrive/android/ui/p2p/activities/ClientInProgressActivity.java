package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;

/**
 * The transfer in progress screen; the progress branch writes it.
 */
public class ClientInProgressActivity extends Activity {
}
