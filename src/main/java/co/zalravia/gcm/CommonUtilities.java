/*
 * Sends in-app broadcasts that ask whatever receiver listens for DISPLAY_MESSAGE_ACTION to show a
 * message. It also holds the push-messaging constants and the intent extra keys the two senders
 * use.
 */
package co.zalravia.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class CommonUtilities {

    // give your server registration url here
    static final String SERVER_URL = null; 

    // Google project id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM-InHere";

    public static final String DISPLAY_MESSAGE_ACTION =
            "co.zalravia.DISPLAY_MESSAGE";

    /**
     * Extra keys shared by sender and receiver; a receiver must read them under exactly these
     * names.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_IMPORTANT = "important";
    public static final String EXTRA_WIFI_SCAN = "scan";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_SILENT = "silent";

    /**
     * Logs the message, then broadcasts it with the important and silent flags attached as string
     * extras.
     */
    public static void displayMessage(Context context, String message, String important, String silent) {
    	
    	Log.i("DISPLAY NOTIFICATION", message);
    	
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_IMPORTANT, important);
        intent.putExtra(EXTRA_SILENT, silent);
        context.sendBroadcast(intent);
    }
    
    /**
     * Sends only the message extra, so a receiver that reads important or silent gets null for
     * them.
     */
    public static void displayMessage(Context context, String message) {
    	
    	Log.i("DISPLAY NOTIFICATION", message);
    	
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
