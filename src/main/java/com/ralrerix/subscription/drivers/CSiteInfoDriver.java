package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.db.SubBatch;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.utils.CSiteInfoDriverHelper;
import com.ralrerix.subscription.utils.DBUtils;
import com.ralrerix.subscription.utils.DOMSupport;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.ElementParser;
import com.ralrerix.subscription.utils.EncryptionFactory;
import com.ralrerix.subscription.utils.ISParser;
import com.ralrerix.subscription.utils.LocaleParser;
import com.ralrerix.subscription.utils.QODefParser;
import com.ralrerix.subscription.utils.QOParser;
import com.ralrerix.subscription.utils.ServicesParser;
import com.ralrerix.subscription.utils.SubsetParser;
import com.ralrerix.subscription.utils.XMLParser;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.admin.adminClientProxy.AdminClient;
import com.mstr.transactor.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.sql.RowSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All request handlers are static and take Map[] and return the reply text; the only static state
 * is the methods table and dateFormat, so a handler can be invoked through reflection with a null
 * target.
 */
public class CSiteInfoDriver extends CDriver
{
	private static final boolean debug = false;

	/**
	 * Default-locale date-time formatter used by sequencer for the ct and mdt attributes;
	 * sequencer formats through a clone each time, since a DateFormat carries mutable state and
	 * one instance must not be used by concurrent callers at once.
	 */
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

	// protected static methods, looked up by name when a request is dispatched
	protected static HashMap methods = new HashMap();
	/**
	 * Runs once when the class loads and scans only methods declared in this class, since
	 * getDeclaredMethods skips inherited ones. A method qualifies only if it is static, public or
	 * protected, and has exactly one parameter of type Map[]; its simple name is the key. So
	 * updateObjectProperties(Map[]) is registered while the HashMap helper of the same name is
	 * not, and String-based helpers such as eraseObject or saveXMLDef cannot be reached by name.
	 * Renaming a handler or changing its parameter type changes what a request name resolves to.
	 */
	static
	{
		Method[] ms;
		try
		{
			ms = CSiteInfoDriver.class.getDeclaredMethods();
			for (int i = 0; i < ms.length; i++)
			{
				Method m = ms[i];
				int mod = m.getModifiers();
				if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && Modifier.isStatic(mod) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Map[].class)
					methods.put(m.getName(), m);
			}
		}
		catch (Exception e)
		{
			// A reflection failure is only printed; the table keeps whatever was registered before
			// it, and getMethod then answers null for the rest.
			e.printStackTrace();
		}
	}

	protected Method getMethod(String methName)
	{
		// Plain lookup in the table built at class load: null when no handler of that name was
		// registered, so the caller must deal with an unknown request name.
		return (Method) methods.get(methName);
	}

	/**
	 * Encrypts a string with the default encryption handler.
	 * 
	 * @param original
	 * @return the encrypted string
	 * @throws SubscriptionException
	 */
	private static String encrypt(String original) throws SubscriptionException
	{
		// Looks up the encrypter registered under TRANSACTOR_ENCRYPTER on each call and returns
		// its result for the given text.
		return EncryptionFactory.getInstance(EncryptionFactory.TRANSACTOR_ENCRYPTER).encryptString(original);
	}

	/**
	 * Removes a specific device type and all of it's applicable defintions and properties.
	 * 
	 * @param maps
	 *            holds the variables SITE_ID, OBJECT_ID of the device type.
	 * @return If an error occurs while deleting, an error XML buffer will be returned. If no error, a success
	 *         XML buffer will be returned.
	 */
	public static String deleteDeviceType(Map[] maps)
	{
		// Goes through the private four-argument eraseObject with type "1005", which first checks
		// that OBJECT_ID exists with that type and only then deletes it together with every object
		// found below it through the dependency rows.
		return eraseObject((String) maps[0].get("SITE_ID"), (String) maps[0].get("OBJECT_ID"), "1005",
			"deleteDeviceType");
	}

	/**
	 * Recursively removes a whole site configuration including all channels and their applicable definition
	 * and properties.
	 * 
	 * @param maps
	 *            holds the variable SITE_ID of the site
	 * @return If an error occurs while deleting, an error XML buffer will be returned. If no error, a success
	 *         XML buffer will be returned.
	 */
	public static String deleteSite(Map[] maps)
	{
		// A site is stored under its own ID, so the same value serves as the site and as the
		// object to erase; "1001" is the site type used throughout this class (see SITE_OBJ_TYPE
		// below).
		String siteID = (String) maps[0].get("SITE_ID");
		return eraseObject(siteID, siteID, "1001", "deleteSite");
	}

	/**
	 * Removes a channel configuration including all of it's applicable definition and properties.
	 * 
	 * @param maps
	 *            holds the variables SITE_ID, CHANNEL_ID from the channel object definition
	 * @return If an error occurs while deleting, an error XML buffer will be returned. If no error, a success
	 *         XML buffer will be returned.
	 */
	public static String deleteChannel(Map[] maps)
	{
		// Same path as deleteSite but for CHANNEL_ID with type "1002", so the delete is refused
		// with 0x55A when no channel of that ID and type exists.
		return eraseObject((String) maps[0].get("SITE_ID"), (String) maps[0].get("CHANNEL_ID"), "1002",
			"deleteChannel");
	}

	/**
	 * Removes the given properties for a particular site.
	 * 
	 * @param maps -
	 *            PROPERTIES_XML, SITE_ID, OBJECT_ID
	 * @return
	 * 
	 */
	public static String deleteSiteProperties(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "deleteSiteProperties", CSiteInfoDriver.class.getName() });
		try
		{
			// PROPERTIES_XML names the property IDs to remove; the delete helpers look only at the
			// keys of the parsed maps and never read the values.
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String objectID = (String) maps[0].get("OBJECT_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			// The properties parser yields two maps used throughout this class: outputMaps[0]
			// carries the root object's PROPERTIES_MAP (and, where present, its OBJECT_TYPE and
			// OBJECT_ID), and outputMaps[1] maps each child object ID to that child's property
			// map, whose OBJECT_TYPE entry gives the child's type.
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);

			final String SITE_OBJ_TYPE = "1001";

			// The site ID is passed as both site and object ID because the site's own rows are
			// keyed by its ID.
			deleteObjectProperties((HashMap) outputMaps[0].get("PROPERTIES_MAP"), siteID, siteID, SITE_OBJ_TYPE);
			// Children are removed after the root; the count logged below covers only these child
			// rows, as the root's count is not kept.
			int result = deleteRootProperties(outputMaps[1], siteID);
			logger.write(Level.INFO, "0x175",
				new String[]
					{ Integer.toString(result), CSiteInfoDriver.class.getName() + ".deleteSiteProperties" });
			// Success reply shared by the database write handlers: an er element with id 0 and an
			// empty description.
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			// A SubscriptionException's message is returned unchanged as the reply, without
			// logging here.
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			// Database failures are logged and answered under code 0x006 with the method name, the
			// driver's vendor error code and its message; the same three values feed both the log
			// entry and the reply.
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "deleteSiteProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "deleteSiteProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			// Anything else, such as a NullPointerException from a missing request key or a cast
			// failure on the parse result, is logged and answered under 0x007.
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "deleteSiteProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "deleteSiteProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * Removes the given properties for a particular channel.
	 * 
	 * @param maps -
	 *            PROPERTIES_XML, SITE_ID, CHANNEL_ID
	 * @return
	 * 
	 */
	public static String deleteChannelProperties(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "deleteChannelProperties", CSiteInfoDriver.class.getName() });
		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String channelID = (String) maps[0].get("CHANNEL_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);

			final String CHANNEL_OBJ_TYPE = "1002";

			// Same as deleteSiteProperties except that the root rows are those of CHANNEL_ID with
			// type "1002"; the children below are still passed the site ID.
			deleteObjectProperties((HashMap) outputMaps[0].get("PROPERTIES_MAP"), siteID, channelID,
				CHANNEL_OBJ_TYPE);
			int result = deleteRootProperties(outputMaps[1], siteID);
			logger
				.write(Level.INFO, "0x175",
					new String[]
						{ Integer.toString(result),
								CSiteInfoDriver.class.getName() + ".deleteChannelProperties" });
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "deleteChannelProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "deleteChannelProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "deleteChannelProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "deleteChannelProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/***************************************************************************
	 * The following method(s): Create a site or channel
	 **************************************************************************/

	public static String createChannel(Map[] maps)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "createChannel", CSiteInfoDriver.class.getName() });
		try
		{
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			Object returnValue = null;
			logger.write(Level.INFO, "0x550", new String[]
				{ "createChannel", CSiteInfoDriver.class.getName() });

			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String channelID = (String) maps[0].get("CHANNEL_ID");
			// The XML is parsed before any write, so a parse failure leaves the database
			// untouched.
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);

			// Check to make sure we're not writing to properties that do not have an entry
			addObjectEntry(outputMaps);

			/*
			 * Create Channel Properties
			 */
			final String SITE_OBJECT_TYPE = "1001",
				CHANNEL_OBJECT_TYPE = "1002";

			logger.write(Level.INFO, "0x551", new String[]
				{ "createChannel", CSiteInfoDriver.class.getName() });
			// propertyMap here is the whole outputMaps[0], not its PROPERTIES_MAP, so size > 0
			// holds whenever the parser put anything in it; an empty root map leads to the 0x131
			// reply with nothing written.
			HashMap propertyMap = outputMaps[0];
			if (propertyMap != null && propertyMap.size() > 0)
			{
				// The channel's own rows: every property except OBJECT_TYPE and OBJECT_NAME
				// becomes a row for CHANNEL_ID with type "1002", and DESC becomes description
				// definition rows.
				addObjectProperties((HashMap) outputMaps[0].get("PROPERTIES_MAP"), siteID, channelID,
					CHANNEL_OBJECT_TYPE);
				// Links the site as independent object to the new channel as dependent one, with
				// their two type codes; the channel's properties are already stored at this point.
				addObjectDependencies(siteID, siteID, channelID, SITE_OBJECT_TYPE, CHANNEL_OBJECT_TYPE);

				/*
				 * Create Credentials Properties
				 */
				logger.write(Level.INFO, "0x552", new String[]
					{ "createChannel", CSiteInfoDriver.class.getName() });
				// Every child in outputMaps[1] is linked under the channel, not the site, and then
				// gets its own property rows.
				addRootProperties(outputMaps[1], siteID, channelID, CHANNEL_OBJECT_TYPE);
				returnValue = "<mi><er id='0' des=''/></mi>";
			}
			else
			{
				// Reached when the parser returned an empty root map; nothing has been written
				// yet, and the reply carries code 0x131.
				logger.write(Level.SEVERE, "0x131");
				returnValue = SubscriptionException.generateXML("0x131");
			}
			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "createChannel", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "createChannel", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createChannel", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createChannel", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * Adds the child objects of a parent: their dependency on the parent and their properties.
	 * 
	 * @param rootPropertiesMap
	 * @param siteID
	 * @param channelID
	 * @param parentObjectType
	 * @throws SQLException
	 * @throws SubscriptionException
	 */
	public static void addRootProperties(HashMap rootPropertiesMap, String siteID, String channelID,
		String parentObjectType) throws SubscriptionException, SQLException
	{
		// rootPropertiesMap maps child object ID to that child's property map. For each child the
		// dependency row is written first and then its properties, typed by the child's own
		// OBJECT_TYPE entry, which is passed on as null if absent. The channelID argument is
		// really the parent's ID: createSite passes the site ID, createObject the new object's ID
		// and createChannel the channel ID.
		Set childObjectIDs = rootPropertiesMap.keySet();
		for (Iterator iter = childObjectIDs.iterator(); iter.hasNext();)
		{
			String childObjectID = (String) iter.next();
			HashMap childProperties = (HashMap) rootPropertiesMap.get(childObjectID);
			String childObjectType = (String) childProperties.get("OBJECT_TYPE");

			addObjectDependencies(siteID, channelID, childObjectID, parentObjectType, childObjectType);
			addObjectProperties(childProperties, siteID, childObjectID, childObjectType);
		}
	}

	/**
	 * Add a single object property into the repository database based on the set of properties contained in the
	 * property map it also contains the description of the object (DESC) since the description cannot be stored
	 * in the hash map, it needs separate handling
	 * 
	 * @param propertyMap
	 * @param siteID
	 * @param objectID
	 * @param objectType
	 * @throws SQLException
	 * @throws SubscriptionException
	 */
	public static void addObjectProperties(HashMap propertyMap, String siteID, String objectID,
		String objectType) throws SQLException, SubscriptionException
	{
		// One write per property: DESC goes to saveXMLDef as type "1016" definition rows,
		// OBJECT_TYPE and OBJECT_NAME are not stored as rows, and every other key, including the
		// OBJECT entry added by addObjectEntry, becomes a createObjectProperty row.
		IRetrieve ret = RetrieveFactory.instance(0);

		String propertyID = null;
		String propertyValue = null;

		Set propIDs = propertyMap.keySet();
		for (Iterator iter = propIDs.iterator(); iter.hasNext();)
		{
			propertyID = (String) iter.next();
			propertyValue = (String) propertyMap.get(propertyID);

			// Store the description to the appropriate table and treat it accordingly
			if (propertyID.equals("DESC"))
			{
				// DESC is passed without quote doubling because saveXMLDef doubles quotes itself,
				// chunk by chunk.
				saveXMLDef(propertyValue, siteID, objectID, "1016");
			}
			else if (!propertyID.equals("OBJECT_TYPE") && !propertyID.equals("OBJECT_NAME"))
			{
				// Each single quote is doubled before the value reaches the query, e.g. O'Hara
				// becomes O''Hara.
				propertyValue = DriverUtils.replaceString(propertyValue, '\'', "''");
				// The parameters are a fresh copy of the whole map with four keys added; putting
				// new keys such as OBJECT_ID into propertyMap itself while its keySet is being
				// iterated would be a structural change and throw ConcurrentModificationException
				// on the next step. Because of the copy, the query also sees every other property
				// of the object as extra parameters.
				HashMap tempMap = (HashMap) propertyMap.clone();
				tempMap.put("OBJECT_ID", objectID);
				tempMap.put("OBJECT_TYPE", objectType);
				tempMap.put("PROPERTY_ID", propertyID);
				tempMap.put("PROPERTY_VALUE", propertyValue);
				ret.executeUpdate("createObjectProperty", tempMap, "admin");
			}
		}
	}

	/**
	 * Mutates the parser's maps in place and must run before the add helpers so the OBJECT row is
	 * written with the rest; an OBJECT value already present is kept, and propertyMap[1] must not
	 * be null. Example: root {NAME=a} becomes {NAME=a, OBJECT=<void>}, and a child {OBJECT_TYPE=X}
	 * becomes {OBJECT_TYPE=X, OBJECT=<void>}.
	 */
	public static void addObjectEntry(HashMap[] propertyMap)
	{
		// Add a <void> entry if one does not exist for the root object
		HashMap propsMap = (HashMap) propertyMap[0].get("PROPERTIES_MAP");
		if (propsMap != null && !propsMap.containsKey("OBJECT"))
			propsMap.put("OBJECT", "<void>");

		// Add <void> entries for any children entries that do not already have them
		HashMap children = propertyMap[1];
		Set keySet = children.keySet();
		String currKey;
		for (Iterator iter = keySet.iterator(); iter.hasNext();)
		{
			currKey = (String) iter.next();
			HashMap entry = (HashMap) children.get(currKey);
			if (propsMap != null && !entry.containsKey("OBJECT"))
				entry.put("OBJECT", "<void>");
		}
	}

	/**
	 * Like addObjectProperties but through updateObjectProperty, returning the summed row counts.
	 * One parameter map is cloned up front and reused: each pass overwrites the same four keys,
	 * which is allowed because the copy, not propertyMap, changes during the keySet iteration.
	 * Example: {NAME=x, DESC=d, OBJECT_TYPE=1002} gives one description delete, one saveXMLDef and
	 * one update of NAME; the result adds the saveXMLDef and update counts but not the delete
	 * count.
	 */
	public static int updateObjectProperties(HashMap propertyMap, String siteID, String objectID, String objectType)
		throws SQLException, SubscriptionException
	{
		int result = 0;
		IRetrieve ret = RetrieveFactory.instance(0);

		String propertyID = null;
		String propertyValue = null;
		HashMap tempMap = (HashMap) propertyMap.clone();

		Set propIDs = propertyMap.keySet();
		for (Iterator iter = propIDs.iterator(); iter.hasNext();)
		{
			propertyID = (String) iter.next();
			propertyValue = (String) propertyMap.get(propertyID);

			// Store the description to the appropriate table and treat it accordingly
			if (propertyID.equals("DESC"))
			{
				HashMap maps = new HashMap(2);
				maps.put("MR_OBJECT_ID", objectID);
				maps.put("MR_OBJECT_TYPE", objectType);

				// Clears the description rows for this object and type through deleteDescription
				// before saveXMLDef writes the new chunks; the delete count is not added to the
				// result.
				ret.executeUpdate("deleteDescription", maps, "admin");
				result += saveXMLDef(propertyValue, siteID, objectID, "1016");
			}
			else if (!propertyID.equals("OBJECT_TYPE") && !propertyID.equals("OBJECT_NAME"))
			{
				propertyValue = DriverUtils.replaceString(propertyValue, '\'', "''");

				tempMap.put("OBJECT_ID", objectID);
				tempMap.put("OBJECT_TYPE", objectType);
				tempMap.put("PROPERTY_ID", propertyID);
				tempMap.put("PROPERTY_VALUE", propertyValue);
				if (ret == null) continue;
				result += ret.executeUpdate("updateObjectProperty", tempMap, "admin");
			}

		}

		return result;
	}

	/**
	 * Inserts the given properties of an object.
	 * 
	 * @param propertyMap
	 * @param siteID
	 * @param objectID
	 * @param objectType
	 * @return
	 * @throws SQLException
	 * @throws SubscriptionException
	 */
	private static int insertObjectProperties(HashMap propertyMap, String siteID, String objectID,
		String objectType) throws SQLException, SubscriptionException
	{
		// Same loop as updateObjectProperties but inserting: DESC is written without clearing any
		// old description first, and other keys go through createObjectProperty. Unlike
		// addObjectProperties it returns the summed counts and clones the parameter map once.
		int result = 0;
		IRetrieve ret = RetrieveFactory.instance(0);

		String propertyID = null;
		String propertyValue = null;
		HashMap tempMap = (HashMap) propertyMap.clone();

		Set propIDs = propertyMap.keySet();
		for (Iterator iter = propIDs.iterator(); iter.hasNext();)
		{
			propertyID = (String) iter.next();
			propertyValue = (String) propertyMap.get(propertyID);
			if (propertyID.equals("DESC"))
			{
				result += saveXMLDef(propertyValue, siteID, objectID, "1016");
			}
			else if (!propertyID.equals("OBJECT_TYPE") && !propertyID.equals("OBJECT_NAME"))
			{
				propertyValue = DriverUtils.replaceString(propertyValue, '\'', "''");

				tempMap.put("OBJECT_ID", objectID);
				tempMap.put("OBJECT_TYPE", objectType);
				tempMap.put("PROPERTY_ID", propertyID);
				tempMap.put("PROPERTY_VALUE", propertyValue);
				if (ret == null) continue;
				result += ret.executeUpdate("createObjectProperty", tempMap, "admin");
			}

		}

		return result;
	}

	private static int deleteObjectProperties(HashMap propertyMap, String siteID, String objectID, String objectType)
		throws SQLException, SubscriptionException
	{
		// Only the keys of propertyMap matter; values are never read. DESC clears the object's
		// description rows (not counted), OBJECT_TYPE and OBJECT_NAME are skipped, and every other
		// key removes one property through deleteObjectProperty, whose counts are summed.
		int result = 0;
		IRetrieve ret = RetrieveFactory.instance(0);

		String propertyID = null;
		HashMap tempMap = (HashMap) propertyMap.clone();
		// debugPrintHashMap has an empty body, so this call has no effect.
		debugPrintHashMap(propertyMap);

		Set propIDs = propertyMap.keySet();
		for (Iterator iter = propIDs.iterator(); iter.hasNext();)
		{
			propertyID = (String) iter.next();

			// The description lives in its own table and is removed separately
			if (propertyID.equals("DESC"))
			{
				HashMap maps = new HashMap(2);
				maps.put("MR_OBJECT_ID", objectID);
				maps.put("MR_OBJECT_TYPE", objectType);

				ret.executeUpdate("deleteDescription", maps, "admin");
			}
			else if (!propertyID.equals("OBJECT_TYPE") && !propertyID.equals("OBJECT_NAME"))
			{
				tempMap.put("OBJECT_ID", objectID);
				tempMap.put("OBJECT_TYPE", objectType);
				tempMap.put("PROPERTY_ID", propertyID);
				if (ret == null) continue;
				result += ret.executeUpdate("deleteObjectProperty", tempMap, "admin");
			}

		}

		return result;
	}

	public static int updateRootProperties(HashMap network, String siteID) throws SQLException,
		SubscriptionException
	{
		// network maps child object ID to its property map; each child is updated under its own
		// OBJECT_TYPE and the per-child counts are summed into the result.
		int result = 0;

		String rootPropertyID = null;
		HashMap propertyMap = null;
		Set rootPropIDs = network.keySet();

		// update the properties of each child object
		for (Iterator iter = rootPropIDs.iterator(); iter.hasNext();)
		{
			rootPropertyID = (String) iter.next();
			propertyMap = (HashMap) network.get(rootPropertyID);
			result += updateObjectProperties(propertyMap, siteID, rootPropertyID, (String) propertyMap.get("OBJECT_TYPE"));

		}
		return result;
	}

	/**
	 * Inserts the properties of each child object.
	 * 
	 * @param network
	 * @param siteID
	 * @return
	 * @throws Exception
	 */
	private static int insertRootProperties(HashMap network, String siteID) throws Exception
	{
		// Insert counterpart of updateRootProperties; it is declared to throw Exception, so its
		// callers handle failures in their generic catch.
		int result = 0;

		String rootPropertyID = null;
		HashMap propertyMap = null;
		Set rootPropIDs = network.keySet();

		// add root properties to database
		for (Iterator iter = rootPropIDs.iterator(); iter.hasNext();)
		{
			rootPropertyID = (String) iter.next();
			propertyMap = (HashMap) network.get(rootPropertyID);
			result += insertObjectProperties(propertyMap, siteID, rootPropertyID,
				(String) propertyMap.get("OBJECT_TYPE"));

		}
		return result;
	}

	public static int deleteRootProperties(HashMap network, String siteID) throws Exception
	{
		// Removes the listed properties of every child under each child's OBJECT_TYPE; with an
		// empty network nothing runs and 0 is returned.
		int result = 0;

		String rootPropertyID = null;
		HashMap propertyMap = null;
		Set rootPropIDs = network.keySet();

		// remove root properties from the database
		for (Iterator iter = rootPropIDs.iterator(); iter.hasNext();)
		{
			rootPropertyID = (String) iter.next();
			propertyMap = (HashMap) network.get(rootPropertyID);
			result += deleteObjectProperties(propertyMap, siteID, rootPropertyID,
				(String) propertyMap.get("OBJECT_TYPE"));

		}
		return result;
	}

	/****************************************************************
	 * AddObjectDependencies - add a single object dependency
	 * 
	 * @param indepObjectID -
	 *            independent object
	 * @param depnObjectID -
	 *            the object that is dependent on the independent object
	 * @throws SQLException,
	 *             SubscriptionException
	 *****************************************************************/
	public static void addObjectDependencies(String siteID, String indepObjectID, String depnObjectID,
		String indepObjectType, String depnObjectType) throws SQLException, SubscriptionException
	{
		// Writes one dependency row: indepObjectID with indepObjectType is the parent,
		// depnObjectID with depnObjectType the child. A fresh map is built per call, so only these
		// four values reach createObjectDependency.
		IRetrieve ret = RetrieveFactory.instance(0);

		HashMap map = new HashMap();
		map.put("INDEP_OBJECT_ID", indepObjectID);
		map.put("DEPN_OBJECT_ID", depnObjectID);
		map.put("INDEP_OBJECT_TYPE", indepObjectType);
		map.put("DEPN_OBJECT_TYPE", depnObjectType);

		ret.executeUpdate("createObjectDependency", map, "admin");
	}

	/**
	 * Empty body; calls to it do nothing.
	 */
	public static void debugPrintHashMap(HashMap hmap)
	{
	}

	/***************************************************************************
	 * The following method(s): Delete an object: site, channel, device type
	 **************************************************************************/

	public static String deleteObject(Map[] maps)
	{
		// Uses the three-argument eraseObject, which skips the type check: any object ID is erased
		// with everything below it, whatever its type.
		return eraseObject((String) maps[0].get("SITE_ID"), (String) maps[0].get("OBJECT_ID"), "deleteObject");
	}

	public static String createObject(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "createObject", CSiteInfoDriver.class.getName() });
		try
		{
			logger.write(Level.INFO, "0x550", new String[]
				{ "createObject", CSiteInfoDriver.class.getName() });
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String objectID = (String) maps[0].get("OBJECT_ID");
			// PARENT_ID names an existing object; its type is looked up first so the dependency
			// row can carry it.
			String parentID = (String) maps[0].get("PARENT_ID");

			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			IRetrieve ret = RetrieveFactory.instance(0);

			/*
			 * Get the ObjectType of the Parent
			 */
			HashMap map = new HashMap(1);
			map.put("OBJECT_ID", parentID);
			ResultSet rs;
			// getParentType takes OBJECT_ID set to the parent's ID; only the first column of the
			// first row is read.
			rs = ret.executeQuery("getParentType", map, "admin");
			String parentType = "";
			// With no row, parentType stays the empty string and the dependency is still written
			// with it.
			if (rs != null && rs.next()) parentType = rs.getString(1);
			/* Get Properties */
			logger.write(Level.INFO, "0x55C",
				new String[]
					{ "createObject", CSiteInfoDriver.class.getName() });
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);
			for (int i = 0; i < outputMaps.length; i++)
			{
				// Debug output to standard output, printed before and after addObjectEntry so the
				// added OBJECT entries show as the difference between the two dumps.
				System.out.println(outputMaps[i].toString());
			}
			// Check to make sure we're not writing to properties that do not have an entry
			addObjectEntry(outputMaps);
			for (int i = 0; i < outputMaps.length; i++)
			{
				System.out.println(outputMaps[i].toString());
			}

			logger.write(Level.INFO, "0x551", new String[]
				{ "createObject", CSiteInfoDriver.class.getName() });
			HashMap propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			// Unlike createSite and createChannel, the type of the new object comes from the XML
			// itself (OBJECT_TYPE of outputMaps[0]), not from a constant.
			String objectType = (String) outputMaps[0].get("OBJECT_TYPE");

			/* Add Properties */
			addObjectProperties(propertyMap, siteID, objectID, objectType);

			/* Update Root Properties */
			addObjectDependencies(siteID, parentID, objectID, parentType, objectType);
			logger.write(Level.INFO, "0x552", new String[]
				{ "createObject", CSiteInfoDriver.class.getName() });
			// Children of the new object are linked under objectID, so the object and the level
			// below it are created in one request.
			addRootProperties(outputMaps[1], siteID, objectID, objectType);
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			// Catch order matters: SubscriptionException and SQLException must come before
			// Exception, or the compiler rejects them as unreachable.
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "createObject", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "createObject", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createObject", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createObject", CSiteInfoDriver.class.getName() });
		}
	}

	public static String insertObjectProperties(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "insertObjectProperties", CSiteInfoDriver.class.getName() });
		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String objectID = (String) maps[0].get("OBJECT_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			String objectType = (String) outputMaps[0].get("OBJECT_TYPE");

			// Request-level entry: the root's properties are inserted for OBJECT_ID with the XML's
			// OBJECT_TYPE (their count is dropped), then every child's, and only the child count
			// is logged.
			insertObjectProperties(propertyMap, siteID, objectID, objectType);
			int result = insertRootProperties(outputMaps[1], siteID);
			logger.write(Level.INFO, "0x175",
				new String[]
					{ Integer.toString(result),
							CSiteInfoDriver.class.getName() + ".insertObjectProperties" });
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "insertObjectProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "insertObjectProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "insertObjectProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "insertObjectProperties", CSiteInfoDriver.class.getName() });
		}
	}

	public static String deleteObjectProperties(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "deleteObjectProperties", CSiteInfoDriver.class.getName() });
		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String objectID = (String) maps[0].get("OBJECT_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			String objectType = (String) outputMaps[0].get("OBJECT_TYPE");

			// Root first, then children; as in the site and channel variants, only property keys
			// are used, so the XML may carry any values.
			deleteObjectProperties(propertyMap, siteID, objectID, objectType);
			int result = deleteRootProperties(outputMaps[1], siteID);
			logger.write(Level.INFO, "0x175",
				new String[]
					{ Integer.toString(result),
							CSiteInfoDriver.class.getName() + ".deleteObjectProperties" });
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "deleteObjectProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "deleteObjectProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "deleteObjectProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "deleteObjectProperties", CSiteInfoDriver.class.getName() });
		}
	}

	public static String updateObjectProperties(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "updateObjectProperties", CSiteInfoDriver.class.getName() });
		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String objectID = (String) maps[0].get("OBJECT_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			String objectType = (String) outputMaps[0].get("OBJECT_TYPE");

			// Updates the root under the XML's OBJECT_TYPE, then each child via
			// updateRootProperties; only the children's count reaches the log.
			updateObjectProperties(propertyMap, siteID, objectID, objectType);
			int result = updateRootProperties(outputMaps[1], siteID);
			logger.write(Level.INFO, "0x175",
				new String[]
					{ Integer.toString(result),
							CSiteInfoDriver.class.getName() + ".updateObjectProperties" });
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "updateObjectProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "updateObjectProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "updateObjectProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "updateObjectProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/***************************************************************************
	 * The following method(s): Retrieval of objects
	 **************************************************************************/

	/**
	 * This method is responsible for returning all the objects of a particular site, optionally restricted to
	 * one object type.
	 * 
	 */
	public static String getObjectsForSite(Map[] m)
	{
		try
		{
			// SITE_ID is only logged here; TYPE, when non-empty, selects the filtered query. The
			// whole request map is passed to either query, so any other keys in m[0] are visible
			// to it.
			String siteID = (String) m[0].get("SITE_ID"), objectType = (String) m[0].get("TYPE");
			Object returnValue = null;
			logger.write(Level.INFO, "0x550", new String[]
				{ "getObjectsForSite", CSiteInfoDriver.class.getName() });

			logger.write(Level.INFO, "0x553", new String[]
				{ siteID });

			IRetrieve ret = RetrieveFactory.instance(0);
			ResultSet rs = null;
			// An empty or missing TYPE lists objects of every type through getAllObjectsForSite.
			rs = ((objectType != null) && (!objectType.equals("")))
				? ret.executeQuery("getObjectsForSite", m[0], "admin")
				: ret.executeQuery("getAllObjectsForSite", m[0], "admin");

			logger.write(Level.INFO, "0x554");

			String objectID = null, objectName = null, propertyID = null;
			HashMap propertyMap = new HashMap();

			if (rs != null)
			{
				while (rs.next())
				{
					// Columns are read by position: 1 object ID, 2 type, 3 the property value
					// (held in objectName), 4 the property ID; objectType is reused here for each
					// row's type.
					objectID = rs.getString(1);
					objectType = rs.getString(2);
					objectName = DriverUtils.getStringValue(rs.getString(3));
					propertyID = rs.getString(4);
					// The NAME property becomes the name attribute, any other becomes the physical ID
					StringBuffer sb = null;
					// A NAME row becomes the n attribute and any other property becomes phid, both
					// taking the value from column 3. Example: rows (A,1002,Mail,NAME) and
					// (A,1002,x1,PHYS) build tp='1002' id='A' n='Mail' phid='x1' for object A.
					if (propertyID.equals("NAME"))
						propertyID = "n='";
					else
					{
						propertyID = "phid='";
					}

					// The first row of an object opens its attribute buffer with tp and id; later
					// rows only append, so the type is taken from the first row seen.
					if (propertyMap.containsKey(objectID))
					{
						sb = (StringBuffer) propertyMap.get(objectID);
						sb.append(propertyID + XMLWriter.writeSafeValue(objectName) + "' ");
					}
					else
					{
						sb = new StringBuffer();
						sb.append("tp='" + objectType + "' id='" + objectID + "' " + propertyID
							+ XMLWriter.writeSafeValue(objectName) + "' ");
						propertyMap.put(objectID, sb);
					}
				}
			}

			// Descriptions are fetched once for all object IDs found, not per object.
			String csv = DriverUtils.getCSVQ(propertyMap.keySet().iterator());
			HashMap descMap = getDescriptions(csv);
			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");

			Set objectIDSet = propertyMap.keySet();
			for (Iterator iter = objectIDSet.iterator(); iter.hasNext();)
			{
				objectID = (String) iter.next();
				StringBuffer attributes = (StringBuffer) propertyMap.get(objectID);
				// The description attribute is added last and escaped; objects come out in HashMap
				// order, not query order.
				sb.append("<oi " + attributes.toString() + "desc='" + XMLWriter.writeSafeValue(getStringValue(descMap, objectID)) + "'/>");
			}
			sb.append("</in></mi>");
			returnValue = sb.toString();
			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getObjectsForSite", CSiteInfoDriver.class.getName() });
			// The log entry gets the exception message, while the reply carries only the method
			// and class names.
			return SubscriptionException.generateXML("0x007", new String[]
				{ "getObjectsForSite", CSiteInfoDriver.class.getName() });
		}
	}

	/******************************************************************************
	 * The following method(s): Retrieval of object properties
	 * 
	 **************************************************************************************/
	public static String getObjectProperties(Map[] m)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getObjectProperties", CSiteInfoDriver.class.getName() });

		Object returnValue = null;
		// OBJECT_ID is the object asked for; rows of other objects returned by the same query are
		// listed as its children.
		String objectID = (String) m[0].get("OBJECT_ID");

		try
		{
			IRetrieve retr = RetrieveFactory.instance(0);
			ResultSet rs = retr.executeQuery("getObjectProperties", m[0], "admin");

			HashMap propertiesHashMap = new HashMap();
			HashMap objectTypesHashMap = new HashMap();

			String iterObjectID = null;
			String iterObjectType = null;
			String iterPropID = null;
			String iterPropValue = null;

			while (rs.next())
			{
				iterObjectID = rs.getString("MR_OBJECT_ID");
				iterObjectType = rs.getString("MR_OBJECT_TYPE");
				iterPropID = rs.getString("MR_PROP_ID");
				iterPropValue = rs.getString("MR_PROP_VALUE");

				// Rows are grouped by MR_OBJECT_ID into a growing string of pr elements with
				// escaped values; the type map keeps the last type seen for each object.
				if (propertiesHashMap.containsKey(iterObjectID))
				{
					String existingValues = (String) propertiesHashMap.get(iterObjectID);
					propertiesHashMap.put(iterObjectID, existingValues + "<pr id='" + iterPropID
						+ "' v='" + XMLWriter.writeSafeValue(iterPropValue) + "'/>");
					objectTypesHashMap.put(iterObjectID, iterObjectType);
				}
				else
				{
					propertiesHashMap.put(iterObjectID, "<pr id='" + iterPropID + "' v='"
						+ XMLWriter.writeSafeValue(iterPropValue) + "'/>");
					objectTypesHashMap.put(iterObjectID, iterObjectType);
				}

			}

			String csv = DriverUtils.getCSVQ(propertiesHashMap.keySet().iterator());
			HashMap descMap = getDescriptions(csv);

			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");

			// If the requested object has no rows, the reply is an empty <mi><in></in></mi> even
			// when other objects were returned. Otherwise the layout is the object's pr list, its
			// DESC when one exists, then a nested <mi><in> with one oi per other object.
			if (propertiesHashMap.containsKey(objectID))
			{
				sb.append("<oi tp='" + (String) objectTypesHashMap.get(objectID) + "' " + "id='" + objectID + "'>");
				sb.append("<prs>" + (String) propertiesHashMap.get(objectID));
				if (descMap.containsKey(objectID))
				{
					String objectDescription = XMLWriter.writeSafeValue((String) descMap.get(objectID));
					sb.append("<pr id='DESC' v='" + objectDescription + "'/>");
				}
				sb.append("</prs><mi><in>");
				Set keySet = propertiesHashMap.keySet();
				for (Iterator iter = keySet.iterator(); iter.hasNext();)
				{
					String childID = (String) iter.next();
					// The requested object is skipped here since it was written above.
					if (childID.equals(objectID)) continue;
					sb.append("<oi tp='" + (String) objectTypesHashMap.get(childID) + "' " + "id='" + childID
						+ "'>");
					sb.append("<prs>" + (String) propertiesHashMap.get(childID));
					if (descMap.containsKey(childID))
					{
						String objectDescription = XMLWriter
							.writeSafeValue((String) descMap.get(childID));
						sb.append("<pr id='DESC' v='" + objectDescription + "'/>");
					}
					sb.append("</prs></oi>");
				}
				sb.append("</in></mi>");
				// The nested list is closed before the outer oi, so the children stay inside the
				// requested object's element.
				sb.append("</oi>");
			}
			sb.append("</in></mi>");
			returnValue = sb.toString();

			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getObjectProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ "getObjectProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/***************************************************************************
	 * The following method(s): Retrieval of Site Configuration
	 **************************************************************************/

	public static String getSiteConfigurationByName(Map[] m)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getSiteConfigurationByName", CSiteInfoDriver.class.getName() });
		try
		{
			Object returnValue = "";
			String propertyID = null;
			String propertyValue = null;
			String siteID = "";
			StringBuffer sb = new StringBuffer(1024);

			logger.write(Level.INFO, "0x550", new String[]
				{ "getSiteConfigurationByName", CSiteInfoDriver.class.getName() });

			// SITE_NAME selects keys of the form site.<name>.<property>; the trailing dot in the
			// prefix keeps site Demo from matching site.Demo2 keys.
			String reportSourceName = (String) m[0].get("SITE_NAME");

			Enumeration keys = null;
			// Reads the subscriptionPortal bundle, not the database.
			ResourceBundle rb = SubscriptionFactory.getResourceBundle("subscriptionPortal");
			keys = rb.getKeys();
			while (keys.hasMoreElements())
			{
				propertyID = (String) keys.nextElement();
				propertyValue = rb.getString(propertyID);
				if (!propertyID.startsWith("site." + reportSourceName + ".")) continue;
				// The siteID key supplies the id attribute and is left out of the property list;
				// every other matching key keeps its full name. Example: site.Demo.siteID=7 and
				// site.Demo.url=x give <oi tp='SITE' n='Demo' id='7'><prs><pr n='site.Demo.url'
				// v='x'/></prs></oi>.
				if (propertyID.equals("site." + reportSourceName + ".siteID"))
				{
					siteID = propertyValue;
					continue;
				}

				sb.append("<pr n='" + propertyID + "' v='" + XMLWriter.writeSafeValue(propertyValue) + "'/>");
			}

			// With no siteID key the id attribute is empty.
			returnValue = "<mi><in><oi tp='SITE' n='" + XMLWriter.writeSafeValue(reportSourceName) + "' id='"
				+ siteID + "'><prs>" + sb.toString() + "</prs></oi></in></mi>";
			return (String) returnValue;
		}
		catch (MissingResourceException mre)
		{
			// A missing bundle is answered under 0x002, naming the properties file.
			mre.printStackTrace();
			logger.write(Level.SEVERE, "0x002", new String[]
				{ "subscriptionPortal.properties" });
			return SubscriptionException.generateXML("0x002", new String[]
				{ "subscriptionPortal.properties" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getSiteConfigurationByName", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ "getSiteConfigurationByName", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * This method saves the site configuration given an XML buffer of its properties and the site name.
	 * 
	 * @return
	 */
	public static String saveSiteConfigurationByName(Map[] m)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "saveSiteConfigurationByName", CSiteInfoDriver.class.getName() });
		try
		{
			String siteXML = "", siteName = "";
			HashMap siteProperties = null, maps[] = null;
			Object returnValue = null;

			logger.write(Level.INFO, "0x550", new String[]
				{ "saveSiteConfigurationByName", CSiteInfoDriver.class.getName() });

			// get parameters
			siteXML = (String) m[0].get("SITE_XML");
			// SITE_XML carries the new values as the root PROPERTIES_MAP; SITE_NAME becomes the
			// middle part of every key written.
			siteName = (String) m[0].get("SITE_NAME");

			// parse the XML
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			maps = xmlParser.parse(siteXML);
			siteProperties = (HashMap) maps[0].get("PROPERTIES_MAP");

			// load the resource bundle to be modified
			FileInputStream fis;
			Properties prop = new Properties();
			// The file located by findResourceFile is read here and rewritten in full below; the
			// same lookup is made for both, so read and write target one path.
			fis = new FileInputStream(SubscriptionFactory.findResourceFile("subscriptionPortal.properties"));
			prop.load(fis);

			// store new properties
			String name, value;

			Set keySet = siteProperties.keySet();
			for (Iterator iter = keySet.iterator(); iter.hasNext();)
			{
				name = (String) iter.next();
				// Values are trimmed; a null value throws NullPointerException and ends as 0x007
				// with nothing written, since the file is stored only after the loop.
				value = ((String) siteProperties.get(name)).trim();

				// Removing before putting ends the same way as the put alone: the key holds the
				// new value. Example: site Demo, name url, value ' x ' stores site.Demo.url=x.
				if (prop.containsKey("site." + siteName + "." + name)) prop.remove("site." + siteName + "." + name);

				prop.put("site." + siteName + "." + name, value);
			}
			// Properties.store rewrites the whole file, so comments and key order of the original
			// file are not kept.
			prop.store(
				new FileOutputStream(SubscriptionFactory.findResourceFile("subscriptionPortal.properties")),
				"what the shit is this?");

			// Success is reported with an empty id here, unlike the '0' of the database handlers.
			returnValue = "<mi><er id='' des=''/></mi>";

			return (String) returnValue;
		}
		catch (MissingResourceException mre)
		{
			mre.printStackTrace();
			logger.write(Level.SEVERE, "0x002", new String[]
				{ "subscriptionPortal.properties" });
			return SubscriptionException.generateXML("0x002", new String[]
				{ "subscriptionPortal.properties" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "saveSiteConfigurationByName", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "saveSiteConfigurationByName", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * This method is to get a listing of all the channels underneath a particular site.
	 * 
	 */
	public static String getChannelsForSite(Map[] m)
	{
		try
		{
			Object returnValue = null;
			logger.write(Level.INFO, "0x550", new String[]
				{ "getChannelsForSite", CSiteInfoDriver.class.getName() });
			String siteID = (String) m[0].get("SITE_ID");
			logger.write(Level.INFO, "0x553", new String[]
				{ siteID });

			// execute query for objects for a site
			IRetrieve ret = RetrieveFactory.instance(0);

			// The channel rows arrive as a RowSet; generateChannelPropertiesVector groups them
			// into one map per channel.
			RowSet crs = ret.executeQuery("getChannelsForSite", m[0], "admin");

			logger.write(Level.INFO, "0x554");

			Vector channels = generateChannelPropertiesVector(crs);

			HashMap descMap;
			{
				// The block limits v to building the description lookup: the channel IDs are
				// gathered in list order and their descriptions fetched in one query.
				Vector v = new Vector();
				if (channels != null)
				{
					for (int k = 0; k < channels.size(); k++)
						v.add((String) ((HashMap) channels.get(k)).get("CHANNEL_ID"));
				}

				String csvq = DriverUtils.getCSVQ(v);
				descMap = getDescriptions(csvq);

			}

			logger.write(Level.INFO, "0x555");

			returnValue = generateChannelList(channels, descMap);

			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getChannelsForSite", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getChannelsForSite", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * This method is to get a listing of all the sites in the system.
	 * 
	 */
	public static String getAllSites(Map m[])
	{
		StringBuffer buffer = new StringBuffer();
		Vector defaultSites = new Vector();
		int isDefault = 0;

		logger.write(Level.INFO, "0x174", new String[]
			{ "getAllSites", CSiteInfoDriver.class.getName() });
		try
		{
			// execute query for objects for a site
			IRetrieve ri = RetrieveFactory.instance(0);
			// Each row is one property of one site: MR_OBJECT_ID, MR_PROP_ID, MR_PROP_VALUE.
			ResultSet rs = ri.executeQuery("getAllSites", m[0], "admin");
			HashMap siteIdMap = new HashMap();
			String mr_object_id, mr_prop_id, mr_prop_value;
			// The if/do-while pair reads every row once, just as a plain while loop would.
			if (rs.next())
			{
				do
				{
					mr_object_id = rs.getString("MR_OBJECT_ID");
					mr_prop_id = rs.getString("MR_PROP_ID");
					mr_prop_value = rs.getString("MR_PROP_VALUE");

					// Rows are grouped into one property map per site; a repeated property ID
					// keeps the last value.
					if (siteIdMap.containsKey(mr_object_id) == true)
						((HashMap) siteIdMap.get(mr_object_id)).put(mr_prop_id, mr_prop_value);
					else
					{
						HashMap map = new HashMap();
						map.put(mr_prop_id, mr_prop_value);
						siteIdMap.put(mr_object_id, map);
					}

					// A site counts as default only when it has SITE_IS_DEFAULT with the exact
					// value "1"; any other value, or no such row, gives default='0'.
					if ("SITE_IS_DEFAULT".equals(mr_prop_id) && "1".equals(mr_prop_value))
					{
						defaultSites.add(mr_object_id);
					}
				} while (rs.next());
			}

			String csv = DriverUtils.getCSVQ(siteIdMap.keySet().iterator());
			HashMap descMap = getDescriptions(csv);

			buffer.append("<mi>");
			buffer.append("<in>");
			for (Iterator it = siteIdMap.keySet().iterator(); it.hasNext();)
			{
				String siteid = (String) it.next();
				HashMap props = (HashMap) siteIdMap.get(siteid);
				String name = getStringValue(props, "NAME");
				String desc = getStringValue(descMap, siteid);
				if (defaultSites.contains(siteid))
					isDefault = 1;
				else
					isDefault = 0;
				// Name and description are escaped; the id is written as stored.
				buffer.append("<oi tp='1001'" + " id='" + siteid + "' n='" + XMLWriter.writeSafeValue(name)
					+ "' des='" + XMLWriter.writeSafeValue(desc) + "' default = '" + isDefault + "'/>");
			}
			buffer.append("</in>");
			buffer.append("</mi>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getAllSites", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getAllSites", CSiteInfoDriver.class.getName() });
		}
		return (buffer.toString());
	}

	/**
	 * This method is to get a listing of the database aliases known to the subscription engine of a site.
	 * 
	 */
	public static String getDBAliases(Map m[])
	{
		StringBuffer buffer = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[]
			{ "getDBAliases", CSiteInfoDriver.class.getName() });
		try
		{

			// SITE_NAME picks the site.<name>.SubscriptionEngine entry of subscriptionPortal,
			// which gives the engine host to contact.
			String siteName = (String) m[0].get("SITE_NAME");

			String SubscriptionEngine = null;
			ResourceBundle rb = SubscriptionFactory.getResourceBundle("subscriptionPortal");
			// Scanning the keys instead of calling getString directly avoids
			// MissingResourceException when the entry is absent, leaving null so the 0x556 reply
			// below can be sent.
			for (Enumeration e = rb.getKeys(); e.hasMoreElements();)
			{
				String propertyID = (String) e.nextElement();
				if (propertyID.equals("site." + siteName + ".SubscriptionEngine"))
				{
					SubscriptionEngine = rb.getString(propertyID);
				}
			}

			if (SubscriptionEngine == null)
			{
				logger.write(Level.SEVERE, "0x556", new String[]
					{ "subscriptionPortal.properties" });
				return SubscriptionException.generateXML("0x556", new String[]
					{ "subscriptionPortal.properties" });
			}

			String RMI_PORT = null;
			// RMI_PORT comes from the TE bundle, scanned the same way; an absent or empty value
			// falls back to 1099, the default RMI registry port.
			ResourceBundle rb2 = SubscriptionFactory.getResourceBundle("TE");
			for (Enumeration e = rb2.getKeys(); e.hasMoreElements();)
			{
				String propertyID = (String) e.nextElement();
				if (propertyID.equals("RMI_PORT"))
				{
					RMI_PORT = rb2.getString(propertyID);
				}
			}

			if (RMI_PORT == null || RMI_PORT.equals("")) RMI_PORT = "1099";

			// A non-numeric RMI_PORT throws NumberFormatException in Integer.valueOf, which ends
			// in the 0x007 reply.
			AdminClient cli = new AdminClient(SubscriptionEngine, Integer.valueOf(RMI_PORT));
			// The engine answers with XML text, parsed here into a DOM document.
			String response = cli.GetDBAlias();
			DOMSupport dom = DOMSupport.getInstance();
			Element root = dom.parse(new InputSource(new StringReader(response))).getDocumentElement();

			Vector dsnVector = new Vector();

			// collect the NAME attribute of every DSN element
			if (root != null)
			{
				// Only direct children of the root element are examined: a DSN element nested
				// deeper is not listed, and non-element nodes such as whitespace text are skipped.
				NodeList nl = root.getChildNodes();
				for (int idx = 0; idx < nl.getLength(); ++idx)
				{
					Node node = nl.item(idx);
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element element = (Element) node;

						if (element.getTagName().equals("DSN"))
						{
							dsnVector.add(element.getAttribute("NAME"));
						}

					}
				}

			}

			buffer.append("<mi>");
			buffer.append("<in>");
			for (int i = 0; i < dsnVector.size(); i++)
			{

				String alias = (String) dsnVector.get(i);
				// One oi per DSN NAME attribute, in document order.
				buffer.append("<oi tp='1003'" + " n='" + alias + "'/>");
			}
			buffer.append("</in>");
			buffer.append("</mi>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getDBAliases", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getDBAliases", CSiteInfoDriver.class.getName() });
		}
		return (buffer.toString());
	}

	/**
	 * @param crs
	 * @return one property map per channel
	 */
	public static Vector generateChannelPropertiesVector(ResultSet crs) throws SQLException
	{

		String channelID = null;
		String propertyID = null;
		String propertyValue = null;
		// Rows must arrive grouped by CHANNEL_ID: a new map is started whenever the ID differs
		// from the previous row's, so a channel whose rows are split would yield two maps.
		Vector channels = new Vector(10);
		HashMap propertyHashMap = null;
		String previousChannelID = null;

		if (crs != null)
		{
			// The last channel has no later ID change to flush it, so it is stored when the cursor
			// is on the final row, which needs a result set that supports isLast. Example: rows
			// (C1,NAME,a), (C1,X,b), (C2,NAME,c) store the C1 map when the third row arrives, and
			// the C2 map on that same row because it is the last.
			while (crs.next())
			{
				channelID = crs.getString("CHANNEL_ID");
				// IDs, property IDs and values are trimmed; a null CHANNEL_ID throws
				// NullPointerException on the comparison below.
				if (channelID != null) channelID = channelID.trim();

				propertyID = crs.getString("PROP_ID");
				if (propertyID != null) propertyID = propertyID.trim();

				propertyValue = crs.getString("PROP_VALUE");

				if (propertyValue != null) propertyValue = propertyValue.trim();

				if (!channelID.equals(previousChannelID))
				{
					previousChannelID = channelID;
					// The finished map of the previous channel is stored as a copy before a new
					// map is started.
					if (propertyHashMap != null) channels.add(propertyHashMap.clone());
					propertyHashMap = new HashMap();
				}

				// add the set of properties that belong to a given channel which may be one
				if (!propertyHashMap.containsKey("CHANNEL_ID")) propertyHashMap.put("CHANNEL_ID", previousChannelID);

				// Each map also carries its CHANNEL_ID, set just above, which getChannelsForSite
				// and generateChannelList read back.
				propertyHashMap.put(propertyID, propertyValue);

				// add the last set of properties into the channel if any
				if (crs.isLast() && propertyHashMap != null) channels.add(propertyHashMap.clone());
			}
		}
		return channels;
	}

	/**
	 * @param channels
	 * @param descMap
	 * @return
	 */
	public static String generateChannelList(Vector channels, HashMap descMap) throws SQLException
	{
		StringBuffer sb = new StringBuffer(1024);
		if (channels != null)
		{
			// Per channel: id trimmed, n from NAME and des from the description map (both
			// escaped), then active from CHANNEL_PUBLISHED and serviceFolderID from
			// SERVICE_FOLDER_ID, written as read.
			int numChannels = channels.size();
			HashMap propertyMap;
			String channelID, channelName, channelDescription, active, serviceFolderID;
			sb.append("<mi>");
			sb.append("<in>");
			for (int i = 0; i < numChannels; i++)
			{
				propertyMap = (HashMap) channels.get(i);
				// Null entries in the vector are skipped.
				if (propertyMap != null)
				{
					sb.append("<oi");
					sb.append(" id='");
					channelID = (String) propertyMap.get("CHANNEL_ID");
					if (channelID != null) channelID = channelID.trim();
					sb.append(channelID);
					sb.append("'");

					channelName = XMLWriter.writeSafeValue(getStringValue(propertyMap, "NAME"));
					sb.append(" n='" + channelName + "'");

					channelDescription = getStringValue(descMap, channelID);
					sb.append(" des='" + XMLWriter.writeSafeValue(channelDescription) + "'>");

					sb.append("<prs>");

					active = getStringValue(propertyMap, "CHANNEL_PUBLISHED");
					sb.append("<pr id='active' v='" + active + "'/>");

					serviceFolderID = getStringValue(propertyMap, "SERVICE_FOLDER_ID");
					sb.append("<pr id='serviceFolderID' v='" + serviceFolderID + "'/>");

					sb.append("</prs>");
					sb.append("</oi>");
				}
			}
		}
		sb.append("</in>");
		sb.append("</mi>");
		return sb.toString();
	}

	/***************************************************************************
	 * The following method(s): Erase an object
	 **************************************************************************/

	private static String eraseObject(String siteID, String objectID, String objectType, String methodName)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ methodName, CSiteInfoDriver.class.getName() });
		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);

			// map first carries MR_OBJECT_ID and TYPE for the existence check; MR_OBJECT_ID is
			// later replaced by the full ID list while TYPE stays in the map.
			HashMap map = new HashMap(1);
			map.put("MR_OBJECT_ID", objectID);
			map.put("TYPE", objectType);
			ResultSet rs = ret.executeQuery("getObjectType", map, "admin");

			// No row means no object of that ID and type: the reply is 0x55A and nothing is
			// deleted.
			if (rs == null || !rs.next())
			{
				logger.write(Level.SEVERE, "0x55A", new String[]
					{ objectID, objectType });
				return SubscriptionException.generateXML("0x55A", new String[]
					{ objectID, objectType });
			}

			// Collects every object below this one, level by level, through retrieveChildIDs; null
			// means there are none.
			Vector v = retrieveChildIDs(siteID, DriverUtils.getCSVQ(new String[] { objectID }));

			if (v == null) v = new Vector();
			// The object itself is added last, so the list holds all descendants followed by the
			// object. Example: site S with channel C, and device type D under C, gives [C, D, S].
			v.add(objectID);
			map.put("MR_OBJECT_ID", DriverUtils.getCSVQ(v));

			// Definition rows, then property rows, then the object rows themselves are deleted for
			// the whole list, and each count is logged.
			int defNum = ret.executeUpdate("deleteDeviceTypeDef", map, "admin");
			logger.write(Level.SEVERE, "0x557", new String[]
				{ Integer.toString(defNum), objectID });

			int propNum = ret.executeUpdate("deleteProperties", map, "admin");
			logger.write(Level.SEVERE, "0x558", new String[]
				{ Integer.toString(propNum), objectID });

			int objsNum = ret.executeUpdate("deleteObjects", map, "admin");
			logger.write(Level.SEVERE, "0x559", new String[]
				{ Integer.toString(objsNum), objectID });

			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			// Only SubscriptionException and SQLException are caught here; runtime exceptions
			// reach the caller.
			e.printStackTrace();
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "doUpdate", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "doUpdate", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
	}

	public static String eraseObject(String siteID, String objectID, String methodName)
	{
		// Same delete sequence as the private overload minus the existence and type check, so it
		// reaches the success reply whenever no exception is thrown, even if no rows matched.
		HashMap map = new HashMap(1);
		logger.write(Level.INFO, "0x174", new String[]
			{ methodName, CSiteInfoDriver.class.getName() });
		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);

			Vector v = retrieveChildIDs(siteID, DriverUtils.getCSVQ(new String[] { objectID }));

			if (v == null) v = new Vector();
			v.add(objectID);
			map.put("MR_OBJECT_ID", DriverUtils.getCSVQ(v));

			int defNum = ret.executeUpdate("deleteDeviceTypeDef", map, "admin");
			logger.write(Level.SEVERE, "0x557", new String[]
				{ Integer.toString(defNum), objectID });

			int propNum = ret.executeUpdate("deleteProperties", map, "admin");
			logger.write(Level.SEVERE, "0x558", new String[]
				{ Integer.toString(propNum), objectID });

			int objsNum = ret.executeUpdate("deleteObjects", map, "admin");
			logger.write(Level.SEVERE, "0x559", new String[]
				{ Integer.toString(objsNum), objectID });

			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "doUpdate", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "doUpdate", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
	}

	/***************************************************************************
	 * The following method(s): Create a device type
	 **************************************************************************/

	public static String createDeviceType(Map[] m) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "createDeviceTypes", CSiteInfoDriver.class.getName() });

		try
		{
			HashMap[] propertyListMap;
			String siteID = (String) m[0].get("SITE_ID");

			IRetrieve ret = RetrieveFactory.instance(0);
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);

			// create the <void> entry required for adding properties to the database
			propertyListMap = xmlParser.parse((String) m[0].get("DEVICE_TYPE_PROPS"));
			// DEVICE_TYPE_PROPS is parsed and given its OBJECT entries before any write.
			addObjectEntry(propertyListMap);

			HashMap properties;
			String deviceTypeID;

			/*
			 * Create Device Type
			 */
			properties = (HashMap) propertyListMap[0].get("PROPERTIES_MAP");
			// The device type's ID comes from the XML (OBJECT_ID of the root), not from the
			// request.
			deviceTypeID = (String) propertyListMap[0].get("OBJECT_ID");

			final String ACCESS_GROUP_ADMIN = "admin";
			// The fixed value "admin" is passed in the site position; addObjectProperties uses it
			// only when passing a DESC to saveXMLDef. Children listed in outputMaps[1] are not
			// written by this handler.
			addObjectProperties(properties, ACCESS_GROUP_ADMIN, deviceTypeID, "1005");
			// The request's SITE_ID becomes the independent object with type "1001" and the device
			// type the dependent one with type "1005".
			addObjectDependencies(ACCESS_GROUP_ADMIN, siteID, deviceTypeID, "1001", "1005");

			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createDeviceTypes", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createDeviceTypes", CSiteInfoDriver.class.getName() });
		}
	}

	/******************************************************************************
	 * The following method(s): Update Device Type
	 *****************************************************************************/
	public static String updateDeviceTypeDefinitions(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "createDeviceTypes", CSiteInfoDriver.class.getName() });

		try
		{

			final String ACCESS_GROUP_ADMIN = "admin";
			IRetrieve ret = RetrieveFactory.instance(0);

			String siteID = (String) maps[0].get("SITE_ID");
			String deviceTypeID;
			String deviceTypeDef;

			/*
			 * Create Device Type Def
			 */
			Vector deviceTypeIDList = new Vector();
			// Every map of the request names one device type; all their IDs go into a single list.
			for (int i = 0; i < maps.length; i++)
			{
				deviceTypeIDList.add((String) maps[i].get("DEVICE_TYPE_ID"));
			}

			HashMap ids = new HashMap(1);
			// The old definitions of every listed device type are removed in one delete, and only
			// then are the new ones written, one saveXMLDef batch per map. Example: two maps for
			// D1 and D2 give one delete covering both IDs and two batches.
			ids.put("MR_OBJECT_ID", DriverUtils.getCSVQ(deviceTypeIDList));
			ids.put("MR_OBJECT_TYPE", "1005");

			// Delete the old definitions
			ret.executeUpdate("deleteDeviceTypeDef", ids, ACCESS_GROUP_ADMIN);

			// Add the new definitions
			for (int i = 0; i < maps.length; i++)
			{
				deviceTypeID = (String) maps[i].get("DEVICE_TYPE_ID");
				deviceTypeDef = (String) maps[i].get("DEVICE_TYPE_DEF_XML");
				// maps[0]'s SITE_ID is used for every device type; each map's DEVICE_TYPE_DEF_XML
				// is chunked and written under type "1005".
				int result = saveXMLDef(deviceTypeDef, siteID, deviceTypeID, "1005");
				logger
					.write(Level.INFO, "0x175",
						new String[]
							{ Integer.toString(result),
									CSiteInfoDriver.class.getName() + ".updateDeviceTypeDefinition" });
			}
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "updateDeviceTypes", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "updateDeviceTypes", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * Removes the definitions of device types.
	 * 
	 * @param maps
	 *            holds SITE_ID and OBJECT_ID, the quoted list of the device type ids
	 */
	public static String deleteDeviceTypeDefinitions(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "deleteDeviceTypeDefinitions", CSiteInfoDriver.class.getName() });
		try
		{
			HashMap ids = new HashMap(2);
			// OBJECT_ID holds a list of device type IDs that quoteLiteralList turns into the
			// quoted form the delete query takes.
			ids.put("MR_OBJECT_ID", DriverUtils.quoteLiteralList((String) maps[0].get("OBJECT_ID")));
			ids.put("MR_OBJECT_TYPE", "1005");
			int result = RetrieveFactory.instance(0).executeUpdate("deleteDeviceTypeDef", ids, "admin");
			logger.write(Level.INFO, "0x175", new String[]
				{ Integer.toString(result), CSiteInfoDriver.class.getName() + ".deleteDeviceTypeDefinitions" });
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			// Only SubscriptionException is caught; other exceptions leave the method.
			return e.getMessage();
		}
	}

	public static String createDeviceTypeDefinitions(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "createDeviceTypeDefinitionss", CSiteInfoDriver.class.getName() });

		try
		{

			String siteID;
			String deviceTypeID;
			String deviceTypeDef;

			// Writes each map's definition under type "1005" with the fixed site value "admin";
			// unlike updateDeviceTypeDefinitions it removes nothing first.
			for (int i = 0; i < maps.length; i++)
			{
				siteID = "admin";

				deviceTypeID = (String) maps[i].get("DEVICE_TYPE_ID");
				deviceTypeDef = (String) maps[i].get("DEVICE_TYPE_DEF_XML");
				int result = saveXMLDef(deviceTypeDef, siteID, deviceTypeID, "1005");

				logger
					.write(Level.INFO, "0x175",
						new String[]
							{ Integer.toString(result),
									CSiteInfoDriver.class.getName() + ".createDeviceTypeDefinitions" });
			}
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createDeviceTypeDefinitions", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createDeviceTypeDefinitions", CSiteInfoDriver.class.getName() });
		}
	}

	public static String getDeviceTypes(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getDeviceTypes", CSiteInfoDriver.class.getName() });

		String siteID = (String) maps[0].get("SITE_ID");
		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);
			// The whole request map parameterizes the query; rows (MR_OBJECT_ID, MR_PROP_ID,
			// MR_PROP_VALUE) are grouped per device type into a string of pr elements with escaped
			// values.
			ResultSet rs = ret.executeQuery("getDeviceTypes", maps[0], "admin");
			HashMap devices = new HashMap();
			String objectID;
			String propertyID;
			String propertyValue;

			while (rs.next())
			{
				objectID = rs.getString("MR_OBJECT_ID");
				propertyID = rs.getString("MR_PROP_ID");
				propertyValue = rs.getString("MR_PROP_VALUE");

				if (devices.containsKey(objectID))
				{
					String vals = (String) devices.get(objectID);
					devices.put(objectID, vals + "<pr id='" + propertyID + "' v='"
						+ XMLWriter.writeSafeValue(propertyValue) + "'/>");
				}
				else
				{
					devices.put(objectID, "<pr id='" + propertyID + "' v='"
						+ XMLWriter.writeSafeValue(propertyValue) + "'/>");
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");

			Set ksObjectID = devices.keySet();
			for (Iterator iter = ksObjectID.iterator(); iter.hasNext();)
			{
				objectID = (String) iter.next();
				// Device types are written in HashMap order, each with tp='1005'.
				sb.append("<oi tp='1005' id='" + objectID + "'>");
				sb.append("<prs>" + (String) devices.get(objectID) + "</prs>");
				sb.append("</oi>");
			}
			sb.append("</in></mi>");

			return sb.toString();

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getDeviceTypes", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getDeviceTypes", CSiteInfoDriver.class.getName() });
		}

	}

	/*****************************************************************************
	 * The following method(s): Information Sources For Site
	 *****************************************************************************/

	public static String getInformationSourcesForSite(Map[] maps)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "getInformationSourcesForSite", CSiteInfoDriver.class.getName() });
		try
		{
			ResultSet rs = null;
			Object returnValue = null;
			logger.write(Level.INFO, "0x550", new String[]
				{ "getInformationSourcesForSite", CSiteInfoDriver.class.getName() });
			String siteID = (String) maps[0].get("SITE_ID");
			logger.write(Level.INFO, "0x55B", new String[]
				{ siteID });

			IRetrieve ret = RetrieveFactory.instance(0);

			// First pass: the information-source entries of the site, grouped per object ID into
			// maps of escaped values.
			rs = ret.executeQuery("getInformationSourceProperties", maps[0], "admin");

			String objectID = null, propertyID = null, propertyValue = null;
			HashMap propertiesHashMap = new HashMap(), properties;
			Vector physicalIDs = new Vector();

			if (rs != null)
			{
				while (rs.next())
				{
					objectID = rs.getString("MR_OBJECT_ID");

					propertyID = rs.getString("MR_PROP_ID");
					propertyValue = rs.getString("MR_PROP_VALUE");

					propertyValue = XMLWriter.writeSafeValue(propertyValue);

					// The INF_SOURCE_PHYSICAL value links each site entry to a physical source;
					// those values are gathered, in their escaped form, for the lookups below.
					if (propertyID.equals("INF_SOURCE_PHYSICAL"))
					{
						physicalIDs.add(propertyValue);
					}
					if (propertiesHashMap.containsKey(objectID))
					{
						properties = (HashMap) propertiesHashMap.get(objectID);
						properties.put(propertyID, propertyValue);
					}
					else
					{
						properties = new HashMap();
						properties.put(propertyID, propertyValue);
						propertiesHashMap.put(objectID, properties);
					}
				}
			}

			// The second query lists sources with their names; after the names are read the cursor
			// is rewound with beforeFirst so DBUtils.getObjectDefinitionMap can read the same rows
			// again for the MR_COMMENT_VAL descriptions.
			ResultSet rs2 = ret.executeQuery("getAllInformationSources", maps[0], siteID);
			// Build a hashmap out of all of the names
			HashMap namesMap = new HashMap(1024);
			String mr_object_id;
			String mr_object_name;
			if (rs2 != null)
			{
				while (rs2.next())
				{
					mr_object_id = rs2.getString("MR_OBJECT_ID");
					mr_object_name = rs2.getString("MR_OBJECT_NAME");
					namesMap.put(mr_object_id, mr_object_name);
				}
				rs2.beforeFirst();
			}

			HashMap objectDefinitionMap = DBUtils.getObjectDefinitionMap(
				rs2,
				"MR_OBJECT_ID",
				"MR_COMMENT_VAL"
			);

			HashMap isidToExtra = new HashMap(); // Information Source ID To Extra Data Map
			String csv = DriverUtils.getCSVQ(physicalIDs);
			// Now get any other associated data given the physical ID
			HashMap reShuffleMap = new HashMap();
			// The two definition queries take the physical IDs as a quoted list, one under
			// INFO_SOURCE_ID and the other under INFORMATION_SOURCE_ID, so the same map is reused
			// with both keys set.
			reShuffleMap.put("INFO_SOURCE_ID", csv);
			rs = ret
				.executeQuery(
					"getDetailsForQuestions_getInformationSourceDefinition",
					reShuffleMap,
					siteID
				);
			// This class's getObjectDefinitionMap joins the definition chunks per ID, so each map
			// holds one full definition per source.
			HashMap isDefinitions = getObjectDefinitionMap(rs, "MR_OBJECT_ID", "MR_DEFINITION");
			reShuffleMap.put("INFORMATION_SOURCE_ID", csv);
			rs = ret.executeQuery("getInformationSourceModuleDefinitionForIS", reShuffleMap, siteID);
			HashMap ismDefinitions = getObjectDefinitionMap(rs, "IS_ID", "ISM_DEFINITION");
			Iterator keys = isDefinitions.keySet().iterator();
			StringBuffer extra;
			String isID, currDef;
			// For each source with a definition, the extra XML is the ISM part (admin and
			// execution prog IDs) followed by the IS part (server name and connection text).
			while (keys.hasNext())
			{
				extra = new StringBuffer();
				isID = (String) keys.next();
				currDef = (String) ismDefinitions.get(isID);
				extra.append(extractISMInfo(currDef));
				currDef = (String) isDefinitions.get(isID);
				extra.append(extractISInfo(currDef));
				isidToExtra.put(isID, extra.toString());
			}

			String extraXml, properties_disp, properties_req, properties_is_physical;
			HashMap map;

			StringBuffer buffer = new StringBuffer();
			buffer.append("<mi><in>");
			for (Iterator i = propertiesHashMap.keySet().iterator(); i.hasNext();)
			{
				objectID = (String) i.next();
				map = (HashMap) propertiesHashMap.get(objectID);
				// Display, required and physical values were escaped in the first pass and are
				// written as they are.
				properties_disp = getStringValue(map, "INF_SOURCE_DISPLAY");
				properties_req = getStringValue(map, "INF_SOURCE_REQUIRED");

				properties_is_physical = getStringValue(map, "INF_SOURCE_PHYSICAL");
				// Name and description are looked up by the physical ID, not by the site entry's
				// own ID.
				String definedName = XMLWriter
					.writeSafeValue(getStringValue(namesMap, properties_is_physical));
				String definedDescription = XMLWriter
					.writeSafeValue(getStringValue(objectDefinitionMap, properties_is_physical));
				buffer.append("<oi tp='6' id='" + objectID + "' n='" + definedName + "' des='"
					+ definedDescription + "'>");
				buffer.append("<prs>");
				buffer.append("<pr id='ISM_displayed' v='" + properties_disp + "'/>");
				buffer.append("<pr id='ISM_required' v='" + properties_req + "'/>");
				buffer.append("<pr id='ISM_physical' v='" + properties_is_physical + "'/>");
				// Sources without a definition get no extra pr elements.
				extraXml = (String) isidToExtra.get(properties_is_physical);
				if (extraXml != null)
					buffer.append(extraXml);
				buffer.append("</prs></oi>");
			}

			buffer.append("</in></mi>");

			returnValue = buffer.toString();

			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getInformationSourcesForSite", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getInformationSourcesForSite", CSiteInfoDriver.class.getName() });
		}
	}

	/**
	 * Joins definition chunks per ID. Rows must be grouped by ID in chunk order; a value starting
	 * with '[' loses its first and last character. The text collected so far is stored under the
	 * previous ID when the ID changes, and under the current ID on the last row, so isFirst and
	 * isLast need a scrollable result set. Example: (A,'ab'), (A,'cd'), (B,'[ef]') give A='abcd'
	 * and B='ef'; no rows give an empty map.
	 */
	public static HashMap getObjectDefinitionMap(ResultSet rs, String objectIDColumn, String objectDefinitionColumn)
		throws SubscriptionException, java.sql.SQLException
	{
		String objectID = null;
		String objectDefinition = null;
		String formatedObjDef = null;
		String defID = null;
		StringBuffer definition = new StringBuffer(1024);
		HashMap map = new HashMap();
		while (rs.next())
		{
			objectID = rs.getString(objectIDColumn);
			objectDefinition = rs.getString(objectDefinitionColumn);
			// Null or empty chunks count as empty text.
			if (objectDefinition == null || objectDefinition.equals(""))
			{
				objectDefinition = "";
			}
			else if (objectDefinition.substring(0, 1).equals("["))
			{
				objectDefinition = objectDefinition.substring(1, objectDefinition.length() - 1);
			}

			if (!objectID.equals(defID))
			{
				// Nothing is flushed on the first row, as no ID has been collected yet.
				if (!rs.isFirst())
				{
					formatedObjDef = definition.toString();
					map.put(defID, formatedObjDef);
					definition.delete(0, definition.length());
				}
				defID = objectID;
			}

			definition.append(objectDefinition);
			if (rs.isLast())
			{
				map.put(objectID, definition.toString());
			}
		}

		return map;
	}

	public static String extractISMInfo(String definition) throws SubscriptionException
	{
		// A source without an ISM definition adds nothing.
		if (definition == null) return "";

		StringBuffer buffer = new StringBuffer();

		ElementParser eparse = new ElementParser();
		// ElementParser finds the ism_definition element; its first result supplies admin_progid
		// and execution_progid, and a missing attribute shows as the text null.
		HashMap[] result = eparse.parse(definition, "ism_definition", false);
		if (result.length > 0)
		{
			buffer.append("<pr id='ISM_admin_progid' v='" + (String) result[0].get("admin_progid") + "'/>");
			buffer.append("<pr id='ISM_execution_progid' v='" + (String) result[0].get("execution_progid")
				+ "'/>");
		}
		else
		{
			// A definition without that element raises 0x1B2, which ends the whole reply of the
			// calling handler.
			throw new SubscriptionException("0x1B2");
		}

		return buffer.toString();
	}

	public static String extractISInfo(String definition) throws SubscriptionException
	{
		if (definition == null) return "";
		ElementParser eparse = new ElementParser();
		HashMap[] result = eparse.parse(definition, "is_definition", false);
		ISParser ispar = new ISParser();
		if (result.length > 0)
		{
			// Add the IS Definition to the XML
			String isDef = (String) result[0].get("is_definition");
			// is_definition holds Base64 text; it is decoded and read with the UnicodeLittle
			// charset (little-endian UTF-16) only to find the server name.
			byte[] decodedBytes = null;
			Base64 decoder = new Base64();
			try
			{
				// Decoding errors are swallowed: decodedBytes stays null, the String constructor
				// below then throws, that is swallowed too, and the server name stays empty.
				decodedBytes = Base64.decode(isDef.toCharArray());
			}
			catch (Exception e)
			{
			}
			HashMap decodedMap = null;
			try
			{
				decodedMap = ispar.parse(new String(decodedBytes, "UnicodeLittle"));
			}
			catch (Exception e)
			{
			}
			String serverName = "";
			if (decodedMap != null && decodedMap.size() > 0)
			{
				serverName = (String) decodedMap.get("name");
			}
			// The reply carries the server name plus the original Base64 text, not the decoded
			// form, under ISM_connInfo.
			definition = "<pr id='IS_ServerName' v='" + serverName + "'>" + "</pr>";

			return definition + "<pr id='ISM_connInfo'>" + isDef + "</pr>";
		}
		else
		{
			// 0x1B3 when the definition holds no is_definition element.
			throw new SubscriptionException("0x1B3");
		}
	}

	/*****************************************************************************
	 * The following method(s): Get All Information Sources
	 *****************************************************************************/
	public static String getAllInformationSources(Map[] maps)
	{

		StringBuffer buffer = new StringBuffer();
		logger.write(Level.INFO, "0x174", new String[]
			{ "getAllInformationSources", CSiteInfoDriver.class.getName() });
		try
		{
			ResultSet rs = null;
			Vector isIDVector = new Vector();
			Object returnValue = null;
			String siteID;
			HashMap ismDefinitions, isDefinitions;
			logger.write(Level.INFO, "0x550", new String[]
				{ "getAllInformationSources", CSiteInfoDriver.class.getName() });
			// Lists every source the query returns for the site rather than the site's configured
			// entries, so there are no display or required flags here.
			siteID = getStringValue(maps[0], "SITE_ID");

			IRetrieve ret = RetrieveFactory.instance(0);

			ResultSet rs2 = ret.executeQuery("getAllInformationSources", maps[0], siteID);
			// Build a hashmap out of all of the names
			HashMap namesMap = new HashMap(1024);
			String mr_object_id;
			String mr_object_name;
			if (rs2 != null)
			{
				while (rs2.next())
				{
					mr_object_id = rs2.getString("MR_OBJECT_ID");
					mr_object_name = rs2.getString("MR_OBJECT_NAME");
					namesMap.put(mr_object_id, mr_object_name);
					// Each ID is kept once, in first-seen order, for the definition lookups.
					if (!isIDVector.contains(mr_object_id)) isIDVector.add(mr_object_id);
				}
				// Rewound for the same second reading as in getInformationSourcesForSite.
				rs2.beforeFirst();
			}

			HashMap objectDefinitionMap = DBUtils.getObjectDefinitionMap(
				rs2,
				"MR_OBJECT_ID",
				"MR_COMMENT_VAL"
			);

			HashMap isidToExtra = new HashMap(); // Information Source ID To Extra Data Map
			String csv = DriverUtils.getCSVQ(isIDVector);
			// Now get any other associated data given the physical ID
			HashMap reShuffleMap = new HashMap();
			// Here the lookups are keyed by the source IDs themselves, so the extra XML is found
			// by objectID below.
			reShuffleMap.put("INFO_SOURCE_ID", csv);
			rs = ret
				.executeQuery(
					"getDetailsForQuestions_getInformationSourceDefinition",
					reShuffleMap,
					siteID
				);
			isDefinitions = getObjectDefinitionMap(rs, "MR_OBJECT_ID", "MR_DEFINITION");
			reShuffleMap.put("INFORMATION_SOURCE_ID", csv);
			rs = ret.executeQuery("getInformationSourceModuleDefinitionForIS", reShuffleMap, siteID);
			ismDefinitions = getObjectDefinitionMap(rs, "IS_ID", "ISM_DEFINITION");

			Iterator keys = isDefinitions.keySet().iterator();
			StringBuffer extra;
			String isID, currDef;
			while (keys.hasNext())
			{
				extra = new StringBuffer();
				isID = (String) keys.next();
				currDef = (String) ismDefinitions.get(isID);
				extra.append(extractISMInfo(currDef));
				currDef = (String) isDefinitions.get(isID);
				extra.append(extractISInfo(currDef));
				isidToExtra.put(isID, extra.toString());
			}

			String objectID = null, objectName = null, objectDescription = null;

			buffer.append("<mi>");
			buffer.append("<in>");
			for (Iterator i = namesMap.keySet().iterator(); i.hasNext();)
			{
				objectID = (String) i.next();
				objectName = getStringValue(namesMap, objectID);
				objectName = XMLWriter.writeSafeValue(objectName);
				objectDescription = getStringValue(objectDefinitionMap, objectID);
				objectDescription = XMLWriter.writeSafeValue(objectDescription);
				buffer.append("<oi tp='6' id='" + objectID + "' n='" + objectName + "' des='"
					+ objectDescription + "'>");

				buffer.append("<prs>");

				// Add the IS Definition to the XML
				String extraInfo = (String) isidToExtra.get(objectID);
				// Sources with no definition row get an empty prs.
				if (extraInfo != null) buffer.append(extraInfo);

				buffer.append("</prs></oi>");
			}
			buffer.append("</in>");
			buffer.append("</mi>");

			returnValue = buffer.toString();

			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getAllInformationSources", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getAllInformationSources", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getAllInformationSources", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getAllInformationSources", CSiteInfoDriver.class.getName() });
		}

	}

	/***************************************************************************
	 * The following method(s): Retrieval of All Locales
	 **************************************************************************/

	public static String getAllLocales(Map[] m)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "getAllLocales", CSiteInfoDriver.class.getName() });
		try
		{
			Object returnValue = null;
			logger.write(Level.INFO, "0x550", new String[]
				{ "getAllLocales", CSiteInfoDriver.class.getName() });

			String siteID = getStringValue(m[0], "SITE_ID");

			IRetrieve ret = RetrieveFactory.instance(0);

			// Two queries: getAllLocales (as a RowSet) supplies the locales and their
			// MR_COMMENT_VAL descriptions, getAllLocales_getLocaleDefinition their definition
			// text.
			RowSet crs = ret.executeQuery("getAllLocales", m[0], siteID);

			ResultSet rs = ret.executeQuery("getAllLocales_getLocaleDefinition", m[0], siteID);

			HashMap objectDefinitionMap = DBUtils.getObjectDefinitionMap(
				rs,
				"MR_OBJECT_ID",
				"MR_DEFINITION"
			);

			HashMap namesMap = new HashMap(1024);
			// The helper fills namesMap in place for this site; getAllLocalesByLocaleID differs
			// only in using getNamesMapByName here.
			CSiteInfoDriverHelper.getNamesMapDefault(m[0], siteID, namesMap);

			HashMap descriptionsMap = DBUtils.getObjectDefinitionMap(
				crs,
				"MR_OBJECT_ID",
				"MR_COMMENT_VAL"
			);

			// buildXML emits one oi per key of descriptionsMap, so the locales listed are the ones
			// read from the first query.
			returnValue = buildXML(
				descriptionsMap,
				namesMap,
				objectDefinitionMap);
			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			// Errors are answered but not logged in this handler.
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getAllLocales", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getAllLocales", CSiteInfoDriver.class.getName() });
		}
	}

	/***************************************************************************
	 * The following method(s): Retrieval of All Locales By LocaleID
	 **************************************************************************/

	public static String getAllLocalesByLocaleID(Map[] m)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "getAllLocalesByLocaleID", CSiteInfoDriver.class.getName() });
		try
		{
			Object returnValue = null;
			logger.write(Level.INFO, "0x550", new String[]
				{ "getAllLocalesByLocaleID", CSiteInfoDriver.class.getName() });

			String siteID = getStringValue(m[0], "SITE_ID");

			IRetrieve ret = RetrieveFactory.instance(0);

			RowSet crs = ret.executeQuery("getAllLocales", m[0], siteID);

			ResultSet rs = ret.executeQuery("getAllLocales_getLocaleDefinition", m[0], siteID);

			HashMap objectDefinitionMap = DBUtils.getObjectDefinitionMap(
				rs,
				"MR_OBJECT_ID",
				"MR_DEFINITION"
			);

			HashMap namesMap = new HashMap(1024);

			// Only this names helper differs from getAllLocales.
			CSiteInfoDriverHelper.getNamesMapByName(m[0], siteID, namesMap);

			HashMap descriptionsMap = DBUtils.getObjectDefinitionMap(
				crs,
				"MR_OBJECT_ID",
				"MR_COMMENT_VAL"
			);

			returnValue = buildXML(
				descriptionsMap,
				namesMap,
				objectDefinitionMap);

			return (String) returnValue;
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getAllLocalesByLocaleID", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getAllLocalesByLocaleID", CSiteInfoDriver.class.getName() });
		}
	}

	public static String getDeviceTypeDefinitions(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getDeviceTypeDefinitions", CSiteInfoDriver.class.getName() });

		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);
			// The request map is modified in place: the type is fixed to "1005" and DEVICE_TYPE_ID
			// is replaced by its quoted list form, so the caller's map holds the quoted value
			// afterwards.
			maps[0].put("MR_OBJECT_TYPE", "1005");
			maps[0].put("DEVICE_TYPE_ID", DriverUtils.quoteLiteralList((String) maps[0].get("DEVICE_TYPE_ID")));

			ResultSet rs = ret.executeQuery("getDeviceTypeDefinitions", maps[0], "admin");
			String objectID, currID;

			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");
			// Rows are (ID, chunk) and must come grouped by ID in chunk order. Chunks are appended
			// unescaped, so a stored XML definition appears as markup inside pr. Example:
			// (D1,'<a'), (D1,'/>'), (D2,'x') give D1's pr holding <a/> and D2's holding x.
			if (rs.next())
			{
				objectID = rs.getString(1);
				sb
					.append("<oi tp='1005' id='" + objectID
						+ "'>" + "<prs>" + "<pr n='definition'>" + rs.getString(2));
				while (rs.next())
				{
					currID = rs.getString(1);
					if (objectID.equals(currID))
						sb.append(rs.getString(2));
					else
					{
						// A new ID closes the previous element and opens the next.
						objectID = currID;
						sb
							.append("</pr></prs></oi>" + "<oi tp='1005' id='" + objectID + "'>"
								+ "<prs>" + "<pr n='definition'>" + rs.getString(2));
					}
				}
				// Closes the last element; with no rows the reply is just <mi><in></in></mi>.
				sb.append("</pr></prs></oi>");
			}
			sb.append("</in></mi>");

			return sb.toString();

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getDeviceTypeDefinitions", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getDeviceTypeDefinitions", CSiteInfoDriver.class.getName() });
		}

	}

	public static String createMappingDefinition(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "createMappingDefinition", CSiteInfoDriver.class.getName() });
		try
		{

			String siteID;
			String mappingName;
			String mappingID;
			String mappingDef;

			IRetrieve ret = RetrieveFactory.instance(0);

			// Every map is one mapping: its definition is chunked under type "1012", then its name
			// is stored as a NAME property.
			for (int i = 0; i < maps.length; i++)
			{
				siteID = "admin";
				mappingName = (String) maps[i].get("MAPPING_NAME");
				mappingID = (String) maps[i].get("MAPPING_ID");
				mappingDef = (String) maps[i].get("MAPPING_DEF_XML");

				int result = saveXMLDef(mappingDef, siteID, mappingID, "1012");

				// Now store the mapping name as a property
				mappingName = DriverUtils.replaceString(mappingName, '\'', "''");
				// Quotes in the name were doubled just above, as saveXMLDef does for the
				// definition text.
				HashMap map = new HashMap();
				map.put("OBJECT_ID", mappingID);
				// The type goes in as an Integer here, while the other property writes pass a
				// String.
				map.put("OBJECT_TYPE", new Integer("1012"));
				map.put("PROPERTY_ID", "NAME");
				map.put("PROPERTY_VALUE", mappingName);

				result += ret.executeUpdate("createObjectProperty", map, "admin");

				logger
					.write(Level.INFO, "0x175",
						new String[]
							{ Integer.toString(result),
									CSiteInfoDriver.class.getName() + ".createMappingDefinition" });
			}
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createMappingDefinition", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createMappingDefinition", CSiteInfoDriver.class.getName() });
		}
	}

	public static String deleteMappingDefinition(Map[] maps)
	{
		String mappingID = (String) maps[0].get("MAPPING_ID");
		// Erased without a type check; the mapping's definition, property and object rows go,
		// together with anything linked below it.
		return eraseObject((String) maps[0].get("SITE_ID"), mappingID, "deleteMappingDefinition");
	}

	public static String getMappingDefinition(Map[] maps)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "getMappingDefinition", CSiteInfoDriver.class.getName() });

		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);

			// Mapping definitions are read through the device type definition query
			maps[0].put("MR_OBJECT_TYPE", "1012");
			// MAPPING_ID is quoted with getCSVQ and placed under the key that query reads, so one
			// mapping is fetched; the grouping below matches getDeviceTypeDefinitions but writes
			// tp='1012'.
			maps[0].put("DEVICE_TYPE_ID", DriverUtils.getCSVQ(new String[] { (String) maps[0].get("MAPPING_ID") }));

			ResultSet rs = ret.executeQuery("getDeviceTypeDefinitions", maps[0], "admin");

			String objectID, currID;

			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");
			if (rs.next())
			{
				objectID = rs.getString(1);
				sb
					.append("<oi tp='1012' id='" + objectID
						+ "'>" + "<prs>" + "<pr n='definition'>" + rs.getString(2));
				while (rs.next())
				{
					currID = rs.getString(1);
					if (objectID.equals(currID))
						sb.append(rs.getString(2));
					else
					{
						objectID = currID;
						sb
							.append("</pr></prs></oi>" + "<oi tp='1012' id='" + objectID + "'>"
								+ "<prs>" + "<pr n='definition'>" + rs.getString(2));
					}
				}
				sb.append("</pr></prs></oi>");
			}
			sb.append("</in></mi>");

			return sb.toString();
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getMappingDefinition", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getMappingDefinition", CSiteInfoDriver.class.getName() });
		}
	}

	/***************************************************************************
	 * The following method(s): Retrieval of channel configuration
	 **************************************************************************/
	public static String getChannelProperties(Map[] m)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getChannelProperties", CSiteInfoDriver.class.getName() });
		String siteID = (String) m[0].get("SITE_ID");
		String channelID = (String) m[0].get("CHANNEL_ID");

		try
		{
			IRetrieve retr = RetrieveFactory.instance(0);
			// The query may return rows of several objects; they are grouped as in
			// getObjectProperties, but only CHANNEL_ID's are written.
			ResultSet rs = retr.executeQuery("getChannelProperties", m[0], "admin");
			HashMap propertiesHashMap = new HashMap();
			HashMap objectTypesHashMap = new HashMap();
			String objectID = null, objectType = null, propertyID = null, propertyValue = null;
			while (rs.next())
			{
				objectID = rs.getString("MR_OBJECT_ID");
				objectType = rs.getString("MR_OBJECT_TYPE");
				propertyID = rs.getString("MR_PROP_ID");
				propertyValue = rs.getString("MR_PROP_VALUE");
				if (propertiesHashMap.containsKey(objectID))
				{
					String existingValues = (String) propertiesHashMap.get(objectID);
					propertiesHashMap.put(objectID, existingValues + "<pr id='" + propertyID + "' v='"
						+ XMLWriter.writeSafeValue(propertyValue) + "'/>");
					objectTypesHashMap.put(objectID, objectType);
				}
				else
				{
					propertiesHashMap.put(objectID, "<pr id='" + propertyID + "' v='"
						+ XMLWriter.writeSafeValue(propertyValue) + "'/>");
					objectTypesHashMap.put(objectID, objectType);
				}
			}

			String csv = DriverUtils.getCSVQ(propertiesHashMap.keySet().iterator());
			HashMap descMap = getDescriptions(csv);
			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");

			// No rows for the channel give an empty <mi><in></in></mi>.
			if (propertiesHashMap.containsKey(channelID))
			{
				sb.append("<oi tp='1002' id='" + channelID + "'>");
				sb.append("<prs>" + (String) propertiesHashMap.get(channelID));
				// DESC is appended after the stored properties when a description exists.
				if (descMap.containsKey(channelID))
				{
					String siteDescription = XMLWriter.writeSafeValue(getStringValue(descMap, channelID));
					sb.append("<pr id='DESC' v='" + siteDescription + "'/>");
				}

				sb.append("</prs>");
				sb.append("</oi>");
			}
			sb.append("</in></mi>");
			return sb.toString();
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getChannelProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getChannelProperties", CSiteInfoDriver.class.getName() });
		}

	}

	/***************************************************************************
	 * The following method(s): Retrieval of site configuration
	 **************************************************************************/
	public static String getSiteProperties(Map[] m)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getSiteProperties", CSiteInfoDriver.class.getName() });
		String siteID = (String) m[0].get("SITE_ID");

		try
		{
			IRetrieve retr = RetrieveFactory.instance(0);
			ResultSet rs = retr.executeQuery("getSiteProperties", m[0], "admin");
			HashMap propertiesHashMap = new HashMap();
			HashMap objectTypesHashMap = new HashMap();
			String objectID = null, objectType = null, propertyID = null, propertyValue = null;
			while (rs.next())
			{
				objectID = rs.getString("MR_OBJECT_ID");
				objectType = rs.getString("MR_OBJECT_TYPE");
				propertyID = rs.getString("MR_PROP_ID");
				propertyValue = rs.getString("MR_PROP_VALUE");
				if (propertiesHashMap.containsKey(objectID))
				{
					String existingValues = (String) propertiesHashMap.get(objectID);
					propertiesHashMap.put(objectID, existingValues + "<pr id='" + propertyID + "' v='"
						+ XMLWriter.writeSafeValue(propertyValue) + "'/>");
					objectTypesHashMap.put(objectID, objectType);
				}
				else
				{
					propertiesHashMap.put(objectID, "<pr id='" + propertyID + "' v='"
						+ XMLWriter.writeSafeValue(propertyValue) + "'/>");
					objectTypesHashMap.put(objectID, objectType);
				}
			}

			String csv = DriverUtils.getCSVQ(propertiesHashMap.keySet().iterator());
			HashMap descMap = getDescriptions(csv);
			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");

			// Same layout as getChannelProperties, keyed by SITE_ID with tp='1001'.
			if (propertiesHashMap.containsKey(siteID))
			{
				sb.append("<oi tp='1001' id='" + siteID + "'>");
				sb.append("<prs>" + (String) propertiesHashMap.get(siteID));
				if (descMap.containsKey(siteID))
				{
					String siteDescription = XMLWriter.writeSafeValue((String) descMap.get(siteID));
					sb.append("<pr id='DESC' v='" + siteDescription + "'/>");
				}
				sb.append("</prs>");
				sb.append("</oi>");
			}
			sb.append("</in></mi>");
			return sb.toString();
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getSiteProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getSiteProperties", CSiteInfoDriver.class.getName() });
		}

	}

	public static String createSite(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "createSite", CSiteInfoDriver.class.getName() });
		try
		{
			logger.write(Level.INFO, "0x550", new String[]
				{ "createSite", CSiteInfoDriver.class.getName() });
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps;
			logger.write(Level.INFO, "0x55C",
				new String[]
					{ "createSite", CSiteInfoDriver.class.getName() });
			// Parsing and OBJECT entries come first, so no row is written for malformed XML.
			outputMaps = xmlParser.parse(propertiesXML);
			// Check to make sure we're not writing to properties that do not have an entry
			addObjectEntry(outputMaps);

			logger.write(Level.INFO, "0x551", new String[]
				{ "createSite", CSiteInfoDriver.class.getName() });
			HashMap propertyMap = null;
			// The site is its own object, with ID siteID and type "1001"; no dependency row is
			// written for the site itself, only for its children.
			String objectID = siteID;
			String objectType = "1001";
			propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			addObjectProperties(propertyMap, siteID, objectID, objectType);

			logger.write(Level.INFO, "0x552", new String[]
				{ "createSite", CSiteInfoDriver.class.getName() });
			// Children are linked under the site, then given their properties.
			addRootProperties(outputMaps[1], siteID, objectID, objectType);

			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "createSite", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "createSite", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createSite", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createSite", CSiteInfoDriver.class.getName() });
		}
	}

	/******************************************************************************
	 * The following method(s): Update Site Properties
	 *****************************************************************************/
	public static String updateSiteProperties(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "updateSiteProperties", CSiteInfoDriver.class.getName() });

		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps;
			// No addObjectEntry here: only the properties in the XML are updated, first the
			// site's, then each child's under its own OBJECT_TYPE, and the logged count covers the
			// children.
			outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = null;
			String objectID = siteID;
			String objectType = "1001";

			propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			updateObjectProperties(propertyMap, siteID, objectID, objectType);
			int result = updateRootProperties(outputMaps[1], siteID);
			logger
				.write(Level.INFO, "0x175",
					new String[]
						{ Integer.toString(result),
								CSiteInfoDriver.class.getName() + ".updateSiteProperties" });
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "updateSiteProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "updateSiteProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "updateSiteProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "updateSiteProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/******************************************************************************
	 * The following method(s): Insert Site Properties
	 *****************************************************************************/
	public static String insertSiteProperties(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "insertSiteProperties", CSiteInfoDriver.class.getName() });

		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps;
			outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = null;
			String objectType = "1001";

			propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			// Inserts the site's listed properties (DESC added without clearing the old one), then
			// every child's; no dependency rows are created here.
			insertObjectProperties(propertyMap, siteID, siteID, objectType);
			int result = insertRootProperties(outputMaps[1], siteID);
			logger
				.write(Level.INFO, "0x175",
					new String[]
						{ Integer.toString(result),
								CSiteInfoDriver.class.getName() + ".insertSiteProperties" });
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "insertSiteProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "insertSiteProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "insertSiteProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "insertSiteProperties", CSiteInfoDriver.class.getName() });
		}
	}

	public static String insertChannelProperties(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "insertChannelProperties", CSiteInfoDriver.class.getName() });

		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String channelID = (String) maps[0].get("CHANNEL_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps;
			outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = null;
			String objectType = "1002";

			propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			// Channel counterpart of insertSiteProperties: root rows under CHANNEL_ID with type
			// "1002", children under their own types.
			insertObjectProperties(propertyMap, siteID, channelID, objectType);

			int result = insertRootProperties(outputMaps[1], siteID);
			logger
				.write(Level.INFO, "0x175",
					new String[]
						{ Integer.toString(result),
								CSiteInfoDriver.class.getName() + ".insertChannelProperties" });
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "insertChannelProperties", Integer.toString(sqle.getErrorCode()),
								sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "insertChannelProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "insertChannelProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "insertChannelProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/******************************************************************************
	 * The following method(s): Update Channel Properties
	 *****************************************************************************/
	public static String updateChannelProperties(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "updateChannelProperties", CSiteInfoDriver.class.getName() });

		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			String channelID = (String) maps[0].get("CHANNEL_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps;
			outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = null;
			String objectType = "1002";

			propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			// Updates the channel's rows, then each child's; a DESC entry replaces the stored
			// description.
			updateObjectProperties(propertyMap, siteID, channelID, objectType);

			int result = updateRootProperties(outputMaps[1], siteID);
			logger
				.write(Level.INFO, "0x175",
					new String[]
						{ Integer.toString(result),
								CSiteInfoDriver.class.getName() + ".updateChannelProperties" });
			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "updateChannelProperties", Integer.toString(sqle.getErrorCode()),
								sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "updateChannelProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "updateChannelProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "updateChannelProperties", CSiteInfoDriver.class.getName() });
		}
	}

	/******************************************************************************
	 * The following method(s): Update Device Type
	 *****************************************************************************/
	public static String updateDeviceTypeProperties(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "updateDeviceTypeProperties", CSiteInfoDriver.class.getName() });

		try
		{
			String propertiesXML = (String) maps[0].get("PROPERTIES_XML");
			String siteID = (String) maps[0].get("SITE_ID");
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			HashMap[] outputMaps;
			outputMaps = xmlParser.parse(propertiesXML);
			HashMap propertyMap = null;
			String objectType = "1005";
			// The device type ID is read from the XML root's OBJECT_ID; children in the XML are
			// not touched, and the logged count is the root's.
			String objectID = (String) outputMaps[0].get("OBJECT_ID");
			int result = 0;

			propertyMap = (HashMap) outputMaps[0].get("PROPERTIES_MAP");
			result = updateObjectProperties(propertyMap, siteID, objectID, objectType);
			logger.write(Level.INFO, "0x175", new String[]
				{ Integer.toString(result), CSiteInfoDriver.class.getName() + ".updateDeviceTypeProperties" });

			return "<mi><er id='0' des=''/></mi>";

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "updateDeviceTypeProperties", Integer.toString(sqle.getErrorCode()),
								sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "updateDeviceTypeProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "updateDeviceTypeProperties", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "updateDeviceTypeProperties", CSiteInfoDriver.class.getName() });
		}

	}

	/***************************************************************************
	 * The following method(s): Save Engine configuration
	 **************************************************************************/
	public static String saveEngineConfiguration(Map[] m) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "saveEngineConfiguration", CSiteInfoDriver.class.getName() });
		try
		{
			String propertyValue = null, engineXML = "";
			HashMap engineProperties = null;
			HashMap[] maps = null;
			String siteID = null;

			engineXML = (String) m[0].get("ENGINE_PROPERTIES_XML");
			siteID = (String) m[0].get("SITE_ID");

			ResourceBundle rb = SubscriptionFactory.getResourceBundle("subscriptionEngine");
			// InstallDir is joined to the file name by plain concatenation, so it must end with a
			// path separator; a missing key or bundle raises MissingResourceException and the
			// 0x002 reply.
			String InstallDir = (String) rb.getObject("InstallDir");

			logger.write(Level.INFO, "0x550", new String[]
				{ "saveEngineConfiguration", CSiteInfoDriver.class.getName() });

			// parse the XML
			logger.write(Level.INFO, "0x55C",
				new String[]
					{ "saveEngineConfiguration", CSiteInfoDriver.class.getName() });
			XMLParser xmlParser = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES);
			maps = xmlParser.parse(engineXML);
			engineProperties = (HashMap) maps[0].get("PROPERTIES_MAP");

			// load the engine properties file to be modified
			FileInputStream fis;
			Properties prop = new Properties();
			logger.write(Level.INFO, "0x55D",
				new String[]
					{ "saveEngineConfiguration", CSiteInfoDriver.class.getName() });
			fis = new FileInputStream(InstallDir + "subscriptionEngine.properties");
			prop.load(fis);

			// replace any previous value of each key
			String elem;
			Set keySet = engineProperties.keySet();
			for (Iterator iter = keySet.iterator(); iter.hasNext();)
			{
				elem = (String) iter.next();
				propertyValue = ((String) engineProperties.get(elem)).trim();
				// Each property is stored as site.<SITE_ID>.SITEINFO.<name> with a trimmed value;
				// e.g. SITE_ID 7 and host=' h ' give site.7.SITEINFO.host=h.
				if (prop.containsKey("site." + siteID + "." + "SITEINFO" + "." + elem))
				{
					prop.remove("site." + siteID + "." + "SITEINFO" + "." + elem);
				}
				prop.put("site." + siteID + "." + "SITEINFO" + "." + elem, propertyValue);
			}

			logger.write(Level.INFO, "0x55E",
				new String[]
					{ "saveEngineConfiguration", CSiteInfoDriver.class.getName() });
			// The whole file is rewritten with the loaded entries plus the new ones.
			prop.store(new FileOutputStream(InstallDir + "subscriptionEngine.properties"), "");
			return "<mi><er id='' des=''/></mi>";
		}
		catch (MissingResourceException mre)
		{
			mre.printStackTrace();
			logger.write(Level.SEVERE, "0x002", new String[]
				{ "subscriptionEngine.properties" });
			return SubscriptionException.generateXML("0x002", new String[]
				{ "subscriptionEngine.properties" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "saveEngineConfiguration", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "saveEngineConfiguration", CSiteInfoDriver.class.getName() });
		}
	}

	public static int saveXMLDef(String definition, String siteID, String objectID, String objectType)
		throws SQLException, SubscriptionException
	{

		IRetrieve ret = RetrieveFactory.instance(0);
		// Splits the definition into 250-character chunks; a null or empty definition still yields
		// one empty chunk, so the batch below always writes at least one row.
		Object[] defs = DriverUtils.chunker(definition, 250);
		// Write out the definition in chunks of 250 characters
		if (defs == null || defs.length == 0) defs = new String[]
			{ "" };

		HashMap map[] = new HashMap[defs.length];
		for (int i = 0; i < map.length; i++)
		{
			map[i] = new HashMap();
			map[i].put("MR_OBJECT_ID", objectID);
			map[i].put("MR_OBJECT_TYPE", objectType);
			// Quotes are doubled after chunking, so the 250 limit applies to the original text and
			// a chunk may grow past 250 characters once quotes are doubled.
			map[i].put("MR_DEFINITION", DriverUtils.replaceString((String) defs[i], '\'', "''"));
			// Chunks are numbered 0, 1, 2 and so on, the order readers join them in. Example: 600
			// characters give sequences 0, 1 and 2 holding 250, 250 and 100 characters.
			map[i].put("MR_DEFINITION_SEQ", Integer.toString(i));
		}
		int[] intResults = ret.executeBatch("writeDefinition", map, "admin");
		// The result is the sum of the batch's per-row counts.
		int result = DriverUtils.sumOf(intResults);
		return result;
	}

	/**
	 * Returns every object below the given parents, level by level: the direct dependents of
	 * parentID first, then theirs, found by one query per level with the whole level as a quoted
	 * list. null, not an empty Vector, means no dependents, and callers replace it with a new
	 * Vector. The recursion stops only at a level with no dependents, so the dependency rows must
	 * not form a cycle. Example: S->C and C->D: ('S') gives [C], ('C') gives [D], ('D') gives
	 * null, result [C, D].
	 */
	public static Vector retrieveChildIDs(String siteID, String parentID) throws SQLException,
		SubscriptionException
	{
		String id = "";

		IRetrieve ret = RetrieveFactory.instance(0);
		HashMap map = new HashMap(1);
		map.put("MR_INDEP_OBJID", parentID);
		ResultSet rs = ret.executeQuery("retrieveChildIDs", map, "admin");

		Vector dependIDs = null;
		if (rs.next())
		{
			dependIDs = new Vector();

			do
			{
				id = rs.getString("MR_DEPN_OBJID");
				dependIDs.add(id);
			} while (rs.next());
			Vector deps2 = retrieveChildIDs(siteID, DriverUtils.getCSVQ(dependIDs));

			if (deps2 != null) dependIDs.addAll(deps2);
		}
		return dependIDs;
	}

	public static String getEngineConfigurationByID(Map[] m) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getEngineConfigurationByID", CSiteInfoDriver.class.getName() });
		try
		{
			logger.write(Level.INFO, "0x550", new String[]
				{ "getEngineConfigurationByID", CSiteInfoDriver.class.getName() });
			String propertyID = null, propertyValue = null, siteID = "";
			// Lists every key of the subscriptionEngine bundle beginning with site.<SITE_ID>, with
			// its full name as id and an escaped value.
			siteID = (String) m[0].get("SITE_ID");
			ResourceBundle rb;
			Enumeration keys = null;
			StringBuffer sb = new StringBuffer(1024);

			logger.write(Level.INFO, "0x55D",
				new String[]
					{ "getEngineConfigurationByID", CSiteInfoDriver.class.getName() });
			rb = SubscriptionFactory.getResourceBundle("subscriptionEngine");
			// assemble properties of source for output
			sb.append("<mi>");
			sb.append("<in>");
			sb.append("<oi>");
			// A null SITE_ID yields an oi with no prs.
			if (siteID != null)
			{
				sb.append("<prs>");
				for (keys = rb.getKeys(); keys.hasMoreElements();)
				{
					propertyID = (String) keys.nextElement();
					propertyValue = (String) rb.getObject(propertyID);

					if (propertyID.startsWith("site." + siteID))
					{
						sb.append("<pr id='");
						sb.append(propertyID);
						sb.append("'");
						sb.append(" v='");
						sb.append(XMLWriter.writeSafeValue(propertyValue));
						sb.append("'/>");
					}
				}
				sb.append("</prs>");
			}

			sb.append("</oi>");
			sb.append("</in>");
			sb.append("</mi>");

			return sb.toString();
		}
		catch (MissingResourceException mre)
		{
			mre.printStackTrace();
			logger.write(Level.SEVERE, "0x002", new String[]
				{ "subscriptionPortal.properties" });
			return SubscriptionException.generateXML("0x002", new String[]
				{ "subscriptionPortal.properties" });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getEngineConfigurationByID", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getEngineConfigurationByID", CSiteInfoDriver.class.getName() });
		}
	}

	public static String createMetadataTables(Map maps[])
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "createMetadataTables", CSiteInfoDriver.class.getName() });
		try
		{
			Map[] m = new Map[1];
			m[0] = new HashMap();

			// Four steps share one parameter map with SITE_ID "admin" and run through one
			// executeBatch call, in this order: dependency table, properties table, XML definition
			// table, then insertVersion.
			SubBatch[] batches = new SubBatch[4];

			logger.write(Level.INFO, "0x550", new String[]
				{ "createMetadataTables", CSiteInfoDriver.class.getName() });
			IRetrieve retrieve = RetrieveFactory.instance(0);

			m[0].put("SITE_ID", "admin");
			batches[0] = new SubBatch("createDependencyTable", m);
			batches[1] = new SubBatch("createPropertiesTable", m);
			batches[2] = new SubBatch("createXMLDefinitionTable", m);
			batches[3] = new SubBatch("insertVersion", m);
			retrieve.executeBatch(batches);
			return "<mi><er id='0' des=''/></mi>";
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "createMetadataTables", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "createMetadataTables", CSiteInfoDriver.class.getName() });
		}
	}

	/*******************************************************************************
	 * The following method(s): getFolderContents
	 ******************************************************************************/
	public static String getFolderContents(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getFolderContents", CSiteInfoDriver.class.getName() });

		StringBuffer buf = new StringBuffer();
		// FOLDER_ID may be blank; then the site's default folder is looked up and written back
		// into maps[0], since the later queries read FOLDER_ID from it.
		String rootFolderID = DriverUtils.getStringValue(maps[0], "FOLDER_ID");
		String siteID = (String) maps[0].get("SITE_ID");

		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);

			if (rootFolderID.trim().equals(""))
			{
				ResultSet rs0 = ret.executeQuery("siteinfo_getFolderContents_getDefaultFolderID", maps[0],
					siteID);
				// No default folder row raises 0xDF0; a null result set leaves FOLDER_ID blank.
				if (rs0 != null)
				{
					if (rs0.next())
					{
						rootFolderID = DriverUtils.getStringValue(rs0.getString("FOLDER_ID"));
						maps[0].put("FOLDER_ID", rootFolderID);
					}
					else
						throw new SubscriptionException("0xDF0");
				}
			}

			// This query is used to extract the entire hierarchy of folders from top to bottom.
			ResultSet rs2 = ret.executeQuery("siteinfo_getFolderContents_heirarchy", maps[0], siteID);

			// Child-to-parent map of the folder tree returned by the hierarchy query.
			Map modelMap = new TreeMap();
			while (rs2.next())
				modelMap.put(rs2.getString("CHILD"), rs2.getString("PARENT"));
			// The requested folder must appear as a child in the hierarchy; otherwise the empty
			// reply below is sent.
			String previous = (String) modelMap.get(rootFolderID);

			// No result
			if (previous == null) return "<mi><as/><fct/></mi>";

			previous = previous.trim();

			// walk up to the top folder, collecting the ancestors from the top down
			Vector folderIDVector = new Vector();
			StringBuffer obtainFolderDetails = new StringBuffer();
			folderIDVector.add(0, rootFolderID);
			obtainFolderDetails.append("'" + rootFolderID + "'");

			// Walks up from the folder's parent until a parent of "0" or one missing from the map,
			// inserting each ancestor at the front so the vector reads top-down and ends with the
			// folder itself. Example: F3->F2, F2->F1, F1->0 give [F1, F2, F3] and the list
			// 'F3','F2','F1'.
			while (previous != null && !previous.equals("0"))
			{
				obtainFolderDetails.append(",'" + previous + "'");
				folderIDVector.add(0, previous);

				previous = ((String) modelMap.get(previous));
				if (previous != null) previous = previous.trim();
			}

			// The quoted list goes into the request map as a StringBuffer.
			maps[0].put("FOLDER_ID_LIST", obtainFolderDetails);

			RowSet details = ret.executeQuery("siteinfo_getFolderContents_getFolderDetails", maps[0], siteID);

			Map v;
			{
				// Aliases and fields use the layout sequencer reads: index 0 the grouping ID,
				// index 1 the description, from index 2 on the attributes written.
				String[] aliases = new String[6], fields = new String[6];

				aliases[0] = "id";
				fields[0] = "MR_OBJECT_ID";
				aliases[1] = "des";
				fields[1] = "MR_COMMENT_VAL";
				aliases[2] = "id";
				fields[2] = "MR_OBJECT_ID";
				aliases[3] = "n";
				fields[3] = "MR_OBJECT_NAME";
				aliases[4] = "ct";
				fields[4] = "MR_CREATED_TIME";
				aliases[5] = "mdt";
				fields[5] = "MR_MOD_TIME";

				v = DriverUtils.genericSequencer(details, aliases, fields, true);
			}

			buf.append("<mi><as>");
			String key, dataPast;
			// Each path folder opens an a element holding its fd, and all are closed after the
			// loop, so the path becomes nested a elements from the top folder down to the current
			// one.
			for (int i = 0; i < folderIDVector.size(); i++)
			{
				key = (String) folderIDVector.get(i);

				dataPast = (String) v.get(key);

				buf.append("<a><fd " + dataPast + " />");
			}
			for (int i = 0; i < folderIDVector.size(); i++)
				buf.append("</a>");
			buf.append("</as>");

			int fcn1 = 0, fcn2 = 0;

			StringBuffer buff = new StringBuffer();

			// getFolderContents_detail resets and then sets fcnCount in maps[0], so each count
			// must be read right after its call: first the child folders, then the other contents.
			buff.append(getFolderContents_detail(maps, true));
			fcn1 = new Integer((String) maps[0].get("fcnCount")).intValue();

			buff.append(getFolderContents_detail(maps, false));
			fcn2 = new Integer((String) maps[0].get("fcnCount")).intValue();

			fcn1 += fcn2;
			// fcn is the total of both lists.
			buf.append("<fct fcn='" + (new Integer(fcn1)).toString() + "'>");

			if (fcn1 == 0) logger.write(Level.INFO, "0x1F1", null);
			buf.append(buff.toString());
			buf.append("</fct></mi>");
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getFolderContents", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getFolderContents", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (SubscriptionException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ SubscriptionException.getStackTrace(e), "getFolderContents",
						CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ SubscriptionException.getStackTrace(e), "getFolderContents",
						CSiteInfoDriver.class.getName() });
		}

		return buf.toString();
	}

	public static String createTransmissionProperties(Map[] m) throws SubscriptionException
	{
		// RetrieveFactory.instance is called outside the try, so its SubscriptionException leaves
		// the method, which declares it.
		IRetrieve ret = RetrieveFactory.instance(0);
		try
		{
			// Every map of the request is one row of the batch; SITE_ID is taken from the first
			// map.
			ret.executeBatch("createTransmissionProperties", m, getValue(m[0], "SITE_ID"));
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		return "<mi><er id='0' des=''/></mi>";
	}

	public static String getTransmissionProperty(Map[] m) throws SubscriptionException
	{
		IRetrieve ret = RetrieveFactory.instance(0);

		try
		{
			String siteID = getValue(m[0], "SITE_ID");
			ResultSet rs = ret.executeQuery("getTransmissionProperty", m[0], siteID);

			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");
			// Rows are (id, value) by position; the value is escaped, the id written as read.
			while (rs.next())
				sb
					.append("<oi id='" + rs.getString(1) + "' v='"
						+ XMLWriter.writeSafeValue(rs.getString(2)) + "'/>");
			sb.append("</in></mi>");

			return sb.toString();

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "getTransmissionProperty", Integer.toString(sqle.getErrorCode()),
								sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getTransmissionProperty", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
	}

	public static String getTransmissionProperties(Map[] m) throws SubscriptionException
	{
		IRetrieve ret = RetrieveFactory.instance(0);
		try
		{
			String siteID = getValue(m[0], "SITE_ID");
			// Same row format as getTransmissionProperty, read through the plural query.
			ResultSet rs = ret.executeQuery("getTransmissionProperties", m[0], siteID);
			StringBuffer sb = new StringBuffer();
			sb.append("<mi><in>");
			while (rs.next())
				sb
					.append("<oi id='" + rs.getString(1) + "' v='"
						+ XMLWriter.writeSafeValue(rs.getString(2)) + "'/>");
			sb.append("</in></mi>");

			return sb.toString();

		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "getTransmissionProperties", Integer.toString(sqle.getErrorCode()),
								sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getTransmissionProperties", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}

	}

	public static String deleteTransmissionProperties(Map[] m) throws SubscriptionException
	{
		IRetrieve ret = RetrieveFactory.instance(0);
		try
		{
			ret.executeBatch("deleteTransmissionProperties", m, getValue(m[0], "SITE_ID"));
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		// Success here is a bare er element, without the mi wrapper that
		// createTransmissionProperties returns.
		return "<er id='0' des=''/>";
	}

	public static String updateTransmissionProperties(Map[] m) throws SubscriptionException
	{
		IRetrieve ret = RetrieveFactory.instance(0);
		try
		{
			// Batch update, one row per map with SITE_ID from the first map; same bare er reply as
			// the delete.
			ret.executeBatch("updateTransmissionProperties", m, getValue(m[0], "SITE_ID"));
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		return "<er id='0' des=''/>";
	}

	/*******************************************************************************
	 * The following method(s): getQuestionsForService
	 ******************************************************************************/
	public static String getQuestionsForService(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getQuestionsForService", CPersonalizationDriver.class.getName() });

		StringBuffer buffer = new StringBuffer();
		String siteID = (String) maps[0].get("SITE_ID");
		String serviceID = (String) maps[0].get("SERVICE_ID");
		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);
			// A fixed locale ID is added to the request map before the query.
			maps[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
			ResultSet rs = ret.executeQuery("getQuestionsForService", maps[0], siteID);

			// question ID -> [question name, object IDs...]
			HashMap questionObjects = new HashMap();
			// question ID -> definition, later replaced by the slicing flag
			HashMap questionDefinitions = new HashMap();
			String previousQuestionID = "";
			int lastSeq = 0;
			while (rs.next())
			{
				// Columns by position: 1 object ID, 2 question ID, 3 question name, 5 chunk
				// sequence, 6 definition chunk.
				String objectID = rs.getString(1);
				String questionID = rs.getString(2);
				int seq = rs.getInt(5);
				String definitionPart = DriverUtils.trimMIME(rs.getString(6));
				if (questionDefinitions.containsKey(questionID))
				{
					// A chunk is appended only when its sequence exceeds the last one taken, so
					// chunks repeated because a question's rows come once per object are kept
					// once; lastSeq is reset when a question is first seen. Example: rows
					// (O1,Q,0), (O1,Q,1), (O2,Q,0), (O2,Q,1) build Q's definition from chunks 0
					// and 1 only.
					if (seq > lastSeq)
					{
						((StringBuffer) questionDefinitions.get(questionID)).append(definitionPart);
						lastSeq = seq;
					}
				}
				else
				{
					questionDefinitions.put(questionID, new StringBuffer(definitionPart));
					lastSeq = seq;
				}

				if (!questionID.equals(previousQuestionID))
				{
					// Element 0 of each vector is the question name from column 3; the remaining
					// elements are its distinct object IDs.
					if (questionObjects.containsKey(questionID))
					{
						Vector objects = (Vector) questionObjects.get(questionID);
						if (!objects.contains(objectID)) objects.add(objectID);
					}
					else
					{
						Vector objects = new Vector();
						objects.add(rs.getString(3));
						objects.add(objectID);
						questionObjects.put(questionID, objects);
					}
				}
			}

			// Determine the slicing of each question
			for (Iterator iter = questionDefinitions.keySet().iterator(); iter.hasNext();)
			{
				String questionID = (String) iter.next();
				// Each definition buffer is replaced by yes or no; replacing the value of an
				// existing key is not a structural change, so the key iteration is not disturbed.
				if (isSlicingQuestion(((StringBuffer) questionDefinitions.get(questionID)).toString()))
					questionDefinitions.put(questionID, "yes");
				else
					questionDefinitions.put(questionID, "no");
			}

			buffer.append("<mi><in>");
			for (Iterator iter = questionObjects.keySet().iterator(); iter.hasNext();)
			{
				String questionID = (String) iter.next();
				Vector objects = (Vector) questionObjects.get(questionID);
				String questionName = XMLWriter.writeSafeValue((String) objects.get(0));
				buffer.append("<oi tp='5' id='" + questionID + "' n='" + questionName + "' slicing='"
					+ getStringValue(questionDefinitions, questionID) + "' >");
				buffer.append("<mi><in>");

				StringBuffer objectIDs = new StringBuffer();
				// Object IDs become a quoted list separated by ' ,', e.g. 'O1' ,'O2'.
				for (int i = 1; i < objects.size(); i++)
				{
					objectIDs.append("'");
					objectIDs.append((String) objects.get(i));
					objectIDs.append("'");
					if (i != objects.size() - 1) objectIDs.append(" ,");
				}
				maps[0].put("OBJECT_ID", objectIDs);
				// One object-info query per question; its rows are read twice, for descriptions
				// and then names, with a rewind in between and another after.
				ResultSet infoRs = ret.executeQuery("siteInfo_getObjectInfo", maps[0], siteID);
				HashMap descriptions = DBUtils.getObjectDefinitionMap(infoRs, "MR_OBJECT_ID", "MR_COMMENT_VAL");
				HashMap names = new HashMap();
				infoRs.beforeFirst();
				while (infoRs.next())
					names.put(infoRs.getString("MR_OBJECT_ID"), XMLWriter.writeSafeValue(infoRs
						.getString("MR_OBJECT_NAME")));
				infoRs.beforeFirst();

				for (int i = 1; i < objects.size(); i++)
				{
					String objectID = (String) objects.get(i);
					String objectName = (String) names.get(objectID);
					String objectDescription = XMLWriter.writeSafeValue((String) descriptions.get(objectID));
					// Each object is a tp='16' element; a missing name shows as null in n.
					buffer.append("<oi  n='" + objectName + "' " + "des='" + objectDescription + "' " + "tp='16' id='"
						+ objectID + "'/>");
				}
				buffer.append("</in></mi>");
				buffer.append("</oi>");
			}
			buffer.append("</in></mi>");

			return buffer.toString();
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger
				.write(Level.SEVERE, "0x006",
					new String[]
						{ "getQuestionsForService", Integer.toString(sqle.getErrorCode()),
								sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getQuestionsForService", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getQuestionsForService", CPersonalizationDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getQuestionsForService", CPersonalizationDriver.class.getName() });
		}
	}

	public static String getObjectParentInfo(Map[] maps)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "getObjectParentInfo", CPersonalizationDriver.class.getName() });
		ResultSet rs = null;

		StringBuffer buffer = new StringBuffer();
		String siteID = (String) maps[0].get("SITE_ID");

		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);
			// The fixed locale ID is set as in getQuestionsForService.
			maps[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");

			// Place the comma separated list of object IDs
			maps[0].put("OBJECT_ID", DriverUtils.getCSVQ(maps, "OBJECT_ID"));
			// OBJECT_ID was replaced just above by the quoted list of the OBJECT_ID values from
			// every map of the request.
			rs = ret
				.executeQuery(
					"getObjectParentInfo",
					maps[0],
					siteID
				);

			Vector objects = new Vector();
			HashMap parent = new HashMap();

			String mr_object_id, mr_object_type, mr_parent_objid, mr_parent_type, mr_obj_name, mr_ancestor_name;
			String mr_obj_ct, mr_obj_mt, mr_ancestor_ct, mr_ancestor_mt;

			while (rs.next())
			{
				// Ten columns by position: object ID, type, created and modified times, name,
				// parent ID, parent type, parent times and parent name; times are cast to
				// Timestamp and formatted by DriverUtils.getFormattedDate.
				mr_object_id = rs.getString(1);
				mr_object_type = rs.getString(2);
				mr_obj_ct = DriverUtils.getFormattedDate((Timestamp) rs.getObject(3));
				mr_obj_mt = DriverUtils.getFormattedDate((Timestamp) rs.getObject(4));
				mr_obj_name = rs.getString(5);
				mr_parent_objid = rs.getString(6);
				mr_parent_type = rs.getString(7);
				mr_ancestor_ct = DriverUtils.getFormattedDate((Timestamp) rs.getObject(8));
				mr_ancestor_mt = DriverUtils.getFormattedDate((Timestamp) rs.getObject(9));
				mr_ancestor_name = rs.getString(10);
				objects.add("<oi tp='" + mr_object_type + "' id='" + mr_object_id + "' n='"
					+ XMLWriter.writeSafeValue(mr_obj_name) + "' pid='" + mr_parent_objid + "' ct='" + mr_obj_ct
					+ "' mdt='" + mr_obj_mt + "'/>");
				// Each parent appears once in the as list, built from its first row, while every
				// row adds an object to in.
				if (!parent.containsKey(mr_parent_objid))
					parent.put(mr_parent_objid, "<a tp='" + mr_parent_type + "' id='" + mr_parent_objid + "' n='"
						+ XMLWriter.writeSafeValue(mr_ancestor_name) + "' ct='" + mr_ancestor_ct + "' mdt='"
						+ mr_ancestor_mt + "'/>");
			}

			buffer.append("<mi>");
			buffer.append("<as>");
			for (Iterator iter = parent.keySet().iterator(); iter.hasNext();)
				buffer.append((String) parent.get(iter.next()));

			buffer.append("</as>");
			buffer.append("<in>");
			for (int i = 0; i < objects.size(); i++)
				buffer.append((String) objects.get(i));

			buffer.append("</in>");
			buffer.append("</mi>");

			return buffer.toString();
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getObjectParentInfo", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getObjectParentInfo", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ SubscriptionException.getStackTrace(e), "getObjectParentInfo",
						CPersonalizationDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ SubscriptionException.getStackTrace(e), "getObjectParentInfo",
						CPersonalizationDriver.class.getName() });
		}

	}

	/*******************************************************************************
	 * The following method(s): getSubscriptionSetsForService
	 ******************************************************************************/
	public static String getSubscriptionSetsForService(Map[] maps)
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getSubscriptionSetsForService", CPersonalizationDriver.class.getName() });

		StringBuffer sb = new StringBuffer();
		String siteID = (String) maps[0].get("SITE_ID");
		String serviceID = (String) maps[0].get("SERVICE_ID");

		ResultSet rs = null;

		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);

			final String ENGLISH_LOCALE = "FBBF7C1E37EC11D4887C00C04F48F8FD";
			maps[0].put("SYSTEM_LOCALE_ID", ENGLISH_LOCALE);

			rs = ret
				.executeQuery(
					"getSubscriptionSetDefnForService",
					maps[0],
					siteID
				);
			// Definitions are joined per ID by DBUtils; the same rows are then rewound and read
			// for names (column 1 ID, column 3 name), and rewound again.
			HashMap definitionMap = DBUtils.getObjectDefinitionMap(rs);

			// Get all of the names for all of the subsets
			HashMap idToNameMap = new HashMap();
			{
				rs.beforeFirst();
				while (rs.next())
					idToNameMap.put(rs.getString(1), rs.getString(3));
				rs.beforeFirst();
			}

			String subsetVal;
			String mr_depn_objid;
			String subsetIsStatic;

			sb.append("<mi><in>");
			for (Iterator iter = definitionMap.keySet().iterator(); iter.hasNext();)
			{
				// Get the subset for parsing
				mr_depn_objid = (String) iter.next();
				subsetVal = (String) definitionMap.get(mr_depn_objid);
				// Only subset_Type is used: "static" gives static='yes', anything else 'no'; a
				// missing subset_Type throws NullPointerException, answered as 0x007.
				String subsetType = (String) new SubsetParser().parse(subsetVal).get("subset_Type");

				subsetIsStatic = "yes";
				if (!subsetType.equals("static")) subsetIsStatic = "no";

				sb
					.append("<oi n='" + XMLWriter.writeSafeValue((String) idToNameMap.get(mr_depn_objid))
						+ "' " + "tp='17' id='"
						+ mr_depn_objid + "' static='" + subsetIsStatic + "'/>");
			}
			sb.append("</in></mi>");

			return sb.toString();
		}
		catch (SubscriptionException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace();
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getSubscriptionSetsForService", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getSubscriptionSetsForService", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getSubscriptionSetsForService", CPersonalizationDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getSubscriptionSetsForService",
						CPersonalizationDriver.class.getName() });
		}
	}

	public static String getMappingObjects(Map[] maps)
	{
		logger.write(Level.INFO, "0x174",
			new String[]
				{ "getMappingObjects", CSiteInfoDriver.class.getName() });

		StringBuffer buffer = new StringBuffer();
		ResultSet rs = null;

		String siteID = (String) maps[0].get("SITE_ID");
		String objectID = (String) maps[0].get("OBJECT_ID");
		// OBJECT_TYPE is parsed before the try, so a missing or non-numeric value throws out of
		// this method instead of becoming an error reply.
		int objectType = Integer.parseInt((String) maps[0].get("OBJECT_TYPE"));

		// Check if the mapping type is a question or a subset
		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);

			// 1011 selects the question mapping query and 1013 the subset one; any other type
			// leaves rs null and the reply is an empty list.
			if (objectType == 1011)
				rs = ret.executeQuery("getMappingObjects_questions", maps[0], "admin");
			else if (objectType == 1013)
				rs = ret.executeQuery("getMappingObjects_subsets", maps[0], "admin");

			buffer.append("<mi><in>");

			if (rs != null)
			{
				while (rs.next())
				{
					String mappingObjectID = rs.getString(1);
					String mappingObjectName = rs.getString(2);
					buffer
						.append("<oi tp='1012' " + "id='"
							+ mappingObjectID + "' n='" + XMLWriter.writeSafeValue(mappingObjectName)
							+ "'/>");
				}
			}

			buffer.append("</in></mi>");
			return buffer.toString();
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getMappingObjects", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getMappingObjects", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[]
				{ e.getMessage(), "getMappingObjects", CSiteInfoDriver.class.getName() });
			return SubscriptionException.generateXML("0x007", new String[]
				{ e.getMessage(), "getMappingObjects", CSiteInfoDriver.class.getName() });
		}
	}

	public static HashMap getDescriptions(String csvObjectIDs) throws SubscriptionException, SQLException
	{
		// Descriptions are read through the device-type definition query with type "1016";
		// csvObjectIDs must already be a quoted list. Chunks are joined per object in row order,
		// so the query must return them in sequence. Example: rows (A,'Hello '), (A,'world') give
		// A='Hello world'.
		IRetrieve ret = RetrieveFactory.instance(0);

		HashMap map = new HashMap(1);
		map.put("DEVICE_TYPE_ID", csvObjectIDs);
		map.put("MR_OBJECT_TYPE", "1016"); // descriptions are stored as definitions of type 1016
		ResultSet rs = ret.executeQuery("getDeviceTypeDefinitions", map, "admin");
		HashMap objectDescriptionMap = new HashMap();
		String objectID, definition, definitionToBeStored;
		while (rs.next())
		{
			objectID = rs.getString("MR_OBJECT_ID");
			definition = rs.getString("MR_DEFINITION");
			if (objectDescriptionMap.containsKey(objectID))
			{
				String existingDefinition = (String) objectDescriptionMap.get(objectID);
				definitionToBeStored = existingDefinition + definition;
				objectDescriptionMap.put(objectID, definitionToBeStored);
			}
			else
			{
				definitionToBeStored = definition;
				objectDescriptionMap.put(objectID, definitionToBeStored);
			}
		}
		return objectDescriptionMap;

	}

	public static String getFolderContents_detail(Map[] maps, boolean folders) throws SubscriptionException,
		SQLException
	{
		String siteID = (String) maps[0].get("SITE_ID");
		IRetrieve ret = RetrieveFactory.instance(0);
		// fcnCount is reset first because sequencer leaves it untouched when there are no rows;
		// without the reset the count of the previous call would be read again.
		maps[0].put("fcnCount", Integer.toString(0));

		RowSet rs;
		if (folders)
			rs = ret.executeQuery("siteinfo_getFolderContents_getChildFoldersWithTime", maps[0], siteID);
		else
			rs = ret.executeQuery("siteinfo_getFolderContents_getContentsInFolderWithTime", maps[0], siteID);

		int fieldCount;
		// Folders carry seven fields; other contents add an eighth, act from MR_STATUS.
		if (folders)
			fieldCount = 7;
		else
			fieldCount = 8;

		String[] aliases = new String[fieldCount], fields = new String[fieldCount];
		aliases[0] = "id";
		fields[0] = "MR_OBJECT_ID";
		aliases[1] = "des";
		fields[1] = "MR_COMMENT_VAL";
		aliases[2] = "id";
		fields[2] = "MR_OBJECT_ID";
		aliases[3] = "n";
		fields[3] = "MR_OBJECT_NAME";
		aliases[4] = "ct";
		fields[4] = "MR_CREATED_TIME";
		aliases[5] = "mdt";
		fields[5] = "MR_MOD_TIME";
		aliases[6] = "tp";
		fields[6] = "MR_OBJECT_TYPE";
		if (!folders)
		{
			aliases[7] = "act";
			fields[7] = "MR_STATUS";
		}
		return sequencer(maps, rs, aliases, fields, folders).toString();
	}

	public static String getNamedSchedulesForService(Map[] maps)
	{
		StringBuffer buffer = new StringBuffer(256);
		HashMap validSubsets = null;
		String siteID = (String) maps[0].get("SITE_ID");
		logger.write(Level.INFO, "0x174", new String[]
			{ "getNamedSchedulesForService", CSiteInfoDriver.class.getName() });
		try
		{
			IRetrieve ret = RetrieveFactory.instance(0);
			// Boolean's String constructor gives true only for "true" in any letter case; a
			// missing FLAG_VALID means false.
			boolean validOnly = new Boolean((String) maps[0].get("FLAG_VALID")).booleanValue();
			ResultSet rs = ret.executeQuery("getNamedSchedulesForService_getSchedulesForService", maps[0], siteID);
			if (validOnly)
			{
				ResultSet validRs = ret.executeQuery("getValidSubscriptionSets", maps[0], siteID);
				validSubsets = new HashMap();
				// validSubsets serves as a set: its keys are the valid subscription-set IDs and
				// its values are null.
				while (validRs.next())
					validSubsets.put(validRs.getString("MR_DEPN_OBJID"), null);
			}

			HashMap serviceDefinitions = null;
			try
			{
				// Service definitions are joined from their chunks using the ID, sequence and
				// definition columns, located by name.
				serviceDefinitions = DriverUtils.sequencer(rs, rs.findColumn("MR_OBJECT_ID"), rs
					.findColumn("MR_DEFINITION_SEQ"), rs.findColumn("MR_DEFINITION"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.write(Level.SEVERE, "0x007", new String[]
					{ e.getMessage(), "getNamedSchedulesForService", CSiteInfoDriver.class.getName() });
				return SubscriptionException.generateXML("0x007", new String[]
					{ e.getMessage(), "getNamedSchedulesForService", CSiteInfoDriver.class.getName() });
			}

			// parse each service definition into subscription set -> schedules
			Iterator iter = serviceDefinitions.keySet().iterator();
			StringBuffer scheduleIDs = new StringBuffer(512);
			while (iter.hasNext())
			{
				String serviceKey = (String) iter.next();
				String definition = (String) serviceDefinitions.get(serviceKey);
				HashMap[] parsed;
				// With validOnly, ServicesParser receives the valid subset IDs; otherwise the
				// generic service parser is used.
				if (validOnly)
					parsed = new ServicesParser().parse(definition, validSubsets);
				else
					parsed = XMLParserFactory.instance(XMLParserFactory.TYPE_SERVICE).parse(definition);

				int count = 0;
				if (parsed.length > 0)
				{
					// parsed[0] maps subset ID to its Vector of schedule IDs and replaces the
					// definition text as this service's value; replacing the value of an existing
					// key is not a structural change, so the key iteration continues.
					serviceDefinitions.put(serviceKey, parsed[0]);
					count += parsed[0].size();
				}
				// count is per service, so the first service whose parse yields no subset ends the
				// call with an empty oi for SERVICE_ID; this return also keeps parsed[0] below
				// from being read when the parser returned no map.
				if (serviceDefinitions.size() < 1 || count == 0)
				{
					logger.write(Level.WARNING, "0x1F0", null);
					return "<mi><oi tp='19' id='" + maps[0].get("SERVICE_ID") + "'/>" + "</mi>";
				}
				for (Iterator subsetIter = parsed[0].keySet().iterator(); subsetIter.hasNext();)
				{
					String subsetID = (String) subsetIter.next();
					Vector schedules = (Vector) parsed[0].get(subsetID);
					for (int i = 0; i < schedules.size(); i++)
						scheduleIDs.append("'" + (String) schedules.get(i) + "',");
				}
			}
			// The trailing comma is dropped, e.g. 'S1','S2', becomes 'S1','S2'.
			if (scheduleIDs.length() > 0) scheduleIDs.deleteCharAt(scheduleIDs.length() - 1);
			String scheduleCSV = scheduleIDs.toString();

			HashMap params = new HashMap();
			params.put("SCHEDULE_ID", scheduleCSV);
			params.put("LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
			// Schedule names are fetched once for all services, with a fixed locale ID.
			ResultSet nameRs = ret.executeQuery("getScheduleNames", params, siteID);
			HashMap scheduleNames = new HashMap(16);
			while (nameRs.next())
				scheduleNames.put(nameRs.getString("SCHEDULE_ID"), nameRs.getString("SCHEDULE_NAME"));
			nameRs.close();

			buffer.append("<mi>");
			for (Iterator serviceIter = serviceDefinitions.keySet().iterator(); serviceIter.hasNext();)
			{
				String serviceKey = (String) serviceIter.next();
				HashMap subsets = (HashMap) serviceDefinitions.get(serviceKey);
				Iterator subsetIter = subsets.keySet().iterator();
				// Layout: one tp='19' oi per service, each subset wrapped in its own mi with a
				// tp='17' oi, and the schedules as tp='18' elements named from the lookup.
				buffer.append("<oi tp='19' id='" + serviceKey + "'>");
				while (subsetIter.hasNext())
				{
					buffer.append("<mi>");
					String subsetID = (String) subsetIter.next();
					Vector schedules = (Vector) subsets.get(subsetID);
					buffer.append("<oi tp='17' id='" + subsetID + "'>");
					buffer.append("<mi>");
					for (int i = 0; i < schedules.size(); i++)
					{
						String scheduleID = (String) schedules.get(i);
						buffer.append("<oi tp='18' id='" + scheduleID + "' n='"
							+ XMLWriter.writeSafeValue((String) scheduleNames.get(scheduleID)) + "'/>");
					}
					buffer.append("</mi>");
					buffer.append("</oi></mi>");
				}
				buffer.append("</oi>");
			}
			buffer.append("</mi>");
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getNamedSchedulesForService", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getNamedSchedulesForService", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
		return buffer.toString();
	}

	public static String getDetailsForQuestions(Map[] maps) throws SubscriptionException
	{
		logger.write(Level.INFO, "0x174", new String[]
			{ "getDetailsForQuestions", CSiteInfoDriver.class.getName() });
		try
		{
			String siteID = (String) maps[0].get("SITE_ID");
			// The question-to-source map built from the getDetailsForQuestions_getPair rows drives
			// the other three lookups, all run through CPersonalizationDriver with the site ID.
			Map questionISMap = CPersonalizationDriver.getQuestionISMap(CPersonalizationDriver.executeQuery(
				"getDetailsForQuestions_getPair", maps[0], siteID));
			Map questionObjectMap = CPersonalizationDriver.getQuestionObjectMap(questionISMap, siteID);
			return getXMLResponse(CPersonalizationDriver.getISMDefinitionMap(questionISMap, siteID),
				questionObjectMap, questionISMap, CPersonalizationDriver.getISDefinitionMap(questionISMap, siteID));
		}
		catch (SubscriptionException e)
		{
			return e.getMessage();
		}
		catch (SQLException sqle)
		{
			logger.write(Level.SEVERE, "0x006", new String[]
				{ "getDetailsForQuestions", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
			return SubscriptionException.generateXML("0x006", new String[]
				{ "getDetailsForQuestions", Integer.toString(sqle.getErrorCode()), sqle.getMessage() });
		}
	}

	protected static String extractQuestionInfo(String definition) throws SubscriptionException
	{
		// Returns the qo_definition text of the first match; no match raises 0x1B1.
		HashMap[] result = new ElementParser().parse(definition, "qo_definition", false);
		if (result.length <= 0) throw new SubscriptionException("0x1B1");
		return (String) result[0].get("qo_definition");
	}

	public static boolean isSlicingQuestion(String definition) throws SubscriptionException
	{
		// Null or empty definitions are not slicing.
		if (definition == null || definition.length() == 0) return false;

		// QOParser pulls the Base64 question text out of the definition; it is decoded with the
		// UnicodeLittle charset (little-endian UTF-16).
		String encoded = new QOParser().parse(definition);
		String decoded;
		try
		{
			byte[] decodedBytes = Base64.decode(encoded.toCharArray());
			decoded = new String(decodedBytes, "UnicodeLittle");
		}
		catch (Exception e)
		{
			// Any decoding failure, including a null from QOParser, becomes 0x55F with the
			// underlying message.
			throw new SubscriptionException("0x55F", new String[]
				{ e.getMessage() });
		}
		if (encoded != null && encoded.length() > 0)
		{
			QODefParser parser = new QODefParser();
			String slicing = null;
			// Only text that looks like XML is handed to QODefParser; its parse errors are ignored
			// and count as not slicing.
			if (isProbablyXML(decoded))
			{
				try
				{
					slicing = parser.parse(decoded);
				}
				catch (SubscriptionException e)
				{
				}
			}
			// True only when the parsed value is "true", ignoring case.
			return slicing != null && slicing.equalsIgnoreCase("true");
		}
		return false;
	}

	private static boolean isProbablyXML(String value)
	{
		// A cheap check on the trimmed text: it must start with < and end with >. Example: '  <q/>
		// ' passes, '<q' and 'abc' do not.
		if (value == null) return false;
		String trimmed = value.trim();
		return trimmed.startsWith("<") && trimmed.endsWith(">");
	}

	/**
	 * Builds one <oi> element per object of the result set, concatenating the description column of
	 * consecutive rows of the same object. The number of objects is stored as fcnCount in maps[0].
	 */
	private static StringBuffer sequencer(Map[] maps, ResultSet rs, String[] aliases, String[] fields,
		boolean folders) throws SQLException
	{
		StringBuffer result = new StringBuffer(1024);
		StringBuffer description = new StringBuffer(1024);
		StringBuffer attributes = new StringBuffer();
		int count = 0;
		// With no rows the method returns before setting fcnCount.
		if (!rs.next()) return new StringBuffer("");

		// The first row only prepares the first object's attributes; the cursor is then rewound so
		// the loop reads that row again for its description.
		String currentID = rs.getString(fields[0]);
		for (int i = 2; i < aliases.length; i++)
		{
			// Attributes start at index 2, so the id written comes from aliases[2]; index 0 is
			// only the grouping key and index 1 the description. ct and mdt are formatted with a
			// clone of the shared dateFormat and other values are escaped; a null timestamp makes
			// DateFormat.format throw IllegalArgumentException.
			if (!aliases[i].equals("ct") && !aliases[i].equals("mdt"))
				attributes.append(aliases[i] + "='"
					+ XMLWriter.writeSafeValue(getStringValue(rs.getString(fields[i]))) + "' ");
			else
				attributes.append(aliases[i] + "='" + ((DateFormat) dateFormat.clone()).format(rs.getObject(fields[i])) + "' ");
		}
		rs.beforeFirst();
		while (rs.next())
		{
			String rowID = rs.getString(fields[0]);
			String descriptionPart = DriverUtils.trimMIME(XMLWriter.writeSafeValue(getStringValue(rs
				.getString(fields[1]))));
			// A change of ID flushes the previous object and rebuilds the attributes from the
			// current row, so rows must be grouped by ID. Example: (F1,'ab'), (F1,'cd'), (F2,'x')
			// give two oi elements, F1 with des='abcd' and F2 with des='x', and fcnCount 2.
			if (!rowID.equals(currentID))
			{
				String entry = attributes + " " + aliases[1] + "='" + description.toString() + "' ";
				count++;
				result.append("<oi " + entry + " />");
				description = new StringBuffer(1024);
				currentID = rowID;
				attributes = new StringBuffer();
				for (int i = 2; i < aliases.length; i++)
				{
					if (!aliases[i].equals("ct") && !aliases[i].equals("mdt"))
						attributes.append(aliases[i] + "='"
							+ XMLWriter.writeSafeValue(getStringValue(rs.getString(fields[i]))) + "' ");
					else
						attributes.append(aliases[i] + "='" + ((DateFormat) dateFormat.clone()).format(rs.getObject(fields[i])) + "' ");
				}
			}
			description.append(descriptionPart);
		}
		// The last object is flushed after the loop.
		String entry = attributes + " " + aliases[1] + "='" + description.toString() + "' ";
		count++;
		result.append("<oi " + entry + " />");
		maps[0].put("fcnCount", Integer.toString(count));
		return result;
	}

	private static String buildXML(
		HashMap<String, String> descriptionsMap,
		HashMap<String, String> namesMap,
		HashMap<String, String> objectDefinitionMap) throws SubscriptionException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<mi><in>");

		for (String key : descriptionsMap.keySet())
		{
			if (key == null) continue;

			// Keys are trimmed before being used in all three maps; a null key is skipped.
			key = key.trim();
			String definedName = getStringValue(namesMap, key);
			String definedDescription = getStringValue(descriptionsMap, key);
			String definition = getStringValue(objectDefinitionMap, key);

			// LocaleParser turns the locale's definition into the plid attribute, written
			// unescaped.
			String plid = new LocaleParser().parse(definition);

			// Write out the tags
			buffer.append("<oi tp='1' id='" + key + "' n='" + XMLWriter.writeSafeValue(definedName) + "'" + " des='"
				+ XMLWriter.writeSafeValue(definedDescription) + "' plid='" + plid + "'/>");
		}

		buffer.append("</in></mi>");
		return buffer.toString();
	}

	public static void main(String[] args)
	{
		try
		{
			// Command-line check of getQuestionsForService: args[0] is the site ID and args[1] the
			// service ID, and the reply is printed to standard output.
			Map[] maps = new HashMap[1];
			maps[0] = new HashMap();

			maps[0].put("SITE_ID", args[0]);
			maps[0].put("SERVICE_ID", args[1]);

			String result = getQuestionsForService(maps);
			System.out.println(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String getXMLResponse(Map ismDefinitions, Map questionObjectMap, Map questionISMap,
		Map isDefinitions) throws SubscriptionException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<mi>");
		buffer.append("<in>");
		// qoin numbers the questions from 1 in the iteration order of questionISMap.
		int index = 1;
		// One tp='6' element per source in isDefinitions, each holding its ISM pr elements
		// followed by its IS ones.
		for (Iterator iter = isDefinitions.keySet().iterator(); iter.hasNext();)
		{
			String isID = (String) iter.next();
			buffer.append("<oi tp='6' id='" + isID + "'>");
			buffer.append("<prs>");
			buffer.append(extractISMInfo(DriverUtils.getStringValue(ismDefinitions, isID)));
			buffer.append(extractISInfo(DriverUtils.getStringValue(isDefinitions, isID)));
			buffer.append("</prs></oi>");
		}
		buffer.append("</in>");
		// The qos list follows the closed in element, still inside mi.
		buffer.append("<qos>");
		for (Iterator iter = questionISMap.keySet().iterator(); iter.hasNext();)
		{
			String questionID = (String) iter.next();
			buffer.append("<oi tp='5' qoin='" + index + "' id='" + questionID + "' isid='"
				+ DriverUtils.getStringValue(questionISMap, questionID) + "'>");
			// Each question's definition is the qo_definition text of its object definition,
			// written unescaped as pr content.
			buffer.append("<prs><pr n='definition'>"
				+ extractQuestionInfo(DriverUtils.getStringValue(questionObjectMap, questionID))
				+ "</pr></prs></oi>");
			index++;
		}
		buffer.append("</qos>");
		buffer.append("</mi>");
		return buffer.toString();
	}
}
