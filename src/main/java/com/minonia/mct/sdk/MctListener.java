package com.minonia.mct.sdk;

import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;

/**
 * What Mct tells the screen set with Mct.setListener, on the thread where it happens.
 */
public interface MctListener {
    /** The peer's full inventory is in. */
    void onDataReady();

    /** Percentage of the running transfer. */
    void onProgress(int percentComplete);

    void sourceModeStarted();

    void sourceModeStopped();

    /** An OTG cable's device came or went; the MtpDevice may be null. */
    void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice);

    void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice);
}
