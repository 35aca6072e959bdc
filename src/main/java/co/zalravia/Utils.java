/*
 * Static helpers for the app's screens: message dialogs, toasts, the app version, "time ago" text,
 * the full height of a list, and the feedback dialog. The helpers that take no context use
 * UserSettings.mainContext, which MainActivity.signIn sets.
 */
package co.zalravia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import co.zalravia.service.ITaskCaller;
import co.zalravia.service.UserService;

public class Utils {

	public static void print(String text) {
		System.out.println(text);
	}

	public static Context getApplicationContext() {
		// This is whatever MainActivity.signIn last stored.
		return UserSettings.mainContext;
	}

	public static String getApplicationVersion() {
		Context context = getApplicationContext();
		try {
			// Any exception while looking up the package, such as a missing package, gives an
			// empty version.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static void showMessage(String title, String message, Context context) {
		// The context must be able to host a dialog, which is why callers pass an Activity.
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	public static void showInfo(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showNoWifiConnectionMessage(Context context) {
		showMessage(context.getString(R.string.no_wifi_title), context.getString(R.string.no_wifi_message), context);
	}

	public static void showNoInternetConnectionMessage(Context context) {
		showMessage(context.getString(R.string.no_internet_title), context.getString(R.string.no_internet_message), context);
	}

	/**
	 * How long ago a visit was (milliseconds since the epoch), in minutes, hours or days.
	 */
	public static String getTimePassedString(long lastVisitDate) {
		// Dates in the future are clamped to zero, and integer division rounds down. For example,
		// 90 minutes gives "1 h ago" and 3000 minutes gives 3000/1440 = "2 days ago".
		long minutes = Math.max(0, System.currentTimeMillis() - lastVisitDate) / 60000;
		if (minutes < 60) {
			return minutes + " min ago";
		} else if (minutes < 60 * 24) {
			return (minutes / 60) + " h ago";
		}
		return (minutes / (60 * 24)) + " days ago";
	}

	/**
	 * The height of all the list's items together, each measured as the adapter makes it.
	 */
	public static int getItemHeightOfListView(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		// The list must already have an adapter. UNSPECIFIED lets each item take its natural
		// height; dividers and padding are not added.
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		return height;
	}

	/**
	 * Asks for comments and an impression; Send hands them to the web service and remembers that
	 * feedback was given.
	 */
	public static void sendFeedback(final Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final RatingBar impressionInput = new RatingBar(activity);
		impressionInput.setNumStars(5);
		// With a step of 1 the rating is a whole number from 0 to 5, so the int cast below loses
		// nothing.
		impressionInput.setStepSize(1);
		final EditText commentsInput = new EditText(activity);
		commentsInput.setHint(R.string.feedback_comments);
		layout.addView(impressionInput, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(commentsInput);

		new AlertDialog.Builder(activity)
			.setTitle(R.string.feedback_title)
			.setView(layout)
			.setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The activity must implement ITaskCaller, or this cast fails when Send is
					// tapped.
					UserService.getInstance().sendFeedback(
						(ITaskCaller) activity,
						commentsInput.getText().toString(),
						(int) impressionInput.getRating()
					);
					// Feedback is recorded as sent as soon as the request is started, without
					// waiting for its result.
					UserSettings.storeFeedbackSent();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
}
