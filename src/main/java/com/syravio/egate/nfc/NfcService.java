/*
 * Answers a reader's APDUs as an Android host card emulation service, in two phases per reader
 * session. The first APDU after activation gets a handshake frame carrying the key UID, whatever
 * that APDU holds. Later APDUs are parsed as transport frames, and SINGLE frames are unpacked into
 * an ApplicationCommand and dispatched. Each reply is a serialized frame with a CRC16 trailer.
 * mHandshakeDone and mErrorCode carry state between calls, and onDeactivated resets both so the
 * next contact starts with the handshake again.
 */
package com.syravio.egate.nfc;

import android.content.pm.ApplicationInfo;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import com.syravio.egate.nfc.application.ApplicationCommand;
import com.syravio.egate.nfc.transport.AbstractTransportFrame;
import com.syravio.egate.nfc.transport.InputTransportFrame;
import com.syravio.egate.nfc.transport.OutputTransportFrame;
import com.syravio.egate.nfc.util.Crc16;
import com.syravio.egate.smartkey.library.SmartKeyManager;

import okio.Buffer;
import okio.ByteString;

public class NfcService extends HostApduService {

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        ByteString input = ByteString.of(commandApdu);
        Log.d("EMZ_NFC_IN_BIN", "0x" + input.hex());
        ByteString output;
        OutputTransportFrame outputTransport;
        if (mHandshakeDone) {
            InputTransportFrame inputTransport = InputTransportFrame.parseInput(input);
            Log.d("EMZ_NFC_IN_TRANSPORT", inputTransport.toString());
            // Any other frame type, FIRST, MIDDLE and LAST included, is answered with an OK frame
            // for segment 0 and its payload is dropped.
            if(inputTransport.getCommand() == AbstractTransportFrame.SINGLE) {
                ApplicationCommand commandApplication = ApplicationCommand.parseInput(inputTransport.getPayload());
                Log.d("EMZ_NFC_IN_APPLICATION", commandApplication.toString());
                outputTransport = handleApplicationCommand(commandApplication);
            } else {
                outputTransport = OutputTransportFrame.getOkFrame(0);
            }
            output = outputTransport.toByteString();
            if (isDebuggable()) {
                Log.d("EMZ_NFC_OUT_TRANSPORT", outputTransport.toString());
            }
        } else {
            // Init + Answer Device-UID
            output = getHandshakeAnswer();
            // Set only after the answer is built, so if building it throws, the next APDU tries
            // the handshake again.
            mHandshakeDone = true;
        }

        if (isDebuggable()) {
            Log.d("EMZ_NFC_OUT_BIN", "0x" + output.hex());
        }
        return output.toByteArray();
    }

    /**
     * G_REQ_AUTH_DATA is the only code answered with data in a SINGLE frame. Every other code,
     * including G_TRANSMIT_UID and G_ACCESS_STATUS, gets an empty OK frame for segment 0;
     * G_ACCESS_STATUS first stores its status code.
     */
    private OutputTransportFrame handleApplicationCommand(ApplicationCommand commandApplication) {
        OutputTransportFrame result;
        if(commandApplication.getCommand() == ApplicationCommand.G_TRANSMIT_UID) {
            result = OutputTransportFrame.getOkFrame(0);
        } else if (commandApplication.getCommand() == ApplicationCommand.G_REQ_AUTH_DATA) {
            result = answerAuthData(commandApplication);
        } else if (commandApplication.getCommand() == ApplicationCommand.G_ACCESS_STATUS) {
            readErrorCode(commandApplication);
            result = OutputTransportFrame.getOkFrame(0);
        } else {
            result = OutputTransportFrame.getOkFrame(0);
        }
        return result;
    }

    private int mErrorCode = 0;
    private void readErrorCode(ApplicationCommand commandApplication) {
        Buffer buffer = new Buffer();
        buffer.write(commandApplication.getPayload());
        // Reads the first two payload bytes big-endian and masks them to 0..65535, so bytes FF FE
        // give 65534 rather than -2.
        mErrorCode = buffer.readShort() & 0xffff;
    }

    private OutputTransportFrame answerAuthData(ApplicationCommand commandApplication) {
        ApplicationCommand commandResponse = new ApplicationCommand();
        commandResponse.setSequence(commandApplication.getSequence());
        commandResponse.setCommand(ApplicationCommand.S_RESP_AUTH_DATA);

        Buffer buffer = new Buffer();
        ByteString keyData = SmartKeyManager.of(this).getKeyData();
        // The payload is a 2-byte value 1 followed by the key data, so 16 bytes of key data give
        // an 18-byte payload, and setPayload sets the data length to 18.
        buffer.writeShort(1);
        buffer.write(keyData);
        commandResponse.setPayload(buffer.readByteString());

        // The transport length field holds one byte, so the serialized command must fit in 255
        // bytes: 12 bytes of header and CRC plus the payload.
        OutputTransportFrame outputTransportFrame = OutputTransportFrame.getSingleFrame(commandResponse.toByteString());

        if (isDebuggable()) {
            Log.d("EMZ_NFC_OUT_APPLICATION", commandResponse.toString());
        }

        return outputTransportFrame;
    }

    private void answerOKStatus(ApplicationCommand commandApplication, ApplicationCommand commandResponse) {
        commandResponse.setCommand(ApplicationCommand.GS_STATUS);
        Buffer buffer = new Buffer();
        buffer.writeShort(commandApplication.getCommand());
        buffer.writeInt((int) commandApplication.getSequence());
        buffer.writeInt(0);
        commandResponse.setPayload(buffer.readByteString());

    }

    /**
     * Builds the handshake answer as 01, 00, a one-byte UID length, the UID, then a big-endian
     * CRC16 over all preceding bytes; a 7-byte UID gives 3 + 7 + 2 = 12 bytes.
     */
    private ByteString getHandshakeAnswer() {
        Buffer buffer = new Buffer();
        buffer.writeByte(0x01);
        buffer.writeByte(0x00);
        ByteString keyUid = SmartKeyManager.of(this).getKeyUid();
        buffer.writeByte(keyUid.size());
        buffer.write(keyUid);
        ByteString payload = buffer.readByteString();

        int crc16 = Crc16.crc16(payload.toByteArray());

        buffer.write(payload);
        buffer.writeShort(crc16);

        return buffer.readByteString();
    }

    private boolean mHandshakeDone = false;

    // Outgoing frames carry the key data: only a debuggable build logs them.
    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onDeactivated(int reason) {
        Log.d("EMZ_NFC_DEACTIVATED", "Reason: " + reason);
        mHandshakeDone = false;
        mErrorCode = 0;
    }
}
