/*
 * Holds process-wide static state for the signed-in user and the app, plus a small
 * SharedPreferences store. While currentUser is set, its own fields answer the Facebook id,
 * notification and location questions. Otherwise the values last written to preferences are read,
 * and fixed defaults are returned when no application context exists. The store methods copy flags
 * from currentUser, so they need it set first.
 */
package co.zalravia;

import android.content.Context;
import android.content.SharedPreferences;

import co.zalravia.data.User;
import co.zalravia.data.UserObject;

import java.util.ArrayList;

public class UserSettings {

    public static final String PROPERTY_USER_ID = "userId";
    public static final String PROPERTY_FACEBOOK_ID = "facebookId";
    public static final String PROPERTY_NOTIFICATIONS_ENABLED = "notificationsEnabled";
    public static final String PROPERTY_LOCATION_ENABLED = "locationEnabled";
    public static final String PROPERTY_FEEDBACK_SENT = "feedbackSent";

    public static final String NEARBY_WIFI = "getaroundme";
   
    public static final String SHARED_PREF_APP_ID = "InHeRe-PREF";
    public static final String PREFS_NAME = "INHERE";

    public static final String FIRST_TIME = "first_time";

    public static Context mainContext;
    /**
     * Other screens read this directly, for example hasMatchWith in ResultsAdapter, so it must be
     * set before those lists draw.
     */
    public static HomeActivity homeActivity;

	public static boolean isSwitchedToNearbyUsers = false;
    public static boolean isSwitchedToOwnersPlace = false;

    public static User currentUser;

    public static User currentOwner;

    public static ArrayList<User> currentUsers = new ArrayList<User>();

    public static ArrayList<UserObject> currentUserLikes = new ArrayList<UserObject>();

    public static int nearbyDistance = 3000;

	public static String appState = "BACKGROUND";

	public static Boolean appClosed = true;

    public static Boolean mustScanForWifi = false;
    
    public static void setCurrentUser(User user) {
        currentUser = user;
        // Setting a user clears the owner-place switch and then persists the user and Facebook
        // ids.
        isSwitchedToOwnersPlace = false;
        storeUserInfo();
    }

    public static String getCurrentUserId(){
        return currentUser == null ? "" : currentUser.getUid();
    }

    public static String getFacebookId() {
        // With no current user, the id comes from preferences, where setCurrentUser last stored
        // it.
        return currentUser == null ? getStoredFacebookId() : currentUser.getFacebookId();
    }

    public static boolean getUserNotificationEnabled() {
        return currentUser == null ? getStoredNotificationEnabled() : currentUser.getNotificationsEnabled();
    }

    public static boolean getUserLocationEnabled() {
        return currentUser == null ? getStoredLocationEnabled() : currentUser.getLocationEnabled();
    }

    public static void storeFeedbackSent() {
        if (Utils.getApplicationContext() != null) {
            SharedPreferences prefs = getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PROPERTY_FEEDBACK_SENT, true);
            // commit writes synchronously; its boolean result is not checked here.
            editor.commit();
        }
    }

    public static Boolean feedbackSent(){
    	// Reports false both when nothing was stored and when no application context exists.
    	return  (Utils.getApplicationContext() == null) ? false : getAppPreferences().getBoolean(PROPERTY_FEEDBACK_SENT, false);
    }

    /**
     * Expects a non-null currentUser; setCurrentUser, its caller here, runs it right after
     * assigning one.
     */
    private static void storeUserInfo() {
        if (Utils.getApplicationContext() != null) {
            SharedPreferences prefs = getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_FACEBOOK_ID, currentUser.getFacebookId());
            editor.putString(PROPERTY_USER_ID, currentUser.getUid());
            editor.commit();
        }
    }

    private static String getStoredFacebookId() {
        if (Utils.getApplicationContext() == null) {
            // "unknown" means there is no context to read from, while "" below means preferences
            // were readable but held no id.
            return "unknown";
        }
        SharedPreferences prefs = getAppPreferences();
        String registrationId = prefs.getString(PROPERTY_FACEBOOK_ID, "");
        if (registrationId.isEmpty()) {
            System.out.println("FacebookId not found.");
            return "";
        }
        return registrationId;
    }

    private static boolean getStoredNotificationEnabled() {
        if (Utils.getApplicationContext() == null) {
            // Without a context, notifications count as enabled, matching the stored default of
            // true.
            return true;
        }
        SharedPreferences prefs = getAppPreferences();
        return prefs.getBoolean(PROPERTY_NOTIFICATIONS_ENABLED, true);
    }

    public static void storeUserNotificationEnabled() {
        if (Utils.getApplicationContext() != null) {
            SharedPreferences prefs = getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // Copies the flag from currentUser, so update that object before calling this.
            editor.putBoolean(PROPERTY_NOTIFICATIONS_ENABLED, currentUser.getNotificationsEnabled());
            editor.commit();
        }
    }

    private static boolean getStoredLocationEnabled() {
        if (Utils.getApplicationContext() == null) {
            // Location likewise counts as enabled both without a context and when it was never
            // stored.
            return true;
        }
        SharedPreferences prefs = getAppPreferences();
        return prefs.getBoolean(PROPERTY_LOCATION_ENABLED, true);
    }

    public static void storeUserLocationEnabled() {
        if (Utils.getApplicationContext() != null) {
            SharedPreferences prefs = getAppPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PROPERTY_LOCATION_ENABLED, currentUser.getLocationEnabled());
            editor.commit();
        }
    }

    public static SharedPreferences getAppPreferences(){
        // Needs a non-null application context; each caller in this class checks for one first.
        return Utils.getApplicationContext().getSharedPreferences(SHARED_PREF_APP_ID, Context.MODE_PRIVATE);
    }

    public static boolean isAppRunning(){
        // True only while appState holds "RUNNING"; it starts as "BACKGROUND".
        return (appState == "RUNNING");
    }
}
