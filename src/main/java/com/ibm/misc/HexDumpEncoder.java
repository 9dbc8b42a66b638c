/*
 * Builds the whole dump in memory as one string, one line per 16 bytes, each line ending in a
 * newline.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: lines of 16 bytes, each with its offset,
 * the bytes in hex and the printable characters.
 */
public class HexDumpEncoder
{
    public HexDumpEncoder()
    {
    }

    public String encodeBuffer(byte[] buf)
    {
        StringBuilder sb = new StringBuilder();
        // An empty array yields an empty string. Offsets above FFFF simply print with more digits.
        for (int line = 0; line < buf.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            // A short last line still runs through 16 columns, writing three spaces for each
            // missing byte so the text column lines up. For example, 20 bytes give a full line at
            // 0000 and a line at 0010 with 4 bytes and 12 blanks.
            for (int i = line; i < line + 16; i++) {
                if (i < buf.length) {
                    sb.append(String.format("%02X ", buf[i] & 0xff));
                    char c = (char)(buf[i] & 0xff);
                    text.append(c >= ' ' && c < 0x7f ? c : '.');
                } else {
                    sb.append("   ");
                }
                // An extra space splits each line into two groups of eight bytes.
                if (i == line + 7)
                    sb.append(' ');
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
