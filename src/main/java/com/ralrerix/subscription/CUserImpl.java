/*
 * Implements IUser by turning each call's arguments into an array of request maps, keyed by names
 * such as SESSION_ID, SITE_ID and USER_PASSWORD. The array goes to the matching static CUserDriver
 * method, and the driver's reply string is returned unchanged. The session checks skip the driver
 * and go to the session manager from SessionManagerFactory. User property arrays are checked for
 * null and length, and toMap then converts them by position using KEYS. One shared instance is
 * created lazily by instance().
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.CUserDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.factories.SessionManagerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * CUserImpl
 *
 * Entry point for all user and session related services
 */
public class CUserImpl extends CBaseImpl implements IUser, IEnv {
  //------------------------------------------------------------------//
  // Instance Data
  //------------------------------------------------------------------//
  private static IUser instance;

  // request keys of the positions of a user properties array
  private static final String[] KEYS = { "USER_ID", "USER_NAME", "USER_PASSWORD", "HINT", "LOCALE_ID",
    "DEF_ADD_ID", "AGREEMENT_ID", "ACCOUNT_ID", "STATUS", "EXPIRATION_DATE", "CREATED_DATE", "CREATED_BY",
    "LAST_MOD_DATE", "LAST_MOD_BY" };

  /**
   * Protected, so callers outside the package and its subclasses get the object through
   * instance().
   */
  protected CUserImpl() throws SubscriptionException { super(); }

  /**
   * Synchronized, so concurrent first calls still create only one CUserImpl; every later call
   * returns that same object.
   */
  public static synchronized IUser instance() throws SubscriptionException {
    if (instance == null)
      instance = new CUserImpl();
    return instance;
  }

  public String createSession(String siteId, String userName, String password, boolean isEncrypted)
	throws SubscriptionException {
    Map map = new HashMap();
    map.put("SITE_ID", siteId);
    // The flag travels to the driver as the text "true" or "false".
    map.put("IS_ENCRYPTED", String.valueOf(isEncrypted));
    map.put("USER_NAME", userName);
    map.put("USER_PASSWORD", password);
    return CUserDriver.createSession(new Map[] { map });
  }

  /**
   * the session id is chosen by the driver: a session is kept under its own string
   */
  public String createSession(String sessionId, String siteId, String userName, String password, boolean isEncrypted)
	throws SubscriptionException {
    // The given sessionId is not used; this call behaves exactly like the four-argument overload.
    return createSession(siteId, userName, password, isEncrypted);
  }

  public boolean isSessionValid(String sessionId) {
    try {
      // A session counts as valid only when the manager returns an entry for the id; a manager
      // failure is reported as invalid instead of being thrown.
      return SessionManagerFactory.create().get(sessionId) != null;
    } catch (SubscriptionException e) {
      return false;
    }
  }

  public String closeSession(String sessionId) throws SubscriptionException {
    try {
      SessionManagerFactory.create().remove(sessionId);
    } catch (SubscriptionException e) {
      // a failed removal is ignored, as CUser does
    }
    // The success reply with error id 0 is returned whether or not the removal succeeded.
    return "<mi><er id='0' des=''/></mi>";
  }

  public String createUser(String siteId, String[] userProperties) throws SubscriptionException {
    // Bad arrays are answered with error XML instead of an exception: 0x0B0 for null, and 0x0B1
    // for fewer than 14 entries, one for each KEYS position.
    if (userProperties == null)
      return SubscriptionException.generateXML("0x0B0", new String[] { "userProperties" });
    if (userProperties.length < KEYS.length)
      return SubscriptionException.generateXML("0x0B1", new String[] { "userProperties" });
    // Starting at 0 includes USER_ID, because a new user brings its own id.
    Map map = toMap(userProperties, 0);
    map.put("SITE_ID", siteId);
    return CUserDriver.createUser(new Map[] { map });
  }

  public String deactivateUser(String sessionId, String password) throws SubscriptionException {
    return CUserDriver.deactivateUser(session(sessionId, "USER_PASSWORD", password));
  }

  public String deleteUser(String sessionId) throws SubscriptionException {
    // A null or empty session is answered with the error-0 reply, and the driver is not called.
    if (sessionId == null || sessionId.equals(""))
      return "<er id='0' des=''/>";
    return CUserDriver.deleteUser(session(sessionId, null, null));
  }

  public String getUserProperties(String sessionId) throws SubscriptionException {
    return CUserDriver.getUserProperties(session(sessionId, null, null));
  }

  public String getUserHint(String siteId, String userName) throws SubscriptionException {
    Map map = new HashMap();
    map.put("SITE_ID", siteId);
    map.put("USER_NAME", userName);
    return CUserDriver.getUserHint(new Map[] { map });
  }

  public String updateUserPassword(String sessionId, String password, String newPassword)
	throws SubscriptionException {
    // The current password rides in the session map, and the new one is added to that same single
    // map.
    Map[] maps = session(sessionId, "USER_PASSWORD", password);
    maps[0].put("USER_NEW_PASSWORD", newPassword);
    return CUserDriver.updateUserPassword(maps);
  }

  public String updateUserProperties(String sessionId, String[] userProperties) throws SubscriptionException {
    if (userProperties == null)
      return SubscriptionException.generateXML("0x0B0", new String[] { "userProperties" });
    if (userProperties.length < KEYS.length)
      return SubscriptionException.generateXML("0x0B1", new String[] { "userProperties" });
    // Starting at 1 leaves USER_ID out; the driver finds the user through SESSION_ID instead.
    Map map = toMap(userProperties, 1);
    map.put("SESSION_ID", sessionId);
    return CUserDriver.updateUserProperties(new Map[] { map });
  }

  public String updateUserLocale(String sessionId, String localeId) throws SubscriptionException {
    return CUserDriver.updateUserLocale(session(sessionId, "LOCALE_ID", localeId));
  }

  public String updateUserHint(String sessionId, String hintText) throws SubscriptionException {
    return CUserDriver.updateUserHint(session(sessionId, "HINT", hintText));
  }

  public String updateUserDefaultAddress(String sessionId, String addressId) throws SubscriptionException {
    return CUserDriver.updateUserDefaultAddress(session(sessionId, "DEF_ADD", addressId));
  }

  public String saveUserAuthenticationObjects(String sessionId, String[] infoSourceIds, String[] authStrings)
	throws SubscriptionException {
    // Ids and strings are paired by index, one map per pair.
    return CUserDriver.saveUserAuthenticationObjects(blocks(sessionId, infoSourceIds, "AUTH_STR", authStrings));
  }

  public String saveUserSecurityObjects(String sessionId, String[] infoSourceIds, String[] securityObjects)
	throws SubscriptionException {
    return CUserDriver.saveUserSecurityObjects(blocks(sessionId, infoSourceIds, "SECU_OBJ", securityObjects));
  }

  public String updateUserSecurityObjects(String sessionId, String[] infoSourceIds, String[] securityObjects)
	throws SubscriptionException {
    return CUserDriver.updateUserSecurityObjects(blocks(sessionId, infoSourceIds, "SECU_OBJ", securityObjects));
  }

  public String getUserAuthenticationObjects(String sessionId) throws SubscriptionException {
    return CUserDriver.getUserAuthenticationObjects(session(sessionId, null, null));
  }

  public String updateUserAuthenticationObjects(String sessionId, String[] infoSourceIds, String[] authStrings)
	throws SubscriptionException {
    return CUserDriver.updateUserAuthenticationObjects(blocks(sessionId, infoSourceIds, "AUTH_STR", authStrings));
  }

  public String getUserSecurityObjects(String sessionId) throws SubscriptionException {
    return CUserDriver.getUserSecurityObjects(session(sessionId, null, null));
  }

  // the request of a user properties array from position start on, as CUser sends it
  private Map toMap(String[] userProperties, int start) {
    Map map = new HashMap();
    // Only the first 14 entries are read, so any entries beyond KEYS are ignored.
    for (int i = start; i < KEYS.length; i++)
      map.put(KEYS[i], userProperties[i]);
    // An upper-cased copy of the name is added only when a name is present.
    if (userProperties[POS_USER_NAME] != null)
      map.put("USER_UPNAME", userProperties[POS_USER_NAME].toUpperCase());
    // The date from the loop is replaced with a timestamp text; for example, "2030-12-31" becomes
    // "2030-12-31 00:00:00".
    map.put("EXPIRATION_DATE", userProperties[POS_EXPIRATION_DATE] + " 00:00:00");
    return map;
  }

  /**
   * Returns a one-map array holding the session id and, when key is non-null, that one extra
   * entry, whose value may be null.
   */
  private Map[] session(String sessionId, String key, String value) {
    Map map = new HashMap();
    map.put("SESSION_ID", sessionId);
    if (key != null)
      map.put(key, value);
    return new Map[] { map };
  }

  // one map per object, the session in the first, as utils.InputParser gives them
  private Map[] blocks(String sessionId, String[] infoSourceIds, String key, String[] values) {
    // With no ids, a single empty map is returned, carrying no SESSION_ID.
    if (infoSourceIds.length == 0)
      return new Map[] { new HashMap() };
    Map[] maps = new Map[infoSourceIds.length];
    for (int i = 0; i < maps.length; i++) {
      maps[i] = new HashMap();
      maps[i].put("INFOSOURCE_ID", infoSourceIds[i]);
      // values needs at least as many entries as infoSourceIds; otherwise indexing it throws
      // ArrayIndexOutOfBoundsException.
      maps[i].put(key, values[i]);
    }
    // Only the first map carries the session.
    maps[0].put("SESSION_ID", sessionId);
    return maps;
  }
}
