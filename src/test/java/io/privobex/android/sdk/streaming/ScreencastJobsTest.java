/*
 * Tests screen streaming with Mockito mocks for the media projection and its virtual display, a
 * fresh PlatformServer per test, and the platform's ingest to count frames. One test drives
 * StreamManager directly from prepare through stop and back to a camera prepare. The other starts
 * ScreencastService through StreamManager.initialize with a Bundle and Robolectric's service
 * controller, then destroys the service.
 */
package io.privobex.android.sdk.streaming;

import static io.privobex.android.sdk.streaming.TestPlatform.await;
import static io.privobex.android.sdk.streaming.TestPlatform.failure;
import static io.privobex.android.sdk.streaming.TestPlatform.idleUntil;
import static io.privobex.android.sdk.streaming.TestPlatform.member;
import static io.privobex.android.sdk.streaming.TestPlatform.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import io.privobex.android.sdk.streaming.error.PrepareException;
import io.privobex.android.sdk.streaming.internal.ScreencastService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.IngestServer;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScreencastJobsTest {
    private PlatformServer platform;
    private final MediaProjection projection = mock(MediaProjection.class);
    private final VirtualDisplay display = mock(VirtualDisplay.class);

    @Before
    public void setUp() throws Exception {
        platform = TestPlatform.start();
        // Every createVirtualDisplay call returns the one mock display, so tests can verify its
        // release.
        when(projection.createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
                .thenReturn(display);
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /**
     * Idles until the ingest has at least two frames under the event's stream key, then returns
     * what it recorded; the key comes from the platform, not from the live id.
     */
    private IngestServer.Received framesOf(String liveId) throws Exception {
        String key = platform.getStreamKey(liveId);
        idleUntil(() -> platform.getIngest().received(key) != null && platform.getIngest().received(key).frames >= 2);
        return platform.getIngest().received(key);
    }

    @Test
    public void streamTheScreen() throws Exception {
        StreamManager manager = await(StreamManager.initialize(member("m1")));
        // A screencast config with no media projection cannot be prepared.
        assertTrue(failure(manager.prepare(new ScreencastStreamConfig.Builder().build()))
                instanceof PrepareException.ScreenCaptureInitFailException);

        await(manager.prepare(new ScreencastStreamConfig.Builder().mediaProjection(projection)
                .videoResolution(320, 240).densityDpi(120).build()));
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());

        String liveId = await(manager.createLiveEvent(new LiveEventConfig.Builder().title("screen").build()));
        await(manager.startStreaming(liveId));
        IngestServer.Received received = framesOf(liveId);
        assertEquals(320, received.width);
        assertEquals(240, received.height);
        // The virtual display gets the requested 320x240 and 120 dpi, the same size at which the
        // frames reach the ingest.
        verify(projection).createVirtualDisplay(anyString(), eq(320), eq(240), eq(120), anyInt(), any(), any(), any());

        await(manager.stopStreaming());
        // The display is released on the streaming thread after the stop, so the check waits up to
        // 5000 ms.
        verify(display, timeout(5000)).release();

        // The same manager goes on to the camera.
        await(manager.prepare(new StreamConfig.Builder().videoResolution(320, 240).build(), preview(640, 360)));
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
    }

    @Test
    public void theServiceStreamsTheScreenToTheLiveEvent() throws Exception {
        String liveId = await(await(StreamManager.initialize(member("m1")))
                .createLiveEvent(new LiveEventConfig.Builder().title("screen").build()));
        Intent grant = new Intent("grant");
        MediaProjectionManager projectionManager = mock(MediaProjectionManager.class);
        // Matched by equals, so getMediaProjection gives the projection only for RESULT_OK and
        // this grant Intent.
        when(projectionManager.getMediaProjection(Activity.RESULT_OK, grant)).thenReturn(projection);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setSystemService(Context.MEDIA_PROJECTION_SERVICE, projectionManager);

        Bundle config = new Bundle();
        config.putInt(ScreencastService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
        config.putParcelable(ScreencastService.EXTRA_RESULT_DATA, grant);
        config.putString(ScreencastService.EXTRA_LIVE_ID, liveId);
        config.putInt(ScreencastService.EXTRA_WIDTH, 200);
        config.putInt(ScreencastService.EXTRA_HEIGHT, 100);
        // Initializing with a Bundle starts the service; the test then takes that Intent from the
        // shadow instead of awaiting a result.
        StreamManager.initialize(member("m1"), config);

        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<ScreencastService> service =
                Robolectric.buildService(ScreencastService.class, started).create().startCommand(0, 1);
        // The 200 width from the bundle reaches the ingest's frames.
        assertEquals(200, framesOf(liveId).width);
        // A foreground notification has been posted by the time frames flow.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Destroying the service destroys its manager, which releases the display and ends
        // publishing.
        service.destroy();
        verify(display, timeout(5000)).release();
        // Publishing ends asynchronously, so the test idles until the ingest no longer reports the
        // key as publishing.
        idleUntil(() -> !platform.getIngest().isPublishing(platform.getStreamKey(liveId)));
    }
}
