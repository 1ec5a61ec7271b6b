/*
 * Drives the Omotenashi SDK's public calls against a local OmotenashiApiServer and checks two
 * things: the HTTP requests the server records, and the RequestResponse values passed to the SDK's
 * callback block. Each test starts with a fresh server and the SDK set up through TestSdk for app
 * id appid_42. TestSdk.tearDown skips the SDK once it is no longer initialized, so tests that tear
 * it down themselves still end cleanly. Requests finish on background threads, so checks wait with
 * TestSdk.await or awaitRequest, and fixed sleeps are used only to show that nothing was sent.
 */
package jp.zenvanex.omotenashi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static jp.zenvanex.omotenashi.core.TestSdk.await;

import android.os.Bundle;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import omotenashi.server.OmotenashiApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK as an app calls it, against the API server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OmotenashiTest {
    /**
     * Started anew for each test with port 0; its actual port reaches the SDK through
     * TestSdk.metaData, which reads getPort().
     */
    private OmotenashiApiServer server;
    /**
     * Filled by the callback block from request threads and read from the test thread, hence a
     * copy-on-write list.
     */
    private final List<RequestResponse> responses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = OmotenashiApiServer.start(0);
        // The session test expects this app id to reach the server as an App-id header of 42.
        setUpSdk("appid_42");
    }

    @After
    public void tearDown() {
        TestSdk.tearDown();
        server.stop();
    }

    private void setUpSdk(String appId) {
        TestSdk.setUp(TestSdk.metaData(server, appId));
        // Registered after each set-up; the error test calls this again after its own tearDown,
        // but later uses TestSdk.setUp alone and then checks only its listener.
        Omotenashi.setCallbackBlock(responses::add);
    }

    @Test
    public void setUpAndTearDownRules() {
        // The @Before method has already set the SDK up, so this checks that a second setUp does
        // not throw.
        Omotenashi.setUp(RuntimeEnvironment.getApplication());
        assertTrue(Component.isInitialized());

        Omotenashi.tearDown();
        assertThrows(IllegalStateException.class, Omotenashi::tearDown);
        assertThrows(IllegalStateException.class, () -> Omotenashi.sendConversion("viewer"));
        assertThrows(IllegalStateException.class, () -> Omotenashi.sendSession("user", "device"));
        // Unlike the two sends above, sendUidAndToken is expected to return without throwing while
        // the SDK is torn down.
        Omotenashi.sendUidAndToken("token", "JP", false, null);
    }

    @Test
    public void sendConversionStoresTheAppViewerId() {
        Omotenashi.sendConversion("viewer-1");
        assertEquals("viewer-1", Omotenashi.getAppViewerId());
        // An empty viewer id is refused with InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> Omotenashi.sendConversion(""));

        // Deleting leaves an empty string rather than null.
        Omotenashi.deleteAppViewerId();
        assertEquals("", Omotenashi.getAppViewerId());
    }

    @Test
    public void nothingIsStoredOrSentWhileRequestsAreDisabled() throws Exception {
        // While requests are disabled, none of the three calls may store the viewer id or reach
        // the server. The 300 ms sleep gives any stray background request time to arrive before
        // the emptiness checks.
        Omotenashi.setRequestEnabled(false);
        assertFalse(Omotenashi.isRequestEnabled());

        Omotenashi.sendConversion("viewer-1");
        Omotenashi.sendSession("user-1", "device-1");
        Omotenashi.sendIsEnablePush(true, false, null);
        Thread.sleep(300);
        assertEquals("", Omotenashi.getAppViewerId());
        assertTrue(server.getRequests().isEmpty());

        Omotenashi.setRequestEnabled(true);
        Omotenashi.sendSession("user-1", "device-1");
        // The wait is for a count of exactly one, so only the call made after re-enabling is
        // expected to be sent.
        await(() -> server.getRequests().size() == 1);
    }

    @Test
    public void sendSessionPostsTheCommonHeaders() throws Exception {
        Omotenashi.sendSession("user-1", "device-1");
        OmotenashiApiServer.Request request = awaitRequest(0);

        assertEquals("session", request.endpoint);
        assertEquals("42", request.header("App-id"));
        // The opt_dev option in the meta-data is expected to arrive as Environment-mode dev.
        assertEquals("dev", request.header("Environment-mode"));
        assertEquals(Omotenashi.getSdkVersion(), request.header("Sdk-version"));
        assertEquals("4.28.0", Omotenashi.getSdkVersion());
        assertEquals("user-1", request.header("User-id"));
        assertEquals("device-1", request.header("Device-id"));
        assertFalse(request.header("Unique-id").isEmpty());
        assertTrue(request.body.containsKey("notificationStatus"));
        // Sandbox is off here, so the header is absent rather than sent as 0.
        assertNull(request.header("Is-sandbox"));
        // The callback block runs after the response, later than the server records the request,
        // so it is awaited on its own.
        await(() -> responses.size() == 1);
        assertEquals("session", responses.get(0).getEndpoint());
        assertEquals(RequestResponse.RequestType.SESSION, responses.get(0).getRequestType());
        assertTrue(responses.get(0).getIsSuceess());

        Omotenashi.deleteUserId();
        Omotenashi.deleteDeviceId();
        // With the stored ids deleted and null passed, the headers are still sent, as empty
        // strings.
        Omotenashi.sendSession(null, null);
        assertEquals("", awaitRequest(1).header("User-id"));
        assertEquals("", server.getRequests().get(1).header("Device-id"));
    }

    @Test
    public void eventsWaitForTheAppViewerId() throws Exception {
        // Without an app viewer id the launch event is held back. The sendConversion call makes no
        // request of its own in these tests, so the first request the server sees is this held
        // event, carrying viewer-1.
        Omotenashi.sendLaunchFromNotification("campaign-1", "hello", false, null);
        Thread.sleep(300);
        assertTrue(server.getRequests().isEmpty());

        Omotenashi.sendConversion("viewer-1");
        OmotenashiApiServer.Request request = awaitRequest(0);
        assertEquals("10001", request.query.get("EVENT_ID"));
        assertEquals("viewer-1", request.header("App-viewer-id"));
        await(() -> responses.size() == 1);
        assertEquals(RequestResponse.RequestType.LAUNCH_FROM_PUSH, responses.get(0).getRequestType());
    }

    @Test
    public void sendUidAndTokenReportsTheResultToItsListener() throws Exception {
        Omotenashi.sendConversion("viewer-1");
        // An empty token must not reach the server: its listener throws if called, and the request
        // count below stays at 1.
        Omotenashi.sendUidAndToken("", "JP", false, isOk -> { throw new AssertionError(); });
        AtomicReference<Boolean> result = new AtomicReference<>();
        Omotenashi.sendUidAndToken("token-1", "JP", false, result::set);

        await(() -> result.get() != null);
        assertTrue(result.get());
        assertEquals(1, server.getRequests().size());
        assertEquals("10002", server.getRequests().get(0).body.get("EVENT_ID"));
        assertEquals("token-1", server.getRequests().get(0).body.get("ITEM_NAME"));
        assertEquals(RequestResponse.RequestType.DEVICE_TOKEN_RECEIVED, responses.get(0).getRequestType());
    }

    @Test
    public void errorStatusAndNoServerAreReportedAsFailures() throws Exception {
        // Set up again with an empty app id, which the server is expected to refuse. The request
        // still arrives, but the listener gets false and the callback marks it failed.
        Omotenashi.tearDown();
        setUpSdk("");
        Omotenashi.sendConversion("viewer-1");
        AtomicReference<Boolean> refused = new AtomicReference<>();
        Omotenashi.sendIsEnablePush(true, false, refused::set);
        await(() -> refused.get() != null);
        assertFalse(refused.get());
        assertEquals(1, server.getRequests().size());
        assertFalse(responses.get(0).getIsSuceess());

        // With the server stopped, the connection fails, and the listener must still be called,
        // with false.
        server.stop();
        AtomicReference<Boolean> unreachable = new AtomicReference<>();
        Omotenashi.sendIsEnablePush(true, false, unreachable::set);
        await(() -> unreachable.get() != null);
        assertFalse(unreachable.get());

        // A loopback server on a free port that drains the body and answers 404 with no response
        // body (length -1), so a not-found reply must also give false.
        HttpServer noBody = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noBody.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noBody.start();
        Omotenashi.tearDown();
        Bundle metaData = TestSdk.metaData(server, "appid_42");
        // Only the v1 URL is moved to the 404 server; the v2 URL from metaData still names the
        // stopped server.
        metaData.putString("DEV_OMOTENASHI_SDK_SERVER_URL", "http://127.0.0.1:" + noBody.getAddress().getPort() + "/v1");
        TestSdk.setUp(metaData);
        AtomicReference<Boolean> notFound = new AtomicReference<>();
        Omotenashi.sendIsEnablePush(true, false, notFound::set);
        await(() -> notFound.get() != null);
        noBody.stop(0);
        assertFalse(notFound.get());
    }

    @Test
    public void sendIsEnablePushSendsOnOrOff() throws Exception {
        Omotenashi.sendConversion("viewer-1");
        // A false value is expected as ITEM_NAME OFF under EVENT_ID 10003.
        Omotenashi.sendIsEnablePush(false, false, null);
        OmotenashiApiServer.Request request = awaitRequest(0);
        assertEquals("10003", request.body.get("EVENT_ID"));
        assertEquals("OFF", request.body.get("ITEM_NAME"));
        await(() -> responses.size() == 1);
        assertEquals(RequestResponse.RequestType.IS_ENABLED_PUSH, responses.get(0).getRequestType());
    }

    @Test
    public void sandboxIsSentInHeaderAndBody() throws Exception {
        Omotenashi.setSandbox(true);
        assertTrue(Omotenashi.isSandbox());
        Omotenashi.sendConversion("viewer-1");
        Omotenashi.sendSession("user-1", "device-1");
        // Request 0 is the session and request 1 is the token; both carry sandbox as 1, in the
        // Is-sandbox header and in the IS_SANDBOX body field.
        Omotenashi.sendUidAndToken("token-1", "JP", Omotenashi.isSandbox(), null);

        assertEquals("1", awaitRequest(0).header("Is-sandbox"));
        assertEquals("1", server.getRequests().get(0).body.get("IS_SANDBOX"));
        assertEquals("1", awaitRequest(1).header("Is-sandbox"));
        assertEquals("1", server.getRequests().get(1).body.get("IS_SANDBOX"));
        // sendSessionPostsTheCommonHeaders expects no Is-sandbox header, so the setting is put
        // back to false.
        Omotenashi.setSandbox(false);
    }

    @Test
    public void timedOutRequestIsSentAgainAfterTheNextRequest() throws Exception {
        OmotenashiPrivate.setDebugRequestTimeoutMsec(2000);
        assertEquals(2000, OmotenashiPrivate.getDebugRequestTimeoutMsec());
        Omotenashi.sendConversion("viewer-1");
        server.setResponseDelayMillis(1500);
        // Against the delayed server, the launch event is expected to come back to the callback as
        // a failure.
        Omotenashi.sendLaunchFromNotification("campaign-1", "hello", false, null);
        await(() -> responses.size() == 1);
        assertFalse(responses.get(0).getIsSuceess());

        server.setResponseDelayMillis(0);
        // The next request, a session, is answered at once, and the timed-out launch is expected
        // to follow it. That makes index 2 the retry, after the launch at 0 and the session at 1.
        Omotenashi.sendSession("user-1", "device-1");
        OmotenashiApiServer.Request retried = awaitRequest(2);
        assertEquals("1", retried.header("Retry-count"));
        assertEquals("10001", retried.query.get("EVENT_ID"));
    }

    @Test
    public void serverUrlAndDebugLog() {
        // The URL reported is the v1 URL set in the meta-data.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/v1", Omotenashi.getServerUrl());

        Omotenashi.setDebugLogEnabled(true);
        Omotenashi.sendConversion("viewer-1");
        Omotenashi.setDebugLogEnabled(false);
        Omotenashi.sendConversion("viewer-2");
        // Only the conversion sent while debug logging was on may log a line containing viewer;
        // the tag's first log line is expected at INFO.
        long lines = ShadowLog.getLogsForTag("Omotenashi").stream().filter(item -> item.msg.contains("viewer")).count();
        assertEquals(1, lines);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Omotenashi").get(0).type);
    }

    /**
     * Blocks until the server has recorded more than index requests, then returns the request at
     * that position in arrival order.
     */
    private OmotenashiApiServer.Request awaitRequest(int index) throws InterruptedException {
        await(() -> server.getRequests().size() > index);
        return server.getRequests().get(index);
    }
}
