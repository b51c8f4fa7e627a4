package io.privobex.android.sdk.streaming;

import static io.privobex.android.sdk.streaming.TestPlatform.await;
import static io.privobex.android.sdk.streaming.TestPlatform.member;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import io.privobex.android.sdk.base.credential.Credential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IngestServer;
import standin.PlatformServer;

/**
 * The SDK's example: an app streams its camera to a new live event. Under Robolectric it starts
 * the stand-in platform and points the SDK at it; an app talks to the real platform instead.
 * Run it with: mvn -q test -Dtest=StreamingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {

    @Test
    public void streamTheCamera() throws Exception {
        // The stand-in platform on this machine, and a device with a back camera.
        PlatformServer platform = PlatformServer.start(TestPlatform.APP_KEY);
        // The server must be set before Credential.start and initialize talk to it.
        System.setProperty("privobex.server", platform.getUrl());
        // Only a back camera is added here; the default config opens it.
        TestPlatform.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);

        // Once, with the app key the platform issued.
        Context context = RuntimeEnvironment.getApplication();
        Credential.start(context, TestPlatform.APP_KEY);

        // A member, with the token the platform signed it in with.
        StreamManager manager = await(StreamManager.initialize(member("member-1")));

        // The preview, as the app's layout shows it.
        TextureView preview = new TextureView(context);
        // prepare needs a laid out preview whose surface texture is already there.
        preview.layout(0, 0, 640, 360);
        preview.setSurfaceTexture(new SurfaceTexture(0));

        CameraController camera = await(manager.prepare(new StreamConfig.Builder().build(), preview));
        System.out.println("prepared: state " + manager.getStreamState() + ", camera " + camera.currentCamera());

        String liveId = await(manager.createLiveEvent(new LiveEventConfig.Builder().title("Hello").build()));
        System.out.println("live event: " + liveId);

        System.out.println("streaming to " + await(manager.startStreaming(liveId)) + ": state " + manager.getStreamState());
        // Gives the ingest a second to receive frames before they are counted.
        Thread.sleep(1000);
        IngestServer.Received received = platform.getIngest().received(platform.getStreamKey(liveId));
        System.out.println("the ingest received " + received.frames + " frames of " + received.width + "x" + received.height);

        // The teardown order is stop, clean, then destroy. Destroy is accepted only while the
        // manager is prepared.
        await(manager.stopStreaming());
        System.out.println("stopped: state " + manager.getStreamState());

        await(manager.cleanLiveEvent(liveId));
        System.out.println("live event ended");

        await(manager.destroy());
        System.out.println("destroyed: state " + manager.getStreamState());

        platform.stop();
    }
}
