/*
 * Binds a DATE parameter on a JDBC PreparedStatement from a java.sql.Date or from a string in the
 * JDBC date form yyyy-[m]m-[d]d, with one lazily created handler shared through ISet.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.HierarchicalMap;

import java.sql.Date;
import java.sql.PreparedStatement;

public final class DBDate implements ISet {

    private DBDate() {

    }

    private static ISet obj = null;

    public static ISet instance() {
        if (obj == null) {
            obj = new DBDate();
        }
        return obj;
    }

    public void set(PreparedStatement ps, int index, Object value) throws SubscriptionException {
        try {
            // Strings are parsed by Date.valueOf; null binds a SQL NULL date, and any other type
            // is refused with the index, the expected type name and the value's class.
            if (value instanceof String)
                ps.setDate(index, Date.valueOf((String) value));
            else if (value instanceof Date)
                ps.setDate(index, (Date) value);
            else if (value != null) {
                throw new SubscriptionException("0x330", new String[] { Integer.toString(index),
                  TypeHelper.TYPE_DATE, HierarchicalMap.getName(value.getClass().getName()) });
            } else
                ps.setDate(index, null);
        }
        catch (NumberFormatException e) {
            // A NumberFormatException is reported with only its message, while every other failure
            // also carries the value text, or an empty string for null.
            throw new SubscriptionException("0x334", new String[] {
              Integer.toString(index), e.getLocalizedMessage() });
        }
        catch (Exception e) {
            throw new SubscriptionException("0x333", new String[] { Integer.toString(index),
              value == null ? "" : value.toString(), e.getLocalizedMessage() });
        }
    }
}
