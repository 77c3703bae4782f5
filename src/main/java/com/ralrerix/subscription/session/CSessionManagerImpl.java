/*
 * Stores SessionInfo values under session strings, either in a synchronized in-memory map or, when
 * a site ID can be read from the decoded string, in that site's database table through the
 * retriever. The first time a site ID is seen, its table is probed and created if the probe query
 * fails. siteIDList then remembers the site so later calls skip the probe.
 */
package com.ralrerix.subscription.session;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.utils.Base64;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CSessionManagerImpl implements ISessionManager, IEnv {

	
	static private ISessionManager manager;
	static private IRetrieve retriever;
	static private Map sessionMap;
	static private List siteIDList;
	
	/**
	 * Static fields are set here, so they exist only after instance() has built the singleton.
	 */
	private CSessionManagerImpl() throws SubscriptionException {
		retriever =  RetrieveFactory.instance(0);
		sessionMap = Collections.synchronizedMap(new HashMap());
		siteIDList = new Vector();
	}

	static public synchronized ISessionManager instance() throws SubscriptionException {
		if (manager == null) {
			manager = new CSessionManagerImpl();
		}
		return manager;
	}

	
	public void setTimeout(long timeout) {
	}

	/**
	 * A string with any character outside the Base64 alphabet, or with no readable site ID, stays
	 * in memory. Otherwise the row is replaced by deleting and then inserting under the key
	 * info.deconstruct(), and nothing is kept in memory.
	 */
	public void put(String session, SessionInfo info) throws SubscriptionException {
		if( !Base64.isValidBase64Chars(session.toCharArray())){
			sessionMap.put(session, info);
		}else{
			String siteID = getSiteID(session);
			if( siteID== null || siteID.length()==0 ){
				sessionMap.put(session, info);
			}else{
				Map map = new HashMap();
				map.put("SESSION_ID", info.deconstruct());
				retriever.executeUpdate("removeSession", map, siteID);
				retriever.executeUpdate("putSession", map, siteID);
			}
		}
	}

	/**
	 * On a memory miss the site table is queried. If a row exists, the result is rebuilt by
	 * decoding the session string, not from row columns; otherwise null is returned.
	 */
	public SessionInfo get(String session) throws SubscriptionException {
		SessionInfo info = (SessionInfo)sessionMap.get(session);
		if( info == null ){
			String siteID = getSiteID(session);
			if( siteID == null || siteID.length()==0 ){
				throw new SubscriptionException("0x457", new String[]{session});
			}
			Map map = new HashMap();
			map.put("SESSION_ID", session);
			ResultSet rs = retriever.executeQuery("getSession", map,siteID);
			try {
				if( rs.next() ){
					info = SessionInfo.construct(session);
				}
			} catch (SQLException e) {
				throw new SubscriptionException("0x006",new String[]{"createSession",Integer.toString(e.getErrorCode()), e.getMessage()});
			}
		}
		return info;
	}

	public SessionInfo remove(String session) throws SubscriptionException {
		String siteID = getSiteID(session);
		SessionInfo info;
		if( siteID == null || siteID.length()==0 ){
			info = (SessionInfo)sessionMap.remove(session);
		}else{
			Map map = new HashMap();
			map.put("SESSION_ID", session);
			retriever.executeUpdate("removeSession", map, siteID);
			sessionMap.remove(session);
			// For database-backed sessions the returned value is decoded from the session string,
			// not read from the table.
			info = SessionInfo.construct(session);
		}
		return info;
	}

	private void checkTableExists(String siteID) throws SubscriptionException{
		HashMap map = new HashMap();
		try {
			retriever.executeQuery("checkSessionTable", map, siteID);
		} catch (SubscriptionException e) {
			retriever.executeUpdate("createSessionTable", map, siteID);
		}
	}
	
	private String getSiteID(String session) {
		String siteID="";
		try{
			siteID = SessionInfo.construct(session).siteID;
			if(!siteIDList.contains(siteID)){
			    checkTableExists(siteID);
			    siteIDList.add(siteID);
			}
		}catch(Exception e){
			// Any failure, including an undecodable string or a failed table creation, yields an
			// empty site ID. put and remove treat that as memory-only, and get reports it as
			// 0x457.
			siteID = "";
		}
		return siteID;
	}
}
