/*
 * Immutable settings for a live event, built only through the nested Builder because the
 * constructor is private. Builder defaults: listed true, highest resolution 720p, both VOD flags
 * false, and title, synopsis and category null. build copies the builder's current values into a
 * new instance.
 */
package io.privobex.android.sdk.streaming;

import android.support.annotation.NonNull;

public class LiveEventConfig {
    private String title;
    private String synopsis;
    private boolean listed;
    /**
     * Integer rather than int, so the category stays null when never set.
     */
    private Integer category;
    private Resolution highestResolution;
    private boolean vodListed;
    private boolean vodAvailable;

    private LiveEventConfig(String title, String synopsis, boolean listed,
                            Integer category, Resolution highestResolution,
                            boolean vodListed, boolean vodAvailable) {
        this.title = title;
        this.synopsis = synopsis;
        this.listed = listed;
        this.category = category;
        this.highestResolution = highestResolution;
        this.vodListed = vodListed;
        this.vodAvailable = vodAvailable;
    }

    public String getTitle(){
        return title;
    }

    public String getSynopsis(){
        return synopsis;
    }

    public boolean getListed(){
        return listed;
    }

    public Integer getCategory() {
        return category;
    }

    public Resolution getHighestResolution() {
        return highestResolution;
    }

    public boolean getVodListed() {
        return vodListed;
    }

    public boolean getVodAvailable() {
        return vodAvailable;
    }

    public static class Builder {
        private String title;
        private String synopsis;
        private boolean listed = true;
        private Integer category;
        private Resolution highestResolution = Resolution._720p;
        private boolean vodListed = false;
        private boolean vodAvailable = false;

        public Builder title(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder synopsis(String synopsis) {
            this.synopsis = synopsis;
            return this;
        }

        public Builder listed(boolean listed) {
            this.listed = listed;
            return this;
        }

        public Builder category(Integer category) {
            this.category = category;
            return this;
        }

        public Builder highestResolution(Resolution resolution) {
            this.highestResolution = resolution;
            return this;
        }

        /**
         * The parameter is named listed but sets vodListed, which is independent of the event's
         * own listed flag.
         */
        public Builder vodListed(boolean listed) {
            this.vodListed = listed;
            return this;
        }

        public Builder vodAvailable(boolean available) {
            this.vodAvailable = available;
            return this;
        }

        /**
         * Creates a new instance on each call, so later setter calls on the same builder do not
         * change configs already built.
         */
        public LiveEventConfig build(){
            return new LiveEventConfig(title, synopsis, listed, category, highestResolution,
                    vodListed,vodAvailable);
        }
    }
}
