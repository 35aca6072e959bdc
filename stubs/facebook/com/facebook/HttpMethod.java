// Stand-in for Facebook's Android SDK 3 (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET; the SDK also has POST and DELETE.
     */
    GET
}
