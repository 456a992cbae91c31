package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's data collections: the primary one is this transfer's (the screens fill it), the
 * secondary one takes the feedback of type 1.
 */
@Singleton
public class DataCollectionWrapper {
    private final DataCollection primaryCollection = new DataCollection();
    private final DataCollection secondaryCollection = new DataCollection();

    @Inject
    public DataCollectionWrapper() {
    }

    public DataCollection getPrimaryCollection() {
        return this.primaryCollection;
    }

    public DataCollection getSecondaryCollection() {
        return this.secondaryCollection;
    }

    public DataCollection getDataCollection() {
        return this.primaryCollection;
    }

    public DataCollection getCollector() {
        return this.primaryCollection;
    }
}
