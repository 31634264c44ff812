/*
 * Sends HttpRequest objects through the Apache HTTP client. send wraps each request in a task and
 * passes it to submit. The task builds its own client, with plain sockets for http and, for https,
 * a socket factory chosen from isInsecure(). It runs the request in a loop and reports every
 * attempt to the listener, repeating after the request's retry delay while the listener returns
 * true. When the loop ends it shuts down its client's connection manager.
 */
package com.galsario.http;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * @brief Android Apache HTTP Transport, supports 'http' and 'https' URL schemes.
 */
public class ApacheHttpTransport extends HttpTransport {

    private static final String LOG_TAG = "ST-Fulong";
    private static final boolean LOG_ENABLED = true;

    /*
     * Apache socket factory that delegates to a javax SSL socket factory and checks the host name.
     */
    class InsecureSocketFactory extends SSLSocketFactory {

        private javax.net.ssl.SSLSocketFactory delegate;

        /**
         * The Apache superclass is built only to satisfy its constructor and to hold the host-name
         * verifier; both createSocket overloads hand socket creation to the delegate.
         */
        public InsecureSocketFactory(javax.net.ssl.SSLSocketFactory delegate) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super((KeyStore) null);
            this.delegate = delegate;
            setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        /**
         * Layers TLS over an already connected socket, then checks the host against the session's
         * certificate; a mismatch makes verify throw an IOException, so the socket is never
         * returned.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }
    }

    class ApacheHttpClient extends DefaultHttpClient {

        /**
         * Milliseconds passed to the platform socket factories as the SSL handshake timeout.
         */
        private static final int TIMEOUT = 15000;

        private SocketFactory socketFactory;

        /**
         * This runs before createClientConnectionManager reads socketFactory, because
         * DefaultHttpClient creates its connection manager lazily on first use rather than in its
         * constructor.
         */
        public ApacheHttpClient(boolean insecure) {
            // Initialize socket factory. Fall back to SSLSocketFactory if the insecure one cannot be created.
            if (insecure) {
                try {
                    socketFactory = new InsecureSocketFactory(SSLCertificateSocketFactory.getDefault(TIMEOUT, null));
                } catch (Exception e) {
                    // Any failure to build the host-checking factory, including the checked key
                    // and store exceptions from its constructor, is only logged before the
                    // fallback.
                    Log.v(LOG_TAG, "ExecutorHttpClient::InsecureHttpClient::createClientConnectionManager failed to use SSLCertificateSocketFactory, will fallback to SSLSocketFactory", e);
                    socketFactory = SSLSocketFactory.getSocketFactory();
                }
            } else {
                socketFactory = SSLCertificateSocketFactory.getHttpSocketFactory(TIMEOUT, null);
            }
        }

        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            // Maps http to port 80 and https to port 443 by default; a URI with an explicit port
            // overrides these.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));

            return new ThreadSafeClientConnManager(getParams(), registry);
        }
    }

    /**
     * Runs one HttpRequest to completion, retries included, with a client that no other task
     * shares.
     */
    class ApacheRequestTask implements Runnable {

        private final DefaultHttpClient client;
        private final int requestCode;
        private final HttpRequest request;
        private final ResponseListener listener;

        /**
         * The credentials are registered for AuthScope.ANY, so they answer an authentication
         * challenge from any host or realm; this constructor configures no proxy host.
         */
        public ApacheRequestTask(int code, HttpRequest request, ResponseListener listener) {
            this.requestCode = code;
            this.request = request;
            this.listener = listener;

            // Initialize http-client
            client = new ApacheHttpClient(isInsecure());

            // Set credentials of the http-client
            if (isProxyEnabled()) {
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getProxyUsername(), getProxyPassword());
                client.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
            }
        }

        /**
         * Each pass builds a fresh Apache request and gives the listener one outcome. A response
         * with any status code counts as RESULT_SUCC, and its code is kept in ApiResponse. A
         * thrown Throwable is mapped by resolveResult and comes with no response. With no
         * listener, retry stays false and the loop stops after one pass.
         */
        public void run() {
            boolean retry = false;

            do {
                HttpResult type = HttpResult.RESULT_UNKNOWN;
                ApiResponse response = null;
                String message = null;

                try {
                    HttpUriRequest httpRequest = buildRequest();                    // Build http request

                    HttpResponse httpResponse = client.execute(httpRequest);        // Invoke request

                    if (httpResponse != null) {
                        // Construct the response
                        StatusLine statusLine = httpResponse.getStatusLine();
                        int responseCode = statusLine.getStatusCode();
                        // The stream is handed to ApiResponse and is not closed here. A response
                        // with no body, such as a 204, has no entity and gives a null stream.
                        InputStream responseStream = httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
                        type = HttpResult.RESULT_SUCC;
                        message = httpResponse.getStatusLine().getReasonPhrase();
                        // The listener has to read the body inside onResponse, because the
                        // client's connection manager is shut down once the loop ends.
                        response = new ApiResponse(responseCode, responseStream);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // Errors from building the request, such as the IllegalArgumentException for
                    // an unknown method, are reported in the same way as network failures.
                    type = resolveResult(throwable);
                    message = throwable.toString();
                } finally {
                    Log.d(LOG_TAG, "HttpRequest:" + request + " Code:" + requestCode + " - "
                            + ((response != null) ? response.getStatusCode() : null) + " (" + type + ")");

                    if (listener != null) {
                        // This is in finally so that the listener hears about every pass, whether
                        // or not it succeeded; its return value alone decides whether another pass
                        // follows.
                        retry = listener.onResponse(requestCode, type, message, response);
                    }
                }

                // Wait for a while before retrying the request
                if (retry) {
                    try {
                        Thread.sleep(request.getRetryDelay());
                    } catch (InterruptedException e) {
                        break;
                    }
                }

            } while (retry);

            // Closes the pooled connections of this task's own client; it is reached both when the
            // listener stops asking for retries and when an interrupt breaks the wait.
            client.getConnectionManager().shutdown();
        }

        /**
         * Converts the HttpRequest into the matching Apache request. POST and PUT carry the post
         * and put entities, GET and DELETE send no body, and the headers and per-request
         * parameters are copied on.
         */
        private HttpUriRequest buildRequest() {
            HttpRequest.HttpMethod method = request.getMethod();
            HttpUriRequest httpRequest;
            // Initialize request method
            switch (method) {
                case GET:
                    httpRequest = new HttpGet(request.getUri());
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(request.getUri());
                    break;
                case POST:
                    httpRequest = new HttpPost(request.getUri());
                    ((HttpPost) httpRequest).setEntity(request.getPostEntity());
                    break;
                case PUT:
                    httpRequest = new HttpPut(request.getUri());
                    ((HttpPut) httpRequest).setEntity(request.getPutEntity());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid HTTP method: " + method);
            }

            // Initialize HTTP header customized header
            httpRequest.setHeader("Accept", "*/*");
            httpRequest.setHeader("User-Agent", request.getUserAgent());
            httpRequest.setHeader("Accept-Language", request.getLanguage());

            // A request that called setAuthenticated(false), such as the device init request, has
            // a null authorization and sends no Authorization header; otherwise the session value
            // follows the Basic prefix unchanged.
            if (request.getAuthorization() != null)
                httpRequest.setHeader("Authorization", "Basic " + request.getAuthorization());

            if (request.getReferer() != null)
                httpRequest.setHeader("Referer", request.getReferer());

            if (request.getConnectionHeader() != null)
                httpRequest.setHeader("Connection", request.getConnectionHeader());

            // Initialize HTTP parameters
            httpRequest.getParams().setParameter("http.socket.timeout", 15000);
            // The socket read timeout and the connect timeout are both 15000 ms, the same value as
            // the handshake timeout given to the socket factories.
            httpRequest.getParams().setParameter("http.connection.timeout", 15000);
            httpRequest.getParams().setParameter("http.tcp.nodelay", Boolean.TRUE);
            httpRequest.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);

            if (HttpTransport.DEBUG) {
                Log.v(LOG_TAG, httpRequest.getClass().getSimpleName() + "@" + Integer.toHexString(httpRequest.hashCode()) + ": "
                        + httpRequest.getMethod() + " " + httpRequest.getURI().toString());
            }

            return httpRequest;
        }
    }

    /**
     * Each call builds a new task, with a client of its own, and hands it to submit.
     */
    @Override
    public void send(int requestCode, HttpRequest request, ResponseListener listener) {
        submit(new ApacheRequestTask(requestCode, request, listener));
    }
}
