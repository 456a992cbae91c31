/*
 * Runs the receiving activity's network transfer from AsyncTask.doInBackground, off the UI thread,
 * and returns null once runNetworkTransfer() returns.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.AsyncTask;

class ClientDynamicInventorySelectionActivity$NetworkDataAsyncTask extends AsyncTask {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$NetworkDataAsyncTask(ClientDynamicInventorySelectionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] objs) {
        this.activity.runNetworkTransfer();
        return null;
    }
}
