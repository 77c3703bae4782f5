/*
 * Common contract for handlers that bind one value to one PreparedStatement parameter by index.
 */
package com.ralrerix.subscription.db.types;

import com.ralrerix.subscription.SubscriptionException;

import java.io.Serializable;
import java.sql.PreparedStatement;

public interface ISet extends Serializable {
    public void set(PreparedStatement ps, int index, Object value) throws SubscriptionException;
}
