/*
 * Sends HttpRequest objects through HttpURLConnection. send wraps each request in a ConnectionTask
 * for submit. On every attempt the task opens a new connection, through the system's default HTTP
 * proxy when one is set, and writes any PUT or POST body. It then reads the status and body,
 * reports to the listener, disconnects and closes the stream. It repeats after the request's retry
 * delay while the listener returns true.
 */
package com.galsario.http;

import android.net.SSLCertificateSocketFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;

/**
 * @brief HttpURLConnection HTTP Transport, supports 'http' and 'https' URL schemes.
 */
public class HttpUrlConnectionTransport extends HttpTransport {

    private static final String LOG_TAG = "ST-Fulong";
    private static final boolean LOG_ENABLED = true;

    /**
     * Connection worker
     */
    class ConnectionTask implements Runnable {

        private final int requestCode;
        private final HttpRequest request;
        private final ResponseListener listener;

        public ConnectionTask(int code, HttpRequest request, ResponseListener listener) {
            this.requestCode = code;
            this.request = request;
            this.listener = listener;
        }

        /**
         * A response with any status code counts as RESULT_SUCC; thrown errors, including the
         * AssertionError from openConnection, are mapped by resolveResult and come with a null
         * response.
         */
        public void run() {
            boolean retry = false;

            do {
                HttpResult type = HttpResult.RESULT_UNKNOWN;
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                ApiResponse response = null;
                String message = null;
                try {
                    // Open connection
                    if ((connection = openConnection()) != null) {

                        int responseCode = connection.getResponseCode();

                        try {
                            // getInputStream throws for error statuses, so a 404, for example,
                            // reaches the listener with code 404 and a null stream.
                            inputStream = connection.getInputStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        type = HttpResult.RESULT_SUCC;
                        message = connection.getResponseMessage();
                        response = new ApiResponse(responseCode, inputStream);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    type = resolveResult(throwable);
                    message = throwable.toString();
                } finally {
                    Log.d(LOG_TAG, "HttpRequest:" + request + " Code:" + requestCode + " - "
                            + ((response != null) ? response.getStatusCode() : null) + " (" + type + ")");

                    if (listener != null) {
                        // The listener has to read the stream inside onResponse, since the
                        // connection is disconnected and the stream closed as soon as it returns.
                        retry = listener.onResponse(requestCode, type, message, response);
                    }
                }

                if (connection != null)
                    connection.disconnect();

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Wait for a while before retrying the request
                if (retry) {
                    try {
                        // An interrupt during the wait ends the loop without another attempt.
                        Thread.sleep(request.getRetryDelay());
                    } catch (InterruptedException e) {
                        break;
                    }
                }

            } while (retry);
        }

        private HttpURLConnection openConnection() throws IOException {
            URL url;
            HttpURLConnection connection;

            try {
                url = request.getUri().toURL();
            } catch (MalformedURLException e) {
                // A URI that cannot become a URL is raised as an AssertionError, which run catches
                // as a Throwable like any other failure.
                throw new AssertionError(e);
            }

            HttpRequest.HttpMethod method = request.getMethod();

            connection = null;
            // The platform's default proxy host and port are used only when a host is set; an
            // empty host falls through to a direct openConnection below.
            if (isProxyEnabled()) {
                String proxyHost = android.net.Proxy.getDefaultHost();
                int proxyPort = android.net.Proxy.getDefaultPort();

                if (!TextUtils.isEmpty(proxyHost)) {
                    Log.d(LOG_TAG, "Use proxy " + proxyHost + ":" + proxyPort);
                    java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                    connection = (HttpURLConnection) url.openConnection(proxy);
                }
            }

            if (connection == null)
                connection = (HttpURLConnection) url.openConnection();

            // The method, headers and streaming mode must all be set before getOutputStream or
            // getResponseCode opens the connection, because HttpURLConnection rejects such changes
            // after that.
            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", request.getUserAgent());
            connection.setRequestProperty("Accept-Language", request.getLanguage());

            if (request.getAuthorization() != null)
                connection.setRequestProperty("Authorization", "Basic " + request.getAuthorization());

            // 15000 ms each for connecting and for reading, the same limits as the Apache
            // transport.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // Use the platform SSL socket factory; host name and certificate chain are validated by default.
            if (isInsecure()) {
                // Plain http connections are not HttpsURLConnection and keep their defaults; only
                // https connections get the platform factory with a 15000 ms handshake timeout.
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(15000, null));
                }
            }

            switch (method) {
                case GET:
                case DELETE:
                    break;
                case PUT:
                    // Only PUT sends the request's Content-Type, such as the form type set by the
                    // token update request.
                    HttpEntity entity = request.getPutEntity();
                    connection.setRequestProperty("Content-Type", request.getContentType());
                    connection.setDoOutput(true);
                    // Fixed-length mode sends the body unbuffered, with Content-Length taken from
                    // the entity, so a 42-byte form body declares 42. The entity must report a
                    // known length that fits in an int.
                    connection.setFixedLengthStreamingMode((int) entity.getContentLength());
                    entity.writeTo(connection.getOutputStream());
                    break;
                case POST:
                    entity = request.getPostEntity();
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode((int) entity.getContentLength());
                    // Writing the body here means the request is fully sent before run asks for
                    // the response code.
                    entity.writeTo(connection.getOutputStream());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid http method:" + method);
            }

            if (HttpTransport.DEBUG) {
                Log.v(LOG_TAG, connection.getClass().getSimpleName() + "@" + Integer.toHexString(connection.hashCode()) + ": "
                        + connection.getRequestMethod() + " " + connection.getURL().toString());
            }

            return connection;
        }
    }

    @Override
    public void send(int requestCode, HttpRequest request, ResponseListener listener) {
        submit(new ConnectionTask(requestCode, request, listener));
    }
}
