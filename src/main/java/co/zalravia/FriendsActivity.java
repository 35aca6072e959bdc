/*
 * Lists friends through the ITaskCaller callbacks. onCreate inflates the screen and asks
 * FacebookService for the friends, passing this activity as the caller. The service then reports
 * back: the progress bar shows on start and hides on end. A result tagged getUsersLocation.php
 * becomes the list's adapter.
 */
package co.zalravia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import co.zalravia.data.User;
import co.zalravia.service.FacebookService;
import co.zalravia.service.ITaskCaller;

import java.util.ArrayList;

/**
 * Lists the user's Facebook friends that use the app, with their last known place.
 */
public class FriendsActivity extends Activity implements ITaskCaller {

	private ListView friendsList;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);

		friendsList = (ListView) findViewById(R.id.listview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The views must be looked up before this call, because the callbacks it triggers use
		// progressBar and friendsList.
		FacebookService.getInstance().getUserInHereFriends(this);
	}

	@Override
	public void onTaskStarted() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTaskEnded() {
		progressBar.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onTaskCompleted(Object result, String actionName) {
		if (actionName == "getUsersLocation.php") {
			ResultsAdapter adapter = new ResultsAdapter(this, (ArrayList<User>) result);
			// The flag is set before the adapter is attached, so the first rows already show
			// locations.
			adapter.showLocation = true;
			friendsList.setAdapter(adapter);
		}
	}
}
