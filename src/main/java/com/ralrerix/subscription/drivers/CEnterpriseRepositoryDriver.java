package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.ChunkHandler;
import com.ralrerix.subscription.utils.DriverUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.sql.RowSet;

/**
 * Driver APIs are looked up by name and invoked with a Map[], where parms[0] carries the session
 * fields. Each returns an XML string, and SubscriptionException and SQLException are turned into
 * XML replies rather than thrown. Other runtime exceptions still propagate to the caller.
 */
public class CEnterpriseRepositoryDriver extends CDriver {
	
	final static int CHUNK_SIZE	= 1330;
	final static int CHUNK_SIZE_TERADATA = 250;

	//	driver utils
	private static DriverUtils utils = new DriverUtils();
	
	//	log
	private static ILogger logger = Logger.instance();

	//	methods hash table...these methods are the ones to define that can be use as the intended driver's apis
	protected static HashMap methods = new HashMap();

	/*
	 * init method hash
	 */
	static {
		// Every public or protected static method taking exactly one Map[] is registered under its
		// method name, and getMethod dispatches API names through this table. A new API must keep
		// that exact signature: a HashMap[] parameter, an extra argument, or private access leaves
		// it unregistered. If two such methods share a name, only one of them survives in the
		// table.
		try {
			Method[] intendedMethods = CEnterpriseRepositoryDriver.class.getDeclaredMethods();
			for (int i = 0; i < intendedMethods.length; i++) {
				Method m = intendedMethods[i];
				int mod = m.getModifiers(); 
				if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && Modifier.isStatic(mod) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Map[].class)
					methods.put(m.getName(), m);
			}
		} catch (Exception e) {
			// A reflection failure here is only printed. The table may then be partial or empty,
			// and getMethod returns null for every name that was not registered.
			e.printStackTrace();
		}
	}

	/*
	 * return method based on the apiName
	 * @see com.ralrerix.subscription.drivers.CDriver#getMethod(java.lang.String)
	 */
	@Override
	protected Method getMethod(String apiName) {
		// An unknown API name returns null.
		return (Method) methods.get(apiName);
	}

	/**********************************************************************************************************************
	 * @param parms cleaning service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Removes expired Subscriptions and their documents/versions
	 **********************************************************************************************************************/
	public static String cleanExpiredServices(Map[] parms) {
		int returnValue = 0;
		logger.write(Level.INFO, "0x174", new String[] {"cleanExpiredServices", CEnterpriseRepositoryDriver.class.getName() });

		try {
			IRetrieve app   = RetrieveFactory.instance(0);
			// parms must hold at least one entry, since the session and siteID always come from
			// parms[0]. An empty array throws ArrayIndexOutOfBoundsException.
			SessionInfo si  = remapSession(parms[0]);
			
			//	remove expired versions & documents
			returnValue += app.executeUpdate("cleanExpiredServices_Documents",      parms[0],si.siteID);
			
			//	remove expired subscriptions
			returnValue += app.executeUpdate("cleanExpiredServices_Subscriptions",  parms[0],si.siteID);
			
			logger.write(Level.INFO, "0x175", new String[] {
					Integer.toString(returnValue),
					CEnterpriseRepositoryDriver.class.getName() + ".cleanExpiredServices"
			});

			//	create XML document to return
			return "<mi><er id='0' des=''/></mi>";

		} catch (SubscriptionException e) {
			e.printStackTrace();
			return e.getMessage();
		} 



	}

	
	/**********************************************************************************************************************
	 * @param parms expireDocument service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * expire the specified document version in the repository.
	 **********************************************************************************************************************/
	public static String expireDocument(Map[] parms) {
		int returnValue = 0;
		logger.write(Level.INFO, "0x174", new String[] {"expireDocument", CEnterpriseRepositoryDriver.class.getName() });

		try {
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession(parms[0]);

			//	expire specified document versions
			returnValue = app.executeUpdate("expireDocument",parms[0],si.siteID);

			logger.write(Level.INFO, "0x175", new String[] {
					Integer.toString(returnValue),
					CEnterpriseRepositoryDriver.class.getName() + ".expireDocument"
			});

			//	create XML document to return
			return "<mi><er id='0' des=''/></mi>";

		} catch (SubscriptionException e) {
			e.printStackTrace();
			return e.getMessage();
		} 
	}

	
	/**********************************************************************************************************************
	 * @param parms expireSubscription service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Expire specified Subscriptions in the repository. The expiration time given in the first parms entry is applied
	 * to all the Subscriptions.
	 **********************************************************************************************************************/
	public static String expireSubscriptions(Map[] parms) {
		int[] returnValue;
		logger.write(Level.INFO, "0x174", new String[] {"expireSubscription", CEnterpriseRepositoryDriver.class.getName() });

		try {
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession(parms[0]);

			//	set expiration time of all entries to the given one
			Long l = new Long((String) parms[0].get("EXPIRATION_TIME"));
			Timestamp t = new Timestamp(l.longValue());
			// The same Timestamp object overwrites EXPIRATION_TIME in every entry, replacing any
			// per-entry value. The caller's maps are modified.
			for (int i = 0; i < parms.length; i++) {
				parms[i].put("EXPIRATION_TIME",t);
			}
			
			//	perform batch of update statements
			returnValue = app.executeBatch("expireSubscription",parms,si.siteID);

			logger.write(Level.INFO, "0x175", new String[] {
					Integer.toString(DriverUtils.sumOf(returnValue)),
					CEnterpriseRepositoryDriver.class.getName() + ".expireSubscription"
			});

			//	create XML document to return
			return "<mi><er id='0' des=''/></mi>";

		} catch (SubscriptionException e) {
			e.printStackTrace();
			return e.getMessage();
		} 
	}

	
	/**********************************************************************************************************************
	 * @param parms expireAnySubscription service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Expire any subscriptions that match the specified parms.
	 **********************************************************************************************************************/
	public static String expireAnySubscription(Map[] parms) {
		int[] returnValue;
		logger.write(Level.INFO, "0x174", new String[] {"expireAnySubscription", CEnterpriseRepositoryDriver.class.getName() });

		try {
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession(parms[0]);

			//	one update per parms entry
			returnValue = app.executeBatch("expireAnySubscription",parms,si.siteID);

			logger.write(Level.INFO, "0x175", new String[] {
					Integer.toString(DriverUtils.sumOf(returnValue)),
					CEnterpriseRepositoryDriver.class.getName() + ".expireAnySubscription"
			});

			//	create XML document to return
			return "<mi><er id='0' des=''/></mi>";

		} catch (SubscriptionException e) {
			e.printStackTrace();
			return e.getMessage();
		} 
	}

	
	/**********************************************************************************************************************
	 * @param parms getAttachmentsList service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Query for MimeInfo on all attachments related to a Subscription.  MimeInfo includes only the Index and DocType of 
	 * the attachments.
	 **********************************************************************************************************************/
	public static String getAttachmentsList(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getAttachmentsList", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			RowSet      rs  = app.executeQuery("getDocumentInfo_Attachments", parms[0],si.siteID);

			sbXMLBuilder.append("<mi>");

			//	add the attachment information
			sbXMLBuilder.append("<atmts>");
			while (rs.next()) {
				// DOCTYPE is trimmed so tp holds the type without leading or trailing blanks. A
				// null DOCTYPE would throw here.
				sbXMLBuilder.append("<atmt ix='"+rs.getString("INDEX") +"' tp='"+rs.getString("DOCTYPE").trim() + "'/>");
			}
			sbXMLBuilder.append("</atmts>");

			sbXMLBuilder.append("</mi>");
			rs.close();
			return 	sbXMLBuilder.toString();

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getAttachmentsList", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getAttachmentsList", Integer.toString(e.getErrorCode()), e.getMessage()});
		}

	}


	/**********************************************************************************************************************
	 * @param parms getCurrentDocumentID service session parms
	 * @return an empty string
	 * 
	 * Kept for backwards compatibility with callers of getCurrentDocumentID.
	 **********************************************************************************************************************/
	public static String getCurrentDocumentID(Map[] parms) {
		// This never reads parms or logs, and always returns an empty string.
		StringBuffer    sbXMLBuilder = new StringBuffer(256);
		return sbXMLBuilder.toString();
	}


	/**********************************************************************************************************************
	 * @param parms getDocumentID service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * query repository for a Subscription specified by MessageID, ExecutionTime & SessionInfo.
	 * 
	 **********************************************************************************************************************/
	public static String getDocumentID(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getDocumentID", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			// EXECUTION_TIME must be a millisecond string. It is replaced in parms[0] by a
			// Timestamp, so the same map cannot be passed to this method again.
			Long l = new Long((String) parms[0].get("EXECUTION_TIME"));
			Timestamp t = new Timestamp(l.longValue());
			parms[0].put("EXECUTION_TIME",t);
			RowSet      rs  = app.executeQuery("getDocumentID", parms[0],si.siteID);

			//	pull out record
			if (rs.next()) {
				sbXMLBuilder.append("<mi>");
				sbXMLBuilder.append("<in tp='14' id='"+rs.getString("DOCUMENT_ID")+"'/>");
				sbXMLBuilder.append("</mi>");
				return 	sbXMLBuilder.toString();
			}

			//	return error because docid was not found
			logger.write(Level.SEVERE, "0x194",new String[] {(String) parms[0].get("SUBSCRIPTION_ID")});
			return SubscriptionException.generateXML("0x194", new String[] {(String) parms[0].get("SUBSCRIPTION_ID")});

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getDocumentID", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getDocumentID", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	 * @param parms getLatestDocumentID service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Lookup a subscription in the store based on message ID and retrieve the latest version.  An error is returned 
	 * by this call if the subscription did not exist.
	 * 
	 **********************************************************************************************************************/
	public static String getLatestDocumentID(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getLatestDocumentID", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);

			RowSet      rs  = app.executeQuery("getLatestDocumentID", parms[0],si.siteID);

			//	pull out record
			if (rs.next()) {
				sbXMLBuilder.append("<mi>");
				sbXMLBuilder.append("<in tp='14' id='"+rs.getString("DOCUMENT_ID")+"'/>");
				sbXMLBuilder.append("</mi>");
				return 	sbXMLBuilder.toString();
			}

			//	return error because docid was not found
			logger.write(Level.SEVERE, "0x191",new String[] {(String) parms[0].get("SUBSCRIPTION_ID")});
			return SubscriptionException.generateXML("0x191", new String[] {(String) parms[0].get("SUBSCRIPTION_ID")});

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getLatestDocumentID", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getLatestDocumentID", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	
	/**********************************************************************************************************************
	 * @param parms getDocumentInfo service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Query recordset to retrieve list of Subscriptions & all their Attachment information referenced by SessionInfo
	 * 
	 **********************************************************************************************************************/
	public static String getDocumentInfo(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getDocumentInfo", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);

			// System.currentTimeMillis counts from the epoch and does not depend on the local
			// zone. The same Timestamp stays in parms[0] for both queries below.
			long currentTime = System.currentTimeMillis();
			
			Timestamp current = new Timestamp(currentTime);
			parms[0].put("CURRENT_TIME_UTC", current);
			
			RowSet      rsSubs  = app.executeQuery("getDocumentInfo_Subscriptions", parms[0],si.siteID);
			RowSet      rsAtmt  = app.executeQuery("getDocumentInfo_Attachments", parms[0],si.siteID);

			sbXMLBuilder.append("<mi>");

			//	add the subscription info
			sbXMLBuilder.append("<subs>");
			while (rsSubs.next()) {
				String s_execT = "";
				String e_execT = "";
				// The typed getter is tried first. If it throws SQLException, the raw object is
				// read and cast to Timestamp, and the fallback is logged only at FINE. A value of
				// another type throws ClassCastException, and an SQLException from getObject fails
				// the whole call with 0x006.
				try 
				{
					s_execT = utils.getFormattedDate(rsSubs.getTimestamp("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate(rsSubs.getTimestamp("MR_EXPIRATION_TIME"));					
				} catch 	(java.sql.SQLException ex) 
				{
					logger.write(Level.FINE, 
						CEnterpriseRepositoryDriver.class.getName(),
						"getDocumentInfo",
						"0x018",
						new String[] {"Timestamp", "MR_EXECUTION_TIME, MR_EXPIRATION_TIME" }
						);
					s_execT = utils.getFormattedDate((java.sql.Timestamp) rsSubs.getObject("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate((java.sql.Timestamp) rsSubs.getObject("MR_EXPIRATION_TIME"));
				}
				sbXMLBuilder.append(
					"<sub " +
						"id='" + rsSubs.getString("MR_SUB_GUID") + "' " +
						"exct='"+ s_execT + "' " +
						"expt='"+ e_execT + "'"   +
					"/>");
			}
			sbXMLBuilder.append("</subs>");

			//	add the attachment information
			sbXMLBuilder.append("<atmts>");
			while (rsAtmt.next()) {
				sbXMLBuilder.append("<atmt ix='"+rsAtmt.getString("INDEX") +"' tp='"+rsAtmt.getString("DOCTYPE").trim() + "'/>");
			}
			sbXMLBuilder.append("</atmts>");

			sbXMLBuilder.append("</mi>");
			rsSubs.close();
			rsAtmt.close();
			return 	sbXMLBuilder.toString();

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getDocumentInfo", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getDocumentInfo", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}


	/**********************************************************************************************************************
	 * @param parms getSubscriptionInfo service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Query recordset to retrieve list of versions based on UserID & SubscriptionID
	 * 
	 **********************************************************************************************************************/
	public static String getSubscriptionInfo(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getSubscriptionInfo", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			RowSet      rs  = app.executeQuery("getSubscriptionInfo", parms[0],si.siteID);

			sbXMLBuilder.append("<mi>");

			//	add the subscription info
			sbXMLBuilder.append("<vers>");
			while (rs.next()) {
				String s_execT = "";
				String e_execT = "";
				try 
				{
					s_execT = utils.getFormattedDate(rs.getTimestamp("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate(rs.getTimestamp("MR_EXPIRATION_TIME"));					
				} catch (SQLException ex) 
				{
					logger.write(
						Level.FINE, 
						CEnterpriseRepositoryDriver.class.getName(), 
						"getSubscriptionInfo",
						"0x018",
						new String[] {"Timestamp", "MR_EXECUTION_TIME, MR_EXPIRATION_TIME" }
						);
					s_execT = utils.getFormattedDate( (java.sql.Timestamp) rs.getObject("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate( (java.sql.Timestamp) rs.getObject("MR_EXPIRATION_TIME"));
				}
				sbXMLBuilder.append(
						"<ver " +
						"id='" + rs.getString("MR_DOC_ID") + "' " +
						"exct='"+ s_execT + "' " +
						"expt='"+ e_execT + "'"   +
				"/>");
			}
			sbXMLBuilder.append("</vers>");

			sbXMLBuilder.append("</mi>");
			rs.close();
			return 	sbXMLBuilder.toString();

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getSubscriptionInfo", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getSubscriptionInfo", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	 * @param parms getSubscriptionsList service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Query recordset to retrieve list of Subscriptions referenced by SessionInfo
	 * 
	 **********************************************************************************************************************/
	public static String getSubscriptionsList(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getSubscriptionsList", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			RowSet      rs  = app.executeQuery("getDocumentInfo_Subscriptions", parms[0],si.siteID);

			sbXMLBuilder.append("<mi>");

			//	add the subscription info
			sbXMLBuilder.append("<subs>");
			while (rs.next()) {
				String s_execT = "";
				String e_execT = "";
				try 
				{
					s_execT = utils.getFormattedDate(rs.getTimestamp("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate(rs.getTimestamp("MR_EXPIRATION_TIME"));					
				} catch (SQLException ex) 
				{
					logger.write(
						Level.FINE, 
						CEnterpriseRepositoryDriver.class.getName(),
						"getSubscriptionsList",
						"0x018",
						new String[] {"Timestamp", "MR_EXECUTION_TIME, MR_EXPIRATION_TIME" }
						);
					s_execT = utils.getFormattedDate((java.sql.Timestamp) rs.getObject("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate((java.sql.Timestamp) rs.getObject("MR_EXPIRATION_TIME"));
				}
				sbXMLBuilder.append(
						"<sub " +
						"id='" + rs.getString("MR_SUB_GUID") + "' " +
						"exct='"+ s_execT + "' " +
						"expt='"+ e_execT + "'"   +
				"/>");
			}
			sbXMLBuilder.append("</subs>");

			sbXMLBuilder.append("</mi>");
			rs.close();
			return 	sbXMLBuilder.toString();

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getSubscriptionsList", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getSubscriptionsList", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	 * @param parms getAvailableSubscriptions service session parms:<BR>
	 * 				contains messageID
	 * 
	 * @return error/success "msg" in xml format
	 * 
	 * Get's available SubscriptionID/ExecTime/ExpTime entries for the given MessageID's<BR>
	 * 
	 **********************************************************************************************************************/
	public static String getAvailableSubscriptions(Map[] parms) {

		StringBuffer    sbXMLBuilder = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[] {"getAvailableSubscriptions", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);

			//	build up the list of subscriptionID parms
			//	prep input parms for query
			Vector subParms = new Vector(parms.length);
			for (int i = 0; i < parms.length; i++) {
				// The SUBSCRIPTION_ID of every entry is collected, and DriverUtils.getCSVQ turns
				// the list into the single GUID value.
				subParms.add((String) parms[i].get("SUBSCRIPTION_ID"));
			}
			// The query receives only GUID and CURRENT_TIME_UTC. Other keys in parms, such as
			// SITE_ID, are used for the session only and never reach the statement.
			HashMap in = new HashMap(1);
			in.put("GUID",DriverUtils.getCSVQ(subParms));

			long currentTime = System.currentTimeMillis();
			
			Timestamp t = new Timestamp(currentTime);
			in.put("CURRENT_TIME_UTC",t);

			//	execute the query
			RowSet      rs  = app.executeQuery("getAvailableSubscriptions", in,si.siteID);

			sbXMLBuilder.append("<mi>");

			//	add the subscriptions info
			sbXMLBuilder.append("<subs>");
			while (rs.next()) {
				String s_execT = "";
				String e_execT = "";
				try 
				{
					s_execT = utils.getFormattedDate(rs.getTimestamp("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate(rs.getTimestamp("MR_EXPIRATION_TIME"));					
				} catch (SQLException ex) 
				{
					logger.write(
						Level.FINE, 
						CEnterpriseRepositoryDriver.class.getName(), 
						"getAvailableSubscriptions",
						"0x018",
						new String[] {"Timestamp", "MR_EXECUTION_TIME, MR_EXPIRATION_TIME" }
						);
					s_execT = utils.getFormattedDate((java.sql.Timestamp) rs.getObject("MR_EXECUTION_TIME"));
					e_execT = utils.getFormattedDate((java.sql.Timestamp) rs.getObject("MR_EXPIRATION_TIME"));
				}
				sbXMLBuilder.append(
						"<sub " +
							"id='"+ rs.getString("MR_SUB_GUID") + "' " +
							"docid='"+ rs.getString("MR_DOC_ID") + "' " +
							"exct='"+ s_execT + "' " +
							"expt='"+ e_execT + "'"   +
						"/>");
			}
			sbXMLBuilder.append("</subs>");

			sbXMLBuilder.append("</mi>");
			rs.close();
			return 	sbXMLBuilder.toString();

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"getAvailableSubscriptions", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"getAvailableSubscriptions", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	 * @param parms readAttachment service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Read the data for the specified attachment that relates to the given document ID
	 * 
	 **********************************************************************************************************************/
	public static String readAttachment(Map[] parms) {

		ChunkHandler    sbXMLBuilder = new ChunkHandler();
		logger.write(Level.INFO, "0x174", new String[] {"readAttachment", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app = RetrieveFactory.instance(0);
			SessionInfo si = remapSession( parms[0]);
			RowSet rs = app.executeQuery("readAttachment", parms[0],si.siteID);
			long count = 0L;

			//	pull out record
			if (rs.next()) {

				// The id attribute echoes the requested DOCUMENT_ID, not a value read from the
				// row.
				sbXMLBuilder.append("<mi><atmt id='"+(String)parms[0].get("DOCUMENT_ID")+"' tp='"+rs.getString("DOCTYPE").trim()+"'>");

				// A null first DATA value is logged at INFO and gives an empty atmt element rather
				// than an error. Error 0x190 is returned only when no row exists.
				String chunk = rs.getString("DATA");
				if (chunk == null) {
					logger.write(Level.INFO, "0x195", new String[] {(String)parms[0].get("DOCUMENT_ID")});
				} else {
					sbXMLBuilder.appendTrimMIME(chunk);
				}

				// Any further rows are appended in the order the query returns them.
				while (rs.next()) {
					//	look for next record if any
					sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));
				}

				sbXMLBuilder.append("</atmt></mi>");
				return sbXMLBuilder.toString();
			}
			//	if we didn't retrieve data return error
			logger.write(Level.SEVERE, "0x190",
					new String[] {(String)parms[0].get("INDEX"), (String)parms[0].get("DOCUMENT_ID")});
			return SubscriptionException.generateXML("0x190",
					new String[] {(String)parms[0].get("INDEX"), (String)parms[0].get("DOCUMENT_ID")});
		} catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"readAttachment", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"readAttachment", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	* @param parms readDocument service session parms
	* @return error/success "msg" in xml format
	* 
	* Reads the given document (attachment 0) from the datastore.
	* 
	**********************************************************************************************************************/
	public static String readDocument(Map[] parms) {

		ChunkHandler    sbXMLBuilder = new ChunkHandler();
		logger.write(Level.INFO, "0x174", new String[] {"readDocument", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			// Attachment 0 is the document itself, so any INDEX the caller sent in parms[0] is
			// overwritten and the readAttachment statement is reused.
			parms[0].put("INDEX","0");
			RowSet      rs  = app.executeQuery("readAttachment", parms[0],si.siteID);
			String s = "";

			//	pull out record
			if (rs.next()) {
				String type = rs.getString("DOCTYPE").trim();
				// The document is wrapped in oi, where an attachment is wrapped in atmt.
				sbXMLBuilder.append("<mi><oi tp='"+type+"'>");
				sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));	

				while (rs.next()) {
					 //	look for next record if any
					sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));
				} 
				sbXMLBuilder.append("</oi></mi>");
				return sbXMLBuilder.toString();
			}

			//	if we didn't retrieve a document return error because document does not exist.
			logger.write(Level.SEVERE, "0x192",new String[] {(String)parms[0].get("DOCUMENT_ID")});
			return SubscriptionException.generateXML("0x192", new String[] {(String)parms[0].get("DOCUMENT_ID")});


		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"readDocument", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"readDocument", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	 * @param parms readLatestSubscription service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Read with the latest version of a subscription specified by MessageID.
	 * 
	 **********************************************************************************************************************/
	public static String readLatestSubscription(Map[] parms) {

		ChunkHandler    sbXMLBuilder = new ChunkHandler();
		logger.write(Level.INFO, "0x174", new String[] {"readLatestSubscription", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			
			long currentTime = System.currentTimeMillis();
			
			Timestamp t = new Timestamp(currentTime);
			// The current time is stored in parms[0] for the query, as in getDocumentInfo.
			parms[0].put("CURRENT_TIME_UTC",t);
			
			RowSet      rs  = app.executeQuery("readLatestSubscription", parms[0],si.siteID);

			//	pull out record
			if (rs.next()) {
				sbXMLBuilder.append("<mi><oi tp='"+rs.getString("DOCTYPE").trim()+"'>");
				sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));	

				while (rs.next()) {
					 //	look for next record if any
					sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));
				} 
				sbXMLBuilder.append("</oi></mi>");
				return sbXMLBuilder.toString();
			}

			//	if we didn't retrieve a document return error because document does not exist
			logger.write(Level.SEVERE, "0x191",new String[] {(String)parms[0].get("SUBSCRIPTION_ID")});
			return SubscriptionException.generateXML("0x191", new String[] {(String)parms[0].get("SUBSCRIPTION_ID")});

		} catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"readLatestSubscription", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"readLatestSubscription", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	/**********************************************************************************************************************
	 * @param parms readSubscription service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Read the specified version of a particular Subscription.
	 * 
	 **********************************************************************************************************************/
	public static String readSubscription(Map[] parms) {

		ChunkHandler    sbXMLBuilder = new ChunkHandler();
		logger.write(Level.INFO, "0x174", new String[] {"readSubscription", CEnterpriseRepositoryDriver.class.getName() });

		try {
			//	query recordset
			IRetrieve app   = RetrieveFactory.instance(0);
			SessionInfo si  = remapSession( parms[0]);
			// EXECUTION_TIME is converted from milliseconds to a Timestamp in place, as in
			// getDocumentID.
			Long l = new Long((String) parms[0].get("EXECUTION_TIME"));
			Timestamp t = new Timestamp(l.longValue());
			parms[0].put("EXECUTION_TIME",t);
			RowSet      rs  = app.executeQuery("readSubscription", parms[0],si.siteID);

			//	pull out record
			if (rs.next()) {
				sbXMLBuilder.append("<mi><oi tp='"+rs.getString("DOCTYPE").trim()+"'>");
				sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));	

				while (rs.next()) {
					 //	look for next record if any
					sbXMLBuilder.appendTrimMIME(rs.getString("DATA"));
				} 
				sbXMLBuilder.append("</oi></mi>");
				return sbXMLBuilder.toString();
			}

			//	if we didn't retrieve a document return error because document does not exist.
			logger.write(Level.SEVERE, "0x191",new String[] {(String)parms[0].get("SUBSCRIPTION_ID")});
			return SubscriptionException.generateXML("0x191", new String[] {(String)parms[0].get("SUBSCRIPTION_ID")});

		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
					new String[] {"readSubscription", Integer.toString(e.getErrorCode()), e.getMessage()});
			return SubscriptionException.generateXML("0x006",
					new String[] {"readSubscription", Integer.toString(e.getErrorCode()), e.getMessage()});
		}
	}

	
	/**********************************************************************************************************************
	 * @param parms writeDocumentToRepository service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * Based on whether we want history we write off the subscription data then do a core document wite.
	 * 
	 **********************************************************************************************************************/
	public static String writeDocumentToRepository(Map[] parms) {
		StringBuffer    sbXMLBuilder = new StringBuffer(256);
		
		//  param "chunk" specifies how many at a time to submit
		int	chunk	= CHUNK_SIZE;

		int count = 0;
		
		try {

			SessionInfo si  = remapSession( parms[0]);

			// The platform is looked up for the writeDocument_subscription action, yet the chunk
			// size chosen here governs the writeDocument_document batch. A TERADATA platform uses
			// 250 instead of 1330.
			String platform = ActionInfo.instance().getActionPlatform(si.siteID,"writeDocument_subscription");
			if (platform != null && platform.equals("TERADATA")) {
				chunk = CHUNK_SIZE_TERADATA;
			}
			
			IRetrieve app = RetrieveFactory.instance(0);

			StringBuffer subscriptionIdList = new StringBuffer(1024);
			// The exact string "true", case-sensitive, keeps existing subscriptions. Any other
			// value expires every listed subscription first. The key must be present in parms[0],
			// because equals is called on its value.
			String keepSubsAndVersions = (String) parms[0].get("KEEP_SUBSCRIPTIONS_VERSIONS");
			if (!keepSubsAndVersions.equals("true"))
			{
				int i = 0;
				HashMap expireParms = new HashMap();
				for (i = 0; i < parms.length; i++) {
					if (i != 0) subscriptionIdList.append(",");
					// The IDs are joined into one quoted, comma-separated text value, so one
					// statement expires them all. For example, IDs a and b'c become 'a','b''c'.
					subscriptionIdList.append(quoteLiteral((String)parms[i].get("SUBSCRIPTION_ID")));
				}
				expireParms.put("APIName","expireSubscriptions");
				expireParms.put("SITE_ID",si.siteID);
				expireParms.put("SUBSCRIPTION_ID",subscriptionIdList.toString());
				// This uses its own map rather than parms[0], so only APIName, SITE_ID and the ID
				// list reach this statement. It runs before the new subscription rows are written.
				app.executeUpdate("expireAllSubscriptions",expireParms,si.siteID);
			}
			app = RetrieveFactory.instance(0);
			//	write off message info
			for (int i = 0; i < parms.length; i++) {
				Long l = new Long((String) parms[i].get("EXECUTION_TIME"));
				Long l2 = new Long((String) parms[i].get("EXPIRATION_TIME"));
				parms[i].put("EXECUTION_TIME",new Timestamp(l.longValue()));
				parms[i].put("EXPIRATION_TIME",new Timestamp(l2.longValue()));
			}
			// One subscription row is written per entry, but the document written below takes DATA
			// and DOCUMENT_ID only from parms[0]. All entries therefore share one document.
			app.executeBatch("writeDocument_subscription", parms, si.siteID);

			//	use chunker method to chunk document, finish writes
			HashMap[]	out;
			Object[]	data	= DriverUtils.chunker((String) parms[0].get("DATA"),chunk);
			out = new HashMap[data.length];

			//	write off the document data
			out[0] = new HashMap();
			out[0].put("SITE_ID",si.siteID);
			out[0].put("APIName","writeDocumentToRepository");
			out[0].put("DOCUMENT_ID",(String)parms[0].get("DOCUMENT_ID"));

			//	prep input parms for query
			for (int i = 0; i < out.length; i++) {
				out[i] = new HashMap();
				out[i].put("DOCUMENT_ID",(String)parms[0].get("DOCUMENT_ID"));
				out[i].put("DATA",(String)data[i]);
				out[i].put("SEQ", Integer.toString(i));
			}

			//	perform batch of update statements
			app.executeBatch("writeDocument_document",out,si.siteID);

			sbXMLBuilder.append("<mi><er id='0' des=''/></mi>");
			return 	sbXMLBuilder.toString();
		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} 
	}
	
	
	/**********************************************************************************************************************
	 * @param parms writeDocumentContent service session parms
	 * @return error/success "msg" in xml format
	 * 
	 * write the specified DocumentID/Index/DocType to the repository.  It is raw write to the repository without
	 * generating any subscription info associated with it.
	 * 
	 **********************************************************************************************************************/
	public static String writeDocumentContent(Map[] parms) {
		StringBuffer    sbXMLBuilder = new StringBuffer();
		HashMap[]		out = null;
		
		logger.write(Level.INFO, "0x174", new String[] {"writeDocumentContent", CEnterpriseRepositoryDriver.class.getName() });

		//  param "chunk" specifies how many at a time to submit
		int	chunk	= CHUNK_SIZE;
		String sql_name = "writeDocumentContent";
		
		try {

			SessionInfo si  = remapSession( parms[0]);

			// The chunk size follows the platform configured for this same action. TERADATA gives
			// 250, and anything else, including no entry, gives 1330.
			String platform = ActionInfo.instance().getActionPlatform(si.siteID,sql_name);
			if (platform != null && platform.equals("TERADATA")) {
				chunk = CHUNK_SIZE_TERADATA;
			}

			IRetrieve app = RetrieveFactory.instance(0);
			
			Object[] data = DriverUtils.chunker(getStringValue(parms[0], "DATA"),chunk);
			out = new HashMap[data.length];
			//	write off the document data
			out[0] = new HashMap();
			out[0].put("USER_ID",si.userID);
			out[0].put("SITE_ID",si.siteID);
			//	prep input parms for query
			for (int i = 0; i < out.length; i++) {
				out[i] = new HashMap();
				// INDEX and the type come from parms[0] only and are copied into every chunk row.
				// The request key TYPE is stored under DOCTYPE for the statement.
				out[i].put("DOCUMENT_ID"	,parms[0].get("DOCUMENT_ID"));
				out[i].put("INDEX"		,parms[0].get("INDEX"));
				out[i].put("DOCTYPE"		,parms[0].get("TYPE"));
				out[i].put("DATA"		,data[i]);
				out[i].put("SEQ", Integer.toString(i));
			}
			int[] returnValue = app.executeBatch(sql_name, out,si.siteID);

			// Unlike the other writers, des carries the summed batch update counts rather than an
			// empty string.
			sbXMLBuilder.append("<mi><er id='0' des='"+Integer.toString(DriverUtils.sumOf(returnValue))+"'/>");
			sbXMLBuilder.append("</mi>");
			return 	sbXMLBuilder.toString();


		}catch (SubscriptionException e ) {
			e.printStackTrace();
			return e.toString();
		} 
	}
	/**
	 * Returns the value as a quoted SQL string literal, with embedded quotes doubled.
	 */
	private static String quoteLiteral(String value) {
		// String.valueOf turns a null value into the text null, so null becomes the literal 'null'
		// and never SQL NULL. Each quote is doubled, so ab'c becomes 'ab''c'.
		String s = String.valueOf(value);
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * Method getTimeZoneOffset.
	 * returns the number of ms the local timezone is offset from GMT.
	 * This offset includes the daylight savings time offset.
	 * @return long offset in ms.
	 */
	private static long getTimeZoneOffset() {
		Calendar cal = Calendar.getInstance();
		
		// ZONE_OFFSET is the zone's standard offset. DST_OFFSET is the daylight amount in effect
		// for the current time and is 0 outside daylight time. A zone at +1h in summer gives
		// 3600000 + 3600000 = 7200000 ms.
		long offset = cal.get(Calendar.ZONE_OFFSET);
		if(cal.getTimeZone().useDaylightTime())
		{
		offset+=cal.get(Calendar.DST_OFFSET);
		}
		
		return offset;
	}
}
