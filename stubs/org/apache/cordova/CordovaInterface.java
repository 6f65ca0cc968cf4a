// Stand-in for Apache Cordova's Android framework: what a plugin asks of its host.
package org.apache.cordova;

import android.content.Context;

public interface CordovaInterface {
    Context getContext();

    boolean hasPermission(String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);
}
