package io.privobex.android.sdk.streaming.internal;

/**
 * The statuses of a live event as the platform sends them.
 */
public enum LiveEventStatus {
    /**
     * The names match the platform's strings exactly, which is why they stay lowercase.
     */
    created,
    ended
}
