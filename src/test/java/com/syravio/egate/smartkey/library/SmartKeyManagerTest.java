/*
 * Checks that SmartKeyManager starts empty, and that it stores the uid reversed and the data
 * base64-decoded. It also checks that the key survives the shared instance being dropped, which
 * shows the key is kept outside the instance. forgetInstance clears the private static field by
 * reflection; the other test classes call it too, before anything uses the manager.
 */
package com.syravio.egate.smartkey.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class SmartKeyManagerTest {

    /** Drops the shared instance, which outlives a test's Application. */
    public static void forgetInstance() throws Exception {
        // Nulling sInstance makes the next of() build a fresh instance from the current context.
        Field instance = SmartKeyManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        forgetInstance();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void emptyUntilSetThenUidReversedAndDataDecoded() {
        SmartKeyManager manager = SmartKeyManager.of(context);
        // Before any update, both values are empty rather than null.
        assertEquals(ByteString.EMPTY, manager.getKeyUid());
        assertEquals(ByteString.EMPTY, manager.getKeyData());

        manager.updateKey("0A0B0C", "AQID");
        assertEquals(ByteString.decodeHex("0c0b0a"), manager.getKeyUid());
        assertEquals(ByteString.decodeHex("010203"), manager.getKeyData());

        // Null hex or null base64 input is rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> manager.updateKey(null, "AQID"));
        assertThrows(NullPointerException.class, () -> manager.updateKey("0A", null));
    }

    @Test
    public void newInstanceReloadsSavedKey() throws Exception {
        // "BAU=" decodes to 0405 and uid 0A0B reverses to 0b0a, and both are read back by the new
        // instance below.
        SmartKeyManager.of(context).updateKey("0A0B", "BAU=");
        forgetInstance();

        SmartKeyManager reloaded = SmartKeyManager.of(context);
        assertEquals(ByteString.decodeHex("0b0a"), reloaded.getKeyUid());
        assertEquals(ByteString.decodeHex("0405"), reloaded.getKeyData());
    }
}
