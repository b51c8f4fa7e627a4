package io.privobex.android.sdk.streaming.internal;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.privobex.android.sdk.streaming.StreamConfig;
import io.privobex.android.sdk.streaming.error.PrepareException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A stand-in for the capture-and-stream engine: GL drawing, video encoding and the RTMP ingest are
 * a renderer, a device and a server that are not rebuilt here. It does the part that runs: it
 * previews the camera into the view's SurfaceTexture, switches the camera and the torch, and on a
 * run connects to the ingest at the stream URL over TCP and sends blank frames of the frame size,
 * each through the filter, at a steady rate. A screencast run mirrors the screen onto a virtual
 * display of its own meanwhile.
 *
 * The ingest protocol: the client sends the stream URL's path on a line, the ingest answers OK or
 * its refusal code on a line, then each frame goes as its width, height and byte count (ints)
 * followed by its bytes.
 */
class PreviewRenderer {
    private static final long FRAME_INTERVAL_MS = 100;
    private static final int DEFAULT_PORT = 1935;
    private static final int STATE_STOPPED = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CaptureConfig config;
    private volatile StreamCallback callback;
    private ImageFilterAdapter filter;
    private FrameSize frameSize;
    private String streamUrl;

    private SurfaceTexture surface;
    private Camera camera;
    private int cameraId;
    private boolean previewing;
    private boolean flashOn;

    private SurfaceTexture screenTexture;
    private Surface screenSurface;

    private volatile boolean running;
    private volatile boolean stopRequested;
    private Socket socket;

    void setCaptureConfig(CaptureConfig config) {
        this.config = config;
        cameraId = config.camera;
        // setFilter reads the frame size, so this must be called before a filter is set.
        frameSize = config.frameSize != null ? config.frameSize : fitFrameSize(config);
    }

    void setStreamCallback(StreamCallback callback) {
        this.callback = callback;
    }

    void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    synchronized void setFilter(ImageFilterAdapter filter) {
        if (this.filter != null) {
            this.filter.onDestroy();
        }

        this.filter = filter;

        if (filter != null) {
            filter.onInit(frameSize.width, frameSize.height);
        }
    }

    void setSurface(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        startPreview();
    }

    void setSurfaceSize(int width, int height) {
        // The frame size is fixed by the capture config; the preview follows its surface.
    }

    int getCameraId() {
        return cameraId;
    }

    boolean isActive() {
        return previewing;
    }

    boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Moves the preview to the other camera on the same surface, if there is one.
     */
    void switchCamera() {
        int other = cameraId == StreamConfig.CAMERA_BACK ? StreamConfig.CAMERA_FRONT : StreamConfig.CAMERA_BACK;

        // Nothing happens unless a preview is running and the other camera exists.
        if (!previewing || findCamera(other) < 0) {
            return;
        }

        // startPreview opens a camera only when none is held, so the old one has to be released
        // first.
        releaseCamera();
        cameraId = other;
        startPreview();
    }

    /**
     * Turns the torch on or off; false where the camera offers no torch.
     */
    boolean toggleFlash() {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();

        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }

        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        // The flag changes only after the camera has taken the new parameters.
        flashOn = !flashOn;

        return true;
    }

    /**
     * Stops the preview. A destroyed surface is released here, as nothing draws into it any more.
     */
    void stopRendering(boolean surfaceDestroyed) {
        if (camera != null) {
            camera.stopPreview();
        }

        previewing = false;

        // A surface that was not destroyed is kept, so the preview can restart on it.
        if (surfaceDestroyed && surface != null) {
            surface.release();
            surface = null;
        }
    }

    void dispose() {
        releaseCamera();
        setFilter(null);
        surface = null;

        if (screenSurface != null) {
            screenSurface.release();
            screenTexture.release();
            screenSurface = null;
            screenTexture = null;
        }
    }

    boolean isRunning() {
        return running;
    }

    void startRendering() {
        running = true;
        stopRequested = false;
        socket = new Socket();

        // The stream thread uses these copies, so a later call cannot change the socket, URL or
        // size of a run already started.
        final Socket socket = this.socket;
        final String url = streamUrl;
        final FrameSize size = frameSize;
        // The display is made on the calling thread and released by the stream thread when the run
        // ends.
        final VirtualDisplay display = config.mediaProjection != null ? startScreenCapture() : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                stream(socket, url, size, display);
            }
        }, "stream").start();
    }

    /**
     * Ends the run; the end is reported through the callback.
     */
    void stopStreaming() {
        stopRequested = true;

        try {
            // Closing the socket wakes a connect, read or write in progress.
            if (socket != null) {
                // Closing from this thread ends the stream thread's loop with an exception, which
                // is then reported as a requested stop.
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private void stream(Socket socket, String url, FrameSize size, VirtualDisplay display) {
        boolean accepted = false;
        Exception error = null;
        String code = null;

        try {
            URI uri = URI.create(url);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort()));

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

            out.write((uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            // If the ingest closes before replying, the reply is null, which fails the check and
            // is passed on as the refusal code.
            String reply = in.readLine();

            if (!"OK".equals(reply)) {
                code = reply;
                throw new IOException("The ingest refused the stream: " + reply);
            }

            accepted = true;
            // Acceptance is reported through onError with a null exception and an empty code.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(null, "");
                }
            });

            // One and a half bytes per pixel, so 640x480 gives 460800 bytes. The buffer stays
            // zeroed, so every frame sends the same blank bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];

            while (!stopRequested) {
                // This lock matches the one in setFilter, so a filter cannot be destroyed or
                // replaced while it draws.
                synchronized (this) {
                    if (filter != null) {
                        filter.onDraw(0, 0);
                    }
                }

                out.writeInt(size.width);
                out.writeInt(size.height);
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();

                // The 100 ms pause allows at most ten frames a second, and fewer once the send
                // time is added.
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }

            if (display != null) {
                display.release();
            }

            // This is cleared before the callback is posted, so isRunning is already false when
            // the callback runs.
            running = false;
        }

        // A run that was never accepted always ends in onError, even if a stop came first. After
        // acceptance, a requested stop reports the stopped state and any other end reports a
        // disconnect.
        final boolean wasAccepted = accepted;
        final boolean requested = stopRequested;
        final Exception exception = error;
        final String refusal = code;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!wasAccepted) {
                    callback.onError(exception, refusal);
                } else if (requested) {
                    callback.onStateChanged(STATE_STOPPED);
                } else {
                    callback.onDisconnected(exception);
                }
            }
        });
    }

    private VirtualDisplay startScreenCapture() {
        // The texture, the surface and the projection callback are made once and kept across runs.
        // Only the virtual display is made per run.
        if (screenSurface == null) {
            screenTexture = new SurfaceTexture(false);
            screenSurface = new Surface(screenTexture);
            // Android asks for a callback before the projection makes a display.
            config.mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, mainHandler);
        }

        screenTexture.setDefaultBufferSize(frameSize.width, frameSize.height);

        return config.mediaProjection.createVirtualDisplay("screencast", frameSize.width, frameSize.height,
                config.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, screenSurface, null, null);
    }

    private void startPreview() {
        try {
            // An open camera is kept, so a new surface only rebinds the preview.
            if (camera == null) {
                int index = findCamera(cameraId);

                if (index < 0) {
                    throw new PrepareException.CameraInitFailException("No camera facing " + cameraId);
                }

                camera = Camera.open(index);
                camera.setDisplayOrientation(degrees(cameraId == StreamConfig.CAMERA_FRONT ?
                        config.frontRotation : config.backRotation));
            }

            camera.setPreviewTexture(surface);
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            throw new PrepareException.CameraInitFailException(e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        previewing = false;
        flashOn = false;
    }

    /**
     * The degrees of a rotation flag: 16, 32, 64 and 128 stand for 0, 90, 180 and 270.
     */
    private static int degrees(int rotationFlag) {
        // A flag's bit position sets the angle: 64 has six trailing zeros, so (6 - 4) * 90 = 180.
        // Any value below 16 counts as 0.
        return rotationFlag < 16 ? 0 : (Integer.numberOfTrailingZeros(rotationFlag) - 4) * 90;
    }

    /**
     * The index of the camera facing CAMERA_BACK or CAMERA_FRONT, which share CameraInfo's values.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == facing) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The largest size of the view's aspect ratio that fits the capture size and, with
     * fitAllCamera, the largest preview of every camera.
     */
    private static FrameSize fitFrameSize(CaptureConfig config) {
        int width = config.captureSize.width;
        int height = config.captureSize.height;

        // Each camera is opened only to read its preview sizes. This runs only when the config
        // gives no frame size.
        for (int i = 0; config.fitAllCamera && i < Camera.getNumberOfCameras(); i++) {
            Camera camera = Camera.open(i);
            Camera.Size largest = null;

            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                if (largest == null || size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }

            camera.release();
            // Width and height are capped separately, so the bound can pair one camera's width
            // with another camera's height.
            width = Math.min(width, largest.width);
            height = Math.min(height, largest.height);
        }

        // The ratio is width over height. With a 1280x720 bound and a ratio of 1.5, the width is
        // min(1280, 1080) = 1080 and the height is min(720, 720) = 720.
        int fitWidth = Math.min(width, Math.round(height * config.aspectRatio));

        return new FrameSize(fitWidth, Math.min(height, Math.round(fitWidth / config.aspectRatio)));
    }
}
