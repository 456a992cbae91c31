package com.minonia.mct.sdk;

import android.content.Context;

import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

/**
 * The engine's settings for this run (network, role, listener) and the program's one transfer
 * service, which is both its MobileContentTransfer and its TransferServiceRemoteInterface.
 */
public final class Mct {
    private static final Mct instance = new Mct();
    private TransferService service;
    private volatile MctListener listener;
    private String ssid;
    private boolean sourceEnabled;
    private String deviceRole = "target";

    private Mct() {
    }

    public static Mct getInstance() {
        return instance;
    }

    public synchronized MobileContentTransfer getMobileContentTransfer(Context context) {
        return getTransferService(context);
    }

    /** The one service of the application the context belongs to. */
    public synchronized TransferService getTransferService(Context context) {
        if (service == null || service.getContext() != context.getApplicationContext()) {
            service = new TransferService(context.getApplicationContext());
        }
        return service;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    /** Kept for its caller: the app's DataCollectorHandler gathers the records itself. */
    public void setDataCollector(Object dataCollector) {
    }

    public void setSourceEnabled(boolean sourceEnabled) {
        this.sourceEnabled = sourceEnabled;
    }

    public boolean isSourceEnabled() {
        return sourceEnabled;
    }

    /** Kept for its callers: the engine takes the peer's content in every role. */
    public void setTargetEnabled(boolean targetEnabled) {
    }

    public void setDeviceRole(String deviceRole) {
        this.deviceRole = deviceRole;
    }

    public String getDeviceRole() {
        return deviceRole;
    }

    public void setListener(MctListener listener) {
        this.listener = listener;
    }

    public MctListener getListener() {
        return listener;
    }
}
