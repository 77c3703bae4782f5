/*
 * Decorates another ISubscriptionFactory so that every method call on the components it returns is
 * routed through an Exception2XML invocation handler. The inner factory is supplied through
 * setDecorated. Each create method checks its static cache and fetches and wraps a component from
 * the inner factory only when that cache is still null. The cache fields belong to the class, so
 * once a proxy exists, all instances return it, whatever inner factory they were given.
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
import com.ralrerix.subscription.utils.Exception2XML;

import java.lang.reflect.Proxy;

/**
 * Returns the concrete components wrapped in Exception2XML proxies,
 * each created once and cached.
 * 
 * 
 */
public class SubscriptionFactoryNoEx implements ISubscriptionFactory, IDecorator {
	/**
	 * The factory whose components are wrapped; until setDecorated assigns it, any create call
	 * that finds its cache empty throws a NullPointerException.
	 */
	ISubscriptionFactory factory;

	/**
	 * One static slot per component type; person, sub, systeminfo, siteinfo and enter follow the
	 * same rule as user: null until first created, then the proxy.
	 */
	static IUser user;
	static IAddress address;
	static IAdmin admin;
	static IPersonalization person;
	static ISubscription sub;
	static ISystemInfo systeminfo;
	static ISiteInfo siteinfo;
	static IEnterpriseRepository enter;

	public ISubscriptionFactory setDecorated(ISubscriptionFactory factory)
			throws SubscriptionException {
		// Returns this so the wrapped factory can stand in for the inner factory, including as the
		// inner factory of another decorator.
		this.factory = factory;
		return this;
	}

	public ISubscriptionFactory getDecorated() {
		// Null before setDecorated has run.
		return factory;
	}

	/**
	 * The synchronized modifier locks this object, serializing the check-and-create for callers
	 * that share this instance.
	 */
	public synchronized IUser createUser() throws SubscriptionException {
		if (user == null) {
			user = factory.createUser();
			// Dynamic proxy exposing just IUser, so implementation methods outside that interface
			// cannot be reached through it and a cast to the concrete class fails.
			user = (IUser) (Proxy.newProxyInstance(user.getClass()
					.getClassLoader(), new Class[] { IUser.class },
					new Exception2XML(user)));
		}// end if
		return user;
	}// end createUser

	public synchronized IAddress createAddress() throws SubscriptionException {
		if (address == null) {
			address = factory.createAddress();
			address = (IAddress) (Proxy.newProxyInstance(address.getClass()
					.getClassLoader(), new Class[] { IAddress.class },
					new Exception2XML(address)));
		}// end if
		return address;
	}// end createAddress

	public synchronized IAdmin createAdmin() throws SubscriptionException {
		if (admin == null) {
			admin = factory.createAdmin();
			admin = (IAdmin) (Proxy.newProxyInstance(admin.getClass()
					.getClassLoader(), new Class[] { IAdmin.class },
					new Exception2XML(admin)));
		}// end if
		return admin;
	}// end createAdmin

	public synchronized IPersonalization createPersonalization()
			throws SubscriptionException {
		if (person == null) {
			person = factory.createPersonalization();
			person = (IPersonalization) (Proxy.newProxyInstance(person
					.getClass().getClassLoader(),
					new Class[] { IPersonalization.class }, new Exception2XML(
							person)));
		}// end if
		return person;
	}// end createPersonalization

	public synchronized ISubscription createSubscription()
			throws SubscriptionException {
		if (sub == null) {
			sub = factory.createSubscription();
			// Each call on the returned proxy, including toString, equals and hashCode, reaches
			// the Exception2XML handler's invoke method rather than the component directly.
			sub = (ISubscription) (Proxy.newProxyInstance(sub.getClass()
					.getClassLoader(), new Class[] { ISubscription.class },
					new Exception2XML(sub)));
		}// end if
		return sub;
	}// end createSubscription

	public synchronized ISystemInfo createSystemInfo()
			throws SubscriptionException {
		if (systeminfo == null) {
			systeminfo = factory.createSystemInfo();
			systeminfo = (ISystemInfo) (Proxy.newProxyInstance(systeminfo
					.getClass().getClassLoader(),
					new Class[] { ISystemInfo.class }, new Exception2XML(
							systeminfo)));
		}// end if
		return systeminfo;
	}// end createSystemInfo

	public synchronized ISiteInfo createSiteInfo() throws SubscriptionException {
		if (siteinfo == null) {
			siteinfo = factory.createSiteInfo();
			siteinfo = (ISiteInfo) (Proxy.newProxyInstance(
					siteinfo.getClass().getClassLoader(),
					new Class[] { ISiteInfo.class },
					new Exception2XML(siteinfo)));
		}// end if
		return siteinfo;
	}// end createSiteInfo

	public synchronized IEnterpriseRepository createEnterpriseRepository()
			throws SubscriptionException {
		// An exception thrown by the inner factory propagates unchanged and leaves enter null, so
		// the next call tries again.
		if (enter == null) {
			enter = factory.createEnterpriseRepository();
			enter = (IEnterpriseRepository) (Proxy.newProxyInstance(enter
					.getClass().getClassLoader(),
					new Class[] { IEnterpriseRepository.class },
					new Exception2XML(enter)));
		}// end if
		return enter;
	}// end createEnterpriseRepository
}// end class
