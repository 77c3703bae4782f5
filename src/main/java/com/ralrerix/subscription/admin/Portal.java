package com.ralrerix.subscription.admin;

import com.ralrerix.subscription.CSubscriptionFactory;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.utils.XMLWriter;

/**
 * The administration MBean of the console: logging, reset and the DB aliases.
 */
public class Portal implements PortalMBean {

	public Portal() {
	}

	public void setLogging(boolean logging) {
		Logger.setDebug(logging);
	}

	public boolean getLogging() {
		return Logger.getDebug();
	}

	/**
	 * Removes all cached entities: the configuration and actions are read again.
	 */
	public String reset() {
		try {
			return CSubscriptionFactory.instance().createAdmin().resetSubscriptionEngines();
		} catch(SubscriptionException e) {
			return e.getMessage();
		}
	}

	public String createSession(String soapURL, String dbName, String database, boolean deleteOldDB) {
		return SubscriptionException.generateXML("0x012", new String[] {"Portal", "createSession"});
	}

	public String queryDBAliases() {
		try {
			return XMLWriter.writeSafeValue(CSubscriptionFactory.instance().createAdmin().getDBAliases());
		} catch(SubscriptionException e) {
			return XMLWriter.writeSafeValue(e.getMessage());
		}
	}
}
