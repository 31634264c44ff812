package com.galsario.api.request;

import com.galsario.request.ClientConfig;

/**
 * @brief Device init request
 */
public class InitDeviceRequest extends ApiRequest {

    public InitDeviceRequest(ClientConfig session) {
        super(session);
        setAuthToken("init_dev");
        setMethod(HttpMethod.POST);
        setPath("device");
        // Clears the Authorization that the ApiRequest constructor set.
        setAuthenticated(false);

        // The first 12 characters of the Android ID are sent as the MAC address
        String macAddr = android.provider.Settings.Secure.getString(session.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        addPostParam("dev_uuid", session.getUniqueId());
        addPostParam("name", session.getToken());
        addPostParam("platform", String.format("android/%s", session.getOsVersion()));
        // Needs an Android ID of at least 12 characters; substring throws otherwise.
        addPostParam("macaddr", macAddr.substring(0, 12));
    }
}
