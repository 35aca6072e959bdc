/*
 * Reports whether the device has a connected active network, using the context Utils hands out.
 */
package co.zalravia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) Utils.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, and the result is false.
		return networkInfo != null && networkInfo.isConnected();
	}
}
