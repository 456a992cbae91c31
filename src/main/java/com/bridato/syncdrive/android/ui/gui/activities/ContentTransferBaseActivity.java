package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.application.MctApplication;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.LogImpl;

import java.util.Arrays;

import javax.inject.Inject;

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

    @Inject
    protected MobileContentTransfer mMobileContentTransfer;

    @Inject
    protected MobileContentTransferUtils mMobileContentTransferUtils;

    @Inject
    public PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    public DataCollectionWrapper mDataCollectionWrapper;

    @Inject
    public DialogFactory mDialogFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MctApplication) getApplication()).inject(this);
    }

    /** Opens the screen and closes this one. */
    public void launchActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        finish();
    }

    protected Object getScreenTag() {
        return getClass().getSimpleName();
    }

    protected String getCategoryDisplayName(String name) {
        int index = categoryIndex("sms.sync".equals(name) || "mms.sync".equals(name) ? "messages.sync" : name);
        return index < 0 ? name : getResources()
                .getStringArray(R.array.transfer_category_names)[index];
    }

    /** The category's icon, 0 for a category the resources do not list. */
    protected int getCategoryIcon(String name) {
        int index = categoryIndex(name);
        if (index < 0) {
            return 0;
        }
        TypedArray icons = getResources()
                .obtainTypedArray(R.array.transfer_category_icons);
        int icon = icons.getResourceId(index, 0);
        icons.recycle();
        return icon;
    }

    private int categoryIndex(String name) {
        return Arrays.asList(getResources()
                .getStringArray(R.array.transfer_category_order)).indexOf(name);
    }
}
