/*
 * Exercises NfcService as a reader would, with hex APDUs going in through processCommandApdu and
 * hex answers coming out. setUp stores a fixed key before the service is built, so the expected
 * answers are exact byte strings. The first APDU after creation or after deactivation always gets
 * the handshake, and later frames are answered by command. Other tests check the manifest
 * registration as the platform's NFC stack parses it, and the CRC, command and transport-frame
 * codecs on their own.
 */
package com.syravio.egate.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.HostApduService;

import com.syravio.egate.nfc.application.ApplicationCommand;
import com.syravio.egate.nfc.transport.InputTransportFrame;
import com.syravio.egate.nfc.util.Crc16;
import com.syravio.egate.smartkey.library.R;
import com.syravio.egate.smartkey.library.SmartKeyManager;
import com.syravio.egate.smartkey.library.SmartKeyManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {
    private static final String SELECT = "00a4040007f0010203040506";
    /**
     * Expected answer to the first APDU; it depends on the key stored in setUp.
     */
    private static final String HANDSHAKE = "0100030c0b0ad8bd";
    private static final String OK_FRAME = "080000000103";

    private NfcService service;

    @Before
    public void setUp() throws Exception {
        SmartKeyManagerTest.forgetInstance();
        // The key must be in SmartKeyManager before the service answers, because the handshake and
        // auth-data replies are built from it.
        SmartKeyManager.of(RuntimeEnvironment.getApplication()).updateKey("0A0B0C", "AQID");
        service = Robolectric.buildService(NfcService.class).create().get();
    }

    private String send(String apdu) {
        // The null argument is the extras Bundle that processCommandApdu receives.
        return ByteString.of(service.processCommandApdu(ByteString.decodeHex(apdu).toByteArray(), null)).hex();
    }

    @Test
    public void firstApduGetsHandshakeWithReversedUid() {
        assertEquals(HANDSHAKE, send(SELECT));
    }

    @Test
    public void authDataRequestGetsKeyDataWithSameSequence() {
        // The first APDU is used up by the handshake, so the frame below is handled as a command.
        send(SELECT);
        // SINGLE frame holding G_REQ_AUTH_DATA, sequence 7, no payload.
        assertEquals("0600001100510000000700000005000101020390942e8d",
                send("0600000c005000000007000000008acaff8592"));
        // A release build (not debuggable) writes no key data to the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each captured log message is scanned, and the assertion message names the offending
            // line.
            assertFalse(item.msg, item.msg.contains("0001010203"));
        }
    }

    @Test
    public void otherFramesGetOkAndDeactivationRestartsHandshake() {
        send(SELECT);
        // Each of these frame kinds, including the FIRST frame, gets the same fixed reply.
        assertEquals(OK_FRAME, send("0600000e003000000008000000020005d6d6ffd66c")); // G_ACCESS_STATUS
        assertEquals(OK_FRAME, send("0600000f002200000009000000030c0b0a8a42ffca56")); // G_TRANSMIT_UID
        assertEquals(OK_FRAME, send("0600000c00010000000a000000004cb4ff8592")); // G_GET_COMMAND
        assertEquals(OK_FRAME, send("0200010400500000ff0b1e")); // a FIRST frame

        // After link loss, the next APDU starts over with the handshake, as if the reader were
        // new.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals(HANDSHAKE, send(SELECT));
    }

    @Test
    public void manifestRegistersServiceWithAidGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed, or metaData would be null and the resource check below could
        // not run.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service in the package may answer the HostApduService action.
        assertEquals(1, services.size());
        ResolveInfo resolveInfo = services.get(0);
        assertEquals(NfcService.class.getName(), resolveInfo.serviceInfo.name);
        assertEquals("android.permission.BIND_NFC_SERVICE", resolveInfo.serviceInfo.permission);
        assertEquals(R.xml.apdu_service, resolveInfo.serviceInfo.metaData.getInt(HostApduService.SERVICE_META_DATA));

        // Parsed as Android's NFC stack parses it.
        ApduServiceInfo info = new ApduServiceInfo(app.getPackageManager(), resolveInfo, true);
        assertEquals(app.getString(R.string.nfc_service_description), info.getDescription());
        List<AidGroup> groups = info.getAidGroups();
        assertEquals(1, groups.size());
        assertEquals("other", groups.get(0).getCategory());
        assertEquals(Collections.singletonList("F0010203040506"), groups.get(0).getAids());
        assertEquals("Gate key", app.getString(R.string.nfc_aid_description));
    }

    @Test
    public void codecRules() {
        // Pins the CRC variant by its check value over the nine ASCII digits.
        assertEquals(0x29B1, Crc16.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));

        ApplicationCommand command = new ApplicationCommand();
        command.setCommand(ApplicationCommand.S_RESP_AUTH_DATA);
        // The sequence is above Integer.MAX_VALUE, so the round trip proves all 32 bits survive as
        // an unsigned value held in a long.
        command.setSequence(0xFFFFFFFEL);
        command.setPayload(ByteString.decodeHex("0001aabb"));
        ApplicationCommand parsed = ApplicationCommand.parseInput(command.toByteString());
        assertEquals(ApplicationCommand.S_RESP_AUTH_DATA, parsed.getCommand());
        assertEquals(0xFFFFFFFEL, parsed.getSequence());
        // The data length is derived from the four-byte payload rather than set by hand.
        assertEquals(4, parsed.getDataLength());
        assertEquals(ByteString.decodeHex("0001aabb"), parsed.getPayload());
        assertEquals(command.getCrc16(), parsed.getCrc16());

        // As the assertions read it: command byte, two-byte segment number, one-byte length, that
        // many payload bytes, one-byte maximum response length, then the two-byte CRC.
        InputTransportFrame frame = InputTransportFrame.parseInput(ByteString.decodeHex("06010203aabbcc40fb28"));
        assertEquals(InputTransportFrame.SINGLE, frame.getCommand());
        assertEquals(0x0102, frame.getSegmentNo());
        assertEquals(3, frame.getLength());
        assertEquals(ByteString.decodeHex("aabbcc"), frame.getPayload());
        assertEquals(0x40, frame.getMaxResponseLength());
        assertEquals(0xfb28, frame.getCrc16());
    }
}
