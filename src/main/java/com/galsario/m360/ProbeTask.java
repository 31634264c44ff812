/*
 * Performs one probe by POSTing a URL-encoded form with a single DeviceName field to /probe on the
 * owner's address and port. It then hands the HTTP status code and message to the owner's
 * listener. Any I/O failure is reported as status 0 with "Connect failed". It runs on the thread
 * that DeviceProbe.probe starts and shares the owner's connection field with DeviceProbe.cancel.
 */
package com.galsario.m360;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

class ProbeTask implements Runnable {
    final DeviceProbe owner;

    ProbeTask(DeviceProbe probe) {
        owner = probe;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(String.format("http://%s:%d/probe", owner.address, owner.port));
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("DeviceName", owner.deviceName));
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

            owner.connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            owner.connection.setRequestMethod("POST");
            owner.connection.setRequestProperty("User-Agent", "M360-OEM:examplevendor");
            owner.connection.setConnectTimeout(DeviceProbe.connectTimeoutMs);
            owner.connection.setReadTimeout(DeviceProbe.connectTimeoutMs);
            owner.connection.setDoOutput(true);

            // Fixed-length mode sends a Content-Length header without buffering the body, so the
            // entity must write exactly that many bytes.
            owner.connection.setFixedLengthStreamingMode((int) entity.getContentLength());
            owner.connection.connect();
            entity.writeTo(owner.connection.getOutputStream());

            if (owner.listener != null) {
                // getResponseCode waits for and reads the response, so the listener runs on this
                // probe thread after the server answers.
                owner.listener.onProbeResult(owner, owner.connection.getResponseCode(), owner.connection.getResponseMessage());
            }
        } catch (IOException e) {
            owner.logger.warn("Failed to probe device {}:{} for {}", owner.address, owner.port, e.toString());
            if (owner.listener != null) {
                owner.listener.onProbeResult(owner, 0, "Connect failed");
            }
        } finally {
            if (owner.connection != null) {
                // Clearing the field tells cancel there is nothing left to disconnect.
                owner.connection.disconnect();
                owner.connection = null;
            }
        }
    }

}
