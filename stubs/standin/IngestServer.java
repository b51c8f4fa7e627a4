/*
 * Stand-in for the RTMP ingest, for the example and the tests: a loopback TCP server that takes
 * the stand-in renderer's protocol (see io.privobex.android.sdk.streaming.internal.PreviewRenderer)
 * for the live events of its PlatformServer, and keeps, per stream key, the frames that arrived
 * and their size.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IngestServer {
    /**
     * Refuses the key of an unknown or ended live event.
     */
    public static final String EVENT_EXPIRED = "4008";
    /**
     * Refuses a key that is publishing already.
     */
    public static final String STREAM_OCCUPIED = "4004";

    /**
     * What arrived for one stream key.
     */
    public static class Received {
        public volatile int frames;
        public volatile int width;
        public volatile int height;
    }

    private final PlatformServer platform;
    private final ServerSocket server;
    private final Map<String, Received> received = new ConcurrentHashMap<>();
    private final Set<String> publishing = ConcurrentHashMap.newKeySet();

    IngestServer(PlatformServer platform) throws IOException {
        this.platform = platform;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "ingest-publisher").start();
                    }
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        }, "ingest").start();
    }

    public String getUrl() {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live";
    }

    /**
     * What arrived for the key, or null if nothing was published with it.
     */
    public Received received(String streamKey) {
        return received.get(streamKey);
    }

    public boolean isPublishing(String streamKey) {
        return publishing.contains(streamKey);
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
    }

    @SuppressWarnings("deprecation")
    private void serve(Socket socket) {
        String key = null;

        try (Socket publisher = socket) {
            DataInputStream in = new DataInputStream(publisher.getInputStream());
            OutputStream out = publisher.getOutputStream();
            // Takes the stream path as a first line of text, unlike an RTMP ingest, where the
            // publisher opens with the RTMP handshake and sends the stream key in its publish
            // command.
            String path = in.readLine();
            String streamKey = path.substring(path.lastIndexOf('/') + 1);

            if (!platform.isOpen(streamKey)) {
                out.write((EVENT_EXPIRED + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            } else if (!publishing.add(streamKey)) {
                out.write((STREAM_OCCUPIED + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }

            key = streamKey;
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            Received frames = new Received();
            received.put(key, frames);

            // An event that ends is cut off at its next frame.
            while (platform.isOpen(key)) {
                int width = in.readInt();
                int height = in.readInt();
                in.readFully(new byte[in.readInt()]);

                frames.width = width;
                frames.height = height;
                frames.frames++;
            }
        } catch (IOException e) {
            // The publisher went away.
        } finally {
            if (key != null) {
                publishing.remove(key);
            }
        }
    }
}
