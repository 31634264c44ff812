/*
 * Builds an authenticated PUT on the service path. Its form-encoded body carries the token fields
 * together with a start time taken from the clock when the request is built.
 */
package com.galsario.api.request;

import com.galsario.request.ClientConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @brief Update token request
 */
public class UpdateTokenRequest extends ApiRequest {

    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;

    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;

    public UpdateTokenRequest(ClientConfig session, String token, int kind, int status, String name, String desc, int duration) {
        this(session, token, kind, status, name, desc, new Date(), duration);
    }

    /**
     * Takes the start time as a Date so that the public constructor can pass the moment of
     * construction; only that constructor reaches this one.
     */
    private UpdateTokenRequest(ClientConfig session, String token, int kind, int status, String name, String desc, Date time, int duration) {
        super(session);
        setAuthToken("update_token");
        setPath("service");
        setMethod(HttpMethod.PUT);
        setAuthenticated(true);

        // HH gives a 24-hour clock in the default time zone, so 2:05 PM becomes 14:05:00 in the
        // time part.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = dateFormat.format(time);

        addPutParam("token", token);
        addPutParam("kind", Integer.toString(kind));
        addPutParam("status", Integer.toString(status));
        addPutParam("name", name);
        addPutParam("desc", desc);
        addPutParam("start_time", startTime);
        addPutParam("duration", Integer.toString(duration));
        setContentType("application/x-www-form-urlencoded");
    }
}
