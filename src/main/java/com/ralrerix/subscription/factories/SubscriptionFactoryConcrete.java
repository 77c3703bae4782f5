/*
 * Builds each subscription component by delegating straight to the matching implementation class's
 * static instance() method, adding no caching or wrapping of its own. The decorator factories in
 * this package take an ISubscriptionFactory such as this one through setDecorated and wrap what it
 * returns, so it can sit at the bottom of a chain.
 */
package com.ralrerix.subscription.factories;

import com.ralrerix.subscription.CAddressImpl;
import com.ralrerix.subscription.CAdminImpl;
import com.ralrerix.subscription.CEnterpriseRepositoryImpl;
import com.ralrerix.subscription.CPersonalizationImpl;
import com.ralrerix.subscription.CSiteInfoImpl;
import com.ralrerix.subscription.CSubscriptionImpl;
import com.ralrerix.subscription.CSystemInfoImpl;
import com.ralrerix.subscription.CUserImpl;
import com.ralrerix.subscription.IAddress;
import com.ralrerix.subscription.IAdmin;
import com.ralrerix.subscription.IEnterpriseRepository;
import com.ralrerix.subscription.IPersonalization;
import com.ralrerix.subscription.ISiteInfo;
import com.ralrerix.subscription.ISubscription;
import com.ralrerix.subscription.ISubscriptionFactory;
import com.ralrerix.subscription.ISystemInfo;
import com.ralrerix.subscription.IUser;
import com.ralrerix.subscription.SubscriptionException;

/**
 * This is the concrete version without any decorator.
 * 
 * 
 */
public class SubscriptionFactoryConcrete implements ISubscriptionFactory {
	/**
	 * Whether repeated calls yield the same object depends entirely on CUserImpl.instance(); this
	 * method keeps no state.
	 */
	public IUser createUser() throws SubscriptionException {
		return CUserImpl.instance();
	}

	public IAddress createAddress() throws SubscriptionException {
		return CAddressImpl.instance();
	}

	public IAdmin createAdmin() throws SubscriptionException {
		return CAdminImpl.instance();
	}

	public IPersonalization createPersonalization()
			throws SubscriptionException {
		return CPersonalizationImpl.instance();
	}

	public ISubscription createSubscription() throws SubscriptionException {
		return CSubscriptionImpl.instance();
	}

	public ISystemInfo createSystemInfo() throws SubscriptionException {
		return CSystemInfoImpl.instance();
	}

	public ISiteInfo createSiteInfo() throws SubscriptionException {
		return CSiteInfoImpl.instance();
	}

	public IEnterpriseRepository createEnterpriseRepository()
			throws SubscriptionException {
		return CEnterpriseRepositoryImpl.instance();
	}

	/**
	 * Creates a factory and requests the site info component, then discards it; any exception from
	 * that call leaves main through its throws clause.
	 */
	public static void main(String[] args) throws Exception {
		SubscriptionFactoryConcrete factory = new SubscriptionFactoryConcrete();
		factory.createSiteInfo();
	}
}
