package io.privobex.android.sdk.base.identity;

import java.io.Serializable;

/**
 * Who uses the SDK: a member carries the JWT the platform signed in with, a guest carries none.
 */
public class Identity implements Serializable {
    private final String token;

    public Identity(String token) {
        this.token = token;
    }

    /**
     * A null token marks a guest. An empty string still counts as a member.
     */
    public boolean isGuest() {
        return token == null;
    }

    public String getToken() {
        return token;
    }
}
