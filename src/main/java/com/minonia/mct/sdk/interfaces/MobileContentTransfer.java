package com.minonia.mct.sdk.interfaces;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The transfer engine: pairs with the peer of a pair string, takes its inventory, fetches the
 * selected categories into DataStorage's path and restores them. The program has one instance:
 * Mct.getInstance().getMobileContentTransfer(context). Blocking calls run on the caller's thread.
 * A timeSpan is a number of days back from now that media must fall in; 0 counts all media.
 */
public interface MobileContentTransfer {
    /** Connects to the peer named by the pair string and reads its header (SourceInfo). */
    boolean pair(String pairString);

    /**
     * Blocks until the peer's full inventory is in (Utilities.getHeader("inventory")); meanwhile
     * each partial inventory is broadcast. False on failure or cancel.
     */
    boolean retrieveInventory();

    /** Every category of the inventory by name. */
    Map<String, Item> getItems();

    /** The categories that are not media (contacts, messages, call logs, settings, shortcuts). */
    Map<String, Item> getStandardItems();

    /** Media categories (all categories when all is true) with media counted within the span. */
    List<TransferableCategory> getCategories(int timeSpan, boolean all);

    void setCategorySelected(String category, boolean selected, int timeSpan);

    void setSelected(String category, boolean selected, int timeSpan);

    void setTransferListener(TransferProgressListener listener);

    /** Blocks while the selected categories are fetched; true when every file arrived. */
    boolean transfer();

    /** The running or last transfer's categories; complete once every file has arrived. */
    AllTransferableCategories getTransferDetails();

    /** Bytes per second of the running or last transfer. */
    long getSpeed();

    /** Blocks while the fetched contacts, messages and call logs are written (RESTORE_DETAILS). */
    boolean restore();

    /** Stops a running inventory, transfer or restore. */
    void cancel();

    /** Blocks while the cloud store's content is fetched into dir with the access token. */
    boolean fetchFromCloud(String accessToken, File dir);

    /** Offers this device's content folder to a peer; returns the pair string it answers at. */
    String startSourceMode();

    void stopSourceMode();

    /** Forgets the peer, inventory, selection and transfer. */
    void reset();
}
