/*
 * Exercises the HTTP API client against ApiServer. ClientConfig sessions are built as the
 * assistant does, and four request types go through ApiTask and TaskWaiter over HttpUrlConnection,
 * or straight through ApacheHttpTransport. Exceptions and HTTP statuses are mapped onto HttpResult
 * and RequestTask results. Raw loopback sockets give the other cases: one closed before use so
 * connects are refused, one that accepts and never answers so a request can be cancelled, and one
 * that answers a single 204. Sockets opened by tests live in fields, so tearDown closes them even
 * when an assertion fails.
 */
package com.galsario.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.galsario.api.request.ApiRequest;
import com.galsario.api.request.InitDeviceRequest;
import com.galsario.api.request.RemoveTokenRequest;
import com.galsario.api.request.TokenInfoRequest;
import com.galsario.api.request.UpdateTokenRequest;
import com.galsario.http.ApacheHttpTransport;
import com.galsario.http.HttpTransport;
import com.galsario.http.HttpTransport.HttpResult;
import com.galsario.http.HttpUrlConnectionTransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/** The API client library (job 12) against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiServer api;
    private ServerSocket silent;
    /**
     * Copy-on-write because the acceptor thread adds sockets while the test and tearDown read the
     * list.
     */
    private final List<Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        api = new ApiServer();
        // The fixed device id makes the registered MAC checkable: "3f9c2a7be4d0" stored later is
        // its first twelve characters.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f9c2a7be4d01856");
    }

    @After
    public void tearDown() throws IOException {
        api.close();
        for (Socket socket : held) {
            socket.close();
        }
        if (silent != null) {
            silent.close();
        }
    }

    /** The session as AssistantDialog sets it up. */
    private static ClientConfig session(String host, String password) {
        ClientConfig config = new ClientConfig(RuntimeEnvironment.getApplication());
        config.setClientId("c0ffee12-0000-4000-8000-000000000001");
        config.setToken("phone");
        config.setConnectionType(ClientConfig.ConnectionType.SMX);
        config.setEdition(ClientConfig.Edition.galsario2);
        config.setUser(ApiServer.SERVICE_USER);
        config.setPassword(password);
        config.setHost(host);
        return config;
    }

    /** A caller's waiter that reads the body while the transport still holds it open. */
    private static class BodyWaiter extends TaskWaiter {
        /**
         * -1 means no body was parsed, -2 that reading it failed; otherwise it holds the body's
         * result field.
         */
        int apiResult = -1;

        BodyWaiter(ClientConfig config, ApiRequest request) {
            super(new ApiTask(config, request));
        }

        @Override
        public synchronized void onTaskFinished(RequestTask task, int result, boolean done) {
            try {
                HttpTransport.ApiResponse response = ((ApiTask) task).getResponse();
                if (response != null && response.getBody() != null) {
                    apiResult = new JSONObject(response.getBody()).getInt("result");
                }
            } catch (Exception e) {
                apiResult = -2;
            }
            super.onTaskFinished(task, result, done);
        }
    }

    private static int call(ClientConfig config, ApiRequest request) {
        BodyWaiter waiter = new BodyWaiter(config, request);
        int result = waiter.awaitResult();
        // Success returns the body's result, such as ApiServer.OK; otherwise the task result is
        // negated, so a 401 reported as RESULT_CANCELED comes back as -RESULT_CANCELED.
        return result == RequestTask.RESULT_SUCCESS ? waiter.apiResult : -result;
    }

    @Test
    public void eachRequestWithTaskWaiterOverHttpUrlConnection() {
        ClientConfig config = session(api.host(), ApiServer.SERVICE_PASSWORD);
        assertEquals(ApiServer.OK, call(config, new InitDeviceRequest(config)));
        // The server keys devices by the config's unique id.
        assertEquals("3f9c2a7be4d0", api.devices.get(config.getUniqueId()).get("macaddr"));
        assertEquals("android/15", api.devices.get(config.getUniqueId()).get("platform"));

        assertEquals(ApiServer.OK, call(config, new UpdateTokenRequest(config, "4711", UpdateTokenRequest.KIND_1,
                UpdateTokenRequest.STATUS_1, "Room", "payload+/=", 60)));
        // The description with +, / and = reaches the server unchanged, so any encoding on the way
        // is undone.
        assertEquals("payload+/=", api.services.get("4711").get("desc"));
        assertEquals(ApiServer.OK, call(config, new TokenInfoRequest(config, "4711", TokenInfoRequest.CATEGORY_1)));
        assertEquals(ApiServer.OK, call(config, new RemoveTokenRequest(config, "4711")));
        assertTrue(api.services.isEmpty());
        // A lookup after removal still succeeds at the HTTP level; the not-found comes only from
        // the body's result field.
        assertEquals(ApiServer.NOT_FOUND, call(config, new TokenInfoRequest(config, "4711")));

        // A wrong service password: 401, which the task reports as RESULT_CANCELED.
        ClientConfig stranger = session(api.host(), "wrong");
        assertEquals(-RequestTask.RESULT_CANCELED, call(stranger, new TokenInfoRequest(stranger, "4711")));
    }

    @Test
    public void eachRequestOverApacheTransport() throws Exception {
        ClientConfig config = session(api.host(), ApiServer.SERVICE_PASSWORD);
        ApiRequest[] requests = {
                new InitDeviceRequest(config),
                new UpdateTokenRequest(config, "815", UpdateTokenRequest.KIND_2, UpdateTokenRequest.STATUS_0, "Hall", "x", 5),
                new TokenInfoRequest(config, "815", TokenInfoRequest.CATEGORY_2),
                new RemoveTokenRequest(config, "815"),
                new TokenInfoRequest(config, "815")};
        List<String> answers = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(requests.length);
        // One transport sends all five requests; the index passed to send comes back as the
        // listener's code.
        ApacheHttpTransport transport = new ApacheHttpTransport();
        for (int i = 0; i < requests.length; i++) {
            transport.send(i, requests[i], (code, result, message, response) -> {
                try {
                    answers.add(code + " " + result + " " + response.getStatusCode() + " "
                            + new JSONObject(response.getBody()).getInt("result"));
                } catch (Exception e) {
                    answers.add(code + " " + e);
                }
                done.countDown();
                // Returning false tells the transport not to send again; the retry test below
                // answers true.
                return false;
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Each entry is code, transport result, HTTP status and body result, in send order; only
        // the last lookup, made after removal, carries 40400 while HTTP stays 200.
        assertEquals(List.of("0 RESULT_SUCC 200 20200", "1 RESULT_SUCC 200 20200", "2 RESULT_SUCC 200 20200",
                "3 RESULT_SUCC 200 20200", "4 RESULT_SUCC 200 40400"), answers);
        // Exactly one server request per send, so nothing was retried.
        assertEquals(5, api.requests.size());
        assertTrue(api.services.isEmpty() && api.devices.containsKey(config.getUniqueId()));

        // A server that answers the removal with 204 and no body: a success with no body.
        silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = silent.accept()) {
                // One read of up to 4096 bytes is taken as the whole request before answering.
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
            } catch (IOException e) {
                // closed in tearDown
            }
        }).start();
        ClientConfig bare = session("http://127.0.0.1:" + silent.getLocalPort(), ApiServer.SERVICE_PASSWORD);
        String[] removed = new String[1];
        CountDownLatch answered = new CountDownLatch(1);
        transport.send(5, new RemoveTokenRequest(bare, "815"), (code, result, message, response) -> {
            // A null response would print as "null", so the expected "RESULT_SUCC 204" needs a
            // response object that carries the status even without a body.
            removed[0] = result + " " + (response == null ? null : response.getStatusCode());
            answered.countDown();
            return false;
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals("RESULT_SUCC 204", removed[0]);
    }

    @Test
    public void refusedConnectionTimeoutAndCancel() throws Exception {
        // Binding and then closing leaves a loopback port with nothing listening, so connects to
        // it are refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        ClientConfig nowhere = session("http://127.0.0.1:" + closed.getLocalPort(), ApiServer.SERVICE_PASSWORD);
        ApiTask refused = new ApiTask(nowhere, new TokenInfoRequest(nowhere, "1"));
        // A refused connection still completes the task with RESULT_OK; the failure shows only in
        // getResultCode and a null response.
        assertEquals(RequestTask.RESULT_OK, new TaskWaiter(refused).awaitResult());
        assertEquals(HttpResult.RESULT_UNKNOWN, refused.getResultCode());
        assertNull(refused.getResponse());

        // Timeouts (also as a cause) and certificate failures map to their results.
        class Mapper extends HttpUrlConnectionTransport {
            HttpResult map(Throwable t) {
                return resolveResult(t);
            }
        }
        Mapper mapper = new Mapper();
        // A timeout wrapped as the cause of an IOException maps like a direct one, while a plain
        // ConnectException falls to RESULT_UNKNOWN.
        assertEquals(HttpResult.RESULT_TIMEOUT, mapper.map(new IOException(new SocketTimeoutException())));
        assertEquals(HttpResult.RESULT_TIMEOUT, mapper.map(new ConnectTimeoutException()));
        assertEquals(HttpResult.RESULT_CERT_EXPIRED, mapper.map(new IOException(new CertificateExpiredException())));
        assertEquals(HttpResult.RESULT_CERT_UNTRUST, mapper.map(new IOException(new CertPathValidatorException())));
        assertEquals(HttpResult.RESULT_UNKNOWN, mapper.map(new java.net.ConnectException()));
        // parseResult turns transport failures into task results without a response, here null.
        assertEquals(RequestTask.RESULT_TIMEOUT, refused.parseResult(HttpResult.RESULT_TIMEOUT, null));
        assertEquals(RequestTask.RESULT_CERT_EXPIRED, refused.parseResult(HttpResult.RESULT_CERT_EXPIRED, null));
        assertEquals(RequestTask.RESULT_CERT_UNTRUSTED, refused.parseResult(HttpResult.RESULT_CERT_UNTRUST, null));
        assertEquals(RequestTask.RESULT_CERT_INVALID, refused.parseResult(HttpResult.RESULT_CERT_INVALID, null));

        // Cancel while a server holds the request: the waiter returns at once with RESULT_FAILED.
        silent = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    held.add(silent.accept());
                }
            } catch (IOException e) {
                // closed in tearDown
            }
        });
        acceptor.start();
        ClientConfig stuck = session("http://127.0.0.1:" + silent.getLocalPort(), ApiServer.SERVICE_PASSWORD);
        TaskWaiter waiter = new TaskWaiter(new ApiTask(stuck, new TokenInfoRequest(stuck, "1")));
        int[] result = {-1};
        Thread waiting = new Thread(() -> result[0] = waiter.awaitResult());
        waiting.start();
        // After 300 ms the waiting thread must still be blocked, which proves the request is
        // outstanding before cancel.
        Thread.sleep(300);
        assertTrue(waiting.isAlive());
        waiter.cancel();
        // The join is bounded at 2 s; a waiter still blocked leaves -1 in result and fails the
        // assertion.
        waiting.join(2000);
        assertEquals(RequestTask.RESULT_FAILED, result[0]);

        // Cancelled before waiting: the task is not started at all, and fails as a cancel does.
        TaskWaiter early = new TaskWaiter(new ApiTask(stuck, new TokenInfoRequest(stuck, "2")));
        early.cancel();
        assertEquals(RequestTask.RESULT_FAILED, early.awaitResult());
        // The pause gives a stray connection time to arrive; held must still contain only the
        // first task's socket.
        Thread.sleep(200);
        assertEquals(1, held.size());
    }

    @Test
    public void statusMappingRetryAndTaskCompletion() throws Exception {
        ClientConfig config = session(api.host(), ApiServer.SERVICE_PASSWORD);
        ApiTask task = new ApiTask(config, new TokenInfoRequest(config, "1"));
        // Each row pairs an HTTP status with its task result: 401, 403 and 404 all become
        // RESULT_CANCELED, and an unlisted status such as 418 becomes RESULT_UNEXPECTED_STATUS.
        int[][] table = {{200, RequestTask.RESULT_SUCCESS}, {500, RequestTask.RESULT_SERVER_ERROR}, {402, RequestTask.RESULT_PAYMENT_REQUIRED},
                {401, RequestTask.RESULT_CANCELED}, {403, RequestTask.RESULT_CANCELED}, {404, RequestTask.RESULT_CANCELED},
                {408, RequestTask.RESULT_TIMEOUT}, {407, RequestTask.RESULT_PROXY_AUTH}, {406, RequestTask.RESULT_NOT_ACCEPTABLE},
                {409, RequestTask.RESULT_CONFLICT}, {423, RequestTask.RESULT_LOCKED}, {418, RequestTask.RESULT_UNEXPECTED_STATUS}};
        for (int[] row : table) {
            // With RESULT_SUCC as the transport result, only the status decides; the body is null.
            assertEquals("HTTP " + row[0], row[1], task.parseResult(HttpResult.RESULT_SUCC, new HttpTransport.ApiResponse(row[0], null)));
        }

        // A listener that answers true has the transport send the request again after its delay.
        AtomicInteger attempts = new AtomicInteger();
        CountDownLatch twice = new CountDownLatch(2);
        new HttpUrlConnectionTransport().send(1, new TokenInfoRequest(config, "9"), (code, result, message, response) -> {
            twice.countDown();
            // The first answer returns true because 1 < 2, asking for a resend; the second returns
            // false because 2 < 2 fails, so two attempts are expected.
            return attempts.incrementAndGet() < 2;
        });
        assertTrue(twice.await(5, TimeUnit.SECONDS));
        // The extra 1.3 s shows that no third attempt arrives after the listener answered false.
        Thread.sleep(1300);
        assertEquals(2, attempts.get());

        // A task of two requests is done only when both have answered; the waiter waits for that.
        List<Boolean> dones = new ArrayList<>();
        // When handleResponse sees code RESULT_OK, it submits two lookups with codes 1 and 2; it
        // always returns false, so nothing is resent.
        RequestTask pair = new RequestTask(config) {
            @Override
            protected boolean handleResponse(int code, HttpResult result, HttpTransport.ApiResponse response) {
                if (code == RESULT_OK) {
                    submitRequest(1, new TokenInfoRequest(config, "a"));
                    submitRequest(2, new TokenInfoRequest(config, "b"));
                }
                return false;
            }
        };
        TaskWaiter waiter = new TaskWaiter(pair) {
            @Override
            public synchronized void onTaskFinished(RequestTask task, int result, boolean done) {
                dones.add(done);
                super.onTaskFinished(task, result, done);
            }
        };
        assertEquals(RequestTask.RESULT_SUCCESS, waiter.awaitResult());
        // The waiter saw two finish calls, the first not done and the second done, and awaitResult
        // returned only after the second.
        assertEquals(List.of(false, true), dones);
        // Both codes leave pendingRequests once answered.
        assertFalse(pair.pendingRequests.contains(1) || pair.pendingRequests.contains(2));
    }
}
