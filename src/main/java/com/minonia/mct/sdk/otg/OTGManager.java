package com.minonia.mct.sdk.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctListener;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.util.LogImpl;

import java.util.Map;

/**
 * The USB (OTG) cable to a source phone: the device UsbManager reports is the peer, whose content
 * is reached at the "otg_peer" setting (host:port). An Apple device is an iPhone: it is paired as
 * part of retrieving its backup, whose error codes (-105, -9, -188, -199 ...) getLastError gives.
 */
public final class OTGManager {
    private static final int APPLE_VENDOR_ID = 0x05AC;
    private static OTGManager instance;
    private final Context context;
    private final TransferService service;
    private LogImpl log;
    private volatile UsbDevice connectedDevice;
    private volatile boolean active;
    private volatile int lastError;

    private OTGManager(Context context) {
        this.context = context;
        service = Mct.getInstance().getTransferService(context);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                MctListener l = Mct.getInstance().getListener();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    stop();
                    if (l != null) {
                        l.deviceRemoved(device, null);
                    }
                } else if (l != null) {
                    l.deviceAdded(device, null);
                }
            }
        }, filter);
    }

    /** The application's one manager, logging to the given log; it reports to Mct's listener. */
    public static synchronized OTGManager getInstance(Context context, LogImpl log, MctListener listener) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OTGManager(context.getApplicationContext());
        }
        instance.log = log;
        return instance;
    }

    /** The manager getInstance(Context, ...) made. */
    public static OTGManager getInstance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public UsbDevice getConnectedDevice() {
        return connectedDevice;
    }

    /** The device on the cable, or null. */
    public UsbDevice getAttachedDevice() {
        Map<String, UsbDevice> devices = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList();
        return devices.isEmpty() ? null : devices.values().iterator().next();
    }

    public boolean isIosDevice() {
        UsbDevice device = getAttachedDevice();
        return device != null && device.getVendorId() == APPLE_VENDOR_ID;
    }

    /** Pairs with the device on the cable; false when there is none or it does not answer. */
    public boolean pairDevice() {
        UsbDevice device = getAttachedDevice();
        if (device == null) {
            return false;
        }
        String[] peer = MctUtils.getSetting(context, "otg_peer", R.string.mct_otg_peer).split(":");
        boolean paired = service.pair((device.getVendorId() == APPLE_VENDOR_ID ? "i," : "a,") + peer[0] + ","
                + peer[1] + "," + device.getProductName() + ",,|" + device.getDeviceName());
        lastError = service.getLastError();
        if (paired) {
            connectedDevice = device;
            active = true;
        }
        if (log != null) {
            log.d("OTGManager", "pairDevice %s: %b, error %d", device.getDeviceName(), paired, lastError);
        }
        return paired;
    }

    /** Pairs when not yet paired (an iPhone has no pairing step), then takes the inventory. */
    public boolean retrieveInventory() {
        boolean loaded = (connectedDevice != null || pairDevice()) && service.retrieveInventory();
        lastError = service.getLastError();
        return loaded;
    }

    public int getLastError() {
        return lastError;
    }

    /** True when the peer gave an error code of its own rather than not answering at all. */
    public boolean hasDetailedError() {
        return lastError != 0;
    }

    public void stop() {
        service.cancel();
        active = false;
        connectedDevice = null;
    }

    public static boolean isSourceContactsDenied() {
        return isDenied("contacts.sync");
    }

    public static boolean isSourceMessagesDenied() {
        return isDenied("sms.sync");
    }

    public static boolean isSourceCallLogsDenied() {
        return isDenied("calllogs.sync");
    }

    /** The source reports status 3 (no permission) for the category in its latest inventory. */
    private static boolean isDenied(String category) {
        String inventory = Utilities.getHeader("inventory");
        if (inventory == null) {
            inventory = Utilities.getHeader("partial-inventory");
        }
        return isDenied(inventory, category);
    }

    /** The inventory ("name:count:status;...") gives the category status 3 (no permission at the source). */
    public static boolean isDenied(String inventory, String category) {
        return inventory != null && inventory.matches("(?s)(.*;)?\\s*" + category.replace(".", "\\.") + "\\s*:[^;:]*:\\s*3\\s*(;.*)?");
    }
}
