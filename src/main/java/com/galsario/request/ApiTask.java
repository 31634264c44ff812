package com.galsario.request;

import com.galsario.api.request.ApiRequest;
import com.galsario.http.HttpTransport.ApiResponse;
import com.galsario.http.HttpTransport.HttpResult;

public class ApiTask extends RequestTask {

    private ApiRequest request;
    private ApiResponse response;
    private HttpResult resultCode;

    public ApiTask(ClientConfig config, ApiRequest request) {
        super(config);
        this.request = request;
    }

    public ApiRequest getRequest() {
        return this.request;
    }

    public HttpResult getResultCode() {
        return this.resultCode;
    }

    public ApiResponse getResponse() {
        return this.response;
    }

    @Override
    protected boolean handleResponse(int requestCode, HttpResult result, ApiResponse response) {
        // Code 0 is the kick-off from start; it sends the one real request as code 1. That
        // response leaves pending at once, because super returns false, and the listener sees
        // done. Until then resultCode holds RESULT_UNKNOWN and response is null.
        // Stored before the real request is sent, so the kick-off cannot overwrite its response.
        this.resultCode = result;
        this.response = response;
        switch (requestCode) {
            case RESULT_OK:
                submitRequest(1, request);
                break;
        }
        return super.handleResponse(requestCode, result, response);
    }

}
