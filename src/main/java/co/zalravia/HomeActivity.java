/*
 * Shows the list of users returned by the user service for the current place, a nearby area or the
 * owner's place, and keeps that list fresh through a repeating handler timer, incoming broadcast
 * messages, taps on the action bar, the distance slider and lifecycle callbacks. Each reload goes
 * through getLocalUsers to UserService with this activity as the ITaskCaller, so onTaskStarted and
 * onTaskEnded count in-flight requests to drive the progress bar, and onTaskCompleted dispatches
 * each result by its action name to update users, relations, likes and the options menu. The view
 * mode lives in two static UserSettings flags that menu items set and that back press and
 * onDestroy reset. onCreate publishes this activity and the application context through static
 * fields before any service call is made.
 */
package co.zalravia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravia.data.User;
import co.zalravia.service.FacebookService;
import co.zalravia.service.ITaskCaller;
import co.zalravia.service.LocationService;
import co.zalravia.service.UserService;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends ActionBarActivity
	implements ITaskCaller, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "HomeActivity-inhere";

	private ListView userList;
    private ProgressBar progressBar;
    private TextView noResultsText;
    private Button inviteFriendsButton;

    /**
     * Delay in milliseconds between automatic reloads: 120000 ms is two minutes. The same delay
     * also applies before the first run after startRefreshTimer.
     */
    private static long refreshTimeInterval = 120000;

    /**
     * Reposts itself after each run, so reloads repeat every interval until stopRefreshTimer
     * removes the pending post from the handler.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
        	doOnRefreshTimerComplete();
            refreshHandler.postDelayed(this, refreshTimeInterval);
        }
    };

    /**
     * Reloads the list for every DISPLAY_MESSAGE broadcast. The extras arrive as strings and only
     * the exact value "true" counts, so a missing extra means false. For example silent "false"
     * with important "true" shows the dialog and reloads, while silent "true" only reloads.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String silentStr = intent.getStringExtra("silent");
            String importantStr = intent.getStringExtra("important");

            boolean silent = false;
            if (silentStr != null && silentStr.equals("true")) {
                silent = true;
            }

            boolean important = false;
            if (importantStr != null && importantStr.equals("true")) {
                important = true;
            }

            if (!silent && important) {
                Utils.showMessage("New message", message, HomeActivity.this);
            }

            getLocalUsers();
        }
    };

    /**
     * Match ids from the last relations result. checkForNewMatch compares incoming ids against
     * this list, so it must be replaced only after that check.
     */
    public List<String> currentMatch = new ArrayList<String>();
    /**
     * Set when a user's details are opened so that coming back does not reload the list. onResume
     * consumes it once.
     */
    public boolean stopReloadOnResume = false;

    private Menu currentMenu;
    private TextView titleTextView;
    private LinearLayout nearbyAreaSliderCnt;
    private SeekBar nearbyAreaSlider;

    /**
     * Number of requests started but not yet ended. The progress bar hides only when this falls
     * back to zero.
     */
    private int serviceRequests = 0;
    private Handler refreshHandler = new Handler();
    /**
     * Last user list from getLocalUsers, also shared as UserSettings.currentUsers. Name lookups
     * for match messages and the nearby title count read it.
     */
    private ArrayList<User> currentUsers = new ArrayList<User>();
	private List<String> currentLikes = new ArrayList<String>();

    /**
     * Set when nearby mode had to wait for the location settings screen. onResume then retries
     * showNearbyUsers once.
     */
    boolean pendingNearbyMode = false;
    /**
     * Counts reloads made while the app state is RUNNING. The fourth one may trigger the feedback
     * prompt.
     */
    int getLocalUserTotalRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These static fields let UserService and other classes reach this activity and the
        // application context, so they are set before anything else runs.
        UserService.context = this;
    	UserSettings.mainContext = getApplicationContext();
        UserSettings.appClosed = false;
        UserSettings.homeActivity = this;

    	super.onCreate(savedInstanceState);

        // Only senders holding the named permission can deliver to this receiver. onDestroy
        // unregisters it to pair with this call.
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("co.zalravia.DISPLAY_MESSAGE"), "co.zalravia.permission.DISPLAY_MESSAGE", null);

		setContentView(R.layout.activity_home);

        ActionBar actionBar = getSupportActionBar();
        // The second argument is the mask, so within it only the custom view is shown and the
        // title and home icon are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.actionbar_custom, null);
        titleTextView = (TextView) v.findViewById(R.id.titleTxt);
        titleTextView.setText(this.getTitle());
        // The whole custom title view is tappable. A tap goes to onClick, which reloads unless a
        // load is showing progress.
        v.setClickable(true);
        v.setOnClickListener(this);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        userList = (ListView) findViewById(R.id.listview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noResultsText = (TextView) findViewById(R.id.noResultsText);
        inviteFriendsButton = (Button) findViewById(R.id.inviteFriends);
        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showInviteFriends();
            }
        });

		userList.setOnItemClickListener(this);

        nearbyAreaSliderCnt = (LinearLayout) findViewById(R.id.nearbyAreaSliderCnt);
        nearbyAreaSlider = (SeekBar) findViewById(R.id.nearbyAreaSlider);
        // The slider works in kilometres while nearbyDistance holds metres, so 5000 m puts the
        // slider at 5.
        nearbyAreaSlider.setProgress(UserSettings.nearbyDistance / 1000);
        nearbyAreaSlider.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                // Starts from the progress just set above and then tracks the latest value while
                // the user drags.
                int progressValue = nearbyAreaSlider.getProgress();

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The distance is applied only when the drag ends, so each gesture causes one
                    // reload. A slider at 0 clamps to 1, giving 1000 m.
                    progressValue = Math.max(progressValue, 1); // minimum 1 km
                    UserSettings.nearbyDistance = progressValue * 1000;
                    showNearByToastMessage();
                    getLocalUsers();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressValue = progress;
                }
            }
        );

       // Clearing the private sHasPermanentMenuKey flag makes ViewConfiguration report no hardware
       // menu key, so the action bar shows its overflow button. If reflection fails, the default
       // behaviour stays.
       try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

		// Runs after the views exist, because the timer it starts reloads into them.
		initActivity();
	}

    @Override
	public void onClick(View v) {
        // A tap while the progress bar is visible does nothing, so taps do not stack more requests
        // on a load in progress.
        if (progressBar.getVisibility() == View.GONE) {
            getLocalUsers();
        }
	}
	
	public void initActivity() {
		// Asks FacebookService for the user's likes with this activity as the caller, then
		// schedules the periodic refresh.
		FacebookService.getInstance().getUserLikes(this);
		startRefreshTimer();
	}
	
	private void startRefreshTimer() {
        // Removing any pending post first keeps repeated calls from onCreate, onRestart and
        // onResume from queuing a second copy of the runnable, which would double the refresh
        // rate.
        stopRefreshTimer();
		refreshHandler.postDelayed(updateTimerThread, refreshTimeInterval);
	}

    private void stopRefreshTimer() {
        refreshHandler.removeCallbacks(updateTimerThread);
    }

	public void getLocalUsers() {
        System.out.println("getLocalUsers: " + this);

        // Without a network the user only sees a message and no request is made.
        if (!InternetUtils.isNetworkAvailable()) {
            Utils.showNoWifiConnectionMessage(this);
        } else {
            // Users are requested whenever online. The relations request and the feedback counter
            // only run while the app state is RUNNING.
            UserService.getInstance().getLocalUsers(this, false);
            if (UserSettings.appState.equals("RUNNING")) {
                UserService.getInstance().getUserRelations(this);

                // ask for feedback on the fourth request
                this.getLocalUserTotalRequests++;
                // The check is for exactly 4, so the prompt can appear at most once per activity
                // instance. Loads 1 to 3 do nothing, load 4 prompts if feedback was not sent yet,
                // and load 5 and later do nothing.
                if (
                    this.getLocalUserTotalRequests == 4 &&
                    !UserSettings.feedbackSent()
                ) {
                    Utils.sendFeedback(this);
                }
            }
        }
	}
	
	/**
	 * The order matters: likes are replaced, new matches are checked against the old currentMatch,
	 * then currentMatch is replaced, and the rows are redrawn so relation markers update.
	 */
	private void updateCurrentRelations(List<String> newLikes, List<String> newMatch) {
		this.currentLikes = newLikes;
		checkForNewMatch(newMatch);
		this.currentMatch = newMatch;
		userList.invalidateViews();
	}

	/**
	 * Builds one line for each match id that was not in the previous list. Ids whose display name
	 * is empty are skipped, which happens when the id is not in currentUsers.
	 */
	private void checkForNewMatch(List<String> match) {
		String matchMessage = "";
		Boolean hasNewMatch = false;
		for (String userId : match) {
			if (!this.currentMatch.contains(userId)) {
				String userDisplayName = getUserDisplayName(userId);
				if (userDisplayName != "") {
					matchMessage += userDisplayName + " also likes you!\n";
					hasNewMatch = true;
				}
			}
		}
		if (hasNewMatch) {
			// Drops the trailing newline. For example "A also likes you!\nB also likes you!\n"
			// loses only its final "\n".
			matchMessage = matchMessage.substring(0, matchMessage.length()-1);
            Utils.showMessage("You have a new MATCH!", matchMessage, this);
		}
	}
	
	/**
	 * Linear search of currentUsers by uid. Returns the first hit's name, or an empty string when
	 * no user has that id.
	 */
	private String getUserDisplayName(String userId) {
		String displayName = "";
		for (User user : currentUsers) {
			if (user.getUid().equals(userId)) {
				displayName = user.getDisplayName();
				return displayName;
			}
		}
		return displayName;
	}
	
	/**
	 * Updates likes locally so getRelationWith reports LIKE right away, until the next relations
	 * result replaces the whole list. Duplicates are not filtered.
	 */
	public void addToLikes(String uid) {
		this.currentLikes.add(uid);
	}
	
	public Boolean hasMatchWith(String uid) {
		return this.currentMatch.contains(uid);
	}
	
	@Override
	public void onTaskStarted() {
        // The count rises even when the app is not RUNNING, but the progress bar and the hiding of
        // the other views only happen while it is.
        this.serviceRequests++;
        if (UserSettings.appState.equals("RUNNING")) {
            this.noResultsText.setVisibility(View.GONE);
            this.inviteFriendsButton.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onTaskEnded() {
        // Clamped at zero so an extra end call cannot push the count negative and keep the bar
        // visible later.
        this.serviceRequests = Math.max(0, this.serviceRequests - 1);
        if (this.serviceRequests == 0) {
            this.hideProgressBar();
        }
	}

    private void hideProgressBar() {
        if (UserSettings.appState.equals("RUNNING")) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

	@Override
	public void onTaskCompleted(Object result, String actionName) {
        // Results that arrive while the app is not RUNNING are dropped entirely.
        if (UserSettings.appState.equals("RUNNING")) {
            if (actionName == "getLocalUsers.php") {
                // The list is stored on this activity and on UserSettings before the UserUtils
                // calls below run.
                this.currentUsers = (ArrayList<User>) result;
                UserSettings.currentUsers = this.currentUsers;

                UserUtils.setOwnerOfThisPlace();

                User currentUser = UserUtils.getCurrentUser(this.currentUsers);
                // Profile sync runs only when a user is logged in and that user appears in the
                // returned list. The helpers below rely on this check.
                if (UserSettings.currentUser != null && currentUser != null) {
                    this.updateCurrentUserSettings(); // set notifications status and location status
                    this.updateCurrentUserOwnership();
                    this.updateCurrentUserLikes();
                    UserUtils.setCommon(this.currentUsers);
                }

                this.refreshUsersList();
            }
            else if (actionName == "getUserRelations.php") {
                // The relations result holds likes at index 0 and matches at index 1.
                List<List<String>> relations = (ArrayList<List<String>>) result;
                List<String> likes = relations.get(0);
                List<String> match = relations.get(1);
                this.updateCurrentRelations(likes, match);
            }
            else if (actionName == "updateUserLikes.php") {
                // Stored likes are applied only once, when the logged-in user's likes are still
                // empty and a user list has already loaded. Otherwise the next getLocalUsers
                // result picks them up.
                if (
                    UserSettings.currentUser.getLikes().size() == 0 && // likes not set yet
                    this.currentUsers.size() > 0
                ) {
                    UserSettings.currentUser.setLikes(UserSettings.currentUserLikes);
                    this.updateCurrentUserLikes();
                    UserUtils.setCommon(this.currentUsers);
                    this.refreshUsersList();
                }
            }
            else if (actionName == "requestOwnership.php") {
                Utils.showInfo(getResources().getString(R.string.ownership_request_sent));
            }
            else if (actionName == "sendMessage.php") {
                Utils.showInfo(getResources().getString(R.string.custom_message_sent));
            }
            else if (actionName == "setWelcomeMessage.php") {
                Utils.showInfo(getResources().getString(R.string.welcome_message_saved));
            }
            else if (actionName == "sendMessageToOwner.php") {
                Utils.showInfo(getResources().getString(R.string.message_sent));
            }
            else if (actionName == "sendFeedback.php") {
                Utils.showInfo(getResources().getString(R.string.feedback_sent));
            }
            else if (actionName == "setUserSettings.php") {
                // Rebuilds the menu so the notification and location titles reflect the toggles
                // just saved.
                this.setOptionsMenu(currentMenu);
                Utils.showInfo(getResources().getString(R.string.settings_saved));
            }
        }
	}

    /**
     * Copies the owner fields from the server's copy of the logged-in user into
     * UserSettings.currentUser, then rebuilds the menu whose items depend on them.
     */
    private void updateCurrentUserOwnership() {
        if (this.currentUsers.size() > 0) {
            User currentUser = UserUtils.getCurrentUser(this.currentUsers);
            UserSettings.currentUser.setOwner(currentUser.getOwner());
            UserSettings.currentUser.setIsOwner(currentUser.getIsOwner());
            this.setOptionsMenu(currentMenu);
        }
    }

    /**
     * Writes the stored likes onto the logged-in user's entry in the list, so UserUtils.setCommon
     * sees them.
     */
    private void updateCurrentUserLikes() {
        if (this.currentUsers.size() > 0) {
            User currentUser = UserUtils.getCurrentUser(this.currentUsers);
            currentUser.setLikes(UserSettings.currentUserLikes);
        }
    }

	/**
	 * Copies both toggles from the server's copy of the logged-in user and persists them. The
	 * caller runs this only after finding that user in the list.
	 */
	private void updateCurrentUserSettings() {
		User currentUser = UserUtils.getCurrentUser(this.currentUsers);
        UserSettings.currentUser.setNotificationsEnabled(currentUser.getNotificationsEnabled());
        UserSettings.currentUser.setLocationEnabled(currentUser.getLocationEnabled());

        UserSettings.storeUserNotificationEnabled();
        UserSettings.storeUserLocationEnabled();
	}
	
	/**
	 * Rebuilds the adapter on each new list but keeps the scroll position: it saves the first
	 * visible index and its pixel offset, then restores both after setAdapter.
	 */
	private void refreshUsersList() {
        int index = this.userList.getFirstVisiblePosition();
        View v = this.userList.getChildAt(0);
        // This is the offset of the first visible row below the list's top padding. A row scrolled
        // partly out of view gives a negative value, for example top 2 with padding 10 gives -8.
        int top = (v == null) ? 0 : (v.getTop() - this.userList.getPaddingTop());

        ResultsAdapter adapter = new ResultsAdapter(this, this.currentUsers);
        adapter.showLocation = UserSettings.isSwitchedToNearbyUsers;

        this.userList.setAdapter(adapter);
        this.userList.setSelectionFromTop(index, top);

		// Fewer than 2 entries shows the no-results text, so a list holding a single entry still
		// counts as empty.
		if (this.currentUsers != null && this.currentUsers.size() >= 2) { // at least 2
			this.noResultsText.setVisibility(View.GONE);
		} else {
			this.noResultsText.setVisibility(View.VISIBLE);
		}
        // The invite button is shown while the list has fewer than 4 entries.
        if (this.currentUsers != null && this.currentUsers.size() >= 4) { // at least 4
            this.inviteFriendsButton.setVisibility(View.GONE);
        } else {
            this.inviteFriendsButton.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Passes the relation to the user as a string with the user object, and sets
		// stopReloadOnResume so coming back from details keeps the list as it is.
		User user = (User) parent.getItemAtPosition(position);
        Intent intent = new Intent(v.getContext(), UserDetailsActivity.class);
        intent.putExtra("relation", getRelationWith(user.getUid()));
        intent.putExtra("co.zalravia.data.User", user);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        this.stopReloadOnResume = true;
	}

	private String getRelationWith(String userId) {
		// Precedence is SELF, then MATCH, then LIKE, then NONE. An id that is in both the likes
		// and the matches gives MATCH.
		return userId.equals(UserSettings.getCurrentUserId()) ? "SELF" :
			this.currentMatch.contains(userId) ? "MATCH" :
			this.currentLikes.contains(userId) ? "LIKE" :"NONE";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so later results can call setOptionsMenu again without waiting for the
        // system.
        this.currentMenu = menu;
		getMenuInflater().inflate(R.menu.home, this.currentMenu);
		this.setOptionsMenu(this.currentMenu);
		return true;
	}

	/**
	 * Sets visibility and titles of the menu items from the login state, ownership and the two
	 * mode flags, and also updates the custom title text and the slider row. Returns the result of
	 * super.onPrepareOptionsMenu.
	 */
	public boolean setOptionsMenu(Menu menu) {
        MenuItem makeMeOwner = menu.findItem(R.id.makeMeOwner);
        MenuItem switchToMyPlace = menu.findItem(R.id.switchToMyPlace);
        MenuItem switchToThisPlace = menu.findItem(R.id.switchToThisPlace);
        MenuItem customMessage = menu.findItem(R.id.customMessage);
        MenuItem welcomeMessage = menu.findItem(R.id.welcomeMessage);
        MenuItem placeOrder = menu.findItem(R.id.placeOrder);
        MenuItem nearbyPeople = menu.findItem(R.id.nearbyPeople);
        MenuItem notificationsStatus = menu.findItem(R.id.notificationsStatus);
        MenuItem locationStatus = menu.findItem(R.id.locationStatus);

        // No user logged in: only the ownership request stays visible among the place items, and
        // titles and the slider are left as they are.
        if (UserSettings.currentUser == null) { // logged out
            makeMeOwner.setVisible(true);
            customMessage.setVisible(false);
            welcomeMessage.setVisible(false);
            switchToMyPlace.setVisible(false);
            switchToThisPlace.setVisible(false);
            placeOrder.setVisible(false);
        } else {
            if (UserSettings.currentUser.getIsOwner()) {
                makeMeOwner.setVisible(false);
                customMessage.setVisible(true);
                welcomeMessage.setVisible(true);
                switchToMyPlace.setVisible(false);

                // An owner viewing their own place gets the item to switch back to this place.
                if (UserSettings.isSwitchedToOwnersPlace) {
                    switchToThisPlace.setVisible(true);
                } else {
                    switchToThisPlace.setVisible(false);
                }
            }
            else if (UserSettings.currentUser.isOwnerOfOtherPlace()) {
                makeMeOwner.setVisible(false);
                customMessage.setVisible(false);
                welcomeMessage.setVisible(false);
                switchToMyPlace.setVisible(true);
                switchToThisPlace.setVisible(false);
            } else { // normal user
                makeMeOwner.setVisible(true);
                customMessage.setVisible(false);
                welcomeMessage.setVisible(false);
                switchToMyPlace.setVisible(false);
                switchToThisPlace.setVisible(false);
            }

            // The owner's place title takes priority over nearby. The nearby title shows size
            // minus one, so 6 entries gives "(5)".
            if (UserSettings.isSwitchedToOwnersPlace) {
                titleTextView.setText(R.string.title_activity_home_owner);
            } else if (UserSettings.isSwitchedToNearbyUsers) {
                switchToThisPlace.setVisible(true);
                titleTextView.setText(
                    this.getString(R.string.title_activity_nearby) +
                    " (" + (this.currentUsers.size() - 1) + ")"
                );
            } else {
                titleTextView.setText(R.string.title_activity_home);
            }
            // The distance slider row is visible only in nearby mode, and the nearby menu item is
            // hidden there.
            if (UserSettings.isSwitchedToNearbyUsers) {
                nearbyPeople.setVisible(false);
                nearbyAreaSliderCnt.setVisibility(View.VISIBLE);
            } else {
                nearbyPeople.setVisible(true);
                nearbyAreaSliderCnt.setVisibility(View.GONE);
            }

            placeOrder.setVisible(UserUtils.canOrder());

            // The title names the action a tap would perform: when notifications are off, the item
            // reads as turning them on. The same rule applies to location.
            if (!UserSettings.currentUser.getNotificationsEnabled()) {
                notificationsStatus.setTitle(R.string.notificationsEnabledOn);
            } else {
                notificationsStatus.setTitle(R.string.notificationsEnabledOff);
            }
            if (!UserSettings.currentUser.getLocationEnabled()) {
                locationStatus.setTitle(R.string.locationEnabledOn);
            } else {
                locationStatus.setTitle(R.string.locationEnabledOff);
            }
        }
				
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled id returns true to consume the tap. Unknown ids fall through to super.
		int id = item.getItemId();

		if (id == R.id.logout) {
			logout();
			return true;
		} else if (id == R.id.refresh) {
			getLocalUsers();
			return true;
		} else if (id == R.id.makeMeOwner) {
            requestOwnerRights();
			return true;
		} else if (id == R.id.switchToMyPlace) {
            switchToMyPlace();
			return true;
		} else if (id == R.id.switchToThisPlace) {
            switchToThisPlace();
			return true;
		} else if (id == R.id.customMessage) {
            sendCustomMessage();
            return true;
        } else if (id == R.id.welcomeMessage) {
            setWelcomeMessage();
            return true;
        } else if (id == R.id.friendsLocation) {
            showFriendsLocation();
			return true;
		} else if (id == R.id.nearbyPeople) {
            showNearbyUsers();
			return true;
		} else if (id == R.id.placeOrder) {
            placeOrder();
            return true;
        } else if (id == R.id.feedback) {
            Utils.sendFeedback(this);
            return true;
        } else if (id == R.id.notificationsStatus) {
            setUserNotificationsStatus();
            return true;
        } else if (id == R.id.locationStatus) {
            setUserLocationStatus();
            return true;
        } else {
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * The two mode flags are set so that at most one is true, and the list reloads for the new
     * mode.
     */
    private void switchToMyPlace() {
        UserSettings.isSwitchedToOwnersPlace = true;
        UserSettings.isSwitchedToNearbyUsers = false;
        this.getLocalUsers();
    }

    private void switchToThisPlace() {
        UserSettings.isSwitchedToOwnersPlace = false;
        UserSettings.isSwitchedToNearbyUsers = false;
        this.getLocalUsers();
    }

    private void showNearbyUsers() {
        // This has three outcomes: location disabled in app settings shows a message; location
        // unavailable opens the GPS settings prompt and defers the switch; otherwise nearby mode
        // starts and the list reloads.
        if (!UserSettings.getUserLocationEnabled()) {
            Utils.showInfo(this.getResources().getString(R.string.locationEnabledOffMessage));
        } else {
            LocationService locationService = LocationService.getInstance();
            if (!locationService.canGetLocation()) { // open gps settings
                // onResume sees this flag after the settings screen closes and calls this method
                // again.
                pendingNearbyMode = true;
                locationService.showSettingsAlert(
                    getString(R.string.location_settings_gps_popup_title),
                    getString(R.string.location_settings_gps_popup_description));
            } else {
                UserSettings.isSwitchedToNearbyUsers = true;
                UserSettings.isSwitchedToOwnersPlace = false;
                showNearByToastMessage();
                this.getLocalUsers();
            }
        }
    }

    private void showNearByToastMessage() {
        // The toast shows the range in whole kilometres, for example 3000 m shows as 3.
        Toast.makeText(
            HomeActivity.this,
            getString(R.string.nearby_people_toast_range, (UserSettings.nearbyDistance / 1000)),
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Dialog for requesting ownership of the place. The spinner picks a place type, the text below
     * it explains that type, and OK sends the request.
     */
    private void requestOwnerRights() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.ownership_request_dialog);
        dialog.setTitle(R.string.owner_confirmation_title);

        final TextView typeInfo = (TextView) dialog.findViewById(R.id.typeInfoText);
        final Spinner placeTypeSpinner = (Spinner) dialog.findViewById(R.id.placeTypeSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this, R.array.placeType_array, android.R.layout.simple_spinner_dropdown_item
        );
        placeTypeSpinner.setAdapter(adapter);
        placeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                @SuppressWarnings("rawtypes") AdapterView parent, View view,
                int position, long id
            ) {
                // Spinner positions 0 to 4 each pick an info text. Any other position leaves the
                // text unchanged.
                if (position == 0) {
                    typeInfo.setText(R.string.owner_confirmation_type_home);
                } else if (position == 1) {
                    typeInfo.setText(R.string.owner_confirmation_type_restaurant);
                } else if (position == 2) {
                    typeInfo.setText(R.string.owner_confirmation_type_pub);
                } else if (position == 3) {
                    typeInfo.setText(R.string.owner_confirmation_type_bar);
                } else if (position == 4) {
                    typeInfo.setText(R.string.owner_confirmation_type_club);
                }
            }

            public void onNothingSelected(@SuppressWarnings("rawtypes") AdapterView parent) {
                typeInfo.setText(R.string.owner_confirmation_type_home);
            }
        });

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example the third entry, at position 2, is sent as 3.
                int placeType = placeTypeSpinner.getSelectedItemPosition() + 1; // dbValue starts from 1
                UserService.getInstance().requestOwnership(UserSettings.homeActivity, placeType);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dialog with table info and notes. Both buttons read the same two fields and differ only in
     * the service call they make, and each dismisses the dialog.
     */
    private void placeOrder() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.place_order_dialog);
        dialog.setTitle(R.string.place_order_title);

        final EditText tableInfo = (EditText) dialog.findViewById(R.id.tableInfo);
        final EditText orderNotes = (EditText) dialog.findViewById(R.id.orderNotes);

        Button callWaitressBtn = (Button) dialog.findViewById(R.id.callWaitressBtn);
        callWaitressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tableInfoText = tableInfo.getText().toString();
                String orderNotesText = orderNotes.getText().toString();
                UserService.getInstance().callWaitress(UserSettings.homeActivity, tableInfoText, orderNotesText);
                dialog.dismiss();
            }
        });

        Button placeOrderButton = (Button) dialog.findViewById(R.id.placeOrderBtn);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tableInfoText = tableInfo.getText().toString();
                String orderNotesText = orderNotes.getText().toString();
                UserService.getInstance().placeOrder(UserSettings.homeActivity, tableInfoText, orderNotesText);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Flips the flag locally, sends both current flags to the server, and persists the new value.
     * The menu title is refreshed when the setUserSettings.php result arrives.
     */
    private void setUserNotificationsStatus() {
        UserSettings.currentUser.setNotificationsEnabled(
            !UserSettings.currentUser.getNotificationsEnabled()
        );
        UserService.getInstance().setUserSettings(
            this,
            UserSettings.currentUser.getNotificationsEnabled(),
            UserSettings.currentUser.getLocationEnabled()
        );
        UserSettings.storeUserNotificationEnabled();
    }

    private void setUserLocationStatus() {
        UserSettings.currentUser.setLocationEnabled(
            !UserSettings.currentUser.getLocationEnabled()
        );
        UserService.getInstance().setUserSettings(
            this,
            UserSettings.currentUser.getNotificationsEnabled(),
            UserSettings.currentUser.getLocationEnabled()
        );

        UserSettings.storeUserLocationEnabled();

        // Turning location off also stops GPS updates. Turning it on starts nothing here.
        if (!UserSettings.currentUser.getLocationEnabled()) {
            LocationService.getInstance().stopUsingGPS();
        }
    }

    /**
     * Opens the friends screen only when location is enabled in the app and a network is
     * available. It clears any deferred nearby switch so onResume will not reopen nearby mode.
     */
    private void showFriendsLocation() {
        if (!UserSettings.getUserLocationEnabled()) {
            Utils.showInfo(this.getResources().getString(R.string.locationEnabledOffMessage));
        } else if (!InternetUtils.isNetworkAvailable()) {
            Utils.showNoInternetConnectionMessage(this);
        } else {
            this.pendingNearbyMode = false;
            Intent mainIntent = new Intent(getBaseContext(), FriendsActivity.class);
            startActivity(mainIntent);
        }
    }

    /**
     * The entered text is sent as it is, including an empty string. Cancel does nothing.
     */
    private void setWelcomeMessage() {
        final EditText messageInput = new EditText(this);

        new AlertDialog.Builder(this)
            .setTitle(R.string.set_welcome_message)
            .setMessage("Your welcome message:")
            .setView(messageInput)
            .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = messageInput.getText();
                    UserService.getInstance().setWelcomeMessage(
                        value.toString(),
                        UserSettings.homeActivity
                    );
                }
            }
        )
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        }).show();
    }

	/**
	 * The entered text is sent as it is, including an empty string. Cancel does nothing.
	 */
	private void sendCustomMessage() {
        final EditText messageInput = new EditText(this);

        new AlertDialog.Builder(this)
            .setTitle(R.string.send_custom_message)
            .setMessage("Your custom message:")
            .setView(messageInput)
            .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = messageInput.getText();
                    UserService.getInstance().sendCustomMessage(
                        value.toString(),
                        UserSettings.homeActivity
                    );
                }
            }
        )
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        }).show();
	}

    /**
     * Opens a Facebook requests dialog limited to friends who do not use the app, using the active
     * session, and reports the outcome with a toast.
     */
    private void showInviteFriends() {
        List<String> allSuggestions = new ArrayList<String>();
        allSuggestions.add("10000000000000001");

        Bundle params = new Bundle();
        params.putString("message", "Check out this cool mobile app - InHere");
        params.putString("filters", "app_non_users");

        WebDialog requestsDialog = (
            new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A cancellation exception or a result with no request id counts as
                        // cancelled. Any other error reports a network error, and a request id
                        // means the request was sent.
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Toast.makeText(
                                    getApplicationContext(),
                                    "Request cancelled",
                                    Toast.LENGTH_SHORT
                                ).show();
                            } else {
                                Toast.makeText(
                                    getApplicationContext(),
                                    "Network Error",
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        } else {
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                Toast.makeText(
                                    getApplicationContext(),
                                    "Request sent",
                                    Toast.LENGTH_SHORT
                                ).show();
                            } else {
                                Toast.makeText(
                                    getApplicationContext(),
                                    "Request cancelled",
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }
            }).build();
        requestsDialog.show();
    }

    /**
     * Logs out of Facebook, then brings MainActivity to the front and finishes this activity.
     * REORDER_TO_FRONT reuses an existing MainActivity in the task instead of stacking a new one.
     */
    private void logout() {
        FacebookService.callFacebookLogout(getApplicationContext());
        
        Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainIntent);
        finish();
    }
	
    @Override
    public void onStart() {
        Utils.print("HomeActivity.onStart");
        // RUNNING is set at each start, restart and resume because the progress, result and
        // relation handling all check it. Only onDestroy sets BACKGROUND.
        UserSettings.appState = "RUNNING";
        super.onStart();
    }

    @Override
    public void onRestart() {
        Utils.print("HomeActivity.onRestart");
        UserSettings.appState = "RUNNING";
        
        // onResume will start the timer again. Because startRefreshTimer removes any pending post
        // first, only one stays queued.
        this.startRefreshTimer();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Utils.print("HomeActivity.onResume");
        UserSettings.appState = "RUNNING";
        // Skips exactly one reload after returning from user details, then clears the flag.
        if (!this.stopReloadOnResume) {
            this.getLocalUsers();
        } else {
            this.stopReloadOnResume = false;
        }
        // Resumes a nearby switch that was waiting on the location settings screen.
        if (this.pendingNearbyMode) {
            this.pendingNearbyMode = false;
            this.showNearbyUsers();
        }
        this.startRefreshTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Utils.print("HomeActivity.onPause");
        // The timer is stopped in both onPause and onStop so no reloads happen while the activity
        // is not in the foreground.
        this.stopRefreshTimer();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Utils.print("HomeActivity.onStop");
        this.stopRefreshTimer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Utils.print("HomeActivity.onDestroy");
        // Marks the app as background so late results are ignored, stops the timer, unregisters
        // the receiver registered in onCreate, clears the shared context, and drops back to the
        // default view mode.
        UserSettings.appState = "BACKGROUND";
        this.stopReloadOnResume = false;
        this.stopRefreshTimer();
        unregisterReceiver(mHandleMessageReceiver);
        UserSettings.mainContext = null;

        this.resetToHomePage();

        super.onDestroy();
    }

    // actions to do when it's time to refresh
    private void doOnRefreshTimerComplete() {
        this.getLocalUsers();
    }

    /**
     * Clearing both flags returns to the default view of this place.
     */
    private void resetToHomePage() {
        UserSettings.isSwitchedToNearbyUsers = false;
        UserSettings.isSwitchedToOwnersPlace = false;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves nearby or owner's place mode and reloads the list. Only a back press
        // in the default view exits the activity.
        if (
            UserSettings.isSwitchedToNearbyUsers ||
            UserSettings.isSwitchedToOwnersPlace
        ) {
            this.resetToHomePage();
            this.getLocalUsers();
        } else {
            super.onBackPressed();
        }
    }

}
