/*
 * Builds an authenticated GET on service/<service>, which can be narrowed by a category query
 * parameter; the eight CATEGORY constants are the values 1 to 8.
 */
package com.galsario.api.request;

import com.galsario.request.ClientConfig;

/**
 * @brief Token info request
 */
public class TokenInfoRequest extends ApiRequest {

    public static final int CATEGORY_1 = 1;
    public static final int CATEGORY_2 = 2;
    public static final int CATEGORY_3 = 3;
    public static final int CATEGORY_4 = 4;
    public static final int CATEGORY_5 = 5;
    public static final int CATEGORY_6 = 6;
    public static final int CATEGORY_7 = 7;
    public static final int CATEGORY_8 = 8;

    public TokenInfoRequest(ClientConfig session, String service) {
        super(session);
        setAuthToken("token_info");
        setPath(String.format("service/%s", service));
        setMethod(HttpMethod.GET);
        setAuthenticated(true);
    }

    /**
     * Reuses the two-argument constructor, then adds the category as a decimal string, so
     * CATEGORY_3 gives category=3.
     */
    public TokenInfoRequest(ClientConfig session, String service, int category) {
        this(session, service);
        addQueryParam("category", String.valueOf(category));
    }
}
