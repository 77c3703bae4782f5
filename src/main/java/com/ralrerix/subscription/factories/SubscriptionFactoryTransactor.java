/*
 * Satisfies ISubscriptionFactory by returning, for each interface, the result of a static
 * instance() call on a matching class. It keeps no state and wraps nothing, so any sharing of
 * objects comes from those classes. Like the other plain factories here, it can be passed to a
 * decorator's setDecorated.
 */
package com.ralrerix.subscription.factories;

import com.ralrerix.subscription.CAddress;
import com.ralrerix.subscription.CAdmin;
import com.ralrerix.subscription.CEnterpriseRepository;
import com.ralrerix.subscription.CPersonalizationInfo;
import com.ralrerix.subscription.CSiteInfo;
import com.ralrerix.subscription.CSubscription;
import com.ralrerix.subscription.CSystemInfo;
import com.ralrerix.subscription.CUser;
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
 * Factory which returns the CUser, CAddress, CAdmin and related
 * component instances.
 * 
 * 
 */
public class SubscriptionFactoryTransactor implements ISubscriptionFactory {
	/**
	 * Any SubscriptionException from CUser.instance() propagates to the caller unchanged.
	 */
	public IUser createUser() throws SubscriptionException {
		return CUser.instance();
	}

	public IAddress createAddress() throws SubscriptionException {
		return CAddress.instance();
	}

	public IAdmin createAdmin() throws SubscriptionException {
		return CAdmin.instance();
	}

	public IPersonalization createPersonalization()
			throws SubscriptionException {
		// The personalization component comes from CPersonalizationInfo, whose name does not
		// follow the interface name the way the other classes here do.
		return CPersonalizationInfo.instance();
	}

	public ISubscription createSubscription() throws SubscriptionException {
		return CSubscription.instance();
	}

	public ISystemInfo createSystemInfo() throws SubscriptionException {
		// Nothing is cached here, so each call returns whatever CSystemInfo.instance() yields at
		// that moment.
		return CSystemInfo.instance();
	}

	public ISiteInfo createSiteInfo() throws SubscriptionException {
		return CSiteInfo.instance();
	}

	public IEnterpriseRepository createEnterpriseRepository()
			throws SubscriptionException {
		return CEnterpriseRepository.instance();
	}

}
