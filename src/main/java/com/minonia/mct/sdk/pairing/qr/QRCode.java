package com.minonia.mct.sdk.pairing.qr;

/**
 * The pair string a source shows as its QR code: "os,ip,port,name,,compatibilityVersion|id", with
 * os 'a' for Android and 'i' for iOS.
 */
public class QRCode {
    public enum Os {
        android, ios, unknown
    }

    private final String ip;
    private final int port;
    private final String name;

    /** Throws IllegalArgumentException when the string has no address and port. */
    public QRCode(String pairString) {
        int bar = pairString.indexOf('|');
        String[] fields = (bar >= 0 ? pairString.substring(0, bar) : pairString).split(",", -1);
        if (fields.length < 3) {
            throw new IllegalArgumentException("Not a pair string: " + pairString);
        }
        ip = fields[1];
        port = Integer.parseInt(fields[2].trim());
        name = fields.length > 3 ? fields[3] : "";
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }
}
