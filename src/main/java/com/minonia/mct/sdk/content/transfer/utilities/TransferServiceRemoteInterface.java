package com.minonia.mct.sdk.content.transfer.utilities;

import android.os.RemoteException;

/**
 * The transfer service as the screens call it: Mct.getInstance().getTransferService(context).
 */
public interface TransferServiceRemoteInterface {
    long getSpeed() throws RemoteException;

    String getLocalVersion() throws RemoteException;

    /**
     * Asks the peer for the inventory of just the categories listed ("name:1;name:0;", 1 = wanted)
     * and their media lists, waiting at most timeoutMillis; sessionId may be null; at most maxItems
     * media per category; blocking false runs it in the background.
     */
    void getItemsFromUserInventory(String userInventory, int timeoutMillis, String sessionId, int maxItems,
            boolean blocking) throws RemoteException;

    boolean isMediaRetrieved() throws RemoteException;

    /** Stops the running or interrupted restore; keep leaves RESTORE_INPROGRESS for a later resume. */
    void cancelResumeRestore(boolean keep) throws RemoteException;
}
