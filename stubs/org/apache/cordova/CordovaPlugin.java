// Stand-in for Apache Cordova's Android framework: the plugin base class, with only the members
// that VirtualKey uses and overrides.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    /** The host that runs this plugin; set by whoever creates the plugin. */
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

    /** Cordova's spelling. */
    public boolean hasPermisssion() {
        return true;
    }

    public void requestPermissions(int requestCode) {
    }
}
