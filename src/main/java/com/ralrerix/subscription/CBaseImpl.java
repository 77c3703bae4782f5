/*
 * Holds the static state shared by every service implementation and sets it up once. The first
 * subclass construction creates the connection manager and retriever and then calls reset, which
 * reloads the transaction configuration and reinitialises the connection manager and action info.
 * remapSession copies user, site and locale values from a session into a request map, and
 * preProcessInputParam turns empty strings into null.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IConnectionManager;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.factories.SessionManagerFactory;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.ISessionManager;
import com.ralrerix.subscription.session.SessionInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * CBase Implementation
 * This class is the main entry points to all the Service related thingy
 */
public abstract class CBaseImpl implements IEnv {
  //------------------------------------------------------------------//
  // Instance Data
  //------------------------------------------------------------------//
  protected static IRetrieve retriever;
  protected static ISessionManager session;
  protected static IConnectionManager cm;
  public static int[] check = {};
  public static boolean initialized = false;
    
    
  protected CBaseImpl() throws SubscriptionException {
	try {
	  // Locking on the shared static array makes concurrent first constructions run the setup
	  // once; later constructions see initialized as true and do nothing.
	  synchronized (check) {
		if (initialized == false) {
		  cm = ConnectionManagerFactory.create();
		  retriever = RetrieveFactory.instance(0);
		  reset();
		  initialized = true;
		}
	  }
	} catch (SubscriptionException e) {
	  throw e;
	} catch (Exception e) {
	  StringWriter w = new StringWriter();
	  e.printStackTrace(new PrintWriter(w));
	  logger.write(Level.SEVERE, "0xEFF",new String[]{ w.toString()});
	  throw new SubscriptionException("0xEFF", new String[]{ w.toString()});
	}
		
  }

  /**
   * Reload the configuration and reinitialise the connection manager
   * and the action info.
   */
  public static void reset() throws SubscriptionException {

	logger.write(Level.INFO, "0x010");

	// Replaces any connection manager already held, so every reset starts from a new one.
	cm = ConnectionManagerFactory.create();

	try{
	  CTransaction.loadConfig();
	  cm.init();
	  ActionInfo.instance().init(true);
	}
	finally
	  {
		// Runs whether loading succeeded or failed, so memory figures are logged either way.
		Runtime g = Runtime.getRuntime();
		g.gc();
		logger.write(Level.INFO, "0x011", new String[]{Long.toString(g.totalMemory()),Long.toString(g.freeMemory())});
	  }
  }

  public static SessionInfo remapSession(Map m) throws SubscriptionException {
	return remapSession((String) m.get("SESSION_ID"), m);
  }
    
  public static SessionInfo remapSession(String sessionID, Map m)
	throws SubscriptionException {
	try {
	  // The shared static field is replaced on every call.
	  session = SessionManagerFactory.create();
	  SessionInfo info = session.get(sessionID);
	  m.put("USER_ID", info.userID);
	  m.put("SITE_ID", info.siteID);
	  // A caller's LOCALE_ID is kept, while USER_ID and SITE_ID are always overwritten.
	  if(!m.containsKey("LOCALE_ID"))
		m.put("LOCALE_ID", info.localeID);
	  return info;
	} catch (NullPointerException e) {
	  throw new SubscriptionException("0x451");
	}
  }
    
  protected String preProcessInputParam(String value) {
	// "" returns null, "a" returns "a", and null stays null.
	if (value != null) {
	  if (value.length() == 0) {
		value = null;
	  }
	}
	return value;
  }

}
