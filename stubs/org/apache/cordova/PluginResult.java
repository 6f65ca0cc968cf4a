// Stand-in for Apache Cordova's Android framework: a result that a plugin sends to the page.
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    public enum Status { OK, ERROR }

    private final Status status;
    private final JSONObject message;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    /** The message, or null when the result has none. */
    public JSONObject getMessage() {
        return message;
    }
}
