/*
 * Tests StreamManager's platform calls against a PlatformServer started fresh for each test. The
 * cases cover who may initialize, creating and cleaning live events under a one-open-event limit,
 * and owner checks when streaming. They also cover how HTTP statuses and call failures map to
 * StreamException types. Some cases send requests to a loopback HttpServer that gives every
 * request the same answer; answer() sets the server system property to its port.
 */
package io.privobex.android.sdk.streaming;

import static io.privobex.android.sdk.streaming.TestPlatform.await;
import static io.privobex.android.sdk.streaming.TestPlatform.failure;
import static io.privobex.android.sdk.streaming.TestPlatform.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.streaming.error.StreamException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = TestPlatform.start();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private static LiveEventConfig titled(String title) {
        return new LiveEventConfig.Builder().title(title).build();
    }

    /**
     * Returns a manager already initialized and prepared for the camera with a default config on a
     * 640x360 preview, so startStreaming can be tried on it.
     */
    private static StreamManager prepared(Identity identity) throws Exception {
        StreamManager manager = await(StreamManager.initialize(identity));
        await(manager.prepare(new StreamConfig.Builder().build(), TestPlatform.preview(640, 360)));
        return manager;
    }

    @Test
    public void initializeGivesAManagerToAMemberOnly() throws Exception {
        assertNotNull(await(StreamManager.initialize(member("m1"))));
        // An Identity with a null token is a guest, and it is refused as unauthorized.
        assertTrue(failure(StreamManager.initialize(new Identity(null))) instanceof StreamException.UnauthorizedException);

        // Restarting the credential with a null key leaves no app key, and initialize then fails
        // with IllegalStateException even for a member.
        Credential.start(RuntimeEnvironment.getApplication(), null);
        assertTrue(failure(StreamManager.initialize(member("m1"))) instanceof IllegalStateException);
    }

    @Test
    public void createAndCleanLiveEvents() throws Exception {
        StreamManager manager = await(StreamManager.initialize(member("m1")));

        String liveId = await(manager.createLiveEvent(titled("first")));
        assertNotNull(liveId);

        // The open event keeps the member from creating another until it is cleaned.
        Exception limit = failure(manager.createLiveEvent(titled("second")));
        // The limit error carries the id of the event still open, here the first one.
        assertEquals(liveId, ((StreamException.LiveCountLimitException) limit).getLiveId());

        await(manager.cleanLiveEvent(liveId));
        assertNotNull(await(manager.createLiveEvent(titled("second"))));
    }

    @Test
    public void startStreamingChecksTheOwner() throws Exception {
        StreamManager owner = await(StreamManager.initialize(member("m1")));
        String liveId = await(owner.createLiveEvent(titled("mine")));

        // Another member gets NotFound rather than a permission error, and the failed start leaves
        // its manager in STATE_PREPARED.
        StreamManager stranger = prepared(member("m2"));
        assertTrue(failure(stranger.startStreaming(liveId)) instanceof StreamException.NotFoundException);
        assertEquals(StreamManager.STATE_PREPARED, stranger.getStreamState());

        // A token built from only a name claim is refused as unauthorized, though the name is the
        // owner's.
        StreamManager anonymous = prepared(new Identity(TestPlatform.jwt("{\"name\":\"m1\"}")));
        assertTrue(failure(anonymous.startStreaming(liveId)) instanceof StreamException.UnauthorizedException);

        // Once the event is cleaned, even its owner cannot stream to it.
        await(owner.cleanLiveEvent(liveId));
        StreamManager ownerAgain = prepared(member("m1"));
        assertTrue(failure(ownerAgain.startStreaming(liveId)) instanceof StreamException.NotFoundException);
    }

    /**
     * A server that answers every request with the given status and body, after the given delay.
     */
    private static HttpServer answer(int status, String body, long delayMs) throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // If the sleep is interrupted, the exchange is left with no response.
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty string sends none.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Each caller initializes its manager after this line, so that manager's calls reach this
        // server.
        System.setProperty("privobex.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private static Exception createFailure(int status, String body) throws Exception {
        HttpServer server = answer(status, body, 0);
        try {
            // Creates one event against the fixed answer and returns the exception its task failed
            // with; the server stops even if that throws.
            return failure(await(StreamManager.initialize(member("m1"))).createLiveEvent(titled("t")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void errorResponsesMapToStreamExceptions() throws Exception {
        // Each status maps to its own exception. A 422 is the live-count limit only when its body
        // is JSON with a live_id, and is a rejected request otherwise.
        assertTrue(createFailure(400, "") instanceof StreamException.RequestRejectedException);
        assertTrue(createFailure(401, "") instanceof StreamException.UnauthorizedException);
        assertTrue(createFailure(403, "") instanceof StreamException.InternalException);
        assertTrue(createFailure(404, "") instanceof StreamException.NotFoundException);
        assertEquals("live-9", ((StreamException.LiveCountLimitException) createFailure(422, "{\"live_id\":\"live-9\"}")).getLiveId());
        assertTrue(createFailure(422, "{}") instanceof StreamException.RequestRejectedException);
        assertTrue(createFailure(422, "not json") instanceof StreamException.RequestRejectedException);
        assertTrue(createFailure(423, "") instanceof StreamException.UnavailableException);
        // 503 is checked by message only: the text names the status code.
        assertEquals("HTTP status code: 503", createFailure(503, "").getMessage());
        assertTrue(createFailure(418, "") instanceof StreamException.InternalException);
    }

    @Test
    public void callFailuresMapByKind() throws Exception {
        // An unreadable answer is internal when creating, and the event counts as ended.
        assertTrue(createFailure(200, "not json") instanceof StreamException.InternalException);
        HttpServer server = answer(200, "not json", 0);
        StreamManager manager = await(StreamManager.initialize(member("m1")));
        await(manager.cleanLiveEvent("live-1"));
        // After stop(0) the manager still targets the now closed port.
        server.stop(0);

        // No server at all is a network failure.
        assertTrue(failure(manager.createLiveEvent(titled("t"))) instanceof StreamException.NetworkException);
        assertTrue(failure(manager.cleanLiveEvent("live-1")) instanceof StreamException.NetworkException);

        // destroy() cancels a creation still in flight.
        server = answer(201, "{}", 2000);
        StreamManager preparing = prepared(member("m1"));
        com.google.android.gms.tasks.Task<String> created = preparing.createLiveEvent(titled("t"));
        preparing.destroy();
        // The cancelled task fails with the SDK's own InterruptedException type.
        assertTrue(failure(created) instanceof StreamException.InterruptedException);
        server.stop(0);
    }
}
