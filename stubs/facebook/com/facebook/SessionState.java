// Stand-in for Facebook's Android SDK 3 (com.facebook.SessionState).
package com.facebook;

public enum SessionState {
    /**
     * Only four of the SDK's states; OPENING and the token-loaded and token-updated states are
     * missing.
     */
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
