package com.norlavik.util;

public class BssidParser {
    // String: ff:ff:ff:ff:ff:ff, the inverse of BssidFormatter.formatBssid
    public static long parse(String bssid) {
        // For example, "00:1a:2b:3c:4d:5e" parses as 0x001A2B3C4D5E.
        return Long.parseLong(bssid.replace(":", ""), 16);
    }
}
