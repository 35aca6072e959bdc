// Stand-in for Facebook's Android SDK 3 (com.facebook.Response): a graph object, or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final String error;

    Response(GraphObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        // Errors show only here; unlike the SDK, there is no getError.
        return "{Response: " + (error != null ? "error: " + error : graphObject.getInnerJSONObject()) + "}";
    }
}
