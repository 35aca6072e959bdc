/*
 * Handles sign-in in one chain of callbacks. A tap on the button opens the Facebook session. Once
 * the session is open, the /me profile is requested asynchronously, turned into a User and stored
 * in UserSettings. The profile is then sent to the web service with this activity as the
 * ITaskCaller. When the service reports updateUserProfile.php, the home screen is started.
 */
package co.zalravia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.zalravia.data.User;
import co.zalravia.service.ITaskCaller;
import co.zalravia.service.UserService;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONObject;

/**
 * Sign-in screen: opens the Facebook session, registers the profile with the web service and then
 * starts the home screen.
 */
public class MainActivity extends Activity implements ITaskCaller {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signIn();
			}
		});
	}

	private void signIn() {
		// HomeActivity.onDestroy clears the context after a logout, so it is set again here.
		UserSettings.mainContext = getApplicationContext();
		// The closed flag is cleared here as well, so a new sign-in starts from an open app.
		UserSettings.appClosed = false;

		// The callback can run once for each session state change. Only an opened session goes on,
		// an exception is shown, and any other state does nothing.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					requestProfile(session);
				} else if (exception != null) {
					Utils.showMessage(getString(R.string.sign_in_failed), exception.getMessage(), MainActivity.this);
				}
			}
		});
	}

	private void requestProfile(Session session) {
		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,birthday");
		Request.Callback callback = new Request.Callback() {

			public void onCompleted(Response response) {
				// A missing graph object means the request gave no profile, so the whole response
				// is shown instead.
				if (response.getGraphObject() == null) {
					Utils.showMessage(getString(R.string.sign_in_failed), response.toString(), MainActivity.this);
					return;
				}
				JSONObject me = response.getGraphObject().getInnerJSONObject();
				User user = new User();
				// optString gives an empty string for a key the profile lacks, such as a birthday
				// that was not granted.
				user.setFacebookId(me.optString("id"));
				user.setFirstName(me.optString("first_name"));
				user.setLastName(me.optString("last_name"));
				user.setBirthday(me.optString("birthday"));

				// The user is stored before the service call starts; its reply comes back through
				// onTaskCompleted.
				UserSettings.setCurrentUser(user);
				UserService.getInstance().updateUserProfile(MainActivity.this);
			}
		};

		new Request(session, "/me", params, HttpMethod.GET, callback).executeAsync();
	}

	/**
	 * Sign-in shows no progress, so the start and end callbacks are empty.
	 */
	@Override
	public void onTaskStarted() {
	}

	@Override
	public void onTaskEnded() {
	}

	@Override
	public void onTaskCompleted(Object result, String actionName) {
		// Only the reply to the profile update leads on; replies to other actions are ignored.
		if (actionName == "updateUserProfile.php") {
			startActivity(new Intent(this, HomeActivity.class));
		}
	}
}
