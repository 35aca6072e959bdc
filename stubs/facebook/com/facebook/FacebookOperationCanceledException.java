// Stand-in for Facebook's Android SDK 3 (com.facebook.FacebookOperationCanceledException).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
