package com.telmevio.maroonnova.barcodereader;

public class NfcScanner {

    // Returns the bytes as a "0x"-prefixed lowercase hex string, or null for null or empty input
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hexBuilder = new StringBuilder("0x");
        if (bytes != null && bytes.length > 0) {
            char[] buffer = new char[2];
            for (int i = 0; i < bytes.length; i++) {
                // The byte is widened with its sign before shifting, so the mask keeps just one
                // nibble. For example, (byte) 0xFF gives "ff", and {0x0A, 0xFF} gives "0x0aff".
                buffer[0] = Character.forDigit((bytes[i] >>> 4) & 0xF, 16);
                buffer[1] = Character.forDigit(bytes[i] & 0xF, 16);
                System.out.println(buffer);
                hexBuilder.append(buffer);
            }
            return hexBuilder.toString();
        } else {
            return null;
        }
    }

}
