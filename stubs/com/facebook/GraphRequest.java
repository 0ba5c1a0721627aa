package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for a Facebook Graph API request: the Graph API cannot be reached, so running one
 * answers the callback with no object.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        if (callback != null)
            callback.onCompleted(null, new GraphResponse());
    }
}
