/*
 * The two highest-resolution choices, used by the stream and live event configs.
 */
package io.privobex.android.sdk.streaming;

public enum Resolution {
    _720p,
    _1080p
}
