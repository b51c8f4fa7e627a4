package io.privobex.android.sdk.streaming.interfaces;

/**
 * Hears what goes wrong with a stream after it started, such as a dropped connection.
 */
public interface EventListener {
    /**
     * Called through the controller's Handler with the id of the live event that was streaming.
     */
    void onError(Exception exception, String liveId);
}
