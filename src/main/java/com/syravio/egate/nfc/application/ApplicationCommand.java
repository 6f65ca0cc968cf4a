/*
 * Models the application command carried inside a transport frame and converts it to and from
 * bytes. On the wire it is a 2-byte command code, a 4-byte sequence, a 4-byte payload length, the
 * payload, and a CRC16 over all preceding bytes, all big-endian as Okio reads and writes them.
 * parseInput builds an instance from received bytes and keeps the CRC as read. For a reply, the
 * caller sets sequence, command and payload, then calls toByteString, which computes and stores
 * the CRC. The constants name the command codes, which toString spells out for logs.
 */
package com.syravio.egate.nfc.application;

import com.syravio.egate.nfc.util.Crc16;

import java.io.EOFException;

import okio.Buffer;
import okio.ByteString;

public class ApplicationCommand {

    /**
     * Command codes matched against mCommand by NfcService and getCommandString; each fits the
     * 2-byte code field.
     */
    public static final int G_GET_COMMAND = 0x01;

    public static final int S_WAIT_FOR_PROCESSING = 0x02;
    public static final int S_END_COMMUNICATION = 0x03;
    public static final int S_RESTART_CYCLE = 0x10;

    public static final int GS_INVALID_COMMAND = 0x04;
    public static final int GS_BUSY = 0x05;
    public static final int GS_STATUS = 0x06;

    public static final int G_USE_PROTOCOL_VERSION = 0x07;

    public static final int G_TRANSMIT_AUTH_DATA = 0x20;
    public static final int G_TRANSMIT_CONFIG_DATA = 0x21;
    public static final int G_TRANSMIT_UID = 0x22;
    public static final int G_ACCESS_STATUS = 0x30;

    public static final int S_RESP_AUTH_DATA = 0x51;
    public static final int S_RESP_CONFIG_DATA = 0x71;
    public static final int G_REQ_AUTH_DATA = 0x50;
    public static final int G_REQ_CONFIG_DATA = 0x70;
    public static final int S_REQ_ERRORLIST = 0xA0;
    public static final int G_RESP_ERRORLIST = 0xA1;
    public static final int S_CLEAR_ERRORLIST = 0xA2;
    public static final int S_REQ_LOG_DATA = 0xA4;
    public static final int G_RESP_LOG_DATA = 0xA5;
    public static final int S_CLEAR_LOG_DATA = 0xA6;
    public static final int G_REQ_TIME = 0x60;
    public static final int S_RESP_TIME = 0x61;
    public static final int G_REQ_BLACKLIST = 0x52;
    public static final int S_RESP_BLACKLIST = 0x53;
    public static final int S_REQ_BOOKINGS_DATA = 0xC0;
    public static final int G_RESP_BOOKINGS_DATA = 0xC1;
    public static final int S_CONFIRM_BOOKINGS_DATA = 0xC2;
    public static final int S_TRANSMIT_UPDATE_DATA = 0xD0;
    public static final int G_CONFIRM_UPDATE_DATA = 0xD1;

    private int mCommand; // 2 Bytes
    private long mSequence; // 4 Bytes
    private long mDataLength; // 4 Bytes, Length of Payload
    /**
     * Defaults to empty, so a command built without setPayload serializes with a zero length
     * field.
     */
    private ByteString mPayload = ByteString.EMPTY;
    private int mCrc16; // 2 Bytes, Crc16 over (mCommand, mSequence, mDataLength, mPayload)

    public ApplicationCommand() {}

    public int getCommand() {
        return mCommand;
    }

    public long getSequence() {
        return mSequence;
    }

    public long getDataLength() {
        return mDataLength;
    }

    public ByteString getPayload() {
        return mPayload;
    }

    public int getCrc16() {
        return mCrc16;
    }

    public void setCommand(int command) {
        mCommand = command;
    }

    /**
     * Also sets mDataLength to the payload size, which toByteString writes as the length field; a
     * 5-byte payload gives a length of 5.
     */
    public void setPayload(ByteString payload) {
        mPayload = payload;
        mDataLength = payload.size();
    }

    public void setSequence(long sequence) {
        mSequence = sequence;
    }

    /**
     * Reads the fields in wire order from a fresh buffer; input shorter than the 10 header bytes,
     * or missing the CRC bytes, makes the Okio reads throw.
     */
    public static ApplicationCommand parseInput(ByteString bytes) {
        ApplicationCommand application = new ApplicationCommand();
        Buffer buffer = new Buffer();
        buffer.write(bytes);
        // Masking keeps values unsigned: a code of FF FF becomes 65535, and a sequence of FF FF FF
        // FF becomes 4294967295 in the long.
        application.mCommand = buffer.readShort() & 0xffff;
        application.mSequence = buffer.readInt() & 0xffffffffL;
        application.mDataLength = buffer.readInt() & 0xffffffffL;
        try {
            // The declared length decides how many bytes form the payload, so the two bytes after
            // them are read as the CRC.
            application.mPayload = buffer.readByteString(application.getDataLength());
        } catch (EOFException e) {
        }
        application.mCrc16 = buffer.readShort() & 0xffff;
        return application;
    }

    /**
     * Writes header and payload, computes a CRC16 over those bytes and appends it big-endian. It
     * also stores the CRC in mCrc16, so toString afterwards shows the sent value. An empty payload
     * gives 2 + 4 + 4 + 2 = 12 bytes.
     */
    public ByteString toByteString() {
        Buffer buffer = new Buffer();

        buffer.writeShort(mCommand);
        // The casts write the low 32 bits, so a sequence parsed as 4294967295 goes back out as FF
        // FF FF FF.
        buffer.writeInt((int) mSequence);
        buffer.writeInt((int) mDataLength);
        buffer.write(mPayload);
        // Draining the buffer into content lets the same buffer build the final output.
        ByteString content = buffer.readByteString();

        int crc16 = Crc16.crc16(content.toByteArray());
        mCrc16 = crc16;

        buffer.write(content);
        buffer.writeShort(crc16);

        return buffer.readByteString();

    }

    /**
     * Prints each field in decimal and hex, with the command name from getCommandString, for the
     * debug logs.
     */
    @Override
    public String toString() {
        return "ApplicationCommand{" +
                "mCommand=" + getCommandString() + " / " + mCommand + " / 0x" + Integer.toHexString(mCommand) +
                ", mSequence=" + mSequence + " / 0x" + Long.toHexString(mSequence) +
                ", mDataLength=" + mDataLength + " / 0x" + Long.toHexString(mDataLength) +
                ", mPayload=0x" + mPayload.hex() +
                ", mCrc16=" + mCrc16 + " / 0x" + Integer.toHexString(mCrc16) +
                '}';
    }

    /**
     * Codes that match no constant give UNKNOWN.
     */
    private String getCommandString() {
        String result;
        switch (mCommand) {
            case G_GET_COMMAND: result = "G_GET_COMMAND"; break;
            case S_WAIT_FOR_PROCESSING: result = "S_WAIT_FOR_PROCESSING"; break;
            case S_END_COMMUNICATION: result = "S_END_COMMUNICATION"; break;
            case GS_INVALID_COMMAND: result = "GS_INVALID_COMMAND"; break;
            case GS_BUSY: result = "GS_BUSY"; break;
            case GS_STATUS: result = "GS_STATUS"; break;
            case G_USE_PROTOCOL_VERSION: result = "G_USE_PROTOCOL_VERSION"; break;
            case G_TRANSMIT_AUTH_DATA: result = "G_TRANSMIT_AUTH_DATA"; break;
            case G_TRANSMIT_CONFIG_DATA: result = "G_TRANSMIT_CONFIG_DATA"; break;
            case G_TRANSMIT_UID: result = "G_TRANSMIT_UID"; break;
            case G_ACCESS_STATUS: result = "G_ACCESS_STATUS"; break;
            case S_RESP_AUTH_DATA: result = "S_RESP_AUTH_DATA"; break;
            case S_RESP_CONFIG_DATA: result = "S_RESP_CONFIG_DATA"; break;
            case G_REQ_AUTH_DATA: result = "G_REQ_AUTH_DATA"; break;
            case G_REQ_CONFIG_DATA: result = "G_REQ_CONFIG_DATA"; break;
            case S_REQ_ERRORLIST: result = "S_REQ_ERRORLIST"; break;
            case G_RESP_ERRORLIST: result = "G_RESP_ERRORLIST"; break;
            case S_CLEAR_ERRORLIST: result = "S_CLEAR_ERRORLIST"; break;
            case S_REQ_LOG_DATA: result = "S_REQ_LOG_DATA"; break;
            case G_RESP_LOG_DATA: result = "G_RESP_LOG_DATA"; break;
            case S_CLEAR_LOG_DATA: result = "S_CLEAR_LOG_DATA"; break;
            case G_REQ_TIME: result = "G_REQ_TIME"; break;
            case S_RESP_TIME: result = "S_RESP_TIME"; break;
            case G_REQ_BLACKLIST: result = "G_REQ_BLACKLIST"; break;
            case S_RESP_BLACKLIST: result = "S_RESP_BLACKLIST"; break;
            case S_REQ_BOOKINGS_DATA: result = "S_REQ_BOOKINGS_DATA"; break;
            case G_RESP_BOOKINGS_DATA: result = "G_RESP_BOOKINGS_DATA"; break;
            case S_CONFIRM_BOOKINGS_DATA: result = "S_CONFIRM_BOOKINGS_DATA"; break;
            case S_TRANSMIT_UPDATE_DATA: result = "S_TRANSMIT_UPDATE_DATA"; break;
            case G_CONFIRM_UPDATE_DATA: result = "G_CONFIRM_UPDATE_DATA"; break;
            case S_RESTART_CYCLE: result = "S_RESTART_CYCLE"; break;
            default: result = "UNKNOWN";
        }
        return result;
    }
}
