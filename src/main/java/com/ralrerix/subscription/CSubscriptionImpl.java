package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.CSubscription2Driver;
import com.ralrerix.subscription.drivers.CSubscriptionDriver;
import com.ralrerix.subscription.drivers.IEnv;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Subscription implementation.
 * 
 * @singleton This is the Subscription implementation. This class provides a
 *            single point of contact for external subscription interface.
 */
public class CSubscriptionImpl extends CBaseImpl implements ISubscription, IEnv {
	/**
	 * One driver instance shared by every caller; add, delete and edit all call its Execute with
	 * no locking in this class.
	 */
	public static CSubscription2Driver sub2 = new CSubscription2Driver();
	
	private static ISubscription obj = null;

	protected CSubscriptionImpl() throws SubscriptionException {
		super();
	}

	/** new accessor method for creating the instance of this interface. */
	public synchronized static ISubscription instance()
		throws SubscriptionException {
		// The class lock makes concurrent first calls build only one instance. If the constructor
		// throws, obj stays null and the next call tries again.
		if (obj == null) {
			obj = new CSubscriptionImpl();
		}
		return obj;
	}

	// wrapper to build the parameters for the driver
	public String getDeliveryOptions(String sessionInfo, String serviceID, String siteID)
		throws SubscriptionException {
		// The keys must match the parameter names the driver reads. HashMap accepts null values,
		// so a null argument is passed on as is.
		Map m = new HashMap();
		m.put("SESSION_ID", sessionInfo);
		m.put("SERVICE_ID", serviceID);
		m.put("SITE_ID", siteID);

		return CSubscription2Driver.getDeliveryOptions(m);
	}

	public String addSubscription(String subscriptionsXML)
		throws SubscriptionException {
		Properties p = new Properties();
		// Properties is a Hashtable, so a null XML string throws NullPointerException here, before
		// the driver is reached.
		p.put("TS_XML", subscriptionsXML);

		// Add, delete and edit build the same single-key request for the same driver. Only the XML
		// content itself can tell the driver which operation is meant.
		return sub2.Execute(p);
	}

	/**
	 * Deletes the subscriptions described by the given XML.
	 */
	public String deleteSubscriptions(String sourceXML)
		throws SubscriptionException {
		Properties p = new Properties();
		p.put("TS_XML", sourceXML);

		return sub2.Execute(p);
	}

	public String editSubscription(String subscriptionsXML)
		throws SubscriptionException {
		Properties p = new Properties();
		p.put("TS_XML", subscriptionsXML);

		return sub2.Execute(p);
	}

	// wrapper to build the parameters for the driver
	public String getUserSubscriptions(String sessionInfo, String channelID)
		throws SubscriptionException {

		// A one-element array holds a single request record for the driver.
		HashMap[] m = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("CHANNEL_ID", channelID);

		return CSubscriptionDriver.getUserSubscriptions(m);
	}
	public String getUserSubscriptionSets(String sessionInfo, String channelID, boolean validSubscriptionsOnly)
		throws SubscriptionException {
		HashMap[] m = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("CHANNEL_ID", channelID);
		// The flag travels as the string "true" or "false", like every other value in the map.
		m[0].put("FLAG_VALID", (new Boolean(validSubscriptionsOnly)).toString());

		return CSubscriptionDriver.getUserSubscriptionSets(m);
	}

	// wrapper to build the parameters for the driver
	public String getSubscription(String sessionInfo, String subID)
		throws SubscriptionException {
		HashMap[] m = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("GUID", subID);

		return CSubscriptionDriver.getSubscription(m);
	}


}
