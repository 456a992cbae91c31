/*
 * Holds a device's header record: OS and app versions, a compatibility version, a secondary port,
 * format strings, a session id, HEIF/HEVC strings, a music-subscription flag, and lists of
 * connections and protocols. It converts this record to and from org.json objects.
 * setFromJSONObject reads the header keys and rebuilds both lists from the "connections" and
 * "protocols" arrays. asJson writes both lists back, using an empty array when a list is null or
 * empty. Both lists start null, are created on first add or on a non-empty array, and go back to
 * null when cleared, so callers of the list getters must handle null.
 */
package com.minonia.p2p.events;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfo implements Serializable
{


    // JSON header keys
    public static final String SOURCEINFO_VERSION = "sourceInfoVersion";
    public static final String OS = "os";
    public static final String OS_VERSION = "osVersion";
    public static final String APP_VERSION = "appVersion";
    public static final String INTERNAL_VERSION = "internalVersion";
    public static final String COMPATIBILITY_VERSION = "compatibilityVersion";
    public static final String SOURCE_SECONDARY_PORT = "secondaryPort";
    public static final String CONNECTION_LIST = "connections";
    public static final String CONTACTS_FORMAT = "contactsFormat";
    public static final String MESSAGES_FORMAT = "messagesFormat";
    public static final String CALL_LOGS_FORMAT = "callLogsFormat";
    public static final String SI_SESSION_ID = "sessionid";
    public static final String PROTOCOL_LIST = "protocols";
    public static final String MUSIC_SUBSCRIPTION = "musicSubscription";
    public static final String IOS_HEIF = "heif";
    public static final String IOS_HEVC = "hevc";
    

    // v2 header data
    private String sourceInfoVersion = "v2";
    private String os = "";
    private String osVersion = "";
    private String appVersion = "";
    private String internalVersion = "";
    private String compatibilityVersion = "14.3.0.0";
    private String secondaryPort = "";
    private String contactsFormat = "";
    private String messagesFormat = "";
    private String callLogsFormat = "";
    private String sessionid = "";
    private String heif = "";
    private String hevc = "";
    private boolean isMusicSubscriptionAvailable = false;

    /**
     * Connection is an inner (non-static) class, so each instance holds a reference to its
     * enclosing SourceInfo. Serializing a Connection therefore also serializes that SourceInfo.
     */
    public class Connection implements Serializable
    {
        public Boolean isPrimary;
        public String type;
        public String status;
        public String linkspeed;
        public String ssid;
        public String passcode;
        public String wifiP2PID;

        public Connection(Boolean isPrimary, String type, String status,
                          String linkspeed, String ssid, String passcode, String wifiP2PID)
        {
            this.isPrimary = isPrimary;
            this.type = type;
            this.status = status;
            this.linkspeed = linkspeed;
            this.ssid = ssid;
            this.passcode = passcode;
            this.wifiP2PID = wifiP2PID;
        }
    }

    /**
     * The list stays null until the first addConnection or a non-empty "connections" array is
     * read; getConnectionList returns null in that state.
     */
    private ArrayList<Connection> connectionList = null;

    /**
     * Creates the list on first use and appends the new entry; the result is true in every case,
     * so it carries no failure signal.
     */
    public Boolean addConnection(Boolean isPrimary, String type, String status,
                                 String linkspeed, String ssid, String passcode, String wifiP2PID)
    {
        Connection newConnection = new Connection(isPrimary, type, status, linkspeed, ssid, passcode, wifiP2PID);
        try
        {
            // check if we need to initialize
            if (connectionList == null)
                connectionList = new ArrayList<Connection>();

            if (connectionList != null)
                connectionList.add(newConnection);
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /**
     * Empties the list and then drops it, returning to the same null state as a fresh object. A
     * copy made by the copy constructor holds the same list object, so the clear() empties it
     * there as well.
     */
    public Boolean clearConnectionList()
    {
        if (connectionList != null)
            connectionList.clear();
        connectionList = null;
        return true;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this object; returns
     * null when nothing was added.
     */
    public ArrayList<Connection> getConnectionList()
    {
        return connectionList;
    }

    /**
     * Protocol is an inner class like Connection and follows the same rules, holding only a
     * primary flag and a type string.
     */
    public class Protocol implements Serializable
    {
        public Boolean isPrimary;
        public String type;

        public Protocol(Boolean isPrimary, String type)
        {
            this.isPrimary = isPrimary;
            this.type = type;
        }
    }

    /**
     * This list follows the same null-until-used lifecycle as connectionList.
     */
    private ArrayList<Protocol> protocolList = null;

    public Boolean addProtocol(Boolean isPrimary, String type)
    {
        Protocol newProtocol = new Protocol(isPrimary, type);
        try
        {
            if (protocolList == null)
                protocolList = new ArrayList<Protocol>();

            if (protocolList != null)
                protocolList.add(newProtocol);
        }
        catch (Exception e)
        {
        }
        return true;
    }

    public Boolean clearProtocolList()
    {
        if (protocolList != null)
            protocolList.clear();
        protocolList = null;
        return true;
    }

    public ArrayList<Protocol> getProtocolList()
    {
        return protocolList;
    }

    /**
     * Every field keeps its declared default, and both lists are null.
     */
    public
    SourceInfo()
    {
    }

    /**
     * The strings are copied by reference, which is harmless because strings are immutable. Both
     * lists are also assigned by reference, so this copy and v share the same ArrayList objects,
     * and an add or clear on one is seen by the other.
     */
    public
    SourceInfo(SourceInfo v)
    {
        this.sourceInfoVersion = v.sourceInfoVersion;
        this.os = v.os;
        this.osVersion = v.osVersion;
        this.appVersion = v.appVersion;
        this.internalVersion = v.internalVersion;
        this.compatibilityVersion = v.compatibilityVersion;
        this.secondaryPort = v.secondaryPort;
        this.contactsFormat = v.contactsFormat;
        this.messagesFormat = v.messagesFormat;
        this.callLogsFormat = v.callLogsFormat;
        this.sessionid = v.sessionid;
        this.heif = v.heif;
        this.hevc = v.hevc;
        this.isMusicSubscriptionAvailable = v.isMusicSubscriptionAvailable;
        this.connectionList = v.connectionList;
        this.protocolList = v.protocolList;
    }

    /**
     * Sets only the six core fields; the formats, session id, HEIF/HEVC strings and music flag
     * keep their defaults, and both lists stay null.
     */
    public
    SourceInfo(String os, String osVersion,
               String appVersion, String internalVersion, String compatibilityVersion, String port)
    {
        this.os = os;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.internalVersion = internalVersion;
        this.compatibilityVersion = compatibilityVersion;
        this.secondaryPort = port;
    }

    /**
     * Invalid JSON or a missing required key never reaches the caller as an exception. The object
     * is left with defaults or partly filled fields instead.
     */
    public SourceInfo(String jsonDataString)
    {
        try
        {
            setFromJSONObject(new JSONObject(jsonDataString));
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Any JSONException from setFromJSONObject is caught here, so the object can come back partly
     * filled.
     */
    public SourceInfo(JSONObject srcInfoObject) throws JSONException
    {
        try
        {
            setFromJSONObject(srcInfoObject);
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Every key from sourceInfoVersion through sessionid, plus both arrays, is required: the get
     * methods throw JSONException when a key is absent. Fields assigned before that point keep
     * their new values.
     */
    public void setFromJSONObject(JSONObject srcInfoObject) throws JSONException
    {
        this.sourceInfoVersion = srcInfoObject.getString(SOURCEINFO_VERSION);
        this.os = srcInfoObject.getString(OS);
        this.osVersion = srcInfoObject.getString(OS_VERSION);
        this.appVersion = srcInfoObject.getString(APP_VERSION);
        this.internalVersion = srcInfoObject.getString(INTERNAL_VERSION);
        this.compatibilityVersion = srcInfoObject.getString(COMPATIBILITY_VERSION);
        this.secondaryPort = srcInfoObject.getString(SOURCE_SECONDARY_PORT);
        this.contactsFormat = srcInfoObject.getString(CONTACTS_FORMAT);
        this.messagesFormat = srcInfoObject.getString(MESSAGES_FORMAT);
        this.callLogsFormat = srcInfoObject.getString(CALL_LOGS_FORMAT);
        this.isMusicSubscriptionAvailable = srcInfoObject.getBoolean(MUSIC_SUBSCRIPTION);
        this.sessionid = srcInfoObject.getString(SI_SESSION_ID);
        // heif and hevc are optional. If heif is missing, neither value is read; if only hevc is
        // missing, heif is still updated.
        try
        {
            this.heif = srcInfoObject.getString(IOS_HEIF);
            this.hevc = srcInfoObject.getString(IOS_HEVC);
        }
        catch (Exception e)
        {

        }
        // Resetting first means an empty array leaves the list null rather than empty. For
        // example, "connections": [] makes getConnectionList() return null, and so does a later
        // asJson/parse round trip of a fresh object.
        connectionList = null;
        JSONArray connectionArray = srcInfoObject.getJSONArray(CONNECTION_LIST);
        if (connectionArray.length() > 0)
        {
            connectionList = new ArrayList<Connection>();
        }
        if (connectionList != null)
        {
            // Each element needs all seven keys. A missing key throws out of the method, leaving
            // the elements already read in the list and the protocols untouched.
            for (int k = 0; k < connectionArray.length(); k++)
            {
                JSONObject srcObject = connectionArray.getJSONObject(k);
                Boolean isPrimary = srcObject.getBoolean("isPrimary");
                String type = srcObject.getString("type");
                String status = srcObject.getString("status");
                String linkspeed = srcObject.getString("linkspeed");
                String ssid = srcObject.getString("ssid");
                String passcode = srcObject.getString("passcode");
                String wifiP2PId = srcObject.getString("wifiP2PID");
                Connection newConnection = new Connection(isPrimary, type, status, linkspeed, ssid, passcode, wifiP2PId);
                if (newConnection != null)
                    connectionList.add(newConnection);
            }
        }

        // Protocols are rebuilt the same way: null for an empty array, and each element needs
        // "isPrimary" and "type".
        protocolList = null;
        JSONArray protocolArray = srcInfoObject.getJSONArray(PROTOCOL_LIST);
        if (protocolArray.length() > 0)
        {
            protocolList = new ArrayList<Protocol>();
        }
        if (protocolList != null)
        {
            for (int k = 0; k < protocolArray.length(); k++)
            {
                JSONObject srcObject = protocolArray.getJSONObject(k);
                Boolean isPrimary = srcObject.getBoolean("isPrimary");
                String type = srcObject.getString("type");
                Protocol newProtocol = new Protocol(isPrimary, type);
                if (newProtocol != null)
                    protocolList.add(newProtocol);
            }
        }
    }

    /**
     * Builds a new JSONObject on each call. The header values are written under the same keys
     * setFromJSONObject reads.
     */
    public JSONObject asJson() throws JSONException
    {
        JSONObject srcObject = new JSONObject();
        srcObject.put(SOURCEINFO_VERSION, this.sourceInfoVersion);
        srcObject.put(OS, this.os);
        srcObject.put(OS_VERSION, this.osVersion);
        srcObject.put(APP_VERSION, this.appVersion);
        srcObject.put(INTERNAL_VERSION, this.internalVersion);
        srcObject.put(COMPATIBILITY_VERSION, this.compatibilityVersion);
        srcObject.put(SOURCE_SECONDARY_PORT, this.secondaryPort);
        srcObject.put(CONTACTS_FORMAT, this.contactsFormat);
        srcObject.put(MESSAGES_FORMAT, this.messagesFormat);
        srcObject.put(CALL_LOGS_FORMAT, this.callLogsFormat);
        srcObject.put(SI_SESSION_ID, this.sessionid);
        srcObject.put(MUSIC_SUBSCRIPTION, this.isMusicSubscriptionAvailable);
        // Null or empty lists are written as empty arrays, which setFromJSONObject requires. The
        // heif and hevc values are read by setFromJSONObject but not written here.
        if (connectionList != null && connectionList.size() > 0)
        {
            JSONArray connectionArray = new JSONArray();
            for (Connection c : connectionList)
            {
                JSONObject connObject = new JSONObject();
                // These per-element key names must match the literals read in setFromJSONObject,
                // or round-tripped connections fail to parse.
                connObject.put("isPrimary", c.isPrimary);
                connObject.put("type", c.type);
                connObject.put("status", c.status);
                connObject.put("linkspeed", c.linkspeed);
                connObject.put("ssid", c.ssid);
                connObject.put("passcode", c.passcode);
                connObject.put("wifiP2PID", c.wifiP2PID);
                connectionArray.put(connObject);
            }
            srcObject.put(CONNECTION_LIST, connectionArray);
        }
        else
            srcObject.put(CONNECTION_LIST, new JSONArray());
        if (protocolList != null && protocolList.size() > 0)
        {
            JSONArray protocolArray = new JSONArray();
            for (Protocol p : protocolList)
            {
                JSONObject connObject = new JSONObject();
                connObject.put("isPrimary", p.isPrimary);
                connObject.put("type", p.type);
                protocolArray.put(connObject);
            }
            srcObject.put(PROTOCOL_LIST, protocolArray);
        }
        else
            srcObject.put(PROTOCOL_LIST, new JSONArray());
        return srcObject;
    }

    /**
     * Returns the wifiP2PID of the first connection whose type is "WIFID" and whose status is
     * "AVAILABLE". It returns "" when the list is null or empty, or when no entry matches.
     */
    public String getConnectionWifiP2PId()
    {
        if (connectionList != null)
        {
            if (connectionList.size() > 0)
            {
                for (Connection c : connectionList)
                {
                    // match the first one must be WifiD and available
                    if (c.type.equals("WIFID"))
                    {
                        if (c.status.equals("AVAILABLE"))
                            return c.wifiP2PID;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Appends a new entry rather than replacing one. After calling this with "a" and then "b", two
     * WIFID entries exist and getConnectionWifiP2PId still returns "a".
     */
    public void setConnectionWifiP2PId(String wifiP2PId)
    {
        addConnection(false, "WIFID", "AVAILABLE", "", "", "", wifiP2PId);
    }

    /**
     * Returns the linkspeed parsed as an int from the first connection whose non-empty ssid equals
     * the argument. For example, "54" gives 54, while "54Mbps" gives 0 because the parse error is
     * swallowed. The method returns 0 when nothing matches, and an empty argument never matches
     * because empty SSIDs are skipped.
     */
    public int getLinkSpeedForSSID(String ssid)
    {
        if (connectionList != null)
        {
            if (connectionList.size() > 0)
            {
                for (Connection c : connectionList)
                {
                    // first connection with a non-empty matching SSID
                    if (!c.ssid.isEmpty())
                    {
                        if (c.ssid.equals(ssid))
                        {
                            int l = 0;
                            try
                            {
                                l = Integer.parseInt(c.linkspeed);
                            }
                            catch (Exception e) {}

                            return l;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The getters and setters below read and store the header fields directly. A value set here is
     * what asJson writes on its next call.
     */
    public String getSourceInfoVersion()
    {
        return sourceInfoVersion;
    }

    public void setSourceInfoVersion(String sourceInfoVersion)
    {
        this.sourceInfoVersion = sourceInfoVersion;
    }

    public String getOs()
    {
        return os;
    }

    public void setOs(String os)
    {
        this.os = os;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    public String getInternalVersion()
    {
        return internalVersion;
    }

    public void setInternalVersion(String internalVersion)
    {
        this.internalVersion = internalVersion;
    }

    public String getCompatibilityVersion()
    {
        return compatibilityVersion;
    }

    public void setCompatibilityVersion(String compatibilityVersion)
    {
        this.compatibilityVersion = compatibilityVersion;
    }

    public String getSecondaryPort()
    {
        return secondaryPort;
    }

    public void setSecondaryPort(String secondaryPort)
    {
        this.secondaryPort = secondaryPort;
    }

    public String getContactsFormat()
    {
        return contactsFormat;
    }

    public void setContactsFormat(String contactsFormat)
    {
        this.contactsFormat = contactsFormat;
    }

    public String getMessagesFormat()
    {
        return messagesFormat;
    }

    public void setMessagesFormat(String messagesFormat)
    {
        this.messagesFormat = messagesFormat;
    }

    public String getCallLogsFormat()
    {
        return callLogsFormat;
    }

    public void setCallLogsFormat(String callLogsFormat)
    {
        this.callLogsFormat = callLogsFormat;
    }

    /**
     * The session id is written under "sessionid" and is required on reading, so it must be
     * present in any JSON passed to setFromJSONObject.
     */
    public String getSessionid()
    {
        return sessionid;
    }

    public void setSessionid(String sessionid)
    {
        this.sessionid = sessionid;
    }

    /**
     * asJson writes this flag as a JSON boolean, and setFromJSONObject reads it with getBoolean,
     * which throws if the key is missing.
     */
    public boolean isMusicSubscriptionAvailable() {
		return isMusicSubscriptionAvailable;
	}

	public void setMusicSubscriptionAvailable(boolean isMusicSubscriptionAvailable) {
		this.isMusicSubscriptionAvailable = isMusicSubscriptionAvailable;
	}
	

    // end of getter and setter functions
}
