/*
 * Pulls a peer's content over HTTP in stages: pair parses the pair string and reads the peer's
 * header, retrieveInventory polls /inventory until the peer marks it complete, and takeInventory
 * fetches each non-empty category's file list into lists and items. transfer then downloads the
 * selected categories into the content folder, and restore hands that folder to RestoreManager.
 * The items, lists and selected maps are guarded by the instance monitor, while volatile fields
 * carry progress and flags to other threads. pair calls reset first, so each pairing starts from
 * empty state. The shared cancelled flag lets cancel and reset stop the inventory loop and
 * downloads, and source mode serves the same folder through a SourceServer.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctListener;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.TransferProgressListener;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.storage.DataStorage;
import com.minonia.util.LogImpl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The transfer service: pairs with a peer over HTTP on the pair string's address and port, takes
 * its inventory (GET /inventory: "name:count:status;...", header Mct-Complete 1 once counted), the
 * file lists (GET /list: "name|size|takenMillis|items" lines) and the files (GET /file), then
 * restores through RestoreManager. Peer errors come as header Mct-Error.
 */
public class TransferService implements MobileContentTransfer, TransferServiceRemoteInterface {
    final String logTag = TransferService.class.getSimpleName();
    /**
     * These categories are the only ones filtered by time span, are left out of getStandardItems,
     * and are the only ones getCategories lists when all is false.
     */
    public static final List<String> MEDIA = Arrays.asList("photos.sync", "videos.sync", "music.sync", "document.sync");
    /**
     * Milliseconds in one day; a time span in days is multiplied by this value.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context;
    private final LogImpl log = new LogImpl();
    /**
     * Set by cancel and reset and cleared when retrieveInventory or transfer starts; it is also
     * passed to TransferHandler.save for each file.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final RestoreManager restoreManager;
    /**
     * Linked map, so getItems, getCategories and transfer follow the order in which the inventory
     * listed the categories.
     */
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    /**
     * Per category, the file rows from /list as [name, size, takenMillis, items].
     */
    private final Map<String, List<String[]>> lists = new HashMap<String, List<String[]>>();
    /**
     * Category name to its selected time span in days; being a key is what marks a category as
     * selected.
     */
    private final Map<String, Integer> selected = new HashMap<String, Integer>();
    private volatile QRCode peer;
    private volatile AllTransferableCategories details = new AllTransferableCategories();
    private volatile long speed;
    private volatile boolean mediaRetrieved;
    private volatile boolean userInventoryDone;
    private volatile int lastError;
    private volatile TransferProgressListener transferListener;
    private SourceServer sourceServer;

    public TransferService(Context context) {
        this.context = context;
        restoreManager = new RestoreManager(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * peer is null until pair has parsed a pair string, so calling this earlier throws
     * NullPointerException.
     */
    private String url(String path) {
        return "http://" + peer.getIp() + ":" + peer.getPort() + path;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch only turns the checked
     * exception into an unchecked one.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder that receives this transfer: DataStorage's path and the device folder name. */
    public File getContentFolder() {
        return new File(new DataStorage(context).getStoragePath(logTag), MctUtils.getDeviceFolderName(context));
    }

    /** The peer's error code from the last answer (0 when it gave none or could not be reached). */
    public int getLastError() {
        return lastError;
    }

    @Override
    public boolean pair(String pairString) {
        // Clears the previous inventory, selection and headers, and sets cancelled so a running
        // inventory loop stops.
        reset();
        try {
            peer = new QRCode(pairString);
            HttpURLConnection connection = TransferHandler.get(url("/header?role="
                    + encode(Mct.getInstance().getDeviceRole())), 10000, null);
            // The error is recorded before the body is read, so getLastError reflects this answer
            // even if reading the body throws.
            lastError = TransferHandler.error(connection);
            String header = TransferHandler.text(connection);
            SourceInfo sourceInfo = new SourceInfo(header);
            log.d(logTag, "paired with %s (%s), link speed %d", peer.getName(), sourceInfo.getOs(),
                    sourceInfo.getLinkSpeedForSSID(Mct.getInstance().getSsid()));
            // Pairing counts as successful only when the peer's header names a non-empty OS.
            return !sourceInfo.getOs().isEmpty();
        } catch (IOException e) {
            log.e(logTag, "pairing failed", e);
            return false;
        } catch (IllegalArgumentException e) {
            log.e(logTag, "pairing failed", e);
            return false;
        }
    }

    @Override
    public boolean retrieveInventory() {
        // Cleared here because reset leaves it set; a cancel call during polling then ends the
        // loop at its next check.
        cancelled.set(false);
        try {
            while (!cancelled.get()) {
                // A successful getItemsFromUserInventory has already taken the inventory, so
                // polling stops with success.
                if (userInventoryDone) {
                    return true;
                }
                HttpURLConnection connection = TransferHandler.get(url("/inventory"), 40000, null);
                lastError = TransferHandler.error(connection);
                String inventory = TransferHandler.text(connection);
                // Only an answer with Mct-Complete 1 is final; its lists are taken without a cap,
                // because Integer.MAX_VALUE never limits them.
                if ("1".equals(connection.getHeaderField("Mct-Complete"))) {
                    takeInventory(inventory, Integer.MAX_VALUE);
                    MctListener listener = Mct.getInstance().getListener();
                    if (listener != null) {
                        listener.onDataReady();
                    }
                    return true;
                }
                // Each partial answer is stored and broadcast, so OTGManager.isDenied can read
                // statuses before the inventory completes.
                Utilities.setHeader("partial-inventory", inventory);
                Intent intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
                intent.putExtra("partial-inventory", inventory);
                MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the method returns false as it does for a cancel.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.e(logTag, "inventory failed", e);
        }
        return false;
    }

    /** Keeps the inventory as header and items, with each category's file list. */
    private void takeInventory(String inventory, int maxItems) throws IOException {
        // The header is set before any list is fetched, so it holds the full inventory even if a
        // /list request then fails.
        Utilities.setHeader("inventory", inventory);
        // The regex splits also trim spaces around ';' and ':'. For "photos.sync:12:0;
        // sms.sync:0:3" both entries have three fields, but sms.sync has count 0, so no /list
        // request is made and it gets an empty list of size 0. A non-numeric count throws to the
        // caller.
        for (String entry : inventory.split("\\s*;\\s*")) {
            String[] fields = entry.split("\\s*:\\s*");
            if (fields.length != 3) {
                continue;
            }
            List<String[]> list = new ArrayList<String[]>();
            long size = 0;
            if (Integer.parseInt(fields[1]) > 0) {
                String text = TransferHandler.text(TransferHandler.get(
                        url("/list?category=" + encode(fields[0])), 40000, null));
                for (String line : text.split("\n")) {
                    String[] file = line.split("\\|");
                    // Only rows with exactly four fields count, up to maxItems per category. A row
                    // "a.jpg|2048|…|1" adds 2048 to size.
                    if (file.length == 4 && list.size() < maxItems) {
                        list.add(file);
                        size += Long.parseLong(file[1]);
                    }
                }
            }
            // The list and the item are stored under one lock so readers never see one without the
            // other. A category selected before the inventory arrived starts as pending.
            synchronized (this) {
                lists.put(fields[0], list);
                items.put(fields[0], new Item(fields[0], Integer.parseInt(fields[1]), size,
                        selected.containsKey(fields[0]) ? "pending" : "unselected"));
            }
        }
        mediaRetrieved = true;
    }

    @Override
    public synchronized Map<String, Item> getItems() {
        return new LinkedHashMap<String, Item>(items);
    }

    @Override
    public synchronized Map<String, Item> getStandardItems() {
        Map<String, Item> standard = getItems();
        // Removing through keySet removes the media entries from the copy only.
        standard.keySet().removeAll(MEDIA);
        return standard;
    }

    /** The files of a category; media only when taken within the time span. */
    private synchronized List<String[]> files(String category, int timeSpan) {
        List<String[]> files = new ArrayList<String[]>();
        // For a time span of 30 this keeps media taken within the last 30 days. int times long is
        // computed in long arithmetic.
        long from = System.currentTimeMillis() - timeSpan * DAY;
        // An unknown category yields an empty list rather than null.
        for (String[] file : lists.containsKey(category) ? lists.get(category) : new ArrayList<String[]>()) {
            // A span of zero or less, or a non-media category, keeps every row.
            if (timeSpan <= 0 || !MEDIA.contains(category) || Long.parseLong(file[2]) >= from) {
                files.add(file);
            }
        }
        return files;
    }

    /** The category with the items and bytes of its files (media within the time span). */
    private TransferableCategory category(String name, List<String[]> files) {
        int count = 0;
        long size = 0;
        for (String[] file : files) {
            // The count sums each row's items field, not the number of rows.
            count += Integer.parseInt(file[3]);
            size += Long.parseLong(file[1]);
        }
        return new TransferableCategory(name, count, size);
    }

    @Override
    public synchronized List<TransferableCategory> getCategories(int timeSpan, boolean all) {
        List<TransferableCategory> categories = new ArrayList<TransferableCategory>();
        for (String name : items.keySet()) {
            if (all || MEDIA.contains(name)) {
                categories.add(category(name, files(name, timeSpan)));
            }
        }
        return categories;
    }

    @Override
    public void setCategorySelected(String category, boolean selected, int timeSpan) {
        setSelected(category, selected, timeSpan);
    }

    @Override
    public synchronized void setSelected(String category, boolean select, int timeSpan) {
        // Selecting again replaces the stored span.
        if (select) {
            selected.put(category, timeSpan);
        } else {
            selected.remove(category);
        }
        // A category that is not yet in the inventory stays only in selected; takeInventory later
        // gives its item pending status.
        if (items.containsKey(category)) {
            items.get(category).setStatus(select ? "pending" : "unselected");
        }
    }

    @Override
    public void setTransferListener(TransferProgressListener listener) {
        transferListener = listener;
    }

    @Override
    public boolean transfer() {
        cancelled.set(false);
        AllTransferableCategories all = new AllTransferableCategories();
        Map<TransferableCategory, List<String[]>> work = new LinkedHashMap<TransferableCategory, List<String[]>>();
        // The work list is taken under the lock, then downloads run without it, so getters are not
        // blocked for the whole transfer.
        synchronized (this) {
            for (String name : items.keySet()) {
                if (selected.containsKey(name)) {
                    List<String[]> files = files(name, selected.get(name));
                    TransferableCategory category = category(name, files);
                    all.add(category);
                    work.put(category, files);
                }
            }
        }
        details = all;
        speed = 0;
        long start = System.currentTimeMillis();
        long total = all.getTotalBytes();
        File folder = getContentFolder();
        boolean complete = true;
        TransferableCategory category = null;
        for (Map.Entry<TransferableCategory, List<String[]>> entry : work.entrySet()) {
            category = entry.getKey();
            for (String[] file : entry.getValue()) {
                boolean saved = false;
                try {
                    HttpURLConnection connection = TransferHandler.get(url("/file?category="
                            + encode(category.getName()) + "&name=" + encode(file[0])), 40000, null);
                    // Each file is saved to folder/category/name.
                    saved = TransferHandler.save(connection, new File(new File(folder, category.getName()), file[0]),
                            cancelled);
                } catch (IOException e) {
                    log.e(logTag, "fetching %s failed", file[0], e);
                }
                // A cancel returns false at once, without the final report or category status
                // updates.
                if (cancelled.get()) {
                    return false;
                }
                // One failed file makes the result false, but the remaining files are still
                // fetched.
                complete &= saved;
                if (saved) {
                    category.addTransferred(Integer.parseInt(file[3]), Long.parseLong(file[1]));
                }
                long transferred = all.getTransferredBytes();
                // Bytes per second since start; Math.max avoids dividing by zero. 5,000,000 bytes
                // in 2,500 ms gives 2,000,000.
                speed = transferred * 1000 / Math.max(1, System.currentTimeMillis() - start);
                report(all, category, transferred, total);
            }
            synchronized (this) {
                // A category whose remaining count is zero is marked done; otherwise it stays
                // pending, so it can be transferred again.
                items.get(category.getName()).setStatus(category.getRemaining() == 0 ? "done" : "pending");
            }
        }
        all.setComplete(complete);
        // Reports with the last category handled, which is null when nothing was selected.
        report(all, category, all.getTransferredBytes(), total);
        return complete;
    }

    private void report(AllTransferableCategories all, TransferableCategory category, long transferred, long total) {
        // Remaining time in ms. With total 10,000,000, transferred 4,000,000 and speed 2,000,000,
        // this gives 3,000; it is 0 while speed is still 0.
        long estimation = speed > 0 ? (total - transferred) * 1000 / speed : 0;
        TransferProgressListener listener = transferListener;
        if (listener != null) {
            listener.onTransferProgress(all, estimation, category, transferred, total);
        }
        MctListener mctListener = Mct.getInstance().getListener();
        if (mctListener != null) {
            // An empty transfer, with total 0, reports 100 percent.
            mctListener.onProgress(total > 0 ? (int) (transferred * 100 / total) : 100);
        }
    }

    @Override
    public AllTransferableCategories getTransferDetails() {
        return details;
    }

    @Override
    public long getSpeed() {
        return speed;
    }

    @Override
    public boolean restore() {
        // Restores from the same folder that transfer writes into.
        return restoreManager.restore(getContentFolder());
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        // Also stops a running restore, besides the inventory loop and downloads.
        restoreManager.cancel();
    }

    @Override
    public boolean fetchFromCloud(String accessToken, File dir) {
        String base = MctUtils.getSetting(context, "cloud_url", R.string.mct_cloud_url);
        try {
            HttpURLConnection connection = TransferHandler.get(base + "files", 40000, accessToken);
            for (String line : TransferHandler.text(connection).split("\n")) {
                // Each line's first '|' field is a file name; empty lines are skipped, and the
                // first failed save makes the fetch return false.
                String name = line.split("\\|")[0];
                if (!name.isEmpty() && !TransferHandler.save(TransferHandler.get(base + "file?name=" + encode(name),
                        40000, accessToken), new File(dir, name), cancelled)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            log.e(logTag, "cloud fetch failed", e);
            return false;
        }
    }

    @Override
    public synchronized String startSourceMode() {
        // Returns null when source mode is disabled or the server cannot start.
        if (!Mct.getInstance().isSourceEnabled()) {
            return null;
        }
        String host = MctUtils.getSetting(context, "source_host", R.string.mct_source_host);
        String version = getLocalVersion();
        // The server is created only once, so repeated calls return a pair string with the same
        // port and do not notify the listener again.
        if (sourceServer == null) {
            try {
                sourceServer = new SourceServer(getContentFolder(), version, host);
            } catch (IOException e) {
                log.e(logTag, "source mode failed", e);
                return null;
            }
            MctListener listener = Mct.getInstance().getListener();
            if (listener != null) {
                listener.sourceModeStarted();
            }
        }
        // Matches the format QRCode parses: os a, host, port, model, an empty field, version, and
        // after '|' the server's hash in hex.
        return "a," + host + "," + sourceServer.getPort() + "," + Build.MODEL + ",," + version + "|"
                + Integer.toHexString(sourceServer.hashCode());
    }

    @Override
    public synchronized void stopSourceMode() {
        if (sourceServer != null) {
            sourceServer.stop();
            sourceServer = null;
            MctListener listener = Mct.getInstance().getListener();
            if (listener != null) {
                listener.sourceModeStopped();
            }
        }
    }

    @Override
    public synchronized void reset() {
        // Stops any running loop or download; retrieveInventory and transfer clear the flag when
        // they start.
        cancelled.set(true);
        items.clear();
        lists.clear();
        selected.clear();
        details = new AllTransferableCategories();
        speed = 0;
        mediaRetrieved = false;
        userInventoryDone = false;
        lastError = 0;
        // Clearing both headers keeps OTGManager.isDenied from reading a previous peer's statuses.
        Utilities.setHeader("inventory", null);
        Utilities.setHeader("partial-inventory", null);
    }

    @Override
    public String getLocalVersion() {
        return context.getString(R.string.mct_compatibility_version);
    }

    @Override
    public void getItemsFromUserInventory(final String userInventory, final int timeoutMillis, final String sessionId,
            final int maxItems, boolean blocking) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                StringBuilder wanted = new StringBuilder();
                // For "contacts.sync:1;sms.sync:0;photos.sync:1" this builds
                // "contacts.sync,photos.sync"; only entries ending exactly in ":1" are wanted.
                for (String entry : userInventory.split(";")) {
                    if (entry.endsWith(":1")) {
                        wanted.append(wanted.length() > 0 ? "," : "").append(entry.substring(0, entry.length() - 2));
                    }
                }
                try {
                    HttpURLConnection connection = TransferHandler.get(url("/inventory?categories=" + encode(wanted.toString())
                            + (sessionId != null ? "&session=" + encode(sessionId) : "")), timeoutMillis, null);
                    lastError = TransferHandler.error(connection);
                    takeInventory(TransferHandler.text(connection), maxItems);
                    // Set only on success; it lets a waiting retrieveInventory return true without
                    // polling further.
                    userInventoryDone = true;
                } catch (Exception e) {
                    log.e(logTag, "user inventory failed", e);
                }
            }
        };
        if (blocking) {
            request.run();
        } else {
            // In the background, a failure is only logged and userInventoryDone stays false.
            new Thread(request).start();
        }
    }

    @Override
    public boolean isMediaRetrieved() {
        return mediaRetrieved;
    }

    @Override
    public void cancelResumeRestore(boolean keep) {
        restoreManager.cancelRestore(keep);
    }
}
