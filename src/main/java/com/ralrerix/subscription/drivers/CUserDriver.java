/*
 * Serves user requests. Each public static handler takes the request as an array of maps, reads
 * its values mostly from the first map, runs named SQL actions through RetrieveFactory.instance(0)
 * for the request's site and replies with an XML string. A static block registers these handlers
 * by name in methods, which getMethod looks up. createSession stores a SessionInfo under its own
 * text in the session store and replies that text as the session id; later handlers resolve the
 * user and site through remapSession. A SubscriptionException raised inside a handler's body is
 * caught and its message returned as the reply.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.db.SubBatch;
import com.ralrerix.subscription.factories.SessionManagerFactory;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.XMLWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>CUserDriver</code> class serves the users: sessions, user properties and the
 * users' authentication and security objects.
 */
public class CUserDriver extends CDriver {

	/**
	 * The reply for a request that succeeded: error id 0 with an empty description.
	 */
	private static final String OK = "<mi><er id='0' des=''/></mi>";

	// the values a request may carry that are stored as they are
	private static final String[] USER_KEYS = { "USER_ID", "USER_NAME", "USER_UPNAME", "HINT", "LOCALE_ID",
			"DEF_ADD_ID", "AGREEMENT_ID", "ACCOUNT_ID", "STATUS", "EXPIRATION_DATE", "CREATED_DATE", "CREATED_BY",
			"LAST_MOD_DATE", "LAST_MOD_BY" };

	// API methods of this driver, keyed by name
	protected static Map methods = new HashMap();

	// registers the public and protected static handlers, those that take a Map[]
	static {
		// Only methods that are static, public or protected and take exactly one Map[] are
		// registered, so the private helpers below stay out. A failure is printed and leaves the
		// map as filled so far.
		try {
			Method m[] = CUserDriver.class.getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				int mod = m[i].getModifiers();
				if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && Modifier.isStatic(mod)
						&& Arrays.equals(m[i].getParameterTypes(), new Class[] { Map[].class }))
					methods.put(m[i].getName(), m[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CUserDriver() {
	}

	protected Method getMethod(String name) {
		return (Method) methods.get(name);
	}

	/**
	 * Logs a user in: checks the name and password on the site and keeps the new session.
	 * Replies <mi><ses id='SESSION_ID'/></mi>.
	 */
	public static String createSession(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "createSession", CUserDriver.class.getName() });
		try {
			String siteID = getValue(params[0], "SITE_ID");
			// Names are matched in upper case against USER_UPNAME, so Alice and ALICE find the
			// same user.
			Map user = findUser(siteID, getStringValue(params[0], "USER_NAME").toUpperCase());
			// An unknown user, STATUS 0 and a wrong password all give the same 0x0C0 reply. With
			// IS_ENCRYPTED true the given password is compared as it is; otherwise it is encrypted
			// first.
			if (user == null || "0".equals(user.get("STATUS")) || !checkPassword(user,
					(String) params[0].get("USER_PASSWORD"), "true".equals(params[0].get("IS_ENCRYPTED"))))
				throw new SubscriptionException("0x0C0", new String[] { siteID });

			SessionInfo info = new SessionInfo((String) user.get("USER_ID"), siteID, (String) user.get("LOCALE_ID"),
					(String) user.get("ACCOUNT_ID"), (String) user.get("DEF_ADD_ID"));
			// The SessionInfo's text is both the store key and the id sent back. The example
			// client cuts it out between id=' and the last quote.
			String key = info.toString();
			SessionManagerFactory.create().put(key, info);
			return "<mi><ses id='" + key + "'/></mi>";
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Creates a user on a site; the password is stored encrypted.
	 */
	public static String createUser(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "createUser", CUserDriver.class.getName() });
		try {
			String siteID = getValue(params[0], "SITE_ID");
			// Only the USER_KEYS values go in. The password is added in encrypted form, so the
			// stored column does not hold the text that was sent.
			Map row = userRow(params[0]);
			row.put("USER_PASSWORD", DriverUtils.encrypt(value(params[0], "USER_PASSWORD")));
			int result = RetrieveFactory.instance(0).executeUpdate("createUser", row, siteID);
			// 0x175 logs the count of rows the action changed.
			logger.write(Level.INFO, "0x175", new String[] { Integer.toString(result), CUserDriver.class.getName() + ".createUser" });
			return OK;
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Sets the user of the session inactive, given the user's password.
	 */
	public static String deactivateUser(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "deactivateUser", CUserDriver.class.getName() });
		try {
			SessionInfo info = remapSession(params[0]);
			// Needs the current password as plain text; it is encrypted and compared with the
			// stored one.
			checkSessionPassword(info, (String) params[0].get("USER_PASSWORD"));
			Map row = new HashMap();
			row.put("USER_ID", info.userID);
			// STATUS 0 is the value createSession refuses, so the user can no longer log in.
			row.put("STATUS", "0");
			RetrieveFactory.instance(0).executeUpdate("updateUserProperties", row, info.siteID);
			return OK;
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Deletes the user of the session with the user's authentication and security objects.
	 */
	public static String deleteUser(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "deleteUser", CUserDriver.class.getName() });
		try {
			SessionInfo info = remapSession(params[0]);
			Map row = new HashMap();
			row.put("SITE_ID", info.siteID);
			row.put("USER_ID", info.userID);
			Map[] rows = { row };
			// The user's address ids are joined by DriverUtils.getCSVQ and handed to
			// CAddressesDriver.deleteAddresses in the same request map, so the addresses go first.
			// That reply passes through SubscriptionException.rethrow before any user row is
			// touched.
			params[0].put("ADDRESS_ID", DriverUtils.getCSVQ(RetrieveFactory.instance(0).executeQuery("getUserAddresses", row, info.siteID), "ADDRESS_ID"));
			SubscriptionException.rethrow(CAddressesDriver.deleteAddresses(params));
			// Runs in one transaction in this order: authentication and security objects, profiles
			// and default preferences, and last the user row itself. Each is keyed by SITE_ID and
			// USER_ID.
			RetrieveFactory.instance(0).executeBatch(new SubBatch[] { new SubBatch("deleteUserAuthenticationObjects", rows),
					new SubBatch("deleteUserSecurityObjects", rows), new SubBatch("deleteUserProfiles", rows),
					new SubBatch("deleteUserDefaultPreferences", rows), new SubBatch("deleteUser", rows) });
			// The session is dropped only after the rows are gone.
			SessionManagerFactory.create().remove((String) params[0].get("SESSION_ID"));
			return OK;
		} catch (SubscriptionException se) {
			return se.getMessage();
		} catch (SQLException e) {
			return SubscriptionException.generateXML("0x006", new String[] { "deleteUser", Integer.toString(e.getErrorCode()), e.getMessage() });
		}
	}

	/**
	 * Replies the properties of the user of the session, without the password.
	 */
	public static String getUserProperties(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "getUserProperties", CUserDriver.class.getName() });
		try {
			SessionInfo info = remapSession(params[0]);
			Map row = new HashMap();
			row.put("USER_ID", info.userID);
			Map user = first(RetrieveFactory.instance(0).executeQuery("getUserProperties", row, info.siteID));
			if (user == null)
				throw new SubscriptionException("0x0C1", new String[] { info.userID });
			// toXML writes only the USER_KEYS columns in any case.
			user.remove("USER_PASSWORD");
			return toXML(user, USER_KEYS);
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Replies the hint of a user, found by name on a site.
	 */
	public static String getUserHint(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "getUserHint", CUserDriver.class.getName() });
		try {
			String name = getStringValue(params[0], "USER_NAME").toUpperCase();
			Map user = findUser(getValue(params[0], "SITE_ID"), name);
			if (user == null)
				throw new SubscriptionException("0x0C1", new String[] { name });
			// Needs no session, only the site and the name. The reply holds USER_ID, USER_NAME and
			// HINT where they are not null.
			return toXML(user, new String[] { "USER_ID", "USER_NAME", "HINT" });
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Changes the password of the user of the session, given the old one (none counts as " ").
	 */
	public static String updateUserPassword(Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { "updateUserPassword", CUserDriver.class.getName() });
		try {
			SessionInfo info = remapSession(params[0]);
			String old = value(params[0], "USER_PASSWORD");
			// value() turns both a missing and an empty password into null, so both are checked as
			// a single space.
			checkSessionPassword(info, old == null ? " " : old);
			Map row = new HashMap();
			row.put("USER_ID", info.userID);
			row.put("USER_PASSWORD", DriverUtils.encrypt(value(params[0], "USER_NEW_PASSWORD")));
			RetrieveFactory.instance(0).executeUpdate("updateUserProperties", row, info.siteID);
			return OK;
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Updates the properties of the user of the session; those not given keep their values.
	 */
	public static String updateUserProperties(Map params[]) throws SubscriptionException {
		return update("updateUserProperties", params);
	}

	public static String updateUserLocale(Map params[]) throws SubscriptionException {
		return update("updateUserLocale", params);
	}

	public static String updateUserHint(Map params[]) throws SubscriptionException {
		return update("updateUserHint", params);
	}

	public static String updateUserDefaultAddress(Map params[]) throws SubscriptionException {
		// The request names the address DEF_ADD, but userRow reads DEF_ADD_ID.
		params[0].put("DEF_ADD_ID", params[0].get("DEF_ADD"));
		return update("updateUserDefaultAddress", params);
	}

	public static String saveUserAuthenticationObjects(Map params[]) throws SubscriptionException {
		return saveObjects("saveUserAuthenticationObject", params);
	}

	public static String updateUserAuthenticationObjects(Map params[]) throws SubscriptionException {
		return saveObjects("updateUserAuthenticationObject", params);
	}

	public static String saveUserSecurityObjects(Map params[]) throws SubscriptionException {
		return saveObjects("saveUserSecurityObject", params);
	}

	public static String updateUserSecurityObjects(Map params[]) throws SubscriptionException {
		return saveObjects("updateUserSecurityObject", params);
	}

	/**
	 * Replies <mi><in><oi id='INFOSOURCE_ID'><prs><pr id='AUTH_STR' v='...'/></prs></oi>...</in></mi>
	 */
	public static String getUserAuthenticationObjects(Map params[]) throws SubscriptionException {
		return getObjects("getUserAuthenticationObjects", "AUTH_STR", params);
	}

	public static String getUserSecurityObjects(Map params[]) throws SubscriptionException {
		return getObjects("getUserSecurityObjects", "SECU_OBJ", params);
	}

	private static String update(String name, Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { name, CUserDriver.class.getName() });
		try {
			// The row is built from the request first. USER_ID is then set from the session, so a
			// USER_ID in the request does not choose the user. USER_PASSWORD is put with a null
			// value. The SQL action is updateUserProperties for every caller, and name appears
			// only in the log entries.
			Map row = userRow(params[0]);
			SessionInfo info = remapSession(params[0]);
			row.put("USER_ID", info.userID);
			row.put("USER_PASSWORD", null);
			int result = RetrieveFactory.instance(0).executeUpdate("updateUserProperties", row, info.siteID);
			logger.write(Level.INFO, "0x175", new String[] { Integer.toString(result), CUserDriver.class.getName() + "." + name });
			return OK;
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	// one row per PROPERTIES block; the session is in the first
	private static String saveObjects(String action, Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { action, CUserDriver.class.getName() });
		try {
			if (params[0].get("SESSION_ID") == null)
				return OK;
			SessionInfo info = remapSession(params[0]);
			// Every PROPERTIES row gets the session's USER_ID, and all rows run as one batch of
			// the action.
			for (int i = 0; i < params.length; i++)
				params[i].put("USER_ID", info.userID);
			RetrieveFactory.instance(0).executeBatch(action, params, info.siteID);
			return OK;
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	private static String getObjects(String action, String column, Map params[]) throws SubscriptionException {
		logger.write(Level.INFO, "0x174", new String[] { action, CUserDriver.class.getName() });
		try {
			SessionInfo info = remapSession(params[0]);
			Map row = new HashMap();
			row.put("USER_ID", info.userID);
			ResultSet rs = RetrieveFactory.instance(0).executeQuery(action, row, info.siteID);
			StringBuffer sb = new StringBuffer(256);
			sb.append("<mi><in>");
			// Adds one oi element per row. For AUTH_STR a row with INFOSOURCE_ID IS1 gives <oi
			// id='IS1'><prs><pr id='AUTH_STR' v='...'/></prs></oi>. An SQL error while reading
			// gives a 0x006 reply that names the action.
			while (rs.next()) {
				sb.append("<oi id='").append(XMLWriter.writeSafeValue(rs.getString("INFOSOURCE_ID"))).append("'><prs>");
				sb.append("<pr id='").append(column).append("' v='").append(XMLWriter.writeSafeValue(rs.getString(column))).append("'/>");
				sb.append("</prs></oi>");
			}
			sb.append("</in></mi>");
			return sb.toString();
		} catch (SQLException e) {
			return SubscriptionException.generateXML("0x006", new String[] { action, Integer.toString(e.getErrorCode()), e.getMessage() });
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	// the stored columns of a request; the text "null" of a client is no value
	private static Map userRow(Map in) {
		Map row = new HashMap();
		for (int i = 0; i < USER_KEYS.length; i++)
			row.put(USER_KEYS[i], value(in, USER_KEYS[i]));
		// An EXPIRATION_DATE that starts with null, such as null 00:00, is cleared as well.
		if (row.get("EXPIRATION_DATE") != null && ((String) row.get("EXPIRATION_DATE")).startsWith("null"))
			row.put("EXPIRATION_DATE", null);
		return row;
	}

	private static String value(Map in, String key) {
		String v = (String) in.get(key);
		// null, an empty string and the text null all count as no value.
		return v == null || v.length() == 0 || v.equals("null") ? null : v;
	}

	private static Map findUser(String siteID, String upperName) throws SubscriptionException {
		Map row = new HashMap();
		row.put("USER_UPNAME", upperName);
		return first(RetrieveFactory.instance(0).executeQuery("getUserByName", row, siteID));
	}

	private static boolean checkPassword(Map user, String password, boolean isEncrypted) throws SubscriptionException {
		String stored = (String) user.get("USER_PASSWORD");
		// Both the stored and the given value go through getStringValue before the comparison.
		String given = isEncrypted ? password : DriverUtils.encrypt(password);
		return getStringValue(stored).equals(getStringValue(given));
	}

	private static void checkSessionPassword(SessionInfo info, String password) throws SubscriptionException {
		Map row = new HashMap();
		row.put("USER_ID", info.userID);
		// Looks the user up by the session's USER_ID rather than by name, and always encrypts the
		// given password.
		Map user = first(RetrieveFactory.instance(0).executeQuery("getUserProperties", row, info.siteID));
		if (user == null || !checkPassword(user, password, false))
			throw new SubscriptionException("0x0C0", new String[] { info.siteID });
	}

	// the first row as column name -> value, or null
	private static Map first(ResultSet rs) throws SubscriptionException {
		try {
			// Only the first row is read. Column names are upper-cased, so the lookups in this
			// class use upper-case keys whatever case the database reports.
			if (!rs.next())
				return null;
			Map row = new HashMap();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				row.put(md.getColumnName(i).toUpperCase(), rs.getString(i));
			return row;
		} catch (SQLException e) {
			throw new SubscriptionException("0x006", new String[] { "CUserDriver", Integer.toString(e.getErrorCode()), e.getMessage() });
		}
	}

	private static String toXML(Map user, String[] keys) {
		StringBuffer sb = new StringBuffer(512);
		// USER_ID becomes the oi id. Each listed key with a non-null value adds one pr element, in
		// the order of keys.
		sb.append("<mi><in><oi id='").append(XMLWriter.writeSafeValue((String) user.get("USER_ID"))).append("'><prs>");
		for (int i = 0; i < keys.length; i++) {
			String v = (String) user.get(keys[i]);
			if (v != null)
				sb.append("<pr id='").append(keys[i]).append("' v='").append(XMLWriter.writeSafeValue(v)).append("'/>");
		}
		sb.append("</prs></oi></in></mi>");
		return sb.toString();
	}
}
