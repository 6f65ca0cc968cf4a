/*
 * Builds the frames sent back to the reader and serializes them. getOkFrame gives an empty OK
 * frame for a given segment, and getSingleFrame wraps a whole payload in one SINGLE frame at
 * segment 0. toByteString then writes type, segment, length and payload, followed by a big-endian
 * CRC16 over those bytes. Unlike input frames, these carry no maximum response length byte.
 */
package com.syravio.egate.nfc.transport;

import com.syravio.egate.nfc.util.Crc16;

import okio.Buffer;
import okio.ByteString;

public class OutputTransportFrame extends AbstractTransportFrame {


    private OutputTransportFrame() {}

    public static OutputTransportFrame getOkFrame(int segmentNo) {
        OutputTransportFrame outputTransport = new OutputTransportFrame();
        outputTransport.mCommand = OK;
        outputTransport.mSegmentNo = segmentNo;
        outputTransport.mLength = 0;
        outputTransport.mPayload = ByteString.EMPTY;
        return outputTransport;
    }

    public static OutputTransportFrame getSingleFrame(ByteString payload) {
        OutputTransportFrame outputTransport = new OutputTransportFrame();
        outputTransport.mCommand = SINGLE;
        outputTransport.mSegmentNo = 0;
        // toByteString writes only the low byte of this size.
        outputTransport.mLength = payload.size();
        outputTransport.mPayload = payload;
        return outputTransport;
    }

    public ByteString toByteString() {
        Buffer buffer = new Buffer();

        // An OK frame for segment 0 becomes 08 00 00 00 plus two CRC bytes, six bytes in all.
        buffer.writeByte(mCommand);
        buffer.writeShort(mSegmentNo);
        buffer.writeByte(mLength);
        buffer.write(mPayload);
        // Draining into content empties the buffer so it can be refilled with content and CRC.
        ByteString content = buffer.readByteString();

        int crc16 = Crc16.crc16(content.toByteArray());

        buffer.write(content);
        buffer.writeShort(crc16);

        return buffer.readByteString();

    }

    @Override
    public String toString() {
        return "OutputTransportFrame{" +
                "mCommand=" + getCommandString() + " / " + mCommand + " / 0x" + Integer.toHexString(mCommand) +
                ", mSegmentNo=" + mSegmentNo + " / 0x" + Integer.toHexString(mSegmentNo) +
                ", mLength=" + mLength + " / 0x" + Integer.toHexString(mLength) +
                ", mPayload=0x" + mPayload.hex() +
                '}';
    }
}
