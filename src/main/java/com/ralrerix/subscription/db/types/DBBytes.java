/*
 * Binds binary parameters on a JDBC PreparedStatement from a byte array or from a hex string
 * decoded two characters per byte. One lazily created handler is shared through ISet, and getBytes
 * also works as a standalone decoder that main runs on its first argument.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DBBytes implements ISet {

    private DBBytes() {

    }

    /**
     * Created on the first instance() call and returned on every later one.
     */
    private static ISet obj = null;

    public static ISet instance() {
        if (obj == null) {
            obj = new DBBytes();
        }
        return obj;
    }

    public void set(PreparedStatement ps, int index, Object value) throws SubscriptionException {
        try {
            // Byte arrays pass straight through, strings go through getBytes, and anything else,
            // null included, is refused with the parameter index.
            if (value instanceof byte[])
                ps.setBytes(index, (byte[]) value);
            else if (value instanceof String) {
                ps.setBytes(index, getBytes((String) value));
            } else
                throw new SubscriptionException("0x331", new String[] { Integer.toString(index) });
            return;
        }
        catch (SQLException e) {
            throw new SubscriptionException("0x333", new String[] { Integer.toString(index),
              "[binary]", e.getLocalizedMessage() });
        }
        catch (Exception e) {
            throw new SubscriptionException("0x333", new String[] { Integer.toString(index),
              "[binary]", e.getLocalizedMessage() });
        }
    }

    /**
     * Each digit pair is read by Integer.decode, so "0aFF" gives two bytes, 10 and -1; an odd last
     * character is dropped, null yields an empty array, and a non-hex pair fails with the input
     * quoted.
     */
    public static byte[] getBytes(String value) throws SubscriptionException {
        try {
            int len = 0;
            byte[] bytes;

            if (value != null) {
                len = value.length() / 2;
                bytes = new byte[len];

                for (int i = 0; i < len; i++)
                    bytes[i] = Integer.decode("0x" + value.charAt(i * 2) + value.charAt(i * 2 + 1)).byteValue();
            } else
                bytes = new byte[0];

            return bytes;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SubscriptionException("0x335", new String[] { value });
        }
    }

    public static void main(String[] args) throws Exception {
        byte[] bytes = getBytes(args[0]);
        for (int i = 0; i < bytes.length; i++)
            System.out.print(Integer.toHexString((int) bytes[i]));
        System.out.println();
    }
}
