// Stand-in for Apache Cordova's Android framework: the answer channel of one plugin call. Results
// go to the host that made the context, in place of Cordova's web view.
package org.apache.cordova;

import java.util.function.Consumer;

import org.json.JSONObject;

public class CallbackContext {
    private final Consumer<PluginResult> host;

    public CallbackContext(Consumer<PluginResult> host) {
        this.host = host;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        host.accept(pluginResult);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
