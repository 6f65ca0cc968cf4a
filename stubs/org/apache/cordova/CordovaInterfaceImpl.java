// Stand-in for Apache Cordova's Android framework: the host side that Cordova's activity plays.
// Permission requests go to the activity; its answer comes back through onRequestPermissionResult
// to the plugin that asked.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;

public class CordovaInterfaceImpl implements CordovaInterface {
    private final Activity activity;
    private CordovaPlugin permissionResultCallback;

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public boolean hasPermission(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        permissionResultCallback = plugin;
        activity.requestPermissions(permissions, requestCode);
    }

    /** Called with the activity's answer to the last request. */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (permissionResultCallback != null) {
            CordovaPlugin plugin = permissionResultCallback;
            permissionResultCallback = null;
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
