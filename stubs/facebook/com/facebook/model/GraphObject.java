// Stand-in for Facebook's Android SDK 3 (com.facebook.model.GraphObject): a Graph answer's JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; in the SDK GraphObject is an interface built through GraphObject.Factory.
 */
public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
