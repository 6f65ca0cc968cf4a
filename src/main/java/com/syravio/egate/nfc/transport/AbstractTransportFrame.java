/*
 * Holds the header fields and payload shared by incoming and outgoing transport frames, the outer
 * layer that carries application commands. Subclasses fill the fields through parsing or factory
 * methods and add their own trailer fields. NfcService compares against the frame type constants,
 * and the factories set them. toString and getCommandString give readable log output.
 */
package com.syravio.egate.nfc.transport;

import okio.ByteString;

public class AbstractTransportFrame {

    /**
     * SINGLE is the bitwise OR of FIRST and LAST: 0x02 | 0x04 = 0x06.
     */
    public static final int MIDDLE = 0x01;
    public static final int FIRST = 0x02;
    public static final int LAST = 0x04;
    public static final int SINGLE = 0x06;
    public static final int OK = 0x08;
    public static final int RESEND = 0x09;

    protected int mCommand; // 1 Byte: 0x01,0x02,0x04,0x06,0x08,0x09
    protected int mSegmentNo; // 2 Bytes: Sequence counter for multi segment frames
    protected int mLength; // 1 Byte: length of Payload

    protected ByteString mPayload = ByteString.EMPTY;

    /**
     * Protected, so instances come from subclasses or this package.
     */
    protected AbstractTransportFrame() {}

    public int getCommand() {
        return mCommand;
    }

    public int getSegmentNo() {
        return mSegmentNo;
    }

    public int getLength() {
        return mLength;
    }

    public ByteString getPayload() {
        return mPayload;
    }

    @Override
    public String toString() {
        return "AbstractTransportFrame{" +
                "mCommand=" + getCommandString() + " / " + mCommand + " / " + Integer.toHexString(mCommand) +
                ", mSegmentNo=" + mSegmentNo + " / " + Integer.toHexString(mSegmentNo) +
                ", mLength=" + mLength + " / " + Integer.toHexString(mLength) +
                ", mPayload=" + mPayload.hex() +
                '}';
    }

    /**
     * Type values without a constant show as UNKNOWN.
     */
    public String getCommandString() {
        String result;
        switch (mCommand) {
            case MIDDLE: result = "MIDDLE"; break;
            case FIRST: result = "FIRST"; break;
            case LAST: result = "LAST"; break;
            case SINGLE: result = "SINGLE"; break;
            case OK: result = "OK"; break;
            case RESEND : result = "RESEND"; break;
            default: result = "UNKNOWN";
        }
        return result;
    }
}
