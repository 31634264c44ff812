/*
 * Sends an authenticated DELETE on the path service/<service>, so a service of mail gives
 * service/mail.
 */
package com.galsario.api.request;

import com.galsario.request.ClientConfig;

/**
 * @brief Remove token request
 */
public class RemoveTokenRequest extends ApiRequest {

    public RemoveTokenRequest(ClientConfig session, String service) {
        super(session);
        setAuthToken("rm_token");
        setMethod(HttpMethod.DELETE);
        setPath(String.format("service/%s", service));
        setAuthenticated(true);
    }
}
