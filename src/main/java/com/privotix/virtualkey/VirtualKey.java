/*
 * A Cordova plugin that takes three actions from JavaScript: two report whether NFC exists or is
 * switched on, and "open" checks NFC and then saves a key UID and auth string through
 * SmartKeyManager. execute saves the action, arguments and callback in fields. If the NFC
 * permission is missing, "open" waits, and onRequestPermissionsResult later replays it from those
 * saved fields. A second execute call made before then replaces them.
 */
package com.privotix.virtualkey;

import android.Manifest;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.syravio.egate.smartkey.library.SmartKeyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualKey extends CordovaPlugin {
    private static final String LOG_TAG = "VirtualKey";
    public static final int ERROR_NFC_ADAPTER = 0;
    public static final int ERROR_NFC_DISABLED = 1;
    public static final int ERROR_NFC_PERMISSION = 2;
    public static final int ERROR_OPEN_WASTELOCK = 10;
    public static final int OPEN_WASTELOCK_REQUEST = 0;
    /**
     * This holds only NFC. hasPermisssion checks this array and requestPermissions asks for it.
     */
    private String[] permissions = {Manifest.permission.NFC};
    private NfcAdapter nfcAdapter = null;
    private CallbackContext callbackContext = null;
    private JSONArray requestArgs;
    private String action;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // These are kept so the permission callback can resume "open" with the same arguments and
        // reply to the same JavaScript caller.
        this.callbackContext = callbackContext;
        this.requestArgs = data;
        this.action = action;

        switch (action) {
            case "isNFCAvailable":
                isNFCAvailable();
                break;
            case "isNFCEnabled":
                isNFCEnabled();
                break;
            case "open":
                if (!hasPermisssion()) {
                    // No result is sent here. The reply comes later from
                    // onRequestPermissionsResult.
                    requestPermissions(OPEN_WASTELOCK_REQUEST);
                } else {
                    // Index 0 is the key UID and index 1 is the auth info. If either is absent,
                    // getString throws JSONException out of execute.
                    open(data.getString(0), data.getString(1), callbackContext);
                }
                break;
            default:
                // false marks the action as unrecognized to Cordova.
                return false;
        }
        return true;
    }

    private void isNFCAvailable() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(cordova.getContext());

        if (nfcAdapter == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    private void isNFCEnabled() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(cordova.getContext());

        // Both a missing adapter and a disabled one give the same bare ERROR, with no code to tell
        // them apart.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    /**
     * Each failure replies with JSON {code, errorDesc}: 0 for no adapter, 1 for disabled, and 10
     * plus errorInfo for any thrown exception. Success replies {"result": true}. The method only
     * stores the key for later NFC use.
     */
    private void open(String keyUID, String keyAuthInfo, CallbackContext callbackContext) throws JSONException {
        JSONObject response = new JSONObject();
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(cordova.getContext());

            if (nfcAdapter == null) {
                Log.d(LOG_TAG, "NFC is not available");
                response.put("code", ERROR_NFC_ADAPTER);
                response.put("errorDesc", "NFC is not available");
                callbackContext.error(response);
                return;
            } else if (!nfcAdapter.isEnabled()) {
                Log.d(LOG_TAG, "NFC is not enabled");
                response.put("code", ERROR_NFC_DISABLED);
                response.put("errorDesc", "NFC is not enabled");
                callbackContext.error(response);
                return;
            }

            Log.d(LOG_TAG, "keyUID: " + keyUID);
            Log.d(LOG_TAG, "keyAuthInfo received");

            SmartKeyManager smartKeyManager = SmartKeyManager.of(cordova.getContext());
            // A null argument makes updateKey throw NullPointerException, which the catch below
            // reports as code 10.
            smartKeyManager.updateKey(keyUID, keyAuthInfo);

            response.put("result", true);
            callbackContext.success(response);

        } catch (Exception e) {
            // The puts here can still throw JSONException, and it then leaves the method with no
            // reply sent.
            response.put("code", ERROR_OPEN_WASTELOCK);
            response.put("errorDesc", "Error opening wastelock");
            response.put("errorInfo", e.getMessage());
            callbackContext.error(response);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied permission fails the whole request with a bare ERROR and no JSON
        // payload.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                Log.d(LOG_TAG, "Permission Denied!");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return;
            }
        }

        switch (requestCode) {
            case OPEN_WASTELOCK_REQUEST:
                // The arguments execute saved are used here because this callback receives none of
                // its own.
                open(this.requestArgs.getString(0), this.requestArgs.getString(1), callbackContext);
                break;
        }
    }

    @Override
    public boolean hasPermisssion() {
        // The result is true only when every entry in permissions is granted.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }
}
