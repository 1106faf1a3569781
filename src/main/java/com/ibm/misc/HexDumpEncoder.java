/*
 * Builds the whole dump in one StringBuilder, gathering each line's character column apart and
 * appending it after the hex columns.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: one line for every 16 bytes, with the
 * offset, the bytes in hex and their printable characters.
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < buf.length; offset += 16) {
            StringBuilder chars = new StringBuilder();
            // Four hex digits cover offsets up to 0xFFFF; larger offsets just print wider.
            sb.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                if (i < buf.length) {
                    int b = buf[i] & 0xFF;
                    sb.append(String.format("%02X ", b));
                    chars.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    // Three spaces stand in for each missing byte, so the character column of a
                    // short last line stays aligned.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(chars).append('\n');
        }
        // An empty array gives an empty string.
        return sb.toString();
    }
}
