/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here: the Graph
 * API's answer to a GraphRequest.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {
    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public JSONObject getJSONObject() {
        try {
            return rawResponse == null ? null : new JSONObject(rawResponse);
        } catch (JSONException e) {
            return null;
        }
    }
}
