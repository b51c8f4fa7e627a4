/*
 * Sets up the fixture for the streaming tests and turns the SDK's Task-based calls into blocking
 * calls. start() launches a PlatformServer, puts its URL in the privobex.server property, starts
 * Credential with the same APP_KEY and registers two cameras. await() and failure() then spin the
 * paused main looper through idleUntil until a task completes.
 */
package io.privobex.android.sdk.streaming;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;

import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.PlatformServer;

/**
 * The stand-in platform with the SDK pointed at it and started, a device with a back and a front
 * camera, and a bounded wait under Robolectric's paused main looper.
 */
public final class TestPlatform {
    public static final String APP_KEY = "test-app-key";

    public static PlatformServer start() throws Exception {
        PlatformServer platform = PlatformServer.start(APP_KEY);
        System.setProperty("privobex.server", platform.getUrl());
        Credential.start(RuntimeEnvironment.getApplication(), APP_KEY);
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270, and the tests open
        // them by these ids.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        return platform;
    }

    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * A laid out preview whose surface is there.
     */
    public static TextureView preview(int width, int height) {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, width, height);
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    public static Identity member(String memberId) {
        return new Identity(jwt("{\"member_id\":\"" + memberId + "\"}"));
    }

    /**
     * Builds a token of three dot-separated parts whose middle part is the payload in unpadded
     * base64url; member("m1") carries {"member_id":"m1"}.
     */
    public static String jwt(String payload) {
        return "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    /**
     * Runs what the main looper has due, without moving its clock, until the condition holds or
     * thirty seconds have passed.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms sleeps make the thirty seconds. idle() runs only tasks already due,
        // so work posted with a delay never runs here unless a test moves the clock itself.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The condition is checked once more after the loop, so one that turns true during the
        // last sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static <T> T await(Task<T> task) throws Exception {
        idleUntil(task::isComplete);

        // The failed task's exception is rethrown as it is, not wrapped, so callers see the SDK's
        // own exception type.
        if (task.getException() != null) {
            throw task.getException();
        }

        return task.getResult();
    }

    public static Exception failure(Task<?> task) throws Exception {
        idleUntil(task::isComplete);
        assertTrue("succeeded", task.getException() != null);
        return task.getException();
    }
}
