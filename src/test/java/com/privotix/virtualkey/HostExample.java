/*
 * Runs VirtualKey and NfcService end to end under Robolectric, driven by system properties, and
 * prints each outcome instead of checking it. It first sets up the phone's NFC feature and
 * permission, then gives the plugin a host built on a live activity and calls one action. Next it
 * answers any permission request that call raised, and finally feeds a list of APDUs to a fresh
 * service. The order matters: adapter and permission state must exist before the plugin queries
 * them.
 */
package com.privotix.virtualkey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;

import com.syravio.egate.nfc.NfcService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import okio.ByteString;

/**
 * The start: plays the hosts' part. Cordova calls VirtualKey as the app's page would, then a
 * gate's reader sends APDUs to NfcService. Input comes from -D values (see README); it prints and
 * asserts nothing. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // "none" leaves the feature off so no adapter exists, "on" gives an enabled adapter, and
        // any other value gives an adapter that is present but disabled.
        String nfc = System.getProperty("nfc", "on");
        if (!nfc.equals("none")) {
            // The feature must be declared before getDefaultAdapter is first asked, because that
            // first answer is kept.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfc.equals("on"));
        }
        // "held" grants NFC up front; any other value leaves it missing, so open has to ask, and
        // only "granted" makes the later answer a yes.
        String permission = System.getProperty("permission", "held");
        if (permission.equals("held")) {
            shadowOf(app).grantPermissions(Manifest.permission.NFC);
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        VirtualKey plugin = new VirtualKey();
        // PermissionHelper reaches the host through this field, so it must be set before execute.
        plugin.cordova = cordova;
        CallbackContext callbackContext = new CallbackContext(result ->
                System.out.println("plugin result: " + result.getStatus() + " " + result.getMessage()));
        String action = System.getProperty("action", "open");
        try {
            // A malformed args string makes the JSONArray constructor throw JSONException, which
            // lands in the same catch as errors from execute.
            System.out.println("execute " + action + " returned "
                    + plugin.execute(action, new JSONArray(System.getProperty("args", "[]")), callbackContext));
        } catch (JSONException e) {
            System.out.println("execute " + action + " threw JSONException: " + e.getMessage());
        }

        // Null when execute asked for nothing, for example because the permission was already
        // held.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean granted = permission.equals("granted");
            System.out.println("user " + (granted ? "grants " : "denies ") + String.join(",", request.requestedPermissions));
            if (granted) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] grantResults = new int[request.requestedPermissions.length];
            Arrays.fill(grantResults, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The host forwards the answer once to the plugin that asked and then drops its
            // reference.
            cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grantResults);
        }

        String apdus = System.getProperty("apdus", "");
        if (!apdus.isEmpty()) {
            NfcService service = Robolectric.buildService(NfcService.class).create().get();
            // Each comma-separated item is one APDU in hex, and trim allows spaces after commas;
            // odd-length or non-hex input makes decodeHex throw.
            for (String apdu : apdus.split(",")) {
                byte[] answer = service.processCommandApdu(ByteString.decodeHex(apdu.trim()).toByteArray(), null);
                System.out.println("reader sends " + apdu.trim() + ", phone answers " + ByteString.of(answer).hex());
            }
            // Dropping the link resets the service, so a later reader would get the handshake
            // again.
            service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
            System.out.println("reader left");
        }
    }
}
