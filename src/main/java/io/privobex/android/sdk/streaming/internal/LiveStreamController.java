/*
 * Runs one live-stream session on Android. It prepares a camera or screencast source in a
 * PreviewRenderer, uses the streaming HTTP endpoint to create, look up and end live events, and
 * pushes frames to the resolved stream URL with a bounded number of retries. The `state` field
 * gates every public call: the start methods move IDLE or PREPARED through PREPARING to PREPARED,
 * connect moves PREPARED to CONNECTING, the renderer's callback moves it to STREAMING, and stop
 * and release go through DISCONNECTING back to PREPARED or IDLE. Results are Play Services Tasks
 * backed by TaskCompletionSources. The shared startResult and stopResult sources are completed by
 * the retry controller and the renderer's StreamCallback. The createLive and owner-lookup calls
 * are registered with a CallManager so that stop can cancel them; endLive registers with none.
 */
package io.privobex.android.sdk.streaming.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ikala.android.controller.Retriable;
import com.ikala.android.controller.RetryDelayController;
import com.ikala.android.httptask.CallManager;
import com.ikala.android.httptask.error.HttpTaskError;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.base.internal.Utils;
import io.privobex.android.sdk.streaming.BaseImageFilter;
import io.privobex.android.sdk.streaming.CameraController;
import io.privobex.android.sdk.streaming.LiveEventConfig;
import io.privobex.android.sdk.streaming.Resolution;
import io.privobex.android.sdk.streaming.ScreencastStreamConfig;
import io.privobex.android.sdk.streaming.StreamConfig;
import io.privobex.android.sdk.streaming.StreamManager;
import io.privobex.android.sdk.streaming.error.PrepareException;
import io.privobex.android.sdk.streaming.error.StreamException;
import io.privobex.android.sdk.streaming.http.StreamEndPoint;
import io.privobex.android.sdk.streaming.interfaces.EventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LiveStreamController {
    private static final String TAG = LiveStreamController.class.getSimpleName();

    /**
     * The view whose surface feeds the renderer. startCamera replaces it, and release detaches its
     * listener and drops it; startScreencast never sets it.
     */
    private TextureView previewView;
    /**
     * Created lazily by either start method and then reused across preparations. It is null after
     * a successful release, so the surface listener checks for null before using it.
     */
    private PreviewRenderer renderer;
    private StreamEndPoint endPoint;
    private List<EventListener> listeners;
    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper; notifyError
     * posts listener callbacks through it, and the constructor must run on a thread with a Looper.
     */
    private Handler handler = new Handler();
    /**
     * Only createLive and the owner lookup register their calls here, so stop's cancelAllCalls
     * reaches those two but not endLive.
     */
    private final CallManager callManager = new CallManager();

    /**
     * Completes when the renderer reports it has stopped, or at once when the renderer was not
     * running; resetStopResult replaces it before each wait.
     */
    private TaskCompletionSource<Void> stopResult;
    /**
     * Set by startStreaming, cleared at the start of joinLive, returned as the success value of a
     * connect and passed with disconnection errors.
     */
    private String liveId;

    @StreamManager.StreamState private int state;
    private Identity identity;

    /**
     * Holds the task of the latest startCamera; release waits on it while the state is still
     * PREPARING.
     */
    private Task<?> preparation;

    private RetryDelayController retryController;
    /**
     * Holds one connection attempt only; retryStart recreates it per attempt and the stream
     * callback or the Retriable completes it.
     */
    private TaskCompletionSource<String> startResult;
    /**
     * Set by stop and by a disconnect while streaming, cleared by startStreaming; while set,
     * pending and later attempts fail with InterruptedException instead of retrying.
     */
    private boolean stopRequested;

    public LiveStreamController(Identity identity) {
        state = StreamManager.STATE_IDLE;
        this.identity = identity;
        // The endpoint is built once from the identity given here; later identity changes are not
        // picked up.
        endPoint = createEndPoint(identity);
        // The retry controller must exist before any startStreaming, which calls stop and
        // retryImmediately on it.
        initRetry();
    }

    @StreamManager.StreamState
    public int getState() {
        return state;
    }

    public Task<CameraController> startCamera(StreamConfig config, @NonNull final TextureView view) {
        // Re-preparing from PREPARED is allowed; the earlier renderer setup is torn down below
        // before the new one is built.
        if (state != StreamManager.STATE_IDLE && state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new PrepareException.RequestRejectedException(
                    new IllegalStateException("This method should only be called when the StreamManager status " +
                            "is STATE_IDLE or STATE_PREPARED.")));
        } else if (view == null) {
            return Tasks.forException(new PrepareException.RequestRejectedException(
                    new IllegalArgumentException("preview shouldn't be null")));
        }

        final TaskCompletionSource<CameraController> source = new TaskCompletionSource<>();
        // Set before any asynchronous step, so a second start call is rejected until this one
        // resolves; each failure path sets IDLE again.
        state = StreamManager.STATE_PREPARING;

        if (renderer == null) {
            renderer = new PreviewRenderer();
        } else {
            // A screencast before this leaves no preview to detach.
            if (previewView != null) {
                previewView.setSurfaceTextureListener(null);
            }
            // The old renderer object is kept and reused; only its rendering and resources are
            // released before the new capture config is applied.
            renderer.stopRendering(false);
            renderer.dispose();
        }

        previewView = view;

        final CaptureConfig captureConfig;
        try {
            // Display rotation is read from this context, so the orientation used for capture is
            // fixed at preparation time.
            captureConfig = createCaptureConfig(Credential.getContext(), config);
        } catch (Exception e) {
            state = StreamManager.STATE_IDLE;
            return Tasks.forException(new PrepareException.CameraInitFailException(e));
        }

        // With an explicit output size the frame size is known and setup completes synchronously.
        // Without one, the aspect ratio depends on the view's laid-out size, so setup waits for
        // the view.
        if (config.getOutputWidth() > 0 && config.getOutputHeight() > 0) {
            captureConfig.setFrameSize(new FrameSize(config.getOutputWidth(), config.getOutputHeight()));
            setupCamera(captureConfig, view, source);
        } else {
            captureConfig.setFitAllCamera(config.getFitAllCamera());
            // Only a success listener is attached; waitForSurface never fails, so until the view
            // has a surface or a size the task stays pending and the state stays PREPARING.
            waitForSurface(view).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The float cast avoids integer division: a 1080 by 1920 view gives 0.5625
                    // instead of 0.
                    captureConfig.setAspectRatio((float) view.getWidth() / view.getHeight());
                    setupCamera(captureConfig, view, source);
                }
            });
        }

        // A release() during preparation runs again once this completes.
        preparation = source.getTask();
        return source.getTask();
    }

    public Task<Void> startScreencast(ScreencastStreamConfig screencastStreamConfig) {
        if (state != StreamManager.STATE_IDLE && state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new PrepareException.RequestRejectedException(
                    new IllegalStateException("This method should only be called when the StreamManager status " +
                            "is STATE_IDLE or STATE_PREPARED.")));
        }

        // Unlike the camera path, no preview view is involved, so nothing is detached and only
        // dispose runs on a reused renderer.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        state = StreamManager.STATE_PREPARING;

        if (renderer == null) {
            renderer = new PreviewRenderer();
        } else {
            renderer.dispose();
        }

        final CaptureConfig captureConfig;
        try {
            // A missing MediaProjection makes createScreencastConfig throw, which is reported as
            // ScreenCaptureInitFailException with the state back at IDLE.
            captureConfig = createScreencastConfig(screencastStreamConfig);
        } catch (Exception e) {
            state = StreamManager.STATE_IDLE;
            return Tasks.forException(new PrepareException.ScreenCaptureInitFailException(e));
        }

        // Setup runs synchronously, so the returned task is already complete.
        setupScreencast(captureConfig, source);

        return source.getTask();
    }

    /**
     * The config and callback are given to the renderer before bindPreview, which may hand it the
     * surface immediately. Exceptions are forwarded unwrapped rather than as a PrepareException.
     */
    private void setupCamera(CaptureConfig captureConfig, TextureView view, TaskCompletionSource<CameraController> source) {
        try {
            renderer.setCaptureConfig(captureConfig);
            renderer.setStreamCallback(streamCallback);

            bindPreview(view);

            // PREPARED is set before the result, so code reacting to the task already sees the
            // prepared state.
            state = StreamManager.STATE_PREPARED;

            source.setResult(createCameraController(renderer));
        } catch (Exception exception) {
            // Any renderer failure returns the controller to IDLE, so a fresh startCamera is
            // accepted afterwards.
            state = StreamManager.STATE_IDLE;
            source.setException(exception);
        }
    }

    private void setupScreencast(CaptureConfig captureConfig, TaskCompletionSource<Void> source) {
        try {
            renderer.setCaptureConfig(captureConfig);
            renderer.setStreamCallback(streamCallback);

            state = StreamManager.STATE_PREPARED;

            source.setResult(null);
        } catch (Exception exception) {
            state = StreamManager.STATE_IDLE;
            source.setException(exception);
        }
    }

    /**
     * The anonymous CameraSource holds the renderer passed in, not the field, so it keeps
     * referring to that instance even after release sets the field to null.
     */
    private CameraController createCameraController(final PreviewRenderer renderer) {
        return new CameraController(new CameraSource() {
            @Override
            public int getCurrentCamera() {
                return renderer.getCameraId();
            }

            @Override
            public boolean isFlashOpening() {
                return renderer.isFlashOn();
            }

            @Override
            public boolean switchCamera() {
                // The id is read before switching so the outcome can be judged by whether it
                // changed.
                int lastCameraId = getCurrentCamera();
                renderer.switchCamera();

                // This spins without sleeping while the renderer is inactive. If the id is still
                // unchanged during that time it returns false at once; otherwise it waits until
                // the renderer is active. For example, id 0 switching to 1 keeps looping until
                // active, then returns true because 1 differs from 0.
                while (!renderer.isActive()) {
                    if (getCurrentCamera() == lastCameraId) {
                        return false;
                    }
                }

                return lastCameraId != getCurrentCamera();
            }

            @Override
            public boolean toggleFlash() {
                return renderer.toggleFlash();
            }
        });
    }

    private void bindPreview(TextureView view) {
        // The shared listener keeps the renderer in step with later surface creation, resizing and
        // destruction for as long as this view is bound.
        view.setSurfaceTextureListener(surfaceListener);

        // A TextureView does not report availability again for a texture that already exists, so
        // an existing, sized surface is handed to the renderer here directly.
        if (view.getSurfaceTexture() != null) {
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                renderer.setSurface(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
            }
        }
    }

    /**
     * Resolves when the view's surface becomes available or when the view already has a non-zero
     * size. Completing either way removes the temporary listener so bindPreview can install the
     * shared one.
     */
    private Task<Void> waitForSurface(final TextureView view) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                view.setSurfaceTextureListener(null);
                // trySetResult is used because both this callback and the size check below may try
                // to complete the same source.
                source.trySetResult(null);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release its own SurfaceTexture, since no
                // renderer owns it yet.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        // The size is checked after the listener is installed, so a surface that arrives in
        // between is still caught by the listener.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            view.setSurfaceTextureListener(null);
            source.trySetResult(null);
        }

        return source.getTask();
    }

    public boolean setFilter(BaseImageFilter filter) {
        // Filters are accepted in any state other than IDLE and PREPARING while a renderer exists;
        // false means nothing was applied. A null filter clears the current one.
        if (state == StreamManager.STATE_IDLE || state == StreamManager.STATE_PREPARING
                || renderer == null) {
            return false;
        }

        renderer.setFilter(filter != null ? new ImageFilterAdapter(filter) : null);

        return true;
    }

    public Task<String> createLive(@NonNull LiveEventConfig liveEventConfig) {
        // Creating an event is allowed before, during or after preparation, but is rejected once
        // connecting or streaming has begun. The task yields the new event's id.
        if (state != StreamManager.STATE_IDLE && state != StreamManager.STATE_PREPARING
                && state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalStateException("State must be STATE_IDLE, STATE_PREPARING, or STATE_PREPARED")));
        }

        if (liveEventConfig == null) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalArgumentException()));
        }

        StreamEndPoint.b request = new StreamEndPoint.b(liveEventConfig);

        return createLiveCall(request);
    }

    private Task<String> createLiveCall(StreamEndPoint.b request) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // Registered with callManager, so a stop issued while this request is pending cancels it.
        final Call<StreamEndPoint.c> call = endPoint.createLive(request);

        call.enqueue(new CallManager.Callback<StreamEndPoint.c>(callManager, call, null) {
            @Override
            public void onResponse(Call<StreamEndPoint.c> call, Response<StreamEndPoint.c> response) {
                super.onResponse(call, response);

                // Success needs both a 2xx status and a body; a 2xx response with an empty body is
                // mapped by status like any failure, which toException treats as internal.
                if (response.isSuccessful() && response.body() != null) {
                    source.setResult(response.body().id);
                } else {
                    source.setException(toException(response));
                }
            }

            @Override
            public void onFailure(Call<StreamEndPoint.c> call, Throwable t) {
                super.onFailure(call, t);

                // An interrupted call is reported as an interruption and an unreadable answer as
                // internal; all other failures count as network errors.
                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.INTERRUPTED:
                        source.setException(new StreamException.InterruptedException());

                        break;

                    case HttpTaskError.CONVERSION:
                        source.setException(new StreamException.InternalException(t));

                        break;

                    default:
                        source.setException(new StreamException.NetworkException(t));

                        break;
                }
            }
        });

        return source.getTask();
    }

    private Task<StreamEndPoint.c> fetchLiveWithOwner(StreamEndPoint endPoint, String liveEventId) {
        // The app key is sent as an argument next to the event id. The whole response body is
        // returned so joinLive can check the owner and the event status.
        final Call<StreamEndPoint.c> call = endPoint.getLiveWithOwner(liveEventId, Credential.getKey());
        final TaskCompletionSource<StreamEndPoint.c> source = new TaskCompletionSource<>();

        call.enqueue(new CallManager.Callback<StreamEndPoint.c>(callManager, call, null) {
            @Override
            public void onResponse(Call<StreamEndPoint.c> call, Response<StreamEndPoint.c> response) {
                super.onResponse(call, response);

                if (response.isSuccessful() && response.body() != null) {
                    source.setResult(response.body());
                } else {
                    source.setException(toException(response));
                }
            }

            @Override
            public void onFailure(Call<StreamEndPoint.c> call, Throwable t) {
                super.onFailure(call, t);

                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.INTERRUPTED:
                        source.setException(new StreamException.InterruptedException());

                        break;

                    case HttpTaskError.CONVERSION:
                        source.setException(new StreamException.InternalException(t));

                        break;

                    default:
                        source.setException(new StreamException.NetworkException(t));

                        break;
                }
            }
        });

        return source.getTask();
    }

    public Task<Void> endLive(String id) {
        // No state check is made here, so an event can be ended whether or not this controller is
        // streaming it.
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalArgumentException("Live event id shouldn't be empty")));
        }

        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        final Call<StreamEndPoint.c> call = endPoint.updateLive(id,
                new StreamEndPoint.g(LiveEventStatus.ended));

        // A null CallManager keeps this call out of cancelAllCalls, so stop does not abort an end
        // request already in flight.
        call.enqueue(new CallManager.Callback<StreamEndPoint.c>(null, call, null) {
            @Override
            public void onResponse(Call<StreamEndPoint.c> call, Response<StreamEndPoint.c> response) {
                super.onResponse(call, response);

                // Unlike the other calls, a 2xx status alone counts as success; the body is not
                // read.
                if (response.isSuccessful()) {
                    source.setResult(null);
                } else {
                    source.setException(toException(response));
                }
            }

            @Override
            public void onFailure(Call<StreamEndPoint.c> call, Throwable t) {
                super.onFailure(call, t);

                switch (HttpTaskError.getThrowableMappingId(call, t)) {
                    case HttpTaskError.INTERRUPTED:
                        source.setException(new StreamException.InterruptedException());

                        break;

                    case HttpTaskError.CONVERSION:
                        // For ending a live event, an unreadable answer still counts as success.
                        source.setResult(null);

                        break;

                    default:
                        source.setException(new StreamException.NetworkException(t));

                        break;
                }
            }
        });

        return source.getTask();
    }

    public Task<String> connect(@NonNull String liveEventId) {
        // Only a prepared source can connect. The state becomes CONNECTING before the lookup, and
        // the lookup checks in joinLive set PREPARED again on failure.
        if (state != StreamManager.STATE_PREPARED) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalStateException("State must be STATE_PREPARED.")));
        } else if (TextUtils.isEmpty(liveEventId)) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalArgumentException()));
        }

        state = StreamManager.STATE_CONNECTING;

        return joinLive(liveEventId);
    }

    private Task<String> joinLive(String liveEventId) {
        // Cleared first so that an event which fails the lookup or ownership checks leaves no id
        // from an earlier session behind.
        liveId = null;

        return fetchLiveWithOwner(endPoint, liveEventId).continueWithTask(new Continuation<StreamEndPoint.c, Task<String>>() {
            @Override
            public Task<String> then(@NonNull Task<StreamEndPoint.c> task) throws Exception {
                if (task.isSuccessful()) {
                    StreamEndPoint.c response = task.getResult();

                    // The member id comes from the identity token's payload; an empty result is
                    // treated as not signed in.
                    String id = extractMemberId(identity.getToken());

                    if (TextUtils.isEmpty(id)) {
                        state = StreamManager.STATE_PREPARED;
                        throw new StreamException.UnauthorizedException();
                    }

                    // The id is known to be non-empty here, so calling equals on it is fine even
                    // when the owner's id is null.
                    if (response != null
                            && response.owner != null
                            && id.equals(response.owner.id)
                            && response.status != LiveEventStatus.ended) {
                        // Only an event owned by this member and not yet ended is streamed; every
                        // other response is reported as not found.
                        return startStreaming(response);
                    } else {
                        state = StreamManager.STATE_PREPARED;
                        throw new StreamException.NotFoundException();
                    }

                } else {
                    state = StreamManager.STATE_PREPARED;
                    // The lookup's own exception is rethrown, so callers receive the
                    // StreamException chosen by the response mapping.
                    throw task.getException();
                }
            }
        });
    }

    public Task<String> startStreaming(final StreamEndPoint.c response) {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        // The push URL joins the server URL and the stream key with a slash, so a server value of
        // base and a key of key give base/key.
        String streamUrl = String.format("%s/%s", response.stream_server_url, response.stream_key);
        liveId = response.id;

        renderer.setStreamUrl(streamUrl);
        // Cleared after the stream URL is set, so attempts started below are not treated as
        // interrupted by an earlier stop.
        stopRequested = false;

        retryController.stop();
        // The first attempt runs without delay and with no prior error; later attempts go through
        // the controller's backoff.
        retryStart(result, null, true);

        return result.getTask();
    }

    /**
     * Each attempt gets a fresh startResult. A success forwards the live id to the caller's
     * result. A failure starts another attempt when isRetryable allows it and the controller still
     * permits it; otherwise failStart reports that error. When the controller permits no more
     * attempts, the last error is reported.
     */
    private void retryStart(final TaskCompletionSource<String> result, final Exception error, boolean retryImmediately) {
        if (!retryController.canRetry()) {
            failStart(result, error);

            return;
        }

        startResult = new TaskCompletionSource<>();
        // Listeners are attached before the controller is triggered, so a result set during the
        // attempt is not missed.
        startResult.getTask()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String eventId) {
                        result.setResult(eventId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        if (isRetryable(exception)) {
                            retryStart(result, exception, false);
                        } else {
                            failStart(result, exception);
                        }
                    }
                });

        if (retryImmediately) {
            retryController.retryImmediately();
        } else {
            retryController.retry();
        }
    }

    private void initRetry() {
        // An attempt either aborts when a stop was requested or sets CONNECTING and starts
        // rendering. The renderer later reports the outcome through streamCallback, which
        // completes startResult.
        retryController = new RetryDelayController(new Retriable() {
            @Override
            public void retry() {
                if (stopRequested) {
                    // InterruptedException is not retryable, so this ends the retry chain through
                    // failStart.
                    startResult.trySetException(new StreamException.InterruptedException());
                } else {
                    state = StreamManager.STATE_CONNECTING;

                    // Rendering starts only after resetStopResult succeeds, that is, once the
                    // renderer is not running or has reported its stop.
                    resetStopResult(false).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            renderer.startRendering();
                        }
                    });
                }
            }
        });

        // Backoff and the maximum count are configured once here; startStreaming calls stop on the
        // controller before each new session's first attempt.
        retryController.enableExponentialBackoff(true);
        retryController.setMaxCount(2);
    }

    public Task<Void> stop(boolean immediate) {
        // A non-immediate stop is allowed only while connecting or streaming. An immediate stop,
        // as used by release, is accepted in any state.
        if (!immediate && state != StreamManager.STATE_CONNECTING
                && state != StreamManager.STATE_STREAMING) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalStateException("State should be STATE_CONNECTING or STATE_STREAMING.")));
        }

        // The flag is set before calls are cancelled and the stream stopped, so callbacks those
        // steps trigger fail the attempt as interrupted instead of retrying it.
        stopRequested = true;
        // STATE_DISCONNECTING is held until the renderer confirms the stop. The state then
        // returns to PREPARED whether or not that succeeded.
        state = StreamManager.STATE_DISCONNECTING;

        callManager.cancelAllCalls();
        renderer.stopStreaming();

        // With immediate set, an earlier pending stop is interrupted and replaced. Otherwise a
        // pending earlier stop makes this one fail with IllegalStateException. In both cases the
        // state ends at PREPARED.
        return resetStopResult(immediate).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                state = StreamManager.STATE_PREPARED;

                return task;
            }
        });
    }

    public Task<Void> release() {
        // Nothing to release when idle.
        if (state == StreamManager.STATE_IDLE) {
            return Tasks.forException(new StreamException.RequestRejectedException(
                    new IllegalStateException("State should be STATE_IDLE.")));
        }

        // Only a camera preparation waiting for its surface is left PREPARING. It completes on the
        // main thread, so release does not block for it: it runs again once that task completes.
        if (state == StreamManager.STATE_PREPARING) {
            return Tasks.whenAllComplete(preparation).continueWithTask(new Continuation<List<Task<?>>, Task<Void>>() {
                @Override
                public Task<Void> then(@NonNull Task<List<Task<?>>> task) {
                    return release();
                }
            });
        }

        // Resources are freed only after the renderer has confirmed its stop. If the stop fails,
        // the renderer and preview are kept and stop has left the state at PREPARED.
        return stop(true).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                if (task.isSuccessful()) {
                    renderer.stopRendering(false);
                    renderer.dispose();
                    // Nulling the field makes the surface listener ignore any late surface events
                    // from the old view.
                    renderer = null;

                    if (previewView != null) {
                        previewView.setSurfaceTextureListener(null);
                        previewView = null;
                    }

                    state = StreamManager.STATE_IDLE;
                }

                return task;
            }
        });
    }

    /**
     * Starts a new wait for the renderer to stop. If an earlier wait is still pending, it fails
     * the request unless forceStop is set, in which case the earlier wait is interrupted. When the
     * renderer is not running, the new task completes at once; otherwise it stays pending until
     * streamCallback reports an error or a state change.
     */
    private Task<Void> resetStopResult(boolean forceStop) {
        if (stopResult != null && !stopResult.getTask().isComplete()) {
            if (!forceStop) {
                return Tasks.forException(new IllegalStateException());
            }

            stopResult.trySetException(new StreamException.InterruptedException());
        }

        stopResult = new TaskCompletionSource<>();

        if (renderer != null && !renderer.isRunning()) {
            stopResult.setResult(null);
        }

        return stopResult.getTask();
    }

    /**
     * Forwards the bound view's surface lifecycle to whichever renderer the field holds at that
     * moment, and ignores events when it is null.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (renderer != null) {
                renderer.setSurface(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (renderer != null) {
                renderer.setSurfaceSize(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (renderer != null) {
                // Rendering is stopped because its target surface is going away.
                renderer.stopRendering(true);
                // Returning false tells the TextureView not to release the SurfaceTexture itself;
                // with no renderer, true lets it release it.
                return false;
            }

            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public boolean addEventListener(EventListener listener) {
        // Null and already-registered listeners, compared with equals, are rejected with false;
        // the list is created on first use.
        if (listener == null) {
            return false;
        }

        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (listeners.contains(listener)) {
            return false;
        }

        return listeners.add(listener);
    }

    public void addEventListeners(EventListener... listener) {
        // A null array is ignored, and each element goes through addEventListener, so nulls and
        // duplicates inside it are skipped silently.
        if (listener == null) {
            return;
        }

        for (EventListener eventListener : listener) {
            addEventListener(eventListener);
        }
    }

    public boolean removeEventListener(EventListener listener) {
        // Returns false for null, when nothing was ever registered, or when the listener is not
        // present.
        return listener != null && listeners != null && listeners.remove(listener);
    }

    public void clearEventListeners() {
        if (listeners == null) {
            return;
        }

        listeners.clear();
    }

    private void failStart(final TaskCompletionSource<String> result, final Exception error) {
        // The outcome is reported once the renderer's stop wait completes. A complete listener is
        // used so the caller is told even when that wait fails because another stop is pending.
        resetStopResult(false).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                state = StreamManager.STATE_PREPARED;
                result.setException(error);
            }
        });
    }

    private void notifyError(final List<EventListener> listeners, final Exception error, final String eventId) {
        if (listeners == null) {
            return;
        }

        // The posted runnable iterates the list it was given when it runs, so listeners added or
        // removed before then are included.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onError(error, eventId);
                }
            }
        });
    }

    /**
     * onError carries both outcomes of a connection attempt: no exception and no error code means
     * the push connected, and anything else is a failure.
     */
    private StreamCallback streamCallback = new StreamCallback() {
        @Override
        public void onError(Exception exception, String errorCode) {
            if (exception == null && TextUtils.isEmpty(errorCode)) {
                // Success moves to STREAMING and completes the attempt with the live id set by
                // startStreaming.
                state = StreamManager.STATE_STREAMING;
                startResult.trySetResult(liveId);
                return;
            }

            // Any failure means the renderer is no longer pushing, which releases a pending stop
            // wait.
            if (stopResult != null) {
                stopResult.trySetResult(null);
            }

            // After a stop request the failure is reported as an interruption, which isRetryable
            // rejects, so no new attempt starts.
            if (stopRequested) {
                startResult.trySetException(new StreamException.InterruptedException());
            } else {
                Exception streamException;

                // Without a server code, a throwable that HttpTaskError cannot map is internal and
                // any other is a network error. With a code, 4004 gives StreamOccupiedException,
                // 4008 gives EventExpiredException, and any other numeric code such as 5000 gives
                // ServerException carrying that code.
                if (errorCode == null) {
                    if (HttpTaskError.getThrowableMappingId(null, exception) == Integer.MIN_VALUE) {
                        streamException = new StreamException.InternalException();
                    } else {
                        streamException = new StreamException.NetworkException(exception);
                    }
                } else {
                    switch (Integer.parseInt(errorCode)) {
                        case 4004:
                            streamException = new StreamException.StreamOccupiedException();
                            break;

                        case 4008:
                            streamException = new StreamException.EventExpiredException();
                            break;

                        default:
                            streamException = new StreamException.ServerException(errorCode);
                            break;
                    }
                }

                startResult.trySetException(streamException);
            }

        }

        @Override
        public void onDisconnected(final Exception exception) {
            // Disconnections reported outside STREAMING are ignored; failures during connecting
            // are handled through onError instead.
            if (state != StreamManager.STATE_STREAMING) {
                return;
            }

            // Marking the stop as requested keeps any further callbacks from scheduling retries
            // for this session.
            stopRequested = true;
            state = StreamManager.STATE_DISCONNECTING;

            resetStopResult(false).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Listeners are told only after the renderer has stopped and the state is
                    // PREPARED again, so they may call connect from the callback.
                    state = StreamManager.STATE_PREPARED;

                    notifyError(listeners, new StreamException.NetworkException(exception), liveId);
                }
            });
        }

        @Override
        public void onStateChanged(int state) {
            // Any reported renderer state change completes a pending stop wait.
            if (stopResult != null) {
                stopResult.trySetResult(null);
            }
        }
    };

    private StreamEndPoint createEndPoint(Identity identity) {
        // The server can be overridden through the privobex.server system property before
        // construction.
        String server = System.getProperty("privobex.server", "https://app.privobex.net");
        Interceptor interceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original.newBuilder()
                        .addHeader("X-App-Token", Credential.getKey())
                        .build();

                return chain.proceed(request);
            }
        };

        // The member-aware Retrofit client is built from the identity, with this header
        // interceptor added.
        return Utils.createMemberRetrofit(server, identity, new Interceptor[]{interceptor}).create(StreamEndPoint.class);
    }

    private CaptureConfig createCaptureConfig(Context context, StreamConfig config) throws Exception {
        CaptureConfig captureConfig = CaptureConfig.create();

        captureConfig.setCamera(config.getCamera());
        // Only 720p selects 1280 by 720 capture; any other highest resolution captures at 1920 by
        // 1080.
        captureConfig.setCaptureSize(config.getHighestResolution() == Resolution._720p ?
                new FrameSize(1280, 720) :
                new FrameSize(1920, 1080));
        captureConfig.setFlipFrontCamera(config.getFrontCameraFlipHorizontally());

        try {
            // Failing to read the front camera only aborts setup when it is the selected one; the
            // back camera below follows the same rule. This way, a device missing the other camera
            // still works.
            captureConfig.setFrontRotation(computeRotation(context, getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT)));
        } catch (Exception e) {
            if (config.getCamera() == StreamConfig.CAMERA_FRONT) {
                throw e;
            }
        }

        try {
            // Same rule as the front camera: a failure only aborts setup when the back camera is
            // the selected one.
            captureConfig.setBackRotation(computeRotation(context, getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK)));
        } catch (Exception e) {
            if (config.getCamera() == StreamConfig.CAMERA_BACK) {
                throw e;
            }
        }

        return captureConfig;
    }

    private CaptureConfig createScreencastConfig(ScreencastStreamConfig screencastStreamConfig) throws Exception {
        // Checked first so that a missing projection fails before any config is created.
        if (screencastStreamConfig.getMediaProjection() == null) {
            throw new RuntimeException("Invalid media projection for screencast");
        }

        CaptureConfig captureConfig = CaptureConfig.create();

        // Output size and density are taken from the config as given.
        captureConfig.setFrameSize(new FrameSize(screencastStreamConfig.getOutputWidth(), screencastStreamConfig.getOutputHeight()));
        captureConfig.setMediaProjection(screencastStreamConfig.getMediaProjection());
        captureConfig.setDensityDpi(screencastStreamConfig.getDensityDpi());

        return captureConfig;
    }

    private Camera.CameraInfo getCameraInfo(int id) throws Exception {
        // Exceptions from Camera.getCameraInfo propagate to the per-camera handling in
        // createCaptureConfig.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info;
    }

    private int computeRotation(Context context, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Stays 0 for any rotation value outside the four listed constants.
        int degrees = 0;

        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;

            default:
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the sum is negated. For example, sensor orientation
            // 270 with the display at 90 gives (360 - 360 % 360) % 360, which is 0.
            degrees = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Adding 360 keeps the value non-negative. For example, sensor orientation 90 with the
            // display at 270 gives (90 - 270 + 360) % 360, which is 180.
            degrees = (info.orientation - degrees + 360) % 360;
        }

        return mapRotation(degrees);
    }

    // Maps degrees to the rotation flags used by the capture config.
    private int mapRotation(int degrees) {
        // The flags are the single bits 16, 32, 64 and 128; any angle that is not an exact quarter
        // turn falls back to the flag for 0 degrees.
        switch (degrees) {
            case 0:
                return 16;

            case 90:
                return 32;

            case 180:
                return 64;

            case 270:
                return 128;

            default:
                return 16;
        }
    }

    private Exception toException(Response<StreamEndPoint.c> response) {
        Exception exception;

        // 400, 401, 404 and 423 map to their own exceptions; 403 and 409 count as internal; 422 is
        // examined further; any other 5xx, such as 503, gives ServerException with the code; and
        // anything else, such as 418, gives InternalException.
        switch (response.code()) {
            case 400:
                exception = new StreamException.RequestRejectedException(new IllegalArgumentException());
                break;

            case 401:
                exception = new StreamException.UnauthorizedException();
                break;

            case 403:
            case 409:
                exception = new StreamException.InternalException();
                break;

            case 404:
                exception = new StreamException.NotFoundException();
                break;

            case 422:
                StreamEndPoint.f error = parseErrorBody(response.errorBody());

                // A 422 that names an existing live id is reported as LiveCountLimitException
                // carrying that id; any other 422 is treated as a rejected request.
                if (error != null && !TextUtils.isEmpty(error.parseLiveId())) {
                    exception = new StreamException.LiveCountLimitException(error.parseLiveId());
                } else {
                    exception = new StreamException.RequestRejectedException(new IllegalArgumentException());
                }

                break;

            case 423:
                exception = new StreamException.UnavailableException();
                break;

            default:
                if (response.code() >= 500 && response.code() < 600) {
                    exception = new StreamException.ServerException(response.code());
                } else {
                    exception = new StreamException.InternalException();
                }

                break;
        }

        return exception;
    }

    private StreamEndPoint.f parseErrorBody(ResponseBody body) {
        StreamEndPoint.f error;
        Moshi moshi = new Moshi.Builder().build();

        try {
            // Parses a copy of the body's buffer, so the buffer itself is left unread. On IO or
            // JSON shape errors a new default instance is returned instead of null.
            error = moshi.adapter(StreamEndPoint.f.class).fromJson(body.source().buffer().clone());
        } catch (IOException | JsonDataException e) {
            e.printStackTrace();
            error = new StreamEndPoint.f();
        }

        return error;
    }

    private boolean isRetryable(Exception e) {
        // Only interruptions and expired events stop retrying; network, server, occupied and all
        // other errors let retryStart try again while the controller allows it.
        return !(e instanceof StreamException.InterruptedException) &&
                !(e instanceof StreamException.EventExpiredException);
    }

    private String extractMemberId(String token) {
        // The content in JWT looks like:
        //     Header.Payload.Signature
        // we're interested in the "Payload" and use it to decode message as JSON.
        String[] parts = token.split("\\.");

        String id = null;

        try {
            // parts[1] must exist, so a token without a dot throws
            // ArrayIndexOutOfBoundsException. A missing member_id leaves id null.
            String decoded = ByteString.decodeBase64(parts[1]).utf8();
            // Only JSONException is caught here, so other failures in decoding the payload reach
            // the caller of extractMemberId.
            id = new JSONObject(decoded).getString("member_id");
        } catch (JSONException e) {
        }

        return id;
    }
}
