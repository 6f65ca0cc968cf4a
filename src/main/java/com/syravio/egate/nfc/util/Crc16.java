/*
 * Computes an MSB-first 16-bit CRC with polynomial 0x1021 and start value 0xFFFF, so empty input
 * yields 0xFFFF.
 */
package com.syravio.egate.nfc.util;

public class Crc16 {
    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF; // initial value
        int polynomial = 0x1021; // 0001 0000 0010 0001  (0, 5, 12)

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b   >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15    & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }
        // The shifts leave stray bits above bit 15. Only bit 15 is ever read, so masking here is
        // enough.
        return crc & 0xffff;
    }
}
