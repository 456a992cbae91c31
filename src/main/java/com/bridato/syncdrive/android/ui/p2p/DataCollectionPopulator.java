/*
 * Copies the selection rows into the data collection's transfer section under keys built from each
 * row's key. populateAll records what the source offers, and populateSelected records the checked
 * state. populateSelected is called once the user has chosen.
 */
package com.bridato.syncdrive.android.ui.p2p;

import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.util.LogImpl;

import java.util.List;

/**
 * Writes the selection screen's rows into the transfer section of the data collection: what the
 * source offers, then what the user chose.
 */
public class DataCollectionPopulator {
    private final DataCollection dataCollection;
    private final List<MctSelection> selections;
    private final LogImpl log;

    public DataCollectionPopulator(DataCollection dataCollection, List<MctSelection> selections, LogImpl log) {
        this.dataCollection = dataCollection;
        this.selections = selections;
        this.log = log;
    }

    /**
     * Each row adds three entries, e.g. key contacts.sync gives contacts.sync_available (count),
     * contacts.sync_size and contacts.sync_type; the log line then gives the row count.
     */
    public void populateAll() {
        for (MctSelection selection : selections) {
            dataCollection.getTransfer().put(selection.getKey() + "_available", selection.getCount())
                    .put(selection.getKey() + "_size", selection.getSize())
                    .put(selection.getKey() + "_type", selection.getSelectionType().toString());
        }
        log.d("DataCollectionPopulator", "populated %d categories", selections.size());
    }

    /**
     * Writes each row's checked state as it stands at the time of the call, under key plus
     * _selected.
     */
    public void populateSelected() {
        for (MctSelection selection : selections) {
            dataCollection.getTransfer().put(selection.getKey() + "_selected", selection.isChecked());
        }
    }
}
