/*
 * Builds the parts shared by every API request from a ClientConfig. These are a User-Agent made
 * from the session's connection type, client id, edition and label, and an endpoint URI at the
 * fixed base path on the session's protocol, host and port. It also sets the default locale's
 * language and copies the session's authorization value. Subclasses then set method, path and
 * parameters, and may call setAuthenticated(false) to drop the authorization.
 */
package com.galsario.api.request;

import com.galsario.request.ClientConfig;
import com.galsario.http.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class ApiRequest extends HttpRequest {

    private static final String BASE_PATH = "/api/fulong/v3/";

    private final ClientConfig session;
    private String authToken;
    private boolean authenticated = false;

    public ApiRequest(ClientConfig session) {
        this.session = session;

        // Each ASCII letter of the client id becomes 0, so an id of ab12 is sent as 0012; trim
        // removes the trailing space left when the label is empty.
        String userAgent = String.format("%s/%s %s android %s",
                session.getConnectionType(),
                session.getClientId().replaceAll("[a-zA-Z]", "0"),
                session.getEdition(),
                session.getLabel())
                .trim();
        setUserAgent(userAgent);

        // Initialize endpoint
        try {
            URI endpoint = new URI(session.getProtocol(), null, session.getHost(), session.getPort(), BASE_PATH, null, null);
            setUri(endpoint);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }

        // Initialize locale
        Locale locale = Locale.getDefault();
        setLanguage(locale.getLanguage());

        setAuthenticated(true);
    }

    public ClientConfig getSession() {
        return session;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Sets or clears the authorization value taken from the session.
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;

        if (this.authenticated) {
            setAuthorization(session.getAuthHeader());
        } else {
            setAuthorization(null);
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String toString() {
        return String.format("%s@%d", this.getClass().getSimpleName(), this.getClass().hashCode());
    }
}
