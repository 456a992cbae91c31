/*
 * Tests reading, writing and copying a peer header JSON with SourceInfo. A full header is parsed
 * and rebuilt, and a required key is removed or the arrays are emptied to see how far the read
 * gets. The parsed object is also passed to Java serialization.
 */
package com.minonia.p2p.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SourceInfoTest {

    /**
     * There are two connections: only the second has a wifiP2PID, and its linkspeed "54Mbps" is
     * not a bare number, unlike the first's "72".
     */
    static final String HEADER = "{\"sourceInfoVersion\":\"v2\",\"os\":\"android\",\"osVersion\":\"14\","
            + "\"appVersion\":\"3.1\",\"internalVersion\":\"31\",\"compatibilityVersion\":\"14.3.0.0\","
            + "\"secondaryPort\":\"9998\",\"contactsFormat\":\"vcf\",\"messagesFormat\":\"xml\","
            + "\"callLogsFormat\":\"xml\",\"musicSubscription\":true,\"sessionid\":\"s-1\","
            + "\"connections\":[{\"isPrimary\":true,\"type\":\"WIFI\",\"status\":\"CONNECTED\","
            + "\"linkspeed\":\"72\",\"ssid\":\"home\",\"passcode\":\"\",\"wifiP2PID\":\"\"},"
            + "{\"isPrimary\":false,\"type\":\"WIFID\",\"status\":\"AVAILABLE\",\"linkspeed\":\"54Mbps\","
            + "\"ssid\":\"direct\",\"passcode\":\"pw\",\"wifiP2PID\":\"p2p-7\"}],"
            + "\"protocols\":[{\"isPrimary\":true,\"type\":\"http\"}]}";

    @Test
    public void peerHeaderIsReadWrittenAndReadAgain() throws Exception {
        SourceInfo info = new SourceInfo(HEADER);
        // Parsing the output of asJson checks that writing loses nothing the getters below read.
        SourceInfo again = new SourceInfo(info.asJson());

        assertEquals("android", again.getOs());
        assertEquals("9998", again.getSecondaryPort());
        // The copy constructor is expected to carry the session id through to a new JSON.
        assertEquals("s-1", new SourceInfo(again).asJson().getString("sessionid"));
        assertEquals(2, again.getConnectionList().size());
        assertEquals("http", again.getProtocolList().get(0).type);
        assertEquals("p2p-7", again.getConnectionWifiP2PId());
        assertEquals(72, again.getLinkSpeedForSSID("home"));
        // The link speed "54Mbps" of "direct" is expected to give 0, as does a null SSID below.
        assertEquals(0, again.getLinkSpeedForSSID("direct"));
        assertEquals(0, again.getLinkSpeedForSSID(null));
    }

    @Test
    public void missingRequiredKeyStopsTheReadAtThatKey() throws Exception {
        JSONObject json = new JSONObject(HEADER);
        // The assertions expect the read to keep secondaryPort, which is read earlier, and to
        // leave contactsFormat, messagesFormat and the connection list at "" and null.
        json.remove("contactsFormat");
        SourceInfo info = new SourceInfo(json);

        assertEquals("9998", info.getSecondaryPort());
        assertEquals("", info.getContactsFormat());
        assertEquals("", info.getMessagesFormat());
        assertNull(info.getConnectionList());
    }

    @Test
    public void emptyArraysGiveNullListsAndNoWifiP2PId() throws Exception {
        JSONObject json = new JSONObject(HEADER);
        json.put("connections", new org.json.JSONArray());
        json.put("protocols", new org.json.JSONArray());
        SourceInfo info = new SourceInfo(json.toString());

        // Empty arrays are expected to give null lists rather than empty ones, and an empty
        // WifiP2P id.
        assertNull(info.getConnectionList());
        assertNull(info.getProtocolList());
        assertEquals("", info.getConnectionWifiP2PId());

        // written back with only a protocol, the header still carries it
        info.addProtocol(true, "http");
        assertEquals("http", new SourceInfo(info.asJson()).getProtocolList().get(0).type);
    }

    @Test
    public void headerWithConnectionsIsJavaSerializable() throws Exception {
        // Passes only if SourceInfo and the connection objects it holds serialize without
        // throwing.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new SourceInfo(HEADER));
    }
}
