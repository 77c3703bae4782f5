/*
 * Pairs a parameter token with its type name and resolves the value handler from TypeHelper once,
 * at construction. Any SubscriptionException from that lookup escapes the constructor, so no entry
 * is created.
 */
package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.types.ISet;
import com.ralrerix.subscription.db.types.TypeHelper;

import java.io.Serializable;

public class ParameterEntry implements Serializable {

    public final String token;
    public final String type;
    public final ISet handler;

    public ParameterEntry(String token, String type) throws SubscriptionException {
        this.token = token;
        this.type = type;
        handler = TypeHelper.getHandler(type);
    }

    public String toString(){
        return "{" + token + ", " + type + "}";
    }
}
