package com.minonia.p2p.utilities;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The headers the peer sent during pairing and inventory ("inventory", "partial-inventory").
 */
public final class Utilities {
    private static final ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();

    private Utilities() {
    }

    /** The header's value, or null when the peer has not sent it. */
    public static String getHeader(String name) {
        return headers.get(name);
    }

    public static void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }
}
