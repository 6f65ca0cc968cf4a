// Stand-in for Apache Cordova's Android framework: permission calls handed on to the plugin's host.
package org.apache.cordova;

public class PermissionHelper {
    public static boolean hasPermission(CordovaPlugin plugin, String permission) {
        return plugin.cordova.hasPermission(permission);
    }

    public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }
}
