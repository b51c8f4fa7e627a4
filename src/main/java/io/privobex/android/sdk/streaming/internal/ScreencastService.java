/*
 * Streams the screen from a foreground service. onStartCommand posts a notification, turns the
 * Intent's result code and data into a media projection, and builds a ScreencastStreamConfig from
 * the optional size and DPI extras. It then chains initialize, prepare and startStreaming as
 * Tasks, and any failure in that chain stops the service. The manager field is set in the first
 * continuation, then read by the second and by onDestroy.
 */
package io.privobex.android.sdk.streaming.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.streaming.ScreencastStreamConfig;
import io.privobex.android.sdk.streaming.StreamManager;

/**
 * Streams the screen to a live event from the foreground, as Android requires of a media
 * projection. The Bundle an app hands to StreamManager.initialize(Identity, Bundle) carries the
 * keys below; stopping the service destroys the stream.
 */
public class ScreencastService extends Service {
    /**
     * The result code and the data Intent the app got back for
     * MediaProjectionManager.createScreenCaptureIntent().
     */
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_RESULT_DATA = "result_data";
    /**
     * The id of the live event to stream to.
     */
    public static final String EXTRA_LIVE_ID = "live_id";
    /**
     * Optional, as ScreencastStreamConfig.Builder takes them.
     */
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_DPI = "dpi";

    /**
     * Filled by createIntent and cast back to Identity in onStartCommand.
     */
    private static final String EXTRA_IDENTITY = "identity";
    private static final String CHANNEL_ID = "screencast";
    private static final int NOTIFICATION_ID = 1;

    private StreamManager manager;

    /**
     * putExtra runs after putExtras, so the identity overwrites any "identity" key the caller's
     * bundle carries.
     */
    public static Intent createIntent(Context context, Identity identity, Bundle config) {
        return new Intent(context, ScreencastService.class)
                .putExtras(config)
                .putExtra(EXTRA_IDENTITY, identity);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel must exist before a notification naming it is posted; creating it again on a
        // later start is allowed.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Screencast", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Streaming the screen")
                .build();
        // Going to the foreground with the media projection type comes before getMediaProjection,
        // as Android requires.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
        MediaProjection projection = projectionManager.getMediaProjection(
                intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_RESULT_DATA));

        ScreencastStreamConfig.Builder builder = new ScreencastStreamConfig.Builder().mediaProjection(projection);

        // Only the width is checked, so a bundle with a width and no height asks for a height of
        // 0.
        if (intent.hasExtra(EXTRA_WIDTH)) {
            builder.videoResolution(intent.getIntExtra(EXTRA_WIDTH, 0), intent.getIntExtra(EXTRA_HEIGHT, 0));
        }

        if (intent.hasExtra(EXTRA_DPI)) {
            builder.densityDpi(intent.getIntExtra(EXTRA_DPI, 0));
        }

        final ScreencastStreamConfig config = builder.build();
        final String liveId = intent.getStringExtra(EXTRA_LIVE_ID);

        // Each onSuccessTask runs only when the step before it succeeded; any failure skips ahead
        // to the failure listener.
        StreamManager.initialize((Identity) intent.getSerializableExtra(EXTRA_IDENTITY))
                .onSuccessTask(new SuccessContinuation<StreamManager, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(StreamManager streamManager) {
                        // Kept in the field so the next step and onDestroy reach the same manager;
                        // it stays null if initialize fails.
                        manager = streamManager;

                        return manager.prepare(config);
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, String>() {
                    @NonNull
                    @Override
                    public Task<String> then(Void aVoid) {
                        return manager.startStreaming(liveId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Stopping leads to onDestroy, which destroys the manager if one was
                        // obtained.
                        stopSelf();
                    }
                });

        // Not sticky, so Android does not restart the service with a null Intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when initialize failed or has not finished yet.
        if (manager != null) {
            manager.destroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
