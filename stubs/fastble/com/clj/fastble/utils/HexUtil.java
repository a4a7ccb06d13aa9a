// Stand-in for the BLE library's HexUtil (stubs/): bytes as hex text for logs.
package com.clj.fastble.utils;

public class HexUtil {
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
