/*
 * Pairs a header section with a DataCollection. toJson nests both under "header" and "collection".
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an upload sends: a header and the data collection it carries.
 */
public class MergedCollection {
    private final Attributes header = new Attributes();
    private final DataCollection collection;

    public MergedCollection(DataCollection collection) {
        this.collection = collection;
    }

    public Attributes getHeader() {
        return this.header;
    }

    public JSONObject toJson() throws JSONException {
        // Serializes the collection at call time, so later writes to it appear in the next call.
        return new JSONObject().put("header", this.header.json).put("collection", this.collection.toJson());
    }
}
