/*
 * Pulls the signed-in user's Facebook likes and friends over the Graph API and hands the parsed
 * results to UserService. Each public fetch checks the network and the active Session, then queues
 * an asynchronous GET. Its callback parses the "data" array and passes on the listener field of
 * the shared instance. That field is overwritten on every call, so a callback reports to whichever
 * listener was set most recently, not necessarily the one passed to its own call.
 */
package co.zalravia.service;

import android.content.Context;
import android.os.Bundle;

import co.zalravia.InternetUtils;
import co.zalravia.UserSettings;
import co.zalravia.Utils;
import co.zalravia.data.User;
import co.zalravia.data.UserObject;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService {

    protected FacebookService() {

    }

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FacebookService instance = null;

    public ITaskCaller listener;
    
    public static FacebookService getInstance() {
        if (instance == null) {
            instance = new FacebookService();
        }
        
        return instance;
    }
    
    /**
     * With an active session, closes it and clears its token only if it is still open. With none,
     * creates a session, makes it active and closes it, so that any cached token is cleared.
     */
    public static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
                //clear your preferences if saved
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
            //clear your preferences if saved
        }
    }
    
    /**
     * Returns false after showing a no-connection message when offline, or false when there is no
     * open session. True only means the request was queued; the results arrive later in the
     * callback.
     */
    public Boolean getUserLikes(ITaskCaller listener) {
    	this.listener = listener;
    	if(!InternetUtils.isNetworkAvailable()){
    		Utils.showNoInternetConnectionMessage(UserService.context);
    		return false;
    	}

		System.out.println("getUserLikes: ");
		
		Session session = Session.getActiveSession();

		if(session == null || session.isClosed()){
			return false;
		}
		
	    Bundle params = new Bundle();
	    // Asks for at most 100 likes; the callback reads only this page and does not follow
	    // paging.
	    params.putString("limit", "100");
	    Request.Callback callback= new Request.Callback() {

            public void onCompleted(Response response) {
                try {
                	ArrayList<UserObject> userLikes = new ArrayList<UserObject>();
                	// On a null response or an empty graph object nothing is stored and
                	// UserService is not called, so the listener never hears back.
                	if(response != null && response.getGraphObject() != null && response.getGraphObject().getInnerJSONObject() != null){
                		JSONArray likesArr = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                		for(int i=0; i<likesArr.length();i++){
                			JSONObject item = likesArr.getJSONObject(i);
                			UserObject userLike = new UserObject();
                			// Throws JSONException when an entry lacks id, category or name; the
                			// catch below then abandons the whole list.
                			userLike.setFbid(item.getString("id"));
                			userLike.setCategory(item.getString("category"));
                			userLike.setName(item.getString("name"));
                			
                			Utils.print("FacebookService.getUserLikes like: " + item.getString("name"));
                			userLikes.add(userLike);
                		}
                		
                		// Stored before the hand-off so the likes are cached even if the update
                		// fails. The next line needs UserSettings.currentUser to be set.
                		UserSettings.currentUserLikes = userLikes;
                		
                		UserService.getInstance().updateUserLikes(UserSettings.currentUser.getUid(), userLikes, FacebookService.getInstance().listener);
                	}
                	
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };

        // Uses the active session as it stands when the request is built, not the session object
        // checked above.
        Request loginReq = new Request(Session.getActiveSession(), "/me/likes", params, HttpMethod.GET, callback);
        loginReq.executeAsync();
        return true;
    }
    
    /**
     * Same contract as getUserLikes: false when offline or without an open session, true once the
     * request is queued.
     */
    public Boolean getUserInHereFriends(ITaskCaller listener) {
    	this.listener = listener;
    	
    	if(!InternetUtils.isNetworkAvailable()){
    		Utils.showNoInternetConnectionMessage(UserService.context);
    		return false;
    	}
    	
		System.out.println("getUserInHereFriends: ");
		
		Session session = Session.getActiveSession();

		if(session == null || session.isClosed()){
			return false;
		}
		
	    Request.Callback callback= new Request.Callback() {

            public void onCompleted(Response response) {
            	System.out.println("getUserInHereFriends completed: " + response);
                try {
                	ArrayList<User> userFriends = new ArrayList<User>();
                	if(response != null && response.getGraphObject() != null && response.getGraphObject().getInnerJSONObject() != null){
                		JSONArray fbUsersArr = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                		for(int i=0; i<fbUsersArr.length();i++){
                			JSONObject item = fbUsersArr.getJSONObject(i);
                			User fbUser = new User();
                			// Only the Facebook id is filled in; UserService looks up locations
                			// from these ids.
                			fbUser.setFacebookId(item.getString("id"));
                			
                			userFriends.add(fbUser);
                		}
                		
                		UserService.getInstance().getFriendsLocation(userFriends, FacebookService.getInstance().listener);
                	}
                	
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
        
        // Sent without a limit parameter, so the page size is whatever the Graph API returns by
        // default.
        Request loginReq = new Request(Session.getActiveSession(), "/me/friends", null, HttpMethod.GET, callback);
        loginReq.executeAsync();
        return true;
    }

}
