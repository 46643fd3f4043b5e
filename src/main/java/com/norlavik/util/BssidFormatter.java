/*
 * Renders the low 48 bits of a long as six colon-separated, zero-padded, lowercase hex bytes, most
 * significant first; for example 0x001A2B3C4D5EL becomes 00:1a:2b:3c:4d:5e.
 */
package com.norlavik.util;

public class BssidFormatter {
    // String: ff:ff:ff:ff:ff:ff
    public static String formatBssid(long bssidAsLong) {
        // Any set bit in the top 16 bits is rejected, so negative values always throw.
        if ((bssidAsLong & (0xFFFFl << 48)) != 0) throw new IllegalArgumentException(
                "bssidAsLong (2most significant bytes have to be zero) " + bssidAsLong);

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 6; i++) {
            final int shiftAmt = (6-i-1)<<3; // *8
            final long byteAsLong = bssidAsLong >>> shiftAmt & 0xFF;
            if (byteAsLong < 16l)
                sb.append('0'); // fill
            sb.append(Long.toHexString(byteAsLong));
            if (i!=5)
                sb.append(':');
        }
        return sb.toString();
    }
}
