/*
 * Parses a frame received from the reader. After the shared header and payload, the frame carries
 * a one-byte maximum response length and a two-byte CRC16, which parseInput stores as read. The
 * private constructor makes parseInput the only source of instances. NfcService calls it on each
 * APDU after the handshake and uses getCommand and getPayload from the result.
 */
package com.syravio.egate.nfc.transport;

import java.io.EOFException;

import okio.Buffer;
import okio.ByteString;

public class InputTransportFrame extends AbstractTransportFrame {

    private int mMaxResponseLength; // 1 Byte
    private int mCrc16; // 2 Bytes, Crc16 over (mCommand, mSegmentNo, mLength, mPayload, mMaxResponseLength)

    private InputTransportFrame() {}

    public int getMaxResponseLength() {
        return mMaxResponseLength;
    }

    public int getCrc16() {
        return mCrc16;
    }

    public static InputTransportFrame parseInput(ByteString bytes) {
        InputTransportFrame transport = new InputTransportFrame();
        Buffer buffer = new Buffer();
        buffer.write(bytes);
        // Each field is masked to unsigned, so a type byte of 0xFF reads as 255, not -1.
        transport.mCommand = buffer.readByte() & 0xff;
        transport.mSegmentNo = buffer.readShort() & 0xffff;
        transport.mLength = buffer.readByte() & 0xff;
        try {
            // The one-byte length field caps the payload at 255 bytes. The bytes after the payload
            // are read as max response length and then CRC, so a 3-byte payload puts the CRC at
            // offsets 8 and 9.
            transport.mPayload = buffer.readByteString(transport.getLength());
        } catch (EOFException e) {}
        transport.mMaxResponseLength = buffer.readByte() & 0xff;
        transport.mCrc16 = buffer.readShort() & 0xffff;
        return transport;
    }

    @Override
    public String toString() {
        return "InputTransportFrame{" +
                "mCommand=" + getCommandString() + " / " + mCommand + " / 0x" + Integer.toHexString(mCommand) +
                ", mSegmentNo=" + mSegmentNo + " / 0x" + Integer.toHexString(mSegmentNo) +
                ", mLength=" + mLength + " / 0x" + Integer.toHexString(mLength) +
                ", mPayload=0x" + mPayload.hex() +
                ", mMaxResponseLength=" + mMaxResponseLength + " / 0x" + Integer.toHexString(mMaxResponseLength) +
                ", mCrc16=" + mCrc16 + " / 0x" + Integer.toHexString(mCrc16) +
                '}';
    }
}
