package io.privobex.android.sdk.base.credential;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The app's credential: its Context and the app key the platform issued. An app calls start once,
 * before any other SDK call.
 */
public class Credential {
    private static Context context;
    private static String key;

    /**
     * Only the application context is kept, so holding it in a static field does not pin an
     * activity. A later call replaces both the context and the key.
     */
    public static void start(Context context, String key) {
        Credential.context = context.getApplicationContext();
        Credential.key = key;
    }

    /**
     * Fails until start has been called with a key.
     */
    public static Task<Void> validate() {
        if (context == null || TextUtils.isEmpty(key)) {
            return Tasks.forException(new IllegalStateException("Credential.start has not been called with an app key."));
        }

        return Tasks.forResult(null);
    }

    public static Context getContext() {
        return context;
    }

    public static String getKey() {
        return key;
    }
}
