// Stand-in for Facebook's Android SDK 3 (com.facebook.widget.WebDialog): the requests dialog is a plain
// dialog with the message, Send and Cancel.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final AlertDialog dialog;

    private WebDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class RequestsDialogBuilder {

        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The session is ignored in this stub, while the SDK's dialog uses the session's access
         * token.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(new AlertDialog.Builder(context)
                .setMessage(parameters.getString("message"))
                .setPositiveButton("Send", (dialog, which) -> {
                    Bundle values = new Bundle();
                    // The request id is a random UUID made here, where the SDK returns the id the
                    // Graph API assigned.
                    values.putString("request", UUID.randomUUID().toString());
                    listener.onComplete(values, null);
                })
                .setNegativeButton("Cancel", (dialog, which) ->
                    listener.onComplete(new Bundle(), new FacebookOperationCanceledException("Request cancelled")))
                .create());
        }
    }
}
