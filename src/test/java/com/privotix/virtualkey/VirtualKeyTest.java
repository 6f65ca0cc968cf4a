/*
 * Checks how VirtualKey answers the page, with Robolectric supplying the NFC adapter, permissions
 * and activity, and a CallbackContext that collects results into a list. Each test chooses adapter
 * and permission state before the first plugin call and then reads the results, plus the key that
 * SmartKeyManager ends up holding. setUp drops the shared SmartKeyManager so no key carries over
 * from an earlier test. The permission test shows the asynchronous path: open sends nothing until
 * the host feeds the activity's answer back.
 */
package com.privotix.virtualkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.syravio.egate.smartkey.library.SmartKeyManager;
import com.syravio.egate.smartkey.library.SmartKeyManagerTest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class VirtualKeyTest {
    /**
     * A hex uid and base64 key data; after open, the stored uid is reversed to 0c0b0a and "AQID"
     * decodes to 010203.
     */
    private static final String KEY = "[\"0A0B0C\",\"AQID\"]";

    /**
     * Every result the plugin sends through callbackContext is appended here in order.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private final CallbackContext callbackContext = new CallbackContext(results::add);
    private Application app;
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private VirtualKey plugin;

    @Before
    public void setUp() throws Exception {
        // Must run first, or SmartKeyManager.of could return the instance bound to an earlier
        // test's Application along with its key.
        SmartKeyManagerTest.forgetInstance();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        plugin = new VirtualKey();
        plugin.cordova = cordova;
    }

    /** Gives the phone an NFC adapter; Android keeps the first answer, so call it before any query. */
    private NfcAdapter nfc(boolean enabled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    /**
     * Asserts that the action is known and answers synchronously with exactly one result; the list
     * is cleared first so earlier calls don't count.
     */
    private PluginResult execute(String action, String args) throws Exception {
        results.clear();
        assertTrue(plugin.execute(action, new JSONArray(args), callbackContext));
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void withoutAdapterEveryActionFails() throws Exception {
        // Permission is granted so that the failures below can only come from the missing adapter,
        // since FEATURE_NFC is never declared.
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        assertEquals(PluginResult.Status.ERROR, execute("isNFCAvailable", "[]").getStatus());
        assertEquals(PluginResult.Status.ERROR, execute("isNFCEnabled", "[]").getStatus());
        PluginResult open = execute("open", KEY);
        assertEquals(PluginResult.Status.ERROR, open.getStatus());
        // Only open carries a JSON message with a numeric code; the two queries are checked by
        // status alone.
        assertEquals(VirtualKey.ERROR_NFC_ADAPTER, open.getMessage().getInt("code"));
    }

    @Test
    public void adapterAvailableAndEnabledState() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        // The adapter is created disabled before any query, so every call below sees this same
        // object.
        NfcAdapter adapter = nfc(false);
        assertEquals(PluginResult.Status.OK, execute("isNFCAvailable", "[]").getStatus());
        assertEquals(PluginResult.Status.ERROR, execute("isNFCEnabled", "[]").getStatus());
        assertEquals(VirtualKey.ERROR_NFC_DISABLED, execute("open", KEY).getMessage().getInt("code"));

        // Flipping the same cached adapter is seen by the next query without rebuilding the
        // plugin.
        shadowOf(adapter).setEnabled(true);
        assertEquals(PluginResult.Status.OK, execute("isNFCEnabled", "[]").getStatus());
    }

    @Test
    public void openWithPermissionStoresKey() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        nfc(true);
        // With only one argument, open throws JSONException out of execute instead of sending an
        // error result.
        assertThrows(JSONException.class,
                () -> plugin.execute("open", new JSONArray("[\"0A0B0C\"]"), callbackContext));

        PluginResult result = execute("open", KEY);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        // The success message is exactly {"result":true}, and the key is stored in the same call.
        assertEquals("{\"result\":true}", result.getMessage().toString());
        assertEquals(ByteString.decodeHex("0c0b0a"), SmartKeyManager.of(app).getKeyUid());
        assertEquals(ByteString.decodeHex("010203"), SmartKeyManager.of(app).getKeyData());
    }

    @Test
    public void openWithoutPermissionAsksThenAnswers() throws Exception {
        // NFC permission is not granted here, so open takes the request path.
        nfc(true);
        results.clear();
        // execute still returns true, but no result may be sent until the permission answer
        // arrives.
        assertTrue(plugin.execute("open", new JSONArray(KEY), callbackContext));
        assertTrue(results.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.NFC}, request.requestedPermissions);

        // A denial ends the pending call with ERROR and no message, unlike the adapter errors,
        // which carry a code.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ERROR, results.get(0).getStatus());
        assertNull(results.get(0).getMessage());

        results.clear();
        // The uid "0102" differs from KEY, so the stored 0201 proves the grant completed this call
        // with its own arguments.
        plugin.execute("open", new JSONArray("[\"0102\",\"AQID\"]"), callbackContext);
        request = shadowOf(activity).getLastRequestedPermission();
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
        assertEquals(ByteString.decodeHex("0201"), SmartKeyManager.of(app).getKeyUid());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An unknown action makes execute return false and send nothing.
        assertFalse(plugin.execute("close", new JSONArray(), callbackContext));
        assertTrue(results.isEmpty());
    }
}
