/*
 * Sends form POSTs to the backend web service on the calling thread through one shared
 * SyncHttpClient. The target is built by prefixing the relative path with a base URL taken from a
 * system property. The response handler only logs, so callers get nothing back except the
 * RequestHandle.
 */
package co.zalravia.service;

import co.zalravia.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRequest {
	  /**
	   * The loopj SyncHttpClient blocks the calling thread until the response has been handled.
	   * This instance is shared by all calls.
	   */
	  private static SyncHttpClient syncClient = new SyncHttpClient() {};

	  private static String getAbsoluteUrl(String relativeUrl) {
		  // Plain string concatenation, with no slash added: with the property unset, "login" is
		  // appended directly to the default base, which ends in a slash.
		  String url = System.getProperty("zalravia.sync.url", "https://backend.example/webservice/") + relativeUrl;
		  return url;
	  }

	  /**
	   * The JSON body is only logged, never returned to the caller.
	   */
	  public static RequestHandle syncPost(String url, RequestParams params) {
		  return syncClient.post(getAbsoluteUrl(url), params, new JsonHttpResponseHandler(){

			@Override
			public void onStart() {
				Utils.print("SyncHttpClient.post onStart");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Utils.print("SyncHttpClient.post onSuccess: " + response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				Utils.print("SyncHttpClient.post onSuccess: " + response);
			}


			// Only the JSONObject failure overload is overridden. Failures carrying an array or
			// plain text fall through to the library's default handling.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Utils.print("SyncHttpClient.post onFailure");
			}
		});
	  }

	
}
