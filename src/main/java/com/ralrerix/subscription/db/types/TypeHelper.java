/*
 * Maps a type name to its parameter-binding handler by reflection, so callers choose a handler
 * from a string rather than a class reference.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;

public class TypeHelper {

    public static final String TYPE_STRING = "String";
    public static final String TYPE_INTEGER = "Integer";
    public static final String TYPE_DATE = "Date";
    public static final String TYPE_BYTES = "Bytes";
    public static final String TYPE_TIMESTAMP = "Timestamp";

    private final static String classPrefix = "com.ralrerix.subscription.db.types.DB";

    private TypeHelper() {

    }

    public static ISet getHandler(String type) throws SubscriptionException {
        // Matching ignores case and restores the canonical spelling, so "integer" becomes
        // "Integer" and loads DBInteger; an unknown name is kept as given, so "Long" looks for
        // DBLong.
        if (type.equalsIgnoreCase(TYPE_STRING))
            type = TYPE_STRING;
        else if (type.equalsIgnoreCase(TYPE_INTEGER))
            type = TYPE_INTEGER;
        else if (type.equalsIgnoreCase(TYPE_DATE))
            type = TYPE_DATE;
        else if (type.equalsIgnoreCase(TYPE_BYTES))
            type = TYPE_BYTES;
        else if (type.equalsIgnoreCase(TYPE_TIMESTAMP))
            type = TYPE_TIMESTAMP;
        String className = classPrefix + type;
        try {
            // The target class must expose a static no-argument instance(); a missing class or
            // method prints a stack trace and is reported with the type name.
            return (ISet) Class.forName(className).getDeclaredMethod("instance", null).invoke(null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SubscriptionException("0x340", new String[] { type });
        }
    }
}
