package io.privobex.android.sdk.streaming.http;

import io.privobex.android.sdk.streaming.LiveEventConfig;
import io.privobex.android.sdk.streaming.internal.LiveEventStatus;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The platform's live event API.
 */
public interface StreamEndPoint {

    /**
     * The response is a c; createLive passes on only its id.
     */
    @POST("lives")
    Call<c> createLive(@Body b body);

    /**
     * The app key travels as a query parameter here, on top of the header every request carries.
     */
    @GET("lives/{id}")
    Call<c> getLiveWithOwner(@Path("id") String id, @Query("key") String key);

    /**
     * Only a status is sent. endLive ignores the body of the response.
     */
    @PATCH("lives/{id}")
    Call<c> updateLive(@Path("id") String id, @Body g body);

    /**
     * The body that creates a live event.
     */
    class b {
        /**
         * Field names are the platform's JSON keys, because Moshi maps fields by name.
         */
        public String title;
        public String synopsis;
        public boolean listed;
        /**
         * Boxed, so an unset category can stay null.
         */
        public Integer category;
        public String highest_resolution;
        public boolean vod_listed;
        public boolean vod_available;

        public b(LiveEventConfig config) {
            title = config.getTitle();
            synopsis = config.getSynopsis();
            listed = config.getListed();
            category = config.getCategory();
            // _720p goes as 720p; a null resolution stays null.
            highest_resolution = config.getHighestResolution() == null ? null
                    : config.getHighestResolution().name().substring(1);
            vod_listed = config.getVodListed();
            vod_available = config.getVodAvailable();
        }
    }

    /**
     * A live event.
     */
    class c {
        public String id;
        public Owner owner;
        public LiveEventStatus status;
        public String stream_server_url;
        public String stream_key;
    }

    /**
     * The member who owns a live event.
     */
    class Owner {
        public String id;
    }

    /**
     * The body of a 422: the live event that keeps the member from creating another.
     */
    class f {
        public String live_id;

        public String parseLiveId() {
            return live_id;
        }
    }

    /**
     * A status update.
     */
    class g {
        /**
         * Moshi writes the enum constant's name, for example ended.
         */
        public LiveEventStatus status;

        public g(LiveEventStatus status) {
            this.status = status;
        }
    }
}
