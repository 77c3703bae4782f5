/*
 * Declares one method for each of the eight service interfaces, each returning an implementation
 * or throwing SubscriptionException; SubscriptionFactory's static create methods forward every
 * call to an instance of this interface.
 */
package com.ralrerix.subscription;

public interface ISubscriptionFactory
{
    IUser createUser() throws SubscriptionException;

    IAddress createAddress() throws SubscriptionException;

    IAdmin createAdmin() throws SubscriptionException;

    IPersonalization createPersonalization() throws SubscriptionException;

    ISubscription createSubscription() throws SubscriptionException;

    ISystemInfo createSystemInfo() throws SubscriptionException;

    ISiteInfo createSiteInfo() throws SubscriptionException;

    IEnterpriseRepository createEnterpriseRepository() throws SubscriptionException;
}
