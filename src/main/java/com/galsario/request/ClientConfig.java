/*
 * Holds the server address, credentials and client identity that request tasks read. setHost
 * parses a host string into protocol, host name and port. The user and password are turned into an
 * authorization value that is cached until either one changes. The constructor fills osVersion
 * from the platform and derives uniqueId from the device's ANDROID_ID. Most getters assert that
 * their field is set; Java checks asserts only when they are enabled, so otherwise an unset field
 * comes back as null, or 0 for the port.
 */
package com.galsario.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

public class ClientConfig {
    public enum Edition {
        galsario2,
        business,
    }

    public enum ProductType {
            STP,
            STB,
            STE,
            STA,
            STV,
            WB2,
            STG_RMC,
            GH360,
            SOS,
    }

    public enum ConnectionType {
        SRC,
        SRS,
        SMC,
        SMX
    }

    private static final String LOG_TAG = "ST-Fulong";
    private static final boolean LOG_ENABLED = true;
    private static final boolean VERBOSE_LOGGING = true;
    private boolean connected = false;
    private String host;
    private String protocol;
    /**
     * Zero means no host has been parsed yet; getPort asserts it is non-zero.
     */
    private int port = 0;
    private boolean secure = false;
    private String label;
    private String user;
    private String password;
    private String token;
    /**
     * Cache for getAuthHeader; setUser and setPassword reset it to null so the next call rebuilds
     * it.
     */
    private String authHeader;
    private String endpoint;
    private String path;
    private String clientId;
    /**
     * Stays null if hashing in the constructor throws, since the catch only logs.
     */
    private String uniqueId;
    private String osVersion;
    private final Context context;
    private ProductType productType;
    private Edition edition;
    private ConnectionType connectionType;

    /**
     * Any exception during hashing is caught and logged, so construction still succeeds with
     * uniqueId left null.
     */
    public ClientConfig(Context context) {
        this.context = context;
        this.osVersion = Build.VERSION.RELEASE;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            digest.update(deviceId.getBytes());
            final byte[] messageDigest = digest.digest();

            final StringBuffer hexString = new StringBuffer();
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest yields
            // 32 characters. Formatting a Byte with %x treats negative values as unsigned, so -1
            // prints as "ff". Locale.US keeps the digits ASCII whatever the default locale is.
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format(Locale.US, "%02x", messageDigest[i]));
            uniqueId = hexString.toString();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Generate uniqueId failed", ex);
        }
    }

    public Context getContext() {
        return context;
    }

    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Built lazily as Base64 of "user:password", the form used by HTTP Basic authentication.
     * String concatenation turns a null part into the text "null". NO_WRAP keeps the value on one
     * line with no trailing newline, so it can go into a header.
     */
    public String getAuthHeader() {
        if (authHeader == null) {
            authHeader = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        }
        return authHeader;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setUser(String user) {
        // Clearing the cache first makes the next getAuthHeader call pick up the new user.
        this.authHeader = null;
        this.user = user;
    }

    public void setPassword(String password) {
        this.authHeader = null;
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        assert (token != null);
        return token;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getEndpoint() {
        assert (endpoint != null);
        return endpoint;
    }

    public String getPath() {
        assert (path != null);
        return path;
    }

    public String getClientId() {
        assert (clientId != null);
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUniqueId() {
        assert (uniqueId != null);
        return uniqueId;
    }

    public String getOsVersion() {
        assert (osVersion != null);
        return osVersion;
    }

    public String getLabel() {
        // An explicit label wins; otherwise the product type's enum name is used, for example
        // "GH360"; with neither set the result is the empty string.
        return (label != null) ? label : (productType != null) ? productType.toString() : "";
    }

    public void setProductType(ProductType type) {
        this.productType = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the enum constant name, for example "business", not the enum itself.
     */
    public String getEdition() {
        assert (edition != null);
        return edition.toString();
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public String getConnectionType() {
        assert (connectionType != null);
        return connectionType.toString();
    }

    public void setConnectionType(ConnectionType type) {
        this.connectionType = type;
    }

    public String getHost() {
        assert (host != null);
        return host;
    }

    public int getPort() {
        assert (port != 0);
        return port;
    }

    public String getProtocol() {
        assert (protocol != null);
        return protocol;
    }

    public void setHost(String host) {
        this.host = host;
        if (host != null) {
            try {
                if (!host.startsWith("http://") && !host.startsWith("https://"))
                    host = "https://" + host;
                URL url = new URL(host);
                this.protocol = url.getProtocol();
                this.host = url.getHost();
                int hostNamePort = url.getPort();
                if (hostNamePort <= 0 || hostNamePort > 65535) {
                    if (this.protocol.equalsIgnoreCase("http")) {
                        this.port = 80;
                    } else {
                        this.port = 443;
                    }
                } else {
                    this.port = hostNamePort;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * RequestTask copies this flag into its transport only in its constructor, so a change made
     * later does not reach tasks that already exist.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
