// Stand-in for Facebook's Android SDK 3 (com.facebook.Request): Graph paths are answered from the
// signed-in account file's entry of the same name, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * The httpMethod argument is ignored here, unlike the SDK, which sends the request to the
     * Graph API with that method.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(respond()));
    }

    private Response respond() {
        if (session == null || !session.isOpened()) {
            return new Response(null, "no open session");
        }
        JSONObject entry = session.account.optJSONObject(graphPath);
        if (entry == null) {
            return new Response(null, "unknown path " + graphPath);
        }
        // Only "limit" is honoured, by cutting the entry's "data" array to that many items; the
        // SDK passes every parameter on to the Graph API.
        String limit = parameters == null ? null : parameters.getString("limit");
        JSONArray data = entry.optJSONArray("data");
        if (limit != null && data != null) {
            JSONArray page = new JSONArray();
            for (int i = 0; i < Math.min(data.length(), Integer.parseInt(limit)); i++) {
                page.put(data.opt(i));
            }
            try {
                entry = new JSONObject().put("data", page);
            } catch (JSONException e) {
                return new Response(null, e.toString());
            }
        }
        return new Response(new GraphObject(entry), null);
    }
}
