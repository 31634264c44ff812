package com.galsario.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * @brief An HTTP request that a HttpTransport sends: method, URI, headers and form parameters.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }

    /**
     * Milliseconds a transport waits before it sends the request again.
     */
    private static final long RETRY_DELAY = 1000;

    private HttpMethod method = HttpMethod.GET;
    private URI uri;
    private String path;
    private String userAgent;
    private String language;
    private String authorization;
    private String contentType;
    private String referer;
    private String connectionHeader;
    private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
    private final List<NameValuePair> putParams = new ArrayList<NameValuePair>();

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * The base URI; setPath and the query parameters are added to it by getUri.
     */
    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * A path relative to the base URI's path, e.g. "device" under "/api/fulong/v3/".
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The base URI with the path appended to its path and the query parameters (UTF-8,
     * form-encoded) added to its query.
     */
    public URI getUri() {
        URIBuilder builder = new URIBuilder(uri);
        if (path != null)
            builder.setPath(uri.getPath() + path);
        if (!queryParams.isEmpty())
            builder.addParameters(queryParams);
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addQueryParam(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    public void addPostParam(String name, String value) {
        postParams.add(new BasicNameValuePair(name, value));
    }

    public void addPutParam(String name, String value) {
        putParams.add(new BasicNameValuePair(name, value));
    }

    /**
     * The POST parameters as an application/x-www-form-urlencoded UTF-8 body.
     */
    public HttpEntity getPostEntity() {
        return new UrlEncodedFormEntity(postParams, Consts.UTF_8);
    }

    /**
     * The PUT parameters as an application/x-www-form-urlencoded UTF-8 body.
     */
    public HttpEntity getPutEntity() {
        return new UrlEncodedFormEntity(putParams, Consts.UTF_8);
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The credentials sent after "Basic " in the Authorization header, or null for none.
     */
    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getRetryDelay() {
        return RETRY_DELAY;
    }

    /**
     * The Referer header, or null for none.
     */
    public String getReferer() {
        return referer;
    }

    /**
     * The Connection header, or null for none.
     */
    public String getConnectionHeader() {
        return connectionHeader;
    }
}
