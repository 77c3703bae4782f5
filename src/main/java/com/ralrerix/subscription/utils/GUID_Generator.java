/*
 * Builds 32-character uppercase hex identifiers: an 8-character prefix fixed once per class load
 * from the hash of the local host address, then 16 characters from the current time in
 * milliseconds, then 8 from a shared counter. The static initializer sets the prefix before any
 * call to getGUID, and the synchronized getCount keeps concurrent callers from drawing the same
 * counter value.
 */
package com.ralrerix.subscription.utils;

import java.net.InetAddress;

public class GUID_Generator {

    private final static String prefix;

    private static int counter = 0;

    static {
        // attempt to allocate a host-specific prefix
        String myPrefix;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            int hash = addr.getHostAddress().hashCode();
            myPrefix = toHex(hash).toUpperCase();
        } catch (Exception ex) {
            // failed to get a local address
            Object obj = new Object();
            // Without a host address, the hash of a fresh object supplies the prefix instead.
            int hash = obj.hashCode();
            myPrefix = toHex(hash).toUpperCase();
        }

        prefix = myPrefix;
    }

    public static String getGUID() {
        return prefix + (toHex(System.currentTimeMillis()) + toHex(getCount())).toUpperCase();
    }

    private static synchronized int getCount() {
        // Post-increment hands out the old value, so the first GUID uses 0.
        return counter++;
    }

    /**
     * Returns an 8-character hex representation of an int.
     */
    private static String toHex(int x) {
        char[] szHex = new char[8];
        char[] hexDigits = Integer.toHexString(x).toCharArray();
        // Digits are right-aligned and the leading slots zero-filled, e.g. 255 gives "ff" and then
        // "000000ff".
        System.arraycopy(hexDigits, 0, szHex, 8 - hexDigits.length, hexDigits.length);
        for (int i = 0; i < 8 - hexDigits.length; ++i) {
            szHex[i] = '0';
        }
        return new String(szHex);
    }

    /**
     * Returns a 16-character hex representation of a long.
     */
    private static String toHex(long x) {
        char szHex[] = new char[16];
        char hexDigits[] = Long.toHexString(x).toCharArray();
        System.arraycopy(hexDigits, 0, szHex, 0, hexDigits.length);
        for (int i = hexDigits.length; i < 16; ++i) {
            szHex[i] = '0';
        }
        return new String(szHex);
    }
}
