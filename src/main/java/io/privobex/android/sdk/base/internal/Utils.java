/*
 * Builds Retrofit clients for the platform's API. The OkHttp client runs the caller's interceptors
 * in array order, then one that adds a bearer Authorization header for a member, and Moshi
 * converts the bodies.
 */
package io.privobex.android.sdk.base.internal;

import io.privobex.android.sdk.base.identity.Identity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Utils {

    /**
     * A Retrofit for the platform's API whose requests pass the given interceptors and carry the
     * member's token.
     */
    public static Retrofit createMemberRetrofit(String server, final Identity identity, Interceptor[] interceptors) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        // Caller interceptors go in first, so they see each request before the Authorization
        // header is added; a null array throws here.
        for (Interceptor interceptor : interceptors) {
            client.addInterceptor(interceptor);
        }

        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // A guest has a null token, so its requests go out with no Authorization header at
                // all.
                if (identity.isGuest()) {
                    return chain.proceed(chain.request());
                }

                return chain.proceed(chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer " + identity.getToken())
                        .build());
            }
        });

        return new Retrofit.Builder()
                .baseUrl(server)
                .client(client.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }
}
