/*
 * Drives StreamManager end to end against a fresh PlatformServer and its ingest, started before
 * each test and stopped after it. The tests cover preparation, camera and flash control, filters,
 * publishing, stopping, dropped streams, retries and rejected calls. Each SDK call returns a Task
 * that the tests block on with await() or failure(). Where the public API shows too little, the
 * tests reach private members by name: the fields delegate, renderer, camera, startResult and
 * streamCallback, and the method computeRotation. Renaming any of these breaks the tests only at
 * run time.
 */
package io.privobex.android.sdk.streaming.internal;

import static io.privobex.android.sdk.streaming.TestPlatform.await;
import static io.privobex.android.sdk.streaming.TestPlatform.failure;
import static io.privobex.android.sdk.streaming.TestPlatform.idleUntil;
import static io.privobex.android.sdk.streaming.TestPlatform.member;
import static io.privobex.android.sdk.streaming.TestPlatform.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import io.privobex.android.sdk.streaming.BaseImageFilter;
import io.privobex.android.sdk.streaming.CameraController;
import io.privobex.android.sdk.streaming.LiveEventConfig;
import io.privobex.android.sdk.streaming.StreamConfig;
import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.TestPlatform;
import io.privobex.android.sdk.streaming.error.PrepareException;
import io.privobex.android.sdk.streaming.error.StreamException;
import io.privobex.android.sdk.streaming.http.StreamEndPoint;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import standin.IngestServer;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StreamingJobsTest {
    /**
     * Replaced before each test by start(), which also registers both cameras that the tests open
     * by id.
     */
    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = TestPlatform.start();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private static StreamConfig sized(int width, int height) {
        return new StreamConfig.Builder().videoResolution(width, height).build();
    }

    /**
     * Follows the field names in order, reading each one from the object the previous one
     * returned. The cast is unchecked, so a wrong target type fails only where the result is used.
     */
    private static <T> T internal(Object object, String... path) {
        for (String field : path) {
            object = ReflectionHelpers.getField(object, field);
        }
        return (T) object;
    }

    private StreamManager streaming(String liveId) throws Exception {
        StreamManager manager = await(StreamManager.initialize(member("m1")));
        await(manager.prepare(sized(320, 180), preview(640, 360)));
        await(manager.startStreaming(liveId));
        return manager;
    }

    /**
     * Creates the event through its own manager, which is never prepared, so the manager under
     * test is left untouched.
     */
    private String liveEvent() throws Exception {
        StreamManager manager = await(StreamManager.initialize(member("m1")));
        return await(manager.createLiveEvent(new LiveEventConfig.Builder().title("t").build()));
    }

    @Test
    public void prepareAndCameraControls() throws Exception {
        // Flash modes are set on camera 1 before the SDK opens it, and the test relies on them
        // still applying to the Camera the SDK opens later. Camera 0 gets none, which is why
        // toggleFlash first returns false.
        Camera withTorch = Camera.open(1);
        shadowOf(withTorch.getParameters()).setSupportedFlashModes("off", "torch");
        withTorch.release();

        StreamManager manager = await(StreamManager.initialize(member("m1")));
        // A null preview is refused, and the same manager still prepares afterwards.
        assertTrue(failure(manager.prepare(sized(320, 180), null)) instanceof PrepareException.RequestRejectedException);

        CameraController controller = await(manager.prepare(new StreamConfig.Builder().build(), preview(640, 360)));
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        assertEquals(StreamConfig.CAMERA_BACK, controller.currentCamera());
        Camera back = internal(manager, "delegate", "renderer", "camera");
        assertTrue(shadowOf(back).isPreviewing());
        assertEquals(90, shadowOf(back).getDisplayOrientation());
        assertFalse(controller.toggleFlash());

        assertTrue(controller.switchCamera());
        assertEquals(StreamConfig.CAMERA_FRONT, controller.currentCamera());
        // Switching cameras releases the back Camera read earlier, and the renderer then holds a
        // new Camera for the front.
        assertTrue(shadowOf(back).isReleased());
        Camera front = internal(manager, "delegate", "renderer", "camera");
        assertTrue(shadowOf(front).isPreviewing());

        // Once the camera offers torch, each toggle returns true and flips the flash mode between
        // torch and off.
        assertTrue(controller.toggleFlash());
        assertTrue(controller.isflashOpening());
        assertEquals("torch", front.getParameters().getFlashMode());
        assertTrue(controller.toggleFlash());
        assertFalse(controller.isflashOpening());
        assertEquals("off", front.getParameters().getFlashMode());
    }

    static class CountingFilter extends BaseImageFilter {
        int draws;
        int destroys;

        @Override
        public void onDraw(int imageTexture, int targetFrameBuffer) {
            draws++;
        }

        @Override
        public void onDestroy() {
            destroys++;
        }

        String size() {
            return mWidth + "x" + mHeight;
        }
    }

    @Test
    public void filterRunsOnFramesOfTheFittedSize() throws Exception {
        StreamManager manager = await(StreamManager.initialize(member("m1")));
        CountingFilter filter = new CountingFilter();

        // A portrait view: the frame fits the largest camera preview, 640x480, unless told not to.
        await(manager.prepare(new StreamConfig.Builder().build(), preview(1080, 1920)));
        assertTrue(manager.setFilter(filter));
        // The 9:16 view fitted to the 480 rows of a 640x480 preview gives 480*1080/1920 = 270
        // columns.
        assertEquals("270x480", filter.size());

        await(manager.prepare(new StreamConfig.Builder().fitAllCamera(false).build(), preview(1080, 1920)));
        // Preparing again destroys the filter that was set, and the test sets it again to see its
        // new size.
        assertEquals(1, filter.destroys);
        assertTrue(manager.setFilter(filter));
        // Without fitting, the height is 720 and the width is 720*1080/1920 = 405.
        assertEquals("405x720", filter.size());

        String liveId = await(manager.createLiveEvent(new LiveEventConfig.Builder().title("t").build()));
        await(manager.startStreaming(liveId));
        IngestServer.Received received = platform.getIngest().received(platform.getStreamKey(liveId));
        idleUntil(() -> received.frames >= 2);
        // The ingest receives frames at the filter's width, 405, not at the preview's.
        assertEquals(405, received.width);
        assertTrue(filter.draws >= 2);

        assertTrue(manager.setFilter(null));
        assertEquals(2, filter.destroys);
    }

    @Test
    public void streamStopAndDestroy() throws Exception {
        String liveId = liveEvent();
        StreamManager manager = await(StreamManager.initialize(member("m1")));
        await(manager.prepare(sized(320, 180), preview(640, 360)));

        assertEquals(liveId, await(manager.startStreaming(liveId)));
        assertEquals(StreamManager.STATE_STREAMING, manager.getStreamState());
        String key = platform.getStreamKey(liveId);
        // The null check is there because the ingest adds a key's entry only after it accepts the
        // publisher.
        idleUntil(() -> platform.getIngest().received(key) != null && platform.getIngest().received(key).frames >= 3);
        assertEquals(320, platform.getIngest().received(key).width);
        assertEquals(180, platform.getIngest().received(key).height);

        await(manager.stopStreaming());
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
        // The ingest drops the key from its publishing set only when the connection ends, so this
        // waits for the socket to close.
        idleUntil(() -> !platform.getIngest().isPublishing(key));

        // The Camera is read before destroy so the test can still check afterwards that it was
        // released.
        Camera camera = internal(manager, "delegate", "renderer", "camera");
        await(manager.destroy());
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());
        assertTrue(shadowOf(camera).isReleased());

        // Destroyed on the main thread while the preparation waits for it.
        Task<CameraController> preparing = manager.prepare(new StreamConfig.Builder().build(), preview(640, 360));
        await(manager.destroy());
        // The prepare task started before destroy still succeeds, yet the manager ends idle rather
        // than prepared.
        assertTrue(preparing.isSuccessful());
        assertEquals(StreamManager.STATE_IDLE, manager.getStreamState());
    }

    @Test
    public void listenersHearADroppedStream() throws Exception {
        String liveId = liveEvent();
        StreamManager manager = streaming(liveId);
        List<Object[]> heard = new ArrayList<>();
        // Each event the listener hears is kept as a pair of exception and live id.
        manager.addEventListener((exception, id) -> heard.add(new Object[]{exception, id}));

        // Ending the event cuts the stream off at the ingest.
        await(manager.cleanLiveEvent(liveId));
        idleUntil(() -> !heard.isEmpty());
        // The ingest stops reading once the event is closed and the connection ends. The SDK
        // reports this as a NetworkException for that event and returns the manager to prepared.
        assertTrue(heard.get(0)[0] instanceof StreamException.NetworkException);
        assertEquals(liveId, heard.get(0)[1]);
        assertEquals(StreamManager.STATE_PREPARED, manager.getStreamState());
    }

    /**
     * Plants a new TaskCompletionSource as the controller's startResult, feeds onError the
     * exception and code, and returns the exception that source was failed with. It reads that
     * exception without idling the looper, so the check holds only when onError fails the source
     * on the calling thread.
     */
    private static Exception mapped(StreamCallback callback, LiveStreamController controller,
                                    Exception exception, String code) {
        TaskCompletionSource<String> start = new TaskCompletionSource<>();
        ReflectionHelpers.setField(controller, "startResult", start);
        callback.onError(exception, code);
        return start.getTask().getException();
    }

    @Test
    public void ingestFailuresMapToStreamExceptions() {
        LiveStreamController controller = new LiveStreamController(member("m1"));
        StreamCallback callback = internal(controller, "streamCallback");

        // 4004 and 4008 are the codes the ingest sends as STREAM_OCCUPIED and EVENT_EXPIRED. Any
        // other code becomes a message naming it. With no code, an IOException maps to
        // NetworkException and any other exception maps to InternalException.
        assertTrue(mapped(callback, controller, new IOException(), "4004") instanceof StreamException.StreamOccupiedException);
        assertTrue(mapped(callback, controller, new IOException(), "4008") instanceof StreamException.EventExpiredException);
        assertEquals("Publish error: 4001", mapped(callback, controller, new IOException(), "4001").getMessage());
        assertTrue(mapped(callback, controller, new IOException(), null) instanceof StreamException.NetworkException);
        assertTrue(mapped(callback, controller, new IllegalStateException(), null) instanceof StreamException.InternalException);
    }

    @Test
    public void retriesOnceAndReportsTheLastError() throws Exception {
        String liveId = liveEvent();
        StreamManager first = streaming(liveId);
        StreamManager second = await(StreamManager.initialize(member("m1")));
        await(second.prepare(sized(320, 180), preview(640, 360)));
        // The controller behind the second manager, used to watch its retry state and later to
        // start it directly.
        LiveStreamController controller = internal(second, "delegate");

        // The second publisher is refused as occupied and waits to retry; meanwhile the event ends.
        Task<String> started = second.startStreaming(liveId);
        // Both fields together mean the first attempt was refused and its renderer stopped before
        // the retry runs.
        idleUntil(() -> internal(controller, "startResult") != null
                && !(Boolean) internal(controller, "renderer", "running"));
        Task<Void> ended = first.cleanLiveEvent(liveId);
        idleUntil(ended::isComplete);
        // The retry is posted with a one second delay on the main looper, and await() never moves
        // that clock, so it is advanced here. The retried attempt meets the ended event, and its
        // 4008 is the error reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(failure(started) instanceof StreamException.EventExpiredException);
        assertEquals(StreamManager.STATE_PREPARED, second.getStreamState());

        // An expired event is not retried: this fails without the retry's delay.
        StreamEndPoint.c event = new StreamEndPoint.c();
        event.id = liveId;
        event.stream_server_url = platform.getIngest().getUrl();
        event.stream_key = platform.getStreamKey(liveId);
        // failure() only idles without moving the clock, so a retry posted on the delay would
        // never run and this would time out.
        assertTrue(failure(controller.startStreaming(event)) instanceof StreamException.EventExpiredException);
    }

    private static int rotation(LiveStreamController controller, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Calls the private computeRotation with the app context and a CameraInfo built from the
        // given facing and orientation.
        return ReflectionHelpers.callInstanceMethod(controller, "computeRotation",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication()),
                ReflectionHelpers.ClassParameter.from(Camera.CameraInfo.class, info));
    }

    @Test
    public void rotationFollowsTheDisplayAndTheFacing() {
        LiveStreamController controller = new LiveStreamController(member("m1"));

        assertEquals(32, rotation(controller, Camera.CameraInfo.CAMERA_FACING_BACK, 90));

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // The display rotation set above stays in place for the three calls that follow.
        assertEquals(64, rotation(controller, Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        assertEquals(128, rotation(controller, Camera.CameraInfo.CAMERA_FACING_FRONT, 180));
        assertEquals(16, rotation(controller, Camera.CameraInfo.CAMERA_FACING_BACK, 45));
    }

    @Test
    public void requestsInTheWrongStateAreRejected() throws Exception {
        // The event comes from a separate manager, so this one is only initialized when the first
        // checks run.
        String liveId = liveEvent();
        StreamManager manager = await(StreamManager.initialize(member("m1")));

        // Before prepare, setFilter answers false, and start, stop and destroy fail with
        // RequestRejectedException.
        assertFalse(manager.setFilter(new BaseImageFilter()));
        assertTrue(failure(manager.startStreaming(liveId)) instanceof StreamException.RequestRejectedException);
        assertTrue(failure(manager.stopStreaming()) instanceof StreamException.RequestRejectedException);
        assertTrue(failure(manager.destroy()) instanceof StreamException.RequestRejectedException);

        await(manager.prepare(sized(320, 180), preview(640, 360)));
        await(manager.startStreaming(liveId));
        // While streaming, prepare is refused with the PrepareException type and createLiveEvent
        // with the StreamException type.
        assertTrue(failure(manager.prepare(sized(320, 180), preview(640, 360))) instanceof PrepareException.RequestRejectedException);
        assertTrue(failure(manager.createLiveEvent(new LiveEventConfig.Builder().title("t").build()))
                instanceof StreamException.RequestRejectedException);
    }
}
