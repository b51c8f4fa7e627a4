/*
 * Entry point for streaming. initialize(Identity) validates the credential, then GenerateManager
 * turns that task into a StreamManager or a failure. Each manager wraps one LiveStreamController
 * and passes every public call straight to it. The state comes from the controller. startStreaming
 * and cleanLiveEvent take a live id String, the type that createLiveEvent's task yields.
 */
package io.privobex.android.sdk.streaming;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.streaming.error.StreamException;
import io.privobex.android.sdk.streaming.interfaces.EventListener;
import io.privobex.android.sdk.streaming.internal.LiveStreamController;
import io.privobex.android.sdk.streaming.internal.ScreencastService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StreamManager {
    /**
     * Values 0–5 returned by getStreamState.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_STREAMING = 4;
    public static final int STATE_DISCONNECTING = 5;

    @IntDef({STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_CONNECTING, STATE_STREAMING, STATE_DISCONNECTING})
    @Retention(RetentionPolicy.CLASS)
    public @interface StreamState {}

    /**
     * The returned task completes only after Credential.validate finishes; GenerateManager then
     * decides between a manager, an exception or null.
     */
    public static Task<StreamManager> initialize(Identity identity) {
        return Credential.validate()
                .continueWith(new GenerateManager(identity));
    }

    /**
     * This overload creates no manager and returns nothing; it only starts ScreencastService with
     * an intent built from the identity and config, using the credential's context.
     */
    public static void initialize(Identity identity, Bundle config) {
        Credential.getContext().startService(
                ScreencastService.createIntent(Credential.getContext(), identity, config));
    }

    private LiveStreamController delegate;

    /**
     * Private, so instances come only from GenerateManager after validation.
     */
    private StreamManager(Identity identity) {
        delegate = new LiveStreamController(identity);
    }

    /**
     * Camera path; the task yields a CameraController for switching cameras and the flash.
     */
    public Task<CameraController> prepare(StreamConfig config, TextureView textureView) {
        return delegate.startCamera(config, textureView);
    }

    public Task<Void> prepare(ScreencastStreamConfig config){
        return delegate.startScreencast(config);
    }

    public boolean setFilter(@Nullable BaseImageFilter filter) {
        return delegate.setFilter(filter);
    }

    public Task<String> createLiveEvent(@NonNull LiveEventConfig config) {
        return delegate.createLive(config);
    }

    public Task<String> startStreaming(@NonNull String liveId) {
        return delegate.connect(liveId);
    }


    public boolean addEventListener(EventListener listener){
        return delegate.addEventListener(listener);
    }

    public void addAllEventListener(EventListener... listeners){
        delegate.addEventListeners(listeners);
    }

    public boolean removeEventListener(EventListener listener){
        return delegate.removeEventListener(listener);
    }

    public void removeAllEventListener(){
        delegate.clearEventListeners();
    }

    public Task<Void> stopStreaming() {
        // Passes false to the controller's stop; releasing the controller is left to destroy.
        return delegate.stop(false);
    }

    public Task<Void> destroy(){
        return delegate.release();
    }

    public Task<Void> cleanLiveEvent(@NonNull String liveId){
        return delegate.endLive(liveId);
    }

    public @StreamState int getStreamState() {
        return delegate.getState();
    }

    /**
     * Continuation that maps the validation task's outcome to a manager.
     */
    static class GenerateManager implements Continuation<Void, StreamManager> {

        private Identity identity;

        private GenerateManager(Identity identity) {
            this.identity = identity;
        }

        @Override
        public StreamManager then(@NonNull Task<Void> task) throws Exception {
            // The guest check runs first, so a guest identity fails with UnauthorizedException
            // whether validation succeeded or failed.
            if (identity.isGuest()) {
                throw new StreamException.UnauthorizedException();
            }
            if (task.isSuccessful()) {
                return new StreamManager(identity);
            } else if (task.getException() != null) {
                // Rethrows the validation error so the resulting task fails with that same
                // exception.
                throw task.getException();
            } else {
                // An unsuccessful task with no exception, such as a canceled one, yields a null
                // manager instead of a failure.
                return null;
            }
        }
    }

}
