/*
 * Stand-in for the http task library's error mapping, written from its callers.
 */
package com.ikala.android.httptask.error;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import retrofit2.Call;

public class HttpTaskError {
    public static final int NETWORK = 1;
    public static final int INTERRUPTED = 6;
    public static final int CONVERSION = 7;

    /**
     * INTERRUPTED for a cancelled or interrupted call, CONVERSION for a response that could not be
     * read, NETWORK for any other I/O failure and Integer.MIN_VALUE for a throwable it does not
     * know.
     */
    public static int getThrowableMappingId(Call<?> call, Throwable t) {
        if ((call != null && call.isCanceled()) || t instanceof InterruptedException
                || (t instanceof InterruptedIOException && !(t instanceof SocketTimeoutException))) {
            return INTERRUPTED;
        } else if (t instanceof JsonDataException || t instanceof JsonEncodingException) {
            return CONVERSION;
        } else if (t instanceof IOException) {
            return NETWORK;
        }

        return Integer.MIN_VALUE;
    }
}
