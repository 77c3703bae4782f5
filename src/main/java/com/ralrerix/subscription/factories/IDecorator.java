package com.ralrerix.subscription.factories;

import com.ralrerix.subscription.ISubscriptionFactory;
import com.ralrerix.subscription.SubscriptionException;

/**
 * Interface which gets implemented by all factory decorators.
 *
 */
public interface IDecorator
{
    /**
     * Implementations store f and return themselves, so decorators can be nested in one
     * expression.
     */
    public ISubscriptionFactory setDecorated(ISubscriptionFactory f) throws SubscriptionException;
    /**
     * Returns the factory passed to setDecorated, or null before it is called.
     */
    public ISubscriptionFactory getDecorated();
    
}
