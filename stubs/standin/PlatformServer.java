/*
 * Stand-in for the platform's HTTP API, for the example and the tests: live events kept in memory,
 * served on a loopback port by the JDK's HttpServer, with the stand-in ingest beside it. Point the
 * SDK at it with the system property privobex.server set to getUrl().
 */
package standin;

import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.privobex.android.sdk.streaming.http.StreamEndPoint;
import io.privobex.android.sdk.streaming.internal.LiveEventStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okio.ByteString;

import org.json.JSONObject;

public class PlatformServer {
    private final String appKey;
    private final HttpServer server;
    private final IngestServer ingest;
    private final Map<String, StreamEndPoint.c> events = new LinkedHashMap<>();
    private final Moshi moshi = new Moshi.Builder().build();
    private int lastId;

    private PlatformServer(String appKey) throws IOException {
        this.appKey = appKey;
        ingest = new IngestServer(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lives", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /**
     * Serves requests that carry appKey as their X-App-Token.
     */
    public static PlatformServer start(String appKey) throws IOException {
        return new PlatformServer(appKey);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public IngestServer getIngest() {
        return ingest;
    }

    /**
     * The stream key of a live event, for reading what the ingest received.
     */
    public synchronized String getStreamKey(String liveId) {
        return events.get(liveId).stream_key;
    }

    public void stop() {
        server.stop(0);
        ingest.stop();
    }

    /**
     * Whether a live event that has not ended streams with this key.
     */
    synchronized boolean isOpen(String streamKey) {
        for (StreamEndPoint.c event : events.values()) {
            if (event.stream_key.equals(streamKey)) {
                return event.status != LiveEventStatus.ended;
            }
        }

        return false;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().split("/");
        StreamEndPoint.c event = path.length > 2 ? events.get(path[2]) : null;
        String member = memberOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String method = exchange.getRequestMethod();

        if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-App-Token"))) {
            respond(exchange, 401, null);
        } else if (method.equals("POST") && path.length == 2) {
            create(exchange, member, moshi.adapter(StreamEndPoint.b.class).fromJson(body));
        } else if (event == null) {
            respond(exchange, 404, null);
        } else if (method.equals("GET")) {
            respond(exchange, 200, moshi.adapter(StreamEndPoint.c.class).toJson(event));
        } else if (method.equals("PATCH") && !event.owner.id.equals(member)) {
            respond(exchange, member == null ? 401 : 403, null);
        } else if (method.equals("PATCH")) {
            event.status = moshi.adapter(StreamEndPoint.g.class).fromJson(body).status;
            respond(exchange, 200, moshi.adapter(StreamEndPoint.c.class).toJson(event));
        } else {
            respond(exchange, 405, null);
        }
    }

    private void create(HttpExchange exchange, String member, StreamEndPoint.b request) throws IOException {
        if (member == null) {
            respond(exchange, 401, null);
            return;
        } else if (request == null || request.title == null || request.title.isEmpty()) {
            respond(exchange, 400, null);
            return;
        }

        // A member streams one live event at a time: one that has not ended blocks a new one.
        for (StreamEndPoint.c event : events.values()) {
            if (event.owner.id.equals(member) && event.status != LiveEventStatus.ended) {
                StreamEndPoint.f error = new StreamEndPoint.f();
                error.live_id = event.id;
                respond(exchange, 422, moshi.adapter(StreamEndPoint.f.class).toJson(error));
                return;
            }
        }

        StreamEndPoint.c event = new StreamEndPoint.c();
        event.id = "live-" + (++lastId);
        event.owner = new StreamEndPoint.Owner();
        event.owner.id = member;
        event.status = LiveEventStatus.created;
        event.stream_server_url = ingest.getUrl();
        event.stream_key = UUID.randomUUID().toString();
        events.put(event.id, event);

        respond(exchange, 201, moshi.adapter(StreamEndPoint.c.class).toJson(event));
    }

    /**
     * The member_id in the payload of the bearer token, or null.
     */
    private static String memberOf(String authorization) {
        try {
            String payload = authorization.substring("Bearer ".length()).split("\\.")[1];

            return new JSONObject(ByteString.decodeBase64(payload).utf8()).optString("member_id", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
