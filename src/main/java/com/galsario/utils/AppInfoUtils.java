package com.galsario.utils;

/**
 * Product settings and small helpers shared by the app.
 */
public class AppInfoUtils {

    /**
     * System property that names the API server, as "host", "host:port" or "scheme://host:port".
     * ClientConfig.setHost adds "https://" when no scheme is given.
     */
    public static final String API_HOST_PROPERTY = "m360.api.host";

    private static final String DEFAULT_API_HOST = "api.vendor.example";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private AppInfoUtils() {
    }

    /**
     * The Share menu item and the share prompt are part of this app.
     */
    public static boolean isShareSupported() {
        return true;
    }

    /**
     * The rating prompt is part of this app.
     */
    public static boolean isRatingSupported() {
        return true;
    }

    /**
     * The API server host handed to ClientConfig.setHost; the default when the property is unset.
     */
    public static String getHost() {
        return System.getProperty(API_HOST_PROPERTY, DEFAULT_API_HOST);
    }

    /**
     * Two upper-case hex digits per byte, without separators, for bytes[offset] to
     * bytes[offset + length - 1].
     */
    public static String toHexString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }
}
