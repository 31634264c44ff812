/*
 * Bridges transport callbacks to a RequestTask. It passes each reply to handleResponse and removes
 * the request code from the pending set unless true is returned. When a listener is set, it stores
 * the parsed result and reports whether any requests remain pending.
 */
package com.galsario.request;

import android.util.Log;

import com.galsario.http.HttpTransport;

class ResponseHandler implements HttpTransport.ResponseListener {
    final RequestTask task;

    ResponseHandler(RequestTask task) {
        this.task = task;
    }

    @Override
    public boolean onResponse(int requestCode, HttpTransport.HttpResult result, String msg, HttpTransport.ApiResponse response) {
        Log.v("ST-Fulong", "FulongTask::onHttpResponse requestCode:" + requestCode + " result:" + result + " message:<" + msg + "> response:" + response);
        boolean hasMore = task.handleResponse(requestCode, result, response);
        if (hasMore == false)
            task.pendingRequests.remove(requestCode);
        if (task.listener != null) {
            // The result is parsed and stored only when a listener is set.
            task.result = task.parseResult(result, response);
            task.listener.onTaskFinished(task, task.result, task.pendingRequests.isEmpty());
        }
        return hasMore;
    }
}
