/*
 * Action bound directly to one DSN: getDSN ignores its site argument and returns the groupdsn
 * value given at construction.
 */
package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;

import java.io.Serializable;
import java.util.Map;

public final class DsnActionEntry extends ActionEntry implements Serializable {

    public DsnActionEntry(String id, String groupdsn, Map commands, int type, ParameterMap parameters, Map properties) {
        super(id,groupdsn,commands,type,parameters,properties);
    }

    public String getDSN(String site) throws SubscriptionException{
        return groupdsn;
    }
}
