/*
 * Wraps each component produced by another ISubscriptionFactory in a JDK dynamic proxy whose calls
 * go through an ObjectDebugDecorator. A caller first passes in the inner factory with setDecorated
 * and then uses this object as the factory. Each create method asks the inner factory once, wraps
 * the result and stores the proxy in a static field. Because those fields are static, every
 * instance of this class shares the cached proxies.
 */
package com.ralrerix.subscription.factories;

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
import com.ralrerix.subscription.log.ObjectDebugDecorator;

import java.lang.reflect.Proxy;

public class SubscriptionFactoryDebug implements ISubscriptionFactory, IDecorator {
	/**
	 * Set only by setDecorated; it is dereferenced whenever a component is not cached yet, so it
	 * must be set before the first create call.
	 */
	ISubscriptionFactory factory;

	/**
	 * Static caches, one per component type, that stay null until the first successful create call
	 * of that type and then hold the proxy.
	 */
	static IUser user;
	static IAddress address;
	static IAdmin admin;
	static IPersonalization personalization;
	static ISubscription subscription;
	static ISystemInfo system;
	static ISiteInfo siteinfo;
	static IEnterpriseRepository enterprise;

	public ISubscriptionFactory setDecorated(ISubscriptionFactory factory)
			throws SubscriptionException {
		// Returning this lets the caller use the decorator directly as the factory, and the
		// argument may itself be a decorator so wrappers stack.
		this.factory = factory;
		return this;
	}

	/**
	 * Returns null until setDecorated has been called.
	 */
	public ISubscriptionFactory getDecorated() {
		return factory;
	}

	/**
	 * Synchronized on this instance, so calls through the same decorator cannot interleave the
	 * null check and the creation.
	 */
	public synchronized IUser createUser() throws SubscriptionException {
		if (user == null) {
			user = factory.createUser();
			// The proxy implements only IUser and is defined in the component's class loader, so
			// callers cannot cast it back to the implementation class; a null from the inner
			// factory fails here on getClass and nothing is cached.
			user = (IUser) (Proxy.newProxyInstance(user.getClass()
					.getClassLoader(), new Class[] { IUser.class },
					new ObjectDebugDecorator(user)));
		}// end if
		return user;
	}// end createUser

	public synchronized IAddress createAddress() throws SubscriptionException {
		if (address == null) {
			address = factory.createAddress();
			address = (IAddress) (Proxy.newProxyInstance(address.getClass()
					.getClassLoader(), new Class[] { IAddress.class },
					new ObjectDebugDecorator(address)));
		}// end if
		return address;
	}// end createAddress

	public synchronized IAdmin createAdmin() throws SubscriptionException {
		if (admin == null) {
			admin = factory.createAdmin();
			admin = (IAdmin) (Proxy.newProxyInstance(admin.getClass()
					.getClassLoader(), new Class[] { IAdmin.class },
					new ObjectDebugDecorator(admin)));
		}// end if
		return admin;
	}// end createAdmin

	public synchronized IPersonalization createPersonalization()
			throws SubscriptionException {
		if (personalization == null) {
			personalization = factory.createPersonalization();
			personalization = (IPersonalization) (Proxy.newProxyInstance(
					personalization.getClass().getClassLoader(),
					new Class[] { IPersonalization.class },
					new ObjectDebugDecorator(personalization)));
		}// end if
		return personalization;
	}// end createPersonalization

	public synchronized ISubscription createSubscription()
			throws SubscriptionException {
		if (subscription == null) {
			subscription = factory.createSubscription();
			subscription = (ISubscription) (Proxy.newProxyInstance(
					subscription.getClass().getClassLoader(),
					new Class[] { ISubscription.class },
					new ObjectDebugDecorator(subscription)));
		}// end if
		return subscription;
	}// end createSubscription

	public synchronized ISystemInfo createSystemInfo()
			throws SubscriptionException {
		if (system == null) {
			system = factory.createSystemInfo();
			system = (ISystemInfo) (Proxy.newProxyInstance(system.getClass()
					.getClassLoader(), new Class[] { ISystemInfo.class },
					new ObjectDebugDecorator(system)));
		}// end if
		return system;
	}// end createSystemInfo

	public synchronized ISiteInfo createSiteInfo() throws SubscriptionException {
		if (siteinfo == null) {
			siteinfo = factory.createSiteInfo();
			siteinfo = (ISiteInfo) (Proxy.newProxyInstance(siteinfo.getClass()
					.getClassLoader(), new Class[] { ISiteInfo.class },
					new ObjectDebugDecorator(siteinfo)));
		}// end if
		return siteinfo;
	}// end createSiteInfo

	/**
	 * Like the other create methods, a second instance of this class with a different inner
	 * factory still gets the proxy cached here by the first.
	 */
	public synchronized IEnterpriseRepository createEnterpriseRepository()
			throws SubscriptionException {
		if (enterprise == null) {
			enterprise = factory.createEnterpriseRepository();
			enterprise = (IEnterpriseRepository) (Proxy.newProxyInstance(
					enterprise.getClass().getClassLoader(),
					new Class[] { IEnterpriseRepository.class },
					new ObjectDebugDecorator(enterprise)));
		}// end if
		return enterprise;
	}// end createEnterpriseRepository
}// end class
