/*
 * Drives LauncherIntentService under Robolectric from outside the app. Each instance builds and
 * creates one service and registers a receiver that records every status broadcast. Callers use
 * start() to deliver an intent, then await() to run the main looper and gather started activities
 * until a condition holds. finish() stops the engine, destroys the service and resets the
 * service's static fields so the next start begins clean. The run test reads system properties to
 * start a PeerPhoneStub and a DcServerStub, points the cloud_url setting at the peer, and prints
 * each status, screen and upload body.
 */
package com.minonia.mct.android.ui.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dc.DcServerStub;
import peer.PeerPhoneStub;

/**
 * Plays the app that starts the launcher service: sends the start intent as another app does
 * (parcelled and read back) and keeps each status broadcast and each screen that opens. Run alone
 * it is the README's example: it starts the stand-ins, sends -Dextras="KEY=value;..." and prints
 * what comes back (-Dpeer.options for the peer stand-in, -Dwait seconds, default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherCaller {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as broadcasts are delivered while the main looper runs, so its order
     * is delivery order; tests read it by index and through codes().
     */
    final List<Intent> statuses = new CopyOnWriteArrayList<>();
    /**
     * Filled only by await(), in the order the activities were started.
     */
    final List<Intent> screens = new ArrayList<>();
    /**
     * create() runs the service's onCreate once per LauncherCaller; start() later calls
     * onStartCommand on this same instance directly.
     */
    ServiceController<LauncherIntentService> controller = Robolectric.buildService(LauncherIntentService.class).create();
    LauncherIntentService service = controller.get();
    /**
     * Off in the tests so log() prints nothing; run() turns it on.
     */
    boolean print = false;

    public LauncherCaller() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
                String message = intent.getStringExtra("STATUS_MESSAGE");
                // A broadcast without STATUS is recorded as 0, and the message part is left out
                // when STATUS_MESSAGE is absent.
                log("status " + intent.getIntExtra("STATUS", 0) + (message != null ? " " + message : ""));
            }
        }, new IntentFilter(MctUpdateBroadcast.ACTION));
    }

    void log(String line) {
        if (print) {
            System.out.println(line);
        }
    }

    /** Starts the service with the "KEY=value" extras (none: an intent without extras). */
    int start(String... extras) {
        // Each extra is split at its first '=' only, so "A=b=c" gives key "A" and value "b=c"; the
        // key is trimmed and the value is not. An extra with no '=' leaves pair one element long,
        // so pair[1] throws ArrayIndexOutOfBoundsException.
        Intent intent = new Intent().setClassName("com.valsaro.tct", LauncherIntentService.class.getName());
        for (String extra : extras) {
            String[] pair = extra.split("=", 2);
            intent.putExtra(pair[0].trim(), pair[1]);
        }
        // The round trip through a Parcel hands the service a new Intent read back from the
        // parcel, not the object built here, as a start from another process would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without it createFromParcel would read from the end
        // of what was written.
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Every start uses flags 0 and startId 1; the service's start mode is returned, e.g.
        // Service.START_NOT_STICKY.
        return service.onStartCommand(intent, 0, 1);
    }

    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Intent status : statuses) {
            // A status without STATUS counts as 0.
            codes.add(status.getIntExtra("STATUS", 0));
        }
        return codes;
    }

    boolean stopped() {
        // True once the service has called stopSelf.
        return shadowOf(service).isStoppedBySelf();
    }

    /** Runs the app's main thread until the condition holds; false after the time limit. */
    boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Polls about every 10 ms. seconds * 1000L is computed as a long, so large waits don't
        // overflow an int. await(1, () -> false) just runs the looper for one second.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            // Drains every activity started since the last pass before checking the condition, so
            // a condition on screens sees the newest ones.
            for (Intent screen; (screen = shadowOf(app).getNextStartedActivity()) != null; ) {
                screens.add(screen);
                log("screen " + (screen.getComponent() != null ? screen.getComponent().getClassName() : screen.getDataString()));
            }
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Ends the run: the engine stops, the system destroys the service, the one-transfer guard goes. */
    void finish() throws InterruptedException {
        MobileContentTransfer engine = Mct.getInstance().getMobileContentTransfer(app);
        engine.stopSourceMode();
        // Cancels and joins the secondary thread up to 100 times at 100 ms each (about ten
        // seconds) while it is still alive.
        for (int i = 0; i < 100 && service.secondaryThread != null && service.secondaryThread.isAlive(); i++) {
            engine.cancel();
            service.secondaryThread.join(100);
        }
        controller.destroy();
        // Runs whatever the destroy posted to the main thread before the statics are cleared.
        ShadowLooper.idleMainLooper();
        // These fields are static on the classes, not on the service instance, so they are reset
        // here to keep one run's state out of the next.
        LauncherIntentService.clearTransferInProgress();
        LauncherIntentService.helper = null;
        LauncherIntentService.transferThread = null;
        HeadlessMCTHelperRoot.dcUploadPending = false;
    }

    @Test
    public void run() throws Exception {
        print = true;
        String options = System.getProperty("peer.options", "").trim();
        // Ports come from peer.port (default 8765) and dc.port (default 8767); peer.options is
        // split on whitespace.
        PeerPhoneStub peer = new PeerPhoneStub(Integer.getInteger("peer.port", 8765),
                options.isEmpty() ? new String[0] : options.split("\\s+"));
        DcServerStub dc = new DcServerStub(Integer.getInteger("dc.port", 8767), new File("target/dc-uploads"));
        app.getSharedPreferences("mct_settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_url", "http://127.0.0.1:" + peer.getPort() + "/cloud/").commit();
        String extras = System.getProperty("extras", "").trim();
        // -Dextras entries are separated by ';' and each is passed to start() as "KEY=value".
        start(extras.isEmpty() ? new String[0] : extras.split(";"));
        // The results of await are ignored, so on a time-out the run still finishes and prints
        // what it has.
        await(Integer.getInteger("wait", 60), () -> stopped() || !screens.isEmpty());
        await(5, () -> !HeadlessMCTHelperRoot.isDcUploadPending());
        finish();
        for (String body : dc.bodies()) {
            log("DC upload " + body);
        }
        peer.stop();
        dc.stop();
    }
}
