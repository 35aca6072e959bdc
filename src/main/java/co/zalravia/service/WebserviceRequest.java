/*
 * Runs one POST to the web service off the main thread and turns the reply into listener
 * callbacks. onPreExecute checks connectivity and either cancels the task with onTaskEnded or
 * signals onTaskStarted. doInBackground posts the form-encoded parameters to the URL given to
 * execute plus the action name, and keeps the body or an error text in fields. onPostExecute calls
 * onTaskEnded first and then, only when there is no error, runs a parser chosen by action name
 * that passes typed results to onTaskCompleted. A reply that fails to parse produces no
 * onTaskCompleted.
 */
package co.zalravia.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import co.zalravia.InternetUtils;
import co.zalravia.UserSettings;
import co.zalravia.Utils;
import co.zalravia.data.User;
import co.zalravia.data.UserObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceRequest extends AsyncTask<String, Void, Void> {
	/**
	 * Each instance gets its own client, and doInBackground shuts it down after the single
	 * request, so an instance serves only one execute.
	 */
	private final HttpClient httpClient = new DefaultHttpClient();
	private ITaskCaller listener;
	private String actionName;
	private List<NameValuePair> parameters;
	String data = "";
	int sizeData = 0;

	/**
	 * doInBackground fills this with the raw reply body, and the parsers read it in onPostExecute,
	 * which AsyncTask runs after the background work.
	 */
	private String content = "";
	/**
	 * Null means success; any non-null value skips every parser.
	 */
	private String error = null;

	/**
	 * With no parameters, the POST goes out without a body.
	 */
	public WebserviceRequest(ITaskCaller listener, String actionName) {
		this.listener = listener;
		this.actionName = actionName;
		this.parameters = null;
	}

	public WebserviceRequest(ITaskCaller listener, String actionName, List<NameValuePair> parameters) {
		this.listener = listener;
		this.actionName = actionName;
		this.parameters = parameters;
	}

	@Override
	protected void onPreExecute() {
		// When offline, the task is cancelled before doInBackground runs and onPostExecute is
		// never reached. That is why onTaskEnded is called here.
		if (!InternetUtils.isNetworkAvailable()) {
			Utils.showNoInternetConnectionMessage(this.getActivity());
			cancel(true);
			listener.onTaskEnded();
		} else {	
			System.out.println("Webservice call: " + actionName + " : " + parameters);
			listener.onTaskStarted();
		}
	}


	@Override
	protected Void doInBackground(String... urls) {
		try {			
			// The action name is appended directly to the first URL passed to execute.
			HttpPost httpPost = new HttpPost(urls[0] + this.actionName);
			if (parameters != null)
				httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			try {
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				content = EntityUtils.toString(entity);
				// An empty body counts as an error, so no parser sees it.
				if (content.equals("")) {
					error = "Server not responding";
				}
			} catch (Exception e) {
				// This inner catch records transport failures. The outer catch below covers
				// building the form entity.
				error = e.toString();
				System.out.println("WebserviceRequest Error: " + e);		
			}
		} catch (Exception ex){
			error = ex.getMessage();
			System.out.println("WebserviceRequest Error: " + error);
		}
		// The client is shut down whether or not the request failed.
		httpClient.getConnectionManager().shutdown();
		return null;
	}


	@Override
	protected void onPostExecute(Void unused) {
		// Called before any parser, so on success the listener sees onTaskEnded followed by
		// onTaskCompleted.
		listener.onTaskEnded();

		if(error != null){
			System.out.println("WebserviceRequest Error: " + error);
		} else {
			System.out.println("WebserviceRequest Success: " + content);
			
			// An action name that matches none of these constants gets only onTaskEnded.
			if (actionName == UserService.UPDATE_PROFILE_ACTION) {
				updateUserProfileComplete();
			} else if (actionName == UserService.UPDATE_USER_LIKES_ACTION) {
				updateUserLikeComplete();
			} else if (actionName == UserService.GET_LOCAL_USERS_ACTION) {
				setUserList();
			} else if (actionName == UserService.GET_USER_PROFILE_ACTION) {
				setUserProfile();
			} else if (actionName == UserService.GET_USER_RELATIONS_ACTION) {
				setUserRelations();
			} else if (actionName == UserService.LIKE_USER_ACTION) {
				likeUserComplete();
			} else if (actionName == UserService.REQUEST_OWNERSHIP_ACTION) {
				requestOwnershipComplete();
			} else if (actionName == UserService.SEND_MESSAGE_ACTION) {
				sendMessageComplete();
			} else if (actionName == UserService.SET_WELCOME_MESSAGE_ACTION) {
				setWelcomeMessageComplete();
			} else if (actionName == UserService.GET_FRIENDS_LOCATION_ACTION) {
				setFriendsList();
			} else if (actionName == UserService.SEND_MESSAGE_TO_OWNER) {
				sendMessageToOwnerComplete();
			} else if (actionName == UserService.SET_USER_SETTINGS || actionName == UserService.SEND_FEEDBACK_ACTION) {
				listener.onTaskCompleted(null, actionName);
			}
		}
	}

	/**
	 * Expects an object with success and id fields. Only when success is 1 is the id stored as the
	 * current user's uid and the listener notified; any other value only prints error_message.
	 */
	private void updateUserProfileComplete() {
		// Try to parse the string to a JSON object
		try {
			JSONObject jsonResponse = new JSONObject(content);
			System.out.println("UpdateUserProfile:" + jsonResponse);
			int success = jsonResponse.getInt("success");
			if (success == 1) {
				//ok, success registration on server
				UserSettings.currentUser.setUid(jsonResponse.get("id").toString());
				System.out.println("UpdateUserProfile success");
				listener.onTaskCompleted(null, actionName);
			} else {
				System.out.println("UpdateUserProfile error: " + jsonResponse.get("error_message"));
			}
		} catch (JSONException e) {
			// If an exception was thrown, print the stack trace
			System.out.println("INFO: updateUserProfileComplete error:");
			e.printStackTrace();
		}

		// When the app has closed with no main context and this runs on a thread whose Looper is
		// not the main one, that Looper is quit so its loop returns.
		if (UserSettings.mainContext == null &&
			UserSettings.appClosed && Looper.myLooper() != Looper.getMainLooper()) {
			Looper.myLooper().quit();
		}
	}

	private void updateUserLikeComplete() {		
		System.out.println("WebserviceRequest updateUserLikeComplete: " + content);
		listener.onTaskCompleted(null, actionName);
	}
	
	/**
	 * Parses a JSON array of user objects into User instances. Malformed JSON returns without
	 * calling onTaskCompleted.
	 */
	private void setFriendsList() {		
		System.out.println("WebserviceRequest getFriendsLocation: " + content);
		
		List<User> results = new ArrayList<User>();

		// Try to parse the string to a JSON
		try {
			JSONArray jsonResponse = new JSONArray(content);
			for(int i = 0; i < jsonResponse.length(); ++i) {
				JSONObject obj = jsonResponse.getJSONObject(i);
				User user = new User(obj);
				results.add(user);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		listener.onTaskCompleted(results, actionName);
	}
	
	private void setUserList() {
		List<User> results = new ArrayList<User>();

		// Try to parse the string to a JSON array
		try {
			JSONArray jsonResponse = new JSONArray(content);
			
			for(int i = 0; i < jsonResponse.length(); ++i) {
				JSONObject obj = jsonResponse.getJSONObject(i);
				User user = new User(obj);
				
				results.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		listener.onTaskCompleted(results, actionName);
	}
	
	/**
	 * Same shape as setUserList, but it builds UserObject entries instead of User.
	 */
	private void setUserProfile() {
		List<UserObject> results = new ArrayList<UserObject>();

		// Try to parse the string to a JSON array
		try {
			JSONArray jsonResponse = new JSONArray(content);
			for(int i = 0; i < jsonResponse.length(); ++i) {
				JSONObject obj = jsonResponse.getJSONObject(i);
				UserObject user = new UserObject(obj);
				results.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		listener.onTaskCompleted(results, actionName);
	}

	/**
	 * Expects an object with likes and match arrays whose entries carry a target id. The result is
	 * a two-element list: index 0 holds the liked targets and index 1 the matches. A missing key
	 * or field aborts the whole parse, and nothing is reported.
	 */
	private void setUserRelations() {
		System.out.println("WebserviceRequest setUserRelations: " + content);

		List<String> likes = new ArrayList<String>();
		List<String> match = new ArrayList<String>();

		try {
			JSONObject jsonResponse = new JSONObject(content);
						
			JSONArray jsonLikes = jsonResponse.getJSONArray("likes");
			for(int i = 0; i < jsonLikes.length(); ++i) {
				likes.add(jsonLikes.getJSONObject(i).getString("target"));
			}
			
			JSONArray jsonMatch = jsonResponse.getJSONArray("match");
			for(int i = 0; i < jsonMatch.length(); ++i) {
				match.add(jsonMatch.getJSONObject(i).getString("target"));
			}		
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		List<List<String>> relations = new ArrayList<List<String>> ();
		relations.add(likes);
		relations.add(match);
		
		listener.onTaskCompleted(relations, actionName);
	}

	/**
	 * The reply is an array of objects, and only each target id is kept.
	 */
	private void likeUserComplete() {
		System.out.println("WebserviceRequest likeUserComplete: " + content);

		List<String> results = new ArrayList<String>();

		// Try to parse the string to a JSON
		try {
			JSONArray jsonResponse = new JSONArray(content);
			for(int i = 0; i < jsonResponse.length(); ++i) {
				results.add(jsonResponse.getJSONObject(i).getString("target"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		listener.onTaskCompleted(results, actionName);
	}
	
	/**
	 * The client reads nothing from these replies. Success only means the request returned a
	 * non-empty body.
	 */
	private void requestOwnershipComplete() {
		listener.onTaskCompleted(null, actionName);
	}
	
	private void sendMessageToOwnerComplete() {
		listener.onTaskCompleted(null, actionName);
	}
	
	private void sendMessageComplete() {
		listener.onTaskCompleted(null, actionName);
	}
	
	private void setWelcomeMessageComplete() {
		listener.onTaskCompleted(null, actionName);
	}
	
	/**
	 * The listener must be an Activity for this cast; it is used only to show the offline message.
	 */
	private Activity getActivity() {
		return (Activity) listener;
	}
}
