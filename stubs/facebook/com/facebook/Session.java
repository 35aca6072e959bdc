// Stand-in for Facebook's Android SDK 3 (com.facebook.Session): Facebook's sign-in can't be reached
// here. The signed-in account is the JSON file that the system property "facebook.account" names.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Session {

    public static final String ACCOUNT_PROPERTY = "facebook.account";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    JSONObject account;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Opens the account file at once; an unreadable file fails the sign-in. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        Exception error = null;
        try {
            String path = System.getProperty(ACCOUNT_PROPERTY);
            session.account = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            session.state = SessionState.OPENED;
        } catch (Exception e) {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            error = new FacebookException("Sign-in failed: " + e);
        }
        // The allowLoginUI argument is ignored, and the callback runs before this returns; the SDK
        // may show its login screen and report the state later.
        callback.call(session, session.state, error);
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        account = null;
    }
}
