package com.galsario.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * @brief Base of the HTTP transports: sends a HttpRequest on a worker thread and reports each
 * attempt to a ResponseListener.
 */
public abstract class HttpTransport {

    public static boolean DEBUG = false;

    /**
     * Outcome of one attempt. RESULT_SUCC means an HTTP response arrived, whatever its status.
     */
    public enum HttpResult {
        RESULT_UNKNOWN,
        RESULT_SUCC,
        RESULT_TIMEOUT,
        RESULT_CERT_UNTRUST,
        RESULT_CERT_INVALID,
        RESULT_CERT_EXPIRED,
    }

    /**
     * Status code and body stream of an HTTP response. The stream belongs to the transport and
     * is closed after ResponseListener.onResponse returns.
     */
    public static class ApiResponse {

        private final int statusCode;
        private final InputStream stream;
        private String body;

        public ApiResponse(int statusCode, InputStream stream) {
            this.statusCode = statusCode;
            this.stream = stream;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Reads the whole stream as UTF-8 text on the first call and keeps it. Null when the
         * response has no stream.
         */
        public String getBody() throws IOException {
            if (body == null && stream != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                body = out.toString("UTF-8");
            }
            return body;
        }
    }

    public interface ResponseListener {
        /**
         * Called once per attempt on the worker thread; result is RESULT_SUCC with a response,
         * or the failure with a null response. Returning true sends the request again after
         * its retry delay.
         */
        boolean onResponse(int requestCode, HttpResult result, String message, ApiResponse response);
    }

    private boolean secure = false;
    private boolean proxyEnabled = false;
    private String proxyUsername;
    private String proxyPassword;
    private ExecutorService executor;

    /**
     * Sends the request on the worker thread; listener gets each attempt's result.
     */
    public abstract void send(int requestCode, HttpRequest request, ResponseListener listener);

    /**
     * Runs the task on this transport's worker thread, one task after another. The thread ends
     * when it has been idle for a while.
     */
    protected synchronized void submit(Runnable task) {
        if (executor == null) {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            pool.allowCoreThreadTimeOut(true);
            executor = pool;
        }
        executor.execute(task);
    }

    /**
     * Drops the queued tasks and interrupts the running one. A later submit starts a new worker.
     */
    public synchronized void cancel() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isInsecure() {
        return !secure;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Maps a failed attempt to its HttpResult by the exception and its causes: timeouts to
     * RESULT_TIMEOUT; an expired certificate to RESULT_CERT_EXPIRED; a chain that does not lead
     * to a trusted anchor to RESULT_CERT_UNTRUST; a certificate not yet valid, an unverified
     * peer or another certificate error to RESULT_CERT_INVALID; anything else to RESULT_UNKNOWN.
     */
    protected HttpResult resolveResult(Throwable throwable) {
        boolean untrusted = false;
        boolean invalid = false;
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException || cause instanceof ConnectTimeoutException)
                return HttpResult.RESULT_TIMEOUT;
            if (cause instanceof CertificateExpiredException)
                return HttpResult.RESULT_CERT_EXPIRED;
            if (cause instanceof CertPathValidatorException || cause instanceof CertPathBuilderException)
                untrusted = true;
            else if (cause instanceof CertificateException || cause instanceof SSLPeerUnverifiedException)
                invalid = true;
        }
        if (untrusted)
            return HttpResult.RESULT_CERT_UNTRUST;
        if (invalid)
            return HttpResult.RESULT_CERT_INVALID;
        return HttpResult.RESULT_UNKNOWN;
    }
}
