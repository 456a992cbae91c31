package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.application.MctApplication;
import com.minonia.util.LogImpl;

/**
 * Common base of the transfer screens: fills the @Inject fields and holds the transfer estimate
 * the selection screen computes and the in-progress screen starts from.
 */
public abstract class ContentTransferBaseActivity extends Activity {

    /** Estimated transfer time in ms, shared by the selection and in-progress screens. */
    public static long initial_ETA;

    /** Measured transfer speed, shared by the selection and in-progress screens. */
    protected static final EtaCalculator etaCalculator = new EtaCalculator();

    public final LogImpl mLog = new LogImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MctApplication) getApplication()).inject(this);
    }

    protected Object getScreenTag() {
        return getClass().getSimpleName();
    }
}
