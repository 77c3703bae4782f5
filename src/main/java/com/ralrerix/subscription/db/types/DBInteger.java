/*
 * Binds an INTEGER parameter on a JDBC PreparedStatement from an Integer or a decimal string, with
 * one lazily created handler shared through ISet.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.HierarchicalMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public final class DBInteger implements ISet {

    private DBInteger() {

    }

    private static ISet obj = null;

    public static ISet instance() {
        if (obj == null) {
            obj = new DBInteger();
        }
        return obj;
    }

    public void set(PreparedStatement ps, int index, Object value) throws SubscriptionException {
        try {
            // "42" binds 42 through Integer.parseInt; a Long or any other non-Integer type is
            // refused, and null becomes setNull with Types.INTEGER rather than zero.
            if (value instanceof String)
                ps.setInt(index, Integer.parseInt((String) value));
            else if (value instanceof Integer)
                ps.setInt(index, ((Integer) value).intValue());
            else if (value != null) {
                throw new SubscriptionException("0x330", new String[] { Integer.toString(index),
                  TypeHelper.TYPE_INTEGER, HierarchicalMap.getName(value.getClass().getName()) });
            } else
                ps.setNull(index, Types.INTEGER);
        }
        catch (NumberFormatException e) {
            // A string that does not parse, such as "4.2" or "abc", is reported the same way as a
            // wrong type, naming the value's class.
            throw new SubscriptionException("0x330", new String[] { Integer.toString(index),
                TypeHelper.TYPE_INTEGER, HierarchicalMap.getName(value.getClass().getName()) });
        }
        catch (SQLException e) {
            // Driver errors put the type name first, then index, value text and driver message, an
            // order unlike the generic report below.
            throw new SubscriptionException("0x332", new String[] {
              TypeHelper.TYPE_INTEGER, Integer.toString(index), value.toString(), e.getLocalizedMessage() });
        }
        catch (Exception e) {
            throw new SubscriptionException("0x333", new String[] { Integer.toString(index),
              value == null ? "" : value.toString(), e.getLocalizedMessage() });
        }
    }
}
