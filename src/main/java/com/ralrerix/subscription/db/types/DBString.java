/*
 * Binds a string parameter on a JDBC PreparedStatement, with one lazily created handler shared
 * through ISet.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.HierarchicalMap;

import java.sql.PreparedStatement;

public final class DBString implements ISet {

    private DBString() {

    }

    private static ISet obj = null;

    public static ISet instance() {
        if (obj == null) {
            obj = new DBString();
        }
        return obj;
    }

    public void set(PreparedStatement ps, int index, Object value) throws SubscriptionException {
        try {
            // The cast admits null, which binds a SQL NULL string; a non-String value fails the
            // cast and is reported below as a type mismatch naming its class.
            ps.setString(index, (String) value);
            return;
        }
        catch (ClassCastException e) {
            throw new SubscriptionException("0x330", new String[] { Integer.toString(index),
              TypeHelper.TYPE_STRING, HierarchicalMap.getName(value.getClass().getName()) });
        }
        catch (Exception e) {
            // Other failures report the value itself as text.
            throw new SubscriptionException("0x333", new String[] { Integer.toString(index),
              (String) value, e.getLocalizedMessage() });
        }
    }
}
