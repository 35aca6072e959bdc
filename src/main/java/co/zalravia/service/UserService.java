/*
 * Builds the form parameters for each call to the app's PHP web service and starts an asynchronous
 * WebserviceRequest, which posts to URL plus an action name and reports back through the caller's
 * ITaskCaller listener. Most methods read the signed-in user from static UserSettings state
 * instead of taking it as an argument. Wi-Fi identity comes from getCurrentWifi, which needs the
 * static context to be set first. The getLocalUsers overloads choose a location key and pass it to
 * requestLocalUsers, which either starts the async request or does a blocking SyncRequest post. A
 * false result means no request was started; true means one was started, or that the listener was
 * already answered.
 */
package co.zalravia.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import co.zalravia.UserSettings;
import co.zalravia.Utils;
import co.zalravia.data.User;
import co.zalravia.data.UserObject;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserService {
	/**
	 * Every request posts to this base address, and the system property zalravia.service.url
	 * overrides the built-in default. WebserviceRequest appends the action name directly, so the
	 * base must end with a slash.
	 */
	public static final String URL = System.getProperty("zalravia.service.url", "http://service-host.example/webservice/");
	/**
	 * onPostExecute in WebserviceRequest compares these action names by reference to choose a
	 * reply parser. A caller must therefore pass the constant itself, not an equal string built
	 * elsewhere.
	 */
	public static final String GET_USER_PROFILE_ACTION = "getUserProfile.php";
	public static final String UPDATE_PROFILE_ACTION = "updateUserProfile.php";
	public static final String GET_LOCAL_USERS_ACTION = "getLocalUsers.php";
	public static final String GET_USER_RELATIONS_ACTION = "getUserRelations.php";
	public static final String LIKE_USER_ACTION = "likeUser.php";
	public final static String GET_FRIENDS_LOCATION_ACTION = "getUsersLocation.php";
	public final static String UPDATE_USER_LIKES_ACTION = "updateUserLikes.php";
	public final static String REQUEST_OWNERSHIP_ACTION = "requestOwnership.php";
	public final static String SEND_MESSAGE_TO_OWNER = "sendMessageToOwner.php";
	public final static String SET_WELCOME_MESSAGE_ACTION = "setWelcomeMessage.php";
	public final static String SEND_MESSAGE_ACTION = "sendMessage.php";
	public final static String SEND_FEEDBACK_ACTION = "sendFeedback.php";
	public final static String SET_USER_SETTINGS = "setUserSettings.php";

	/**
	 * getInstance creates this on first use and returns the same object afterwards.
	 */
	private static UserService instance = null;

	/**
	 * This must be set before getCurrentWifi runs or the no-Wi-Fi message is shown, because both
	 * use it to reach system services and UI.
	 */
	public static Context context;

	/**
	 * getLocalUsers(listener, boolean) sets this flag, and requestLocalUsers reads it and resets
	 * it after taking the synchronous path. A sync request therefore covers one call only. The
	 * String overload of getLocalUsers leaves the flag as it is.
	 */
	boolean getLocalUserSyncCall = false;

	public String deviceId = "";
	public WifiManager wifiManager;

	private ITaskCaller getAvailableWifiListener;

	protected UserService() {
	}

	// Sigleton
	public static UserService getInstance() {
		if (instance == null) {
			instance = new UserService();
		}

		return instance; 
	}    

	/**
	 * Registers or refreshes the current user on the server. UserSettings.currentUser must be set
	 * and must have a non-empty Facebook id; otherwise the method returns false and sends nothing.
	 * When the reply reports success, WebserviceRequest stores the id the server returns as the
	 * user's uid.
	 */
	public Boolean updateUserProfile(ITaskCaller listener) {		
		User user = UserSettings.currentUser;
		System.out.println("updateUserProfile: " + user);

		if (user.getFacebookId() == null || user.getFacebookId().equals("")) {
			System.out.println("ERROR: updateUserProfile: no facebookId");
			return false;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>(6);
		params.add(new BasicNameValuePair("facebookId", user.getFacebookId()));
		// The device id is sent with a [GCM] prefix, so an id abc goes out as [GCM]abc.
		params.add(new BasicNameValuePair("deviceToken", "[GCM]" + user.getDeviceId()));
		params.add(new BasicNameValuePair("firstName", user.getFirstName()));
		params.add(new BasicNameValuePair("lastName", user.getLastName()));
		params.add(new BasicNameValuePair("birthday", user.getBirthday()));
		params.add(new BasicNameValuePair("appVersion", Utils.getApplicationVersion()));
		new WebserviceRequest(listener, UPDATE_PROFILE_ACTION, params).execute(URL);
		return true;
	}

	public Boolean updateUserLikes(String userId, ArrayList<UserObject> userLikes, ITaskCaller listener) {
		System.out.println("updateUserLikes: " + userId);
		if (userId == null || userId.equals("")) {
			System.out.println("ERROR: updateUserLikes: no userId");
			return false;
		}
		
		// Builds JSON array text by hand: each like's JSON is followed by a comma. Two likes give
		// [{..},{..}] once the trailing comma is cut, and an empty list gives [].
		String jsonArray = "[";
		for(UserObject like : userLikes) {			
			jsonArray += (like.toJSONObject()).toString() + ",";
		}
		// The cut happens only when something was appended, so an empty list keeps its opening
		// bracket instead of losing it.
		if (!userLikes.isEmpty()) {
			jsonArray = jsonArray.substring(0, jsonArray.length() - 1);
		}
		jsonArray += "]";
		System.out.println("updateUserLikes: " + jsonArray);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("likes", jsonArray));
		new WebserviceRequest(listener, UPDATE_USER_LIKES_ACTION, params).execute(URL);
		return true;
	}

	/**
	 * With a null or empty list, the listener gets onTaskCompleted at once with an empty list and
	 * no request is made. In that case onTaskStarted and onTaskEnded are never called.
	 */
	public Boolean getFriendsLocation(ArrayList<User> friends, ITaskCaller listener) {
		System.out.println("getFriendsLocation");
		if (friends == null || friends.size() == 0) {
			System.out.println("INFO: getFriendsLocation: no friends");
			listener.onTaskCompleted(new ArrayList<List<String>>(), GET_FRIENDS_LOCATION_ACTION);
			return true;
		}
		
		String jsonArray = "[";
		for(User user : friends) {			
			jsonArray += (user.toJSONObject()).toString() + ",";
		}
		// No emptiness check is needed here, because the early return guarantees at least one
		// trailing comma to remove.
		jsonArray = jsonArray.substring(0, jsonArray.length() - 1);
		jsonArray += "]";
		Utils.print("getFriendsLocation: " + jsonArray);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
		params.add(new BasicNameValuePair("users", jsonArray));
		new WebserviceRequest(listener, GET_FRIENDS_LOCATION_ACTION, params).execute(URL);
		return true;
	}

	/**
	 * Looks up users on a Wi-Fi key the caller supplies. An empty key calls onTaskEnded and
	 * returns false.
	 */
	public Boolean getLocalUsers(ITaskCaller listener, String wifi) {
		if (wifi.isEmpty()) {
			System.out.println("ERROR: getLocalUsers: no wifi. END");
			listener.onTaskEnded();
			return false;
		}
		System.out.println("getLocalUsers: on wifi:" + wifi);
		return requestLocalUsers(listener, wifi);
	}

	/**
	 * Picks the location key in this order: the owner's place when switched to it, then the
	 * connected Wi-Fi, then the literal key nearby when nearby mode is on. With none of these it
	 * shows the no-Wi-Fi message and ends the task.
	 */
	public Boolean getLocalUsers(ITaskCaller listener, boolean syncCall) {
		getLocalUserSyncCall = syncCall;	
		String wifi;
		if (UserSettings.isSwitchedToOwnersPlace) {
			wifi = UserSettings.currentUser.getOwner(); 
		} else {
			wifi = getCurrentWifi();
			if (wifi.isEmpty()) {
				if (UserSettings.isSwitchedToNearbyUsers) {
					// Wi-Fi is disabled or not connected, we're looking for general nearby users
					wifi = "nearby";
				} else {
					Utils.showNoWifiConnectionMessage(context);
					System.out.println("NO WIFI found");
					listener.onTaskEnded();
					return false;
				}
			}
		}
		
		Utils.print("UserService.getLocalUsers find wifi:" + wifi);
		return requestLocalUsers(listener, wifi);
	}

	/**
	 * Returns false without telling the listener when the key is empty or no Facebook id is
	 * stored. The listener then gets neither onTaskStarted nor onTaskEnded.
	 */
	private Boolean requestLocalUsers(ITaskCaller listener, String wifi) {
		if (wifi == null ||
			wifi.isEmpty()) {
			return false;
		}
		System.out.println("requestLocalUsers: on wifi: [" + wifi + "]");
		String facebookId = UserSettings.getFacebookId();
		if (facebookId == "") {
			System.out.println("ERROR: getLocalUsers: no facebookId");
			return false;
		}
		
		// Coordinates are sent as latitude*longitude, for example 51.5*-0.12, and only while the
		// app is running; otherwise the field is sent empty.
		String coordinates = "";
		if (UserSettings.isAppRunning()) {
			LocationService location = LocationService.getInstance();
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			coordinates = latitude + "*" + longitude;
		}
		Utils.print("UserService.requestLocalUsers: location: " + coordinates);

		// The async path also sends range and, in nearby mode, a nearby flag. The synchronous path
		// sends only four fields and never calls the listener.
		if (!getLocalUserSyncCall) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(6);
			params.add(new BasicNameValuePair("facebookId", facebookId));
	        params.add(new BasicNameValuePair("wifi", wifi));
	        params.add(new BasicNameValuePair("appState", UserSettings.appState));
	        params.add(new BasicNameValuePair("gpsCoordinates", coordinates));
			params.add(new BasicNameValuePair("range", Integer.toString(UserSettings.nearbyDistance)));
			if (UserSettings.isSwitchedToNearbyUsers) {
				params.add(new BasicNameValuePair("nearby", "1"));
			}
			new WebserviceRequest(listener, GET_LOCAL_USERS_ACTION, params).execute(URL);
		} else {
			// The flag is cleared before posting, so the next call defaults back to the async
			// path.
			getLocalUserSyncCall = false;
			RequestParams params = new RequestParams();
			params.put("facebookId", facebookId);
	        params.put("wifi", wifi);
	        params.put("appState", UserSettings.appState);
	        params.put("gpsCoordinates", coordinates);
			SyncRequest.syncPost(GET_LOCAL_USERS_ACTION, params);
		}
		return true;
	}

	public Boolean getUserProfile(String userId, ITaskCaller listener) {			
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("userId", userId));
		new WebserviceRequest(listener, GET_USER_PROFILE_ACTION, params).execute(URL);

		return true;
	}

	/**
	 * Needs a current user and a connected Wi-Fi, otherwise returns false. The reply arrives as a
	 * two-element list of liked ids and matched ids.
	 */
	public Boolean getUserRelations(ITaskCaller listener) {
		if (UserSettings.currentUser == null) {
			Utils.print("UserService.getUserRelations: NULL CURRENT USER!!!!");
			return false;
		}		
		
		if (getCurrentWifi().equals("")) {
			System.out.println("ERROR: getUserRelations: no wifi");
			return false;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("source", UserSettings.currentUser.getUid()));
		new WebserviceRequest(listener, GET_USER_RELATIONS_ACTION, params).execute(URL);

		return true;
	}

	public Boolean likeUser(String profileTarget, ITaskCaller listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("source", UserSettings.getCurrentUserId()));
		params.add(new BasicNameValuePair("target", profileTarget));
		// In nearby mode the like is sent with external set to 1.
		if (UserSettings.isSwitchedToNearbyUsers) {
			params.add(new BasicNameValuePair("external", "1"));
		}
		new WebserviceRequest(listener, LIKE_USER_ACTION, params).execute(URL);

		return true;
	}
	
	/**
	 * Claims the connected network as a place of the given type. The wifi value is not checked
	 * here, so it goes out empty when nothing is connected.
	 */
	public boolean requestOwnership(ITaskCaller listener, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
        params.add(new BasicNameValuePair("wifi", getCurrentWifi()));
        params.add(new BasicNameValuePair("placeType", Integer.toString(type)));
		new WebserviceRequest(listener, REQUEST_OWNERSHIP_ACTION, params).execute(URL);

		return true;
	}
	
	/**
	 * callWaitress and placeOrder differ only in the messageType they pass to sendToPlaceOwner.
	 */
	public boolean callWaitress(ITaskCaller listener, String table, String message) {
		return sendToPlaceOwner(listener, "callWaitress", table, message);
	}

	public boolean placeOrder(ITaskCaller listener, String table, String message) {
		return sendToPlaceOwner(listener, "placeOrder", table, message);
	}

	/**
	 * UserSettings.currentOwner must be set, because its uid fills ownerId.
	 */
	public boolean sendToPlaceOwner(ITaskCaller listener, String type, String table, String message) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
        params.add(new BasicNameValuePair("ownerId", UserSettings.currentOwner.getUid()));
		params.add(new BasicNameValuePair("messageType", type));
		params.add(new BasicNameValuePair("tableInfo", table));
        params.add(new BasicNameValuePair("orderNotes", message));
		new WebserviceRequest(listener, SEND_MESSAGE_TO_OWNER, params).execute(URL);

		return true;
	}

	public boolean setWelcomeMessage(String message, ITaskCaller listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
        params.add(new BasicNameValuePair("message", message));
		new WebserviceRequest(listener, SET_WELCOME_MESSAGE_ACTION, params).execute(URL);

		return true;
	}

	public boolean sendCustomMessage(String message, ITaskCaller listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
        params.add(new BasicNameValuePair("message", message));
		new WebserviceRequest(listener, SEND_MESSAGE_ACTION, params).execute(URL);

		return true;
	}
	
	/**
	 * The impression score is sent as decimal text, so 4 becomes "4".
	 */
	public boolean sendFeedback(ITaskCaller listener, String comments, int impression) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
		params.add(new BasicNameValuePair("comments", comments));
		params.add(new BasicNameValuePair("impression", Integer.toString(impression)));
		new WebserviceRequest(listener, SEND_FEEDBACK_ACTION, params).execute(URL);
		
		return true;
	}
	
	public boolean setUserSettings(ITaskCaller listener, Boolean notifications, Boolean location) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("userId", UserSettings.getCurrentUserId()));
		params.add(new BasicNameValuePair("notificationsEnabled", Boolean.toString(notifications)));
		params.add(new BasicNameValuePair("locationEnabled", Boolean.toString(location)));
		new WebserviceRequest(listener, SET_USER_SETTINGS, params).execute(URL);
		
		return true;
	}
	
    /**
     * Returns ssid*bssid*mac once the supplicant state is COMPLETED; otherwise it returns an empty
     * string, which callers treat as not connected. As a side effect it stores the manager in the
     * wifiManager field.
     */
    public String getCurrentWifi() {
    	wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    	if (wifiInfo == null || 
    		wifiInfo.getSupplicantState().name() != "COMPLETED") {
    		
    		return "";
    	}
    	
		String wifiName = wifiInfo.getSSID();
		String mac = wifiInfo.getBSSID();
		String deviceMac = wifiInfo.getMacAddress();
		
		System.out.println("getCurrentWifi: " + wifiName +"*"+ mac +"*"+ deviceMac);
		return wifiName +"*"+ mac +"*"+ deviceMac;
    }
}
