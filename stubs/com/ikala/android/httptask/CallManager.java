/*
 * Stand-in for the http task library's CallManager, written from its callers: it keeps the calls
 * still in flight so that they can all be cancelled at once.
 */
package com.ikala.android.httptask;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CallManager {
    private final List<Call<?>> calls = new ArrayList<>();

    public synchronized void cancelAllCalls() {
        for (Call<?> call : calls) {
            call.cancel();
        }

        calls.clear();
    }

    private synchronized void register(Call<?> call) {
        calls.add(call);
    }

    private synchronized void forget(Call<?> call) {
        calls.remove(call);
    }

    /**
     * Registers its call with the manager, if there is one, until the call is answered.
     */
    public static class Callback<T> implements retrofit2.Callback<T> {
        private final CallManager manager;
        private final Call<T> call;

        public Callback(CallManager manager, Call<T> call, Object tag) {
            this.manager = manager;
            this.call = call;

            if (manager != null) {
                manager.register(call);
            }
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            forget();
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            forget();
        }

        private void forget() {
            if (manager != null) {
                manager.forget(call);
            }
        }
    }
}
