/*
 * Base for tasks that send ApiRequests through an HttpUrlConnectionTransport and report results to
 * a TaskListener. start() calls the overridable handleResponse with request code RESULT_OK and a
 * null response as a kick-off, and subclasses respond to that by calling submitRequest.
 * submitRequest records each request code in pendingRequests before it sends. ResponseHandler
 * routes every transport reply back into handleResponse, removes the code unless true is returned,
 * and tells the listener the task is done once the set is empty. stop() cancels the transport and
 * reports RESULT_FAILED with done set to true.
 */
package com.galsario.request;

import android.util.Log;

import com.galsario.api.request.ApiRequest;
import com.galsario.http.HttpTransport;
import com.galsario.http.HttpTransport.ResponseListener;
import com.galsario.http.HttpUrlConnectionTransport;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;

public abstract class RequestTask {
    /**
     * These are task-level results, separate from the transport's HttpResult; RESULT_OK (0) also
     * serves as the kick-off request code in start().
     */
    static public final int RESULT_OK = 0;
    static public final int RESULT_FAILED = 1;
    static public final int RESULT_SUCCESS = 2;
    static public final int RESULT_CANCELED = 3;
    static public final int RESULT_PAYMENT_REQUIRED = 4;
    static public final int RESULT_NOT_ACCEPTABLE = 5;
    static public final int RESULT_PROXY_AUTH = 6;
    static public final int RESULT_TIMEOUT = 7;
    static public final int RESULT_UNEXPECTED_STATUS = 8;
    static public final int RESULT_SERVER_ERROR = 9;
    static public final int RESULT_LOCKED = 10;
    static public final int RESULT_CERT_EXPIRED = 11;
    static public final int RESULT_CERT_UNTRUSTED = 12;
    static public final int RESULT_CERT_INVALID = 13;
    static public final int RESULT_CONFLICT = 14;
    static public final int RESULT_CODE_15 = 15;

    static public final int STATUS_IDLE = 0;
    static public final int STATUS_RUNNING = 1;

    private static final String LOG_TAG = "ST-Fulong";
    private static final boolean LOG_ENABLED = true;

    /**
     * Set by stop() and cleared by start(); while it is set, submitRequest sends nothing.
     */
    private boolean canceled = false;
    private List<String> names;
    private ClientConfig config;
    private final HttpTransport httpClient;
    /**
     * Package-private so ResponseHandler can remove codes from it. Because it is a set, a code
     * submitted twice before its reply is counted once.
     */
    HashSet<Integer> pendingRequests = new HashSet<Integer>();

    /**
     * Both fields are written by ResponseHandler; result changes only when a listener is set.
     */
    TaskListener listener;
    int result;

    /**
     * One handler per task, passed to every send, so all replies reach this task's handleResponse.
     */
    private ResponseListener responseHandler = new ResponseHandler(this);


    public ClientConfig getConfig() {
        return config;
    }

    /**
     * The secure flag is read from the config once here; later changes to the config do not reach
     * this transport.
     */
    protected RequestTask(ClientConfig config) {
        this.config = config;
        this.httpClient = new HttpUrlConnectionTransport();
        this.httpClient.setSecure(config.isSecure());
    }

    /**
     * The kick-off runs on the caller's thread and bypasses ResponseHandler, so it neither
     * notifies the listener nor touches pendingRequests. Resetting canceled lets a stopped task
     * run again.
     */
    public RequestTask start() {
        if (LOG_ENABLED)
            Log.v(LOG_TAG, "FulongTask::start");
        canceled = false;
        // kick start the first request
        handleResponse(RESULT_OK, HttpTransport.HttpResult.RESULT_UNKNOWN, null);
        return this;
    }

    /**
     * The listener is set before start() so that replies to the first request are reported.
     */
    public RequestTask startWithListener(TaskListener listener) {
        setListener(listener);
        start();
        return this;
    }

    /**
     * The listener gets RESULT_FAILED with done set to true even if nothing was pending;
     * pendingRequests is not cleared.
     */
    public RequestTask stop() {
        if (LOG_ENABLED)
            Log.v(LOG_TAG, "FulongTask::stop");
        canceled = true;
        if (httpClient != null)
            httpClient.cancel();
        if (listener != null)
            listener.onTaskFinished(this, RESULT_FAILED, true);
        return this;
    }

    public RequestTask setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * After stop() the call returns silently with no listener callback. The code is added to the
     * pending set before send, so a reply that arrives, even synchronously, finds it registered.
     */
    protected void submitRequest(final int requestCode, ApiRequest apiRequest) {
        if (LOG_ENABLED)
            Log.v(RequestTask.LOG_TAG, "FulongTask::submit requestCode:" + requestCode + " api:" + apiRequest);
        if (canceled) {
            if (LOG_ENABLED)
                Log.v(RequestTask.LOG_TAG, "FulongTask::submit task canceled, skip further request");
            return;
        }

        if (LOG_ENABLED)
            Log.d(LOG_TAG, "HttpRequest:" + apiRequest + " Code:" + requestCode + " +");
        pendingRequests.add(requestCode);
        httpClient.send(requestCode, apiRequest, responseHandler);
    }

    /**
     * With this default, start() submits nothing; subclasses must override it to send requests.
     */
    protected boolean handleResponse(int requestCode, HttpTransport.HttpResult result, HttpTransport.ApiResponse response) {
        // Returning true keeps the request code in the pending set.
        return false;
    }

    protected void setNames(List<String> names) {
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }

    public int getResult() {
        return result;
    }

    /**
     * Only RESULT_SUCC consults the HTTP status, and it needs a non-null response. Timeouts and
     * the three certificate failures map to their own codes, and any other transport result stays
     * RESULT_OK. For example, RESULT_SUCC with status 404 gives RESULT_CANCELED.
     */
    protected int parseResult(HttpTransport.HttpResult result, HttpTransport.ApiResponse response) {
        int taskResult = RESULT_OK;
        switch (result) {
            case RESULT_SUCC:
                taskResult = parseHttpStatus(response.getStatusCode());
                break;

            case RESULT_TIMEOUT:
                taskResult = RESULT_TIMEOUT;
                break;

            case RESULT_CERT_UNTRUST:
                taskResult = RESULT_CERT_UNTRUSTED;
                break;
            case RESULT_CERT_INVALID:
                taskResult = RESULT_CERT_INVALID;
                break;
            case RESULT_CERT_EXPIRED:
                taskResult = RESULT_CERT_EXPIRED;
                break;
            default:
                break;
        }

        if (LOG_ENABLED)
            Log.v(LOG_TAG, "FulongTask::parseTaskResult return:" + taskResult + " StHttpResult:" + result + " StHttpResponse:" + response);
        return taskResult;
    }

    /**
     * HTTP 200 maps to RESULT_SUCCESS, and unlisted status codes map to RESULT_UNEXPECTED_STATUS.
     * 423 is written as a literal because HttpURLConnection has no constant for it.
     */
    protected int parseHttpStatus(int responseCode) {
        int taskResult = RESULT_UNEXPECTED_STATUS;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                taskResult = RESULT_SUCCESS;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                taskResult = RESULT_SERVER_ERROR;
                break;
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                taskResult = RESULT_PAYMENT_REQUIRED;
                break;
            // 401, 403 and 404 all collapse into RESULT_CANCELED, so callers cannot tell them
            // apart.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
                taskResult = RESULT_CANCELED;
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                taskResult = RESULT_TIMEOUT;
                break;
            case HttpURLConnection.HTTP_PROXY_AUTH:
                taskResult = RESULT_PROXY_AUTH;
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                taskResult = RESULT_NOT_ACCEPTABLE;
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                taskResult = RESULT_CONFLICT;
                break;
            case 423:
                taskResult = RESULT_LOCKED;
                break;
        }

        if (LOG_ENABLED)
            Log.v(LOG_TAG, "FulongTask::parseTaskResult return:" + taskResult + " responseCode:" + responseCode);
        return taskResult;
    }

    @Override
    public String toString() {
        // Gives the simple class name and the decimal hashCode, for example "ApiTask@12345".
        return String.format("%s@%d", this.getClass().getSimpleName(), this.hashCode());
    }

    /**
     * done is true once no request codes are pending, and always true when it comes from stop().
     */
    public interface TaskListener {
        void onTaskFinished(RequestTask task, int result, boolean done);
    }
}
