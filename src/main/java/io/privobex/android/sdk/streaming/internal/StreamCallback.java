package io.privobex.android.sdk.streaming.internal;

/**
 * How the renderer reports a run: onError(null, "") when the ingest accepts it, onError with an
 * exception when it fails or is refused (with the ingest's code), onDisconnected when an accepted
 * run drops and onStateChanged when an accepted run ends on request.
 */
interface StreamCallback {
    /**
     * errorCode is the ingest's code, or null when the failure carries none.
     */
    void onError(Exception exception, String errorCode);

    void onDisconnected(Exception exception);

    void onStateChanged(int state);
}
