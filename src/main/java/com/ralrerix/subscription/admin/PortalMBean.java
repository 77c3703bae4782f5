package com.ralrerix.subscription.admin;

/**
 * All top-level management activity within the RalreRix SubscriptionAPI
 * administration console takes place within Portal.
 *
 * <p/>
 * Object name schema:
 * <ul>
 * <li>SubscriptionPortal:name=administration
 * </ul>
 *
 */
public interface PortalMBean {

		/**
		 * Set/Get the logging state for the SubscriptionAPI
		 * @param logging
		 */
		public void setLogging(boolean logging);
		/**
		 * Together with setLogging this forms one read-write attribute, Logging. reset,
		 * createSession and queryDBAliases become operations.
		 */
		public boolean getLogging();

		/**
		 * Reset the SubscriptionAPI - this would imply removing all cached entities from memory.
		 */
		public String reset();

		public String createSession(String soapURL, String dbName, String database, boolean deleteOldDB);
		public String queryDBAliases();
}
