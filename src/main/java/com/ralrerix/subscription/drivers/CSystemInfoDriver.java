package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.DBUtils;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.ServicesParser;
import com.ralrerix.subscription.utils.SubsetParser;
import com.ralrerix.subscription.utils.XMLParser;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.sql.RowSet;

/**
 * The <code>CSystemInfoDriver</code> class is used for system info calls like getObjectInfo, getAllLocales
 * This class handles the getInfo commands
 */
public class CSystemInfoDriver extends CDriver {

	private static DriverUtils utils = new DriverUtils();

	/**
	 * This is shared by all calls and only ever formatted through a clone.
	 */
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

	// API methods of this driver, keyed by name
	protected static HashMap methods;

	// initialize the methods map with the static API methods
	static {

		methods = new HashMap();

		try {
			// Every protected or public static method of this class becomes callable by name
			// through Execute, including helpers such as getDevicesInFolder, isSubSetConfigured
			// and publicationTokenizer. Private methods are never registered. Overloads share one
			// key, so only one of them survives.
			Method[] m = CSystemInfoDriver.class.getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				Method mm = m[i];
				int mod = mm.getModifiers();
				if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && Modifier.isStatic(mod))
					methods.put(mm.getName(), mm);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  returns the methods for SI
	 */
	protected Method getMethod(String name) {
		return (Method) methods.get(name);
	}

	/**
	 * executes the API method named in the request
	 */
	public String Execute(Properties props) {

		Method meth;

		XMLParser xml = XMLParserFactory.instance(XMLParserFactory.TYPE_INPUT);
		String strName = props.getProperty("TS_XML");

		HashMap[] hmpSkinUtils = null;
		try {
			hmpSkinUtils = xml.parse(strName);
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}

		String cmdName = (String) hmpSkinUtils[0].get("APIName");
		// An APIName that is missing or unregistered gives a null Method. invoke then throws, and
		// the catch below turns that into the 0x172 reply naming cmdName.
		meth = (Method) methods.get(cmdName);
		try {
			// The target is static, so the receiver is null. The whole HashMap[] is passed as one
			// argument. A method whose parameters don't accept a single Map[] throws here and ends
			// in the 0x172 reply.
			return (String) (meth.invoke(null, new Object[] { hmpSkinUtils }));
		}
		catch (Exception e) {
			e.printStackTrace();
			return (SubscriptionException.generateXML("0x172", new String[] { cmdName }));
		}
	}

	/**
	 * Checks the compatibility of the client with the site: nothing to check, always OK
	 */
	public static String checkCompatibility(Map[] inputParam) {
		// This always reports error id 0 with an empty description.
		return "<mi><er id='0' des=''/></mi>";
	}

	/**
	 * The system and user locale IDs are passed so the query can return comments in both locales.
	 */
	public static String getObjectInfo(Map[] inputParam) {

		String SystemLoc = "FBBF7C1E37EC11D4887C00C04F48F8FD"; // system locale

		StringBuffer XMLbuff = new StringBuffer();
		String sType = "";
		String objID = "";
		logger.write(Level.INFO, "0x174",
				new String[] { "getObjectInfo", CSystemInfoDriver.class.getName()});
		try {
			RowSet rs = null;

			IRetrieve getObj = RetrieveFactory.instance(0);

			SessionInfo currentSession = remapSession(inputParam[0]);

			inputParam[0].put("SYSTEM_LOCALE_ID", SystemLoc);
			inputParam[0].put("USER_LOCALE_ID", currentSession.localeID);

			rs = getObj.executeQuery("getObjectInfo", inputParam[0], currentSession.siteID);

			XMLbuff.append("<mi><in>");

			int len = 0;
			String attNames[];
			String colNames[];
			String prettyOut = "";

			// Attribute and column names are matched by index, and positions 0 and 3 both use
			// MR_OBJECT_ID.
			attNames = new String[5];
			colNames = new String[5];

			attNames[len] = "id";
			colNames[len++] = "MR_OBJECT_ID";

			attNames[len] = "des";
			colNames[len++] = "MR_COMMENT_VAL";

			attNames[len] = "tp";
			colNames[len++] = "MR_OBJECT_TYPE";

			attNames[len] = "id";
			colNames[len++] = "MR_OBJECT_ID";

			attNames[len] = "n";
			colNames[len++] = "MR_OBJECT_NAME";

			//	 sequence the results and filter englishless results
			ResultSet uniqueComments = DriverUtils.getUniqueComments(rs, currentSession.localeID, "MR_COMMENT_VAL");
			Map objectAttributes = DriverUtils.genericSequencer(uniqueComments, attNames, colNames, true);
			Iterator keyIter = objectAttributes.keySet().iterator();

			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				String value = (String) objectAttributes.get(key);

				// Each value is inserted as raw attribute text inside the element.
				prettyOut = "<oi " + value + " />";
				XMLbuff.append(prettyOut);
			}
			XMLbuff.append("</in></mi>");
			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
				new String[] { "getObjectInfo", Integer.toString(e.getErrorCode()), e.getMessage()});

			return (SubscriptionException.generateXML("0x006",
				new String[] { "getObjectInfo", Integer.toString(e.getErrorCode()), e.getMessage()}));
		}
	}

	/*
	 * all devices in a folder
	 */
	public static String getDevicesInFolders(Map[] inputParam) {

		final int DEVICE_TYPE = 15;
		final int FOLDER_TYPE = 2;
		StringBuffer XMLbuff = new StringBuffer();
		String objID = "";

		logger.write(Level.INFO, "0x174",
				new String[] { "getDevicesInFolders", CSiteInfoDriver.class.getName()});
		try {
			ResultSet rs = null;

			IRetrieve getObj = RetrieveFactory.instance(0);

			// include sub folders
			Boolean dsf = new Boolean((String) inputParam[0].get("DO_SUB_FOLDERS"));

			// TYPE is a bit mask: bit 1 asks for descriptions (comment type 0) and bit 2 for
			// headers (comment type 1). TYPE=3 asks for both and 0 for neither. A missing or
			// non-numeric value throws NumberFormatException and ends in the 0x007 reply.
			int type = Integer.parseInt((String) inputParam[0].get("TYPE"));
			boolean t1 = false;
			boolean t2 = false;
			t1 = (type & 1) == 1 ? true : false;
			t2 = (type & 2) == 2 ? true : false;

			SessionInfo currentSession = remapSession(inputParam[0]);

			inputParam[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
			inputParam[0].put("USER_LOCALE_ID", currentSession.localeID);

			rs = getObj.executeQuery("getDevicesInFolder", inputParam[0], currentSession.siteID);
			rs = DriverUtils.getUniqueComments(rs, currentSession.localeID, "MR_OBJECT_NAME");
			HashMap devNames = new HashMap();
			HashMap folderDevices = new HashMap();
			HashMap folderFolders = new HashMap();

			if (rs != null) { // we  hava a recordset
				while (rs.next()) {

					// Columns are read by position: 1 object ID, 2 name, 3 object type, 4 parent
					// ID. devNames holds folder names as well as device names.
					String ID = rs.getString(1);
					String nm = DriverUtils.getStringValue(rs.getString(2)).trim();
					int tp = rs.getInt(3);
					String prID = rs.getString(4);

					devNames.put(ID, nm); // put the GUID, Title pair in a map

					// Any type other than 15 is treated as a folder. Its ID is filed under its
					// parent as a child folder.
					if (tp == DEVICE_TYPE) { // a device

						if (folderDevices.containsKey(prID)) { // the folder already exists
							Vector temp = (Vector) folderDevices.get(prID);
							temp.add(ID); // add the deviceID to the folder
						}
						else {
							Vector temp = new Vector();
							temp.add(ID);
							folderDevices.put(prID, temp);
						} // folder created

					}
					else { // we have a folder

						if (folderFolders.containsKey(prID)) { // the folder already exists
							Vector temp = (Vector) folderFolders.get(prID);
							temp.add(ID); // add the child folderID to the folder
						}
						else {
							Vector temp = new Vector();
							temp.add(ID);
							folderFolders.put(prID, temp);
						} // folder created
					}
				}
			}
			rs.close();
			rs = null;

			// collect the devices of every requested folder
			HashMap devicesByFolder = new HashMap(inputParam.length);
			// Each input map names one folder through FOLDER_ID. A folder listed twice appears
			// once in the output, but its devices are added to allDevices twice.
			Vector allDevices = new Vector();
			String folder = "";
			for (int i = 0; i < inputParam.length; i++) {

				folder = (String) inputParam[i].get("FOLDER_ID");

				// find the devices in the folder
				Vector folderDeviceIds = getDevicesInFolder(folder, folderFolders, folderDevices, dsf.booleanValue());
				devicesByFolder.put(folder, folderDeviceIds);
				allDevices.addAll(folderDeviceIds);
			}

			// descriptions (type 0) and headers (type 1), in system and in user locale
			HashMap devDescs = new HashMap();
			HashMap devDescLocs = new HashMap();
			HashMap devHDescs = new HashMap();
			HashMap devHDescLocs = new HashMap();

			// The comment query runs only when TYPE requested descriptions or headers; otherwise
			// the four maps stay empty.
			if ((t1 || t2) == true) { // something goes on with the descriptions
				Vector vAttrName = new Vector(2);
				Vector vDevicesNames = new Vector();

				int loop = 0;

				// put the device IDs in a vector, that, later on, will end up as a CSV
				if (t1)
					vAttrName.add("0");
				if (t2)
					vAttrName.add("1");

				for (loop = 0; loop < allDevices.size(); loop++) {

					String repid = (String) allDevices.get(loop);

					vDevicesNames.add(repid); // and put this in the vector
				}

				HashMap hmpRequestAtts = new HashMap(3);
				hmpRequestAtts.put("TYPE", DriverUtils.getCSVQ(vAttrName)); // requested comment types
				hmpRequestAtts.put("DEVICE_ID", DriverUtils.getCSVQ(vDevicesNames));
				// The locale list is the system locale plus the user locale. The user locale goes
				// through quoteSQLValue, so any quote in it is doubled.
				hmpRequestAtts.put("LOCALE_ID",
					"'FBBF7C1E37EC11D4887C00C04F48F8FD'," + quoteSQLValue(currentSession.localeID));

				// retrieve the requested attributes
				rs = getObj.executeQuery("getDevicesInFolder_getComments", hmpRequestAtts,
					currentSession.siteID);

				// Column 4 is not read. Any locale other than the system locale is treated as the
				// user locale. Rows with the same ID, locale and type are concatenated in result
				// order.
				while (rs.next()) {

					String id = rs.getString(1);
					String localeId = rs.getString(2);
					int commentType = rs.getInt(3);
					String commentText = DriverUtils.trimMIME(DriverUtils.getStringValue(rs.getString(5)).trim());

					if (commentType == 0) { // it's the device description

						if (localeId.equals("FBBF7C1E37EC11D4887C00C04F48F8FD")) { // if it's the System Locale Description

							StringBuffer tempa = (StringBuffer) devDescs.get(id); // if a desc for a deviceID exists
							if (tempa == null) { // no description yet
								tempa = new StringBuffer(commentText); // create the StringBuffer
							}
							else {
								tempa.append(commentText);
							}

							// The buffer is put only when first created. Later rows append to the
							// buffer already in the map.
							if (!devDescs.containsKey(id)) {
								devDescs.put(id, tempa);
							} // if it does not exist, append it, otherwise modify
						}
						else { // it's the UserLocaleID Description
							StringBuffer tempb = (StringBuffer) devDescLocs.get(id); // if a desc for a deviceID exists

							if (tempb == null) { // no description yet
								tempb = new StringBuffer(commentText); // create the StringBuffer
							}
							else {
								tempb.append(commentText);
							}

							if (!devDescLocs.containsKey(id)) {
								devDescLocs.put(id, tempb);
							} // if it does not exist, append it, otherwise modify
						}
					} // deal with the device description
					else {

						if (localeId.equals("FBBF7C1E37EC11D4887C00C04F48F8FD")) { // if it's the System Locale Description

							StringBuffer tempa = (StringBuffer) devHDescs.get(id); // if a header for a DeviceID exists
							if (tempa == null) { // no header yet
								tempa = new StringBuffer(commentText); // create the StringBuffer
							}
							else {
								tempa.append(commentText);
							}

							if (!devHDescs.containsKey(id)) {
								devHDescs.put(id, tempa);
							} // if it does not exist, append it, otherwise modify
						}
						else { // it's the UserLocaleID Description
							StringBuffer tempb = (StringBuffer) devHDescLocs.get(id); // if a header for a DeviceID exists

							if (tempb == null) { // no header yet
								tempb = new StringBuffer(commentText); // create the StringBuffer
							}
							else {
								tempb.append(commentText);
							}

							if (!devHDescLocs.containsKey(id)) {
								devHDescLocs.put(id, tempb);
							} // if it does not exist, append it, otherwise modify
						}
					} // deal with the DeviceHeader
				}
			}

			XMLbuff.append("<mi><in>");
			Iterator folderIter = devicesByFolder.keySet().iterator();
			while (folderIter.hasNext()) { // prepare the final XML

				String folder1 = (String) folderIter.next();
				Vector devices = (Vector) devicesByFolder.get(folder1);

				XMLbuff.append(new StringBuilder()
						.append("<oi tp='").append(FOLDER_TYPE).append("' id='").append(folder1).append(
							"'>").append("<in>").toString());

				for (int k = 0; k < devices.size(); k++) {

					objID = (String) devices.get(k);

					// get title
					String tli = (String) devNames.get(objID);
					// get description, the user locale one is preferred
					StringBuffer descb = (StringBuffer) (devDescLocs.containsKey(objID)
							? devDescLocs.get(objID) : devDescs.get(objID));
					// get header, the user locale one is preferred
					StringBuffer hdescb = (StringBuffer) (devHDescLocs.containsKey(objID)
							? devHDescLocs.get(objID) : devHDescs.get(objID));

					String prettyOut = "";
					String des = "";
					String hdes = "";

					// Without bit 1 des stays "" and no attribute is written. With bit 1 but no
					// text, des='' is written.
					if (t1)
						des = "des='";
					if (t1) { // we have a description
						if (descb != null) {
							des = des.concat(
								XMLWriter.writeSafeValue(descb.toString())).concat(
								"' ");
						}
						else {
							des = des.concat("' ");
						}
					}
					if (t2)
						hdes = "hdes='";
					if (t2) { // we have a description
						if (hdescb != null) {
							hdes = hdes.concat(
								XMLWriter.writeSafeValue(hdescb.toString())).concat(
								"' ");
						}
						else {
							hdes = hdes.concat("' ");
						}
					}

					prettyOut = "";
					prettyOut += "<oi ";
					prettyOut += "tp='".concat(String.valueOf(DEVICE_TYPE)).concat("' ");
					prettyOut += "id='".concat(objID).concat("' ");
					prettyOut += "n='".concat(XMLWriter.writeSafeValue(tli)).concat("' ");
					prettyOut += des; // adds an empty string if no description was requested
					prettyOut += hdes; // adds an empty string if no header was requested
					prettyOut += "/>";

					XMLbuff.append(prettyOut);
				}
				XMLbuff.append("</in></oi>"); // end of the current folder item
			}
			XMLbuff.append("</in></mi>");

			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			e.printStackTrace();
			return (e.getMessage());
		}
		catch (SQLException e) {

			logger.write(Level.SEVERE, "0x006",
				new String[] { "getDevicesInFolders", Integer.toString(e.getErrorCode()), e.getMessage()});

			return (SubscriptionException.generateXML("0x006",
				new String[] { "getDevicesInFolders", Integer.toString(e.getErrorCode()), e.getMessage()}));
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.getMessage(),
				"getDevicesInFolders",
				CSiteInfoDriver.class.getName()});
			return (SubscriptionException.generateXML("0x007", new String[] {
				e.getMessage(),
				"getDevicesInFolders",
				CSiteInfoDriver.class.getName()}));
		}
	}

	/**
	 * Helper function to retrieve the devices in a folder
	 */
	public static Vector getDevicesInFolder(String folderID, HashMap h1, HashMap h2, boolean doSubFolders) {
		// returns the devices of a folder

		Vector childFolders; // will contain the child folders
		Vector childDevices; // will contain the devices of a child folder

		// h1 maps a folder to its child folders and h2 maps a folder to its devices. A folder in
		// neither map yields an empty vector.
		Vector allDevices = new Vector();
		Vector devices = (Vector) h2.get(folderID);
		if (devices != null) {
			allDevices.addAll(devices);
		}
		childFolders = (Vector) h1.get(folderID);

		if (doSubFolders && childFolders != null) // process all child folders
			{

			for (int i = 0; i < childFolders.size(); i++) {

				// get a particular child folder ID
				String cpid = (String) childFolders.get(i); // get its ID
				// The search is depth-first, so a folder's own devices come before those of its
				// sub folders. The folder hierarchy must be acyclic, or this recursion never ends.
				childDevices = getDevicesInFolder(cpid, h1, h2, doSubFolders);
				allDevices.addAll(childDevices);
			}
		}
		// returns the device IDs of this folder and, if requested, of its sub folders
		return allDevices;
	}

	/**
	 * This joins the strings with ", ", so {"a","b"} gives "a, b" and an empty array gives "".
	 */
	private static String prettify(String s[]) {

		StringBuffer out = new StringBuffer();

		if (s.length > 0)
			out.append(s[0]);
		for (int i = 1; i < s.length; i++)
			out.append(", " + s[i]);
		return out.toString();
	}

	/**
	 * Writes a value as a quoted SQL string literal
	 */
	private static String quoteSQLValue(String value) {
		// A quote is doubled, so O'Neil becomes 'O''Neil'. A null value becomes the literal
		// 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Retrieves a list of locales with descriptions and IDs
	 */
	public static String getAllLocales(Map[] inputParam) {

		StringBuffer XMLbuff = new StringBuffer();
		logger.write(Level.INFO, "0x174",
				new String[] { "getAllLocales", CSystemInfoDriver.class.getName()});
		try {
			IRetrieve getObj = null;
			ResultSet rs = null;

			getObj = RetrieveFactory.instance(0);

			// Remap the session info.
			SessionInfo currentSession = remapSession(inputParam[0]);
			logger.write(Level.INFO, "0x550",
				new String[] { "getAllLocales", CSystemInfoDriver.class.getName()});

			String siteID = currentSession.siteID;

			rs = getObj.executeQuery("getAllLocales", inputParam[0], siteID);

			HashMap names = new HashMap(1024);

			if (rs != null) {
				while (rs.next()) {
					names.put(rs.getString("MR_OBJECT_ID"), rs.getString("MR_OBJECT_NAME"));
				}
				// The rows are rewound so getObjectDefinitionMap reads the same result from the
				// start, which requires a scrollable ResultSet.
				rs.beforeFirst();
			}
			HashMap hmp = DBUtils.getObjectDefinitionMap(rs, "MR_OBJECT_ID", "MR_COMMENT_VAL");

			XMLbuff.append("<mi><in>");

			Iterator iterator = hmp.keySet().iterator();

			while (iterator.hasNext()) {

				String id = (String) iterator.next();

				// Null IDs are skipped. The ID is trimmed before the name lookup, and names is
				// keyed by the untrimmed ID.
				if (id != null) {
					id = id.trim();
					String n = (String) names.get(id);
					String des = (String) hmp.get(id);
					XMLbuff.append("<oi tp='").append(Integer.toString(1));
					XMLbuff.append("' id='").append(id);
					XMLbuff.append("' n='").append(n);
					XMLbuff.append("'").append(" des='").append(des).append("'/>");
				}
			}

			XMLbuff.append("</in></mi>");

			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x006",
				new String[] { "getAllLocales", Integer.toString(e.getErrorCode()), e.getMessage()});

			return (SubscriptionException.generateXML("0x006",
				new String[] { "getAllLocales", Integer.toString(e.getErrorCode()), e.getMessage()}));
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.getMessage(),
				"getAllLocales",
				CSystemInfoDriver.class.getName()});
			return (SubscriptionException.generateXML("0x007", new String[] {
				e.getMessage(),
				"getAllLocales",
				CSystemInfoDriver.class.getName()}));
		}
	}

	/**
	 * Retrieves device IDs for a list of devices
	 * The list of devices is assigned to publications and associated with a service
	 */
	public static String getDevicesForService(Map[] inputParam) {

		StringBuffer XMLbuff = new StringBuffer();
		String objName = "";
		String comm = "";
		logger.write(Level.INFO, "0x174",
				new String[] { "getDevicesForService", CSystemInfoDriver.class.getName()});
		try {
			IRetrieve getObj = null;
			ResultSet rs = null;

			getObj = RetrieveFactory.instance(0);

			// Remap the session info.
			SessionInfo currentSession = remapSession(inputParam[0]);

			String siteID = currentSession.siteID;

			rs = getObj.executeQuery("getDevicesForService", inputParam[0], siteID);

			HashMap devicesByPublication = null;
			XMLbuff.append("<mi>");

			// publication ID -> device XML
			devicesByPublication = publicationTokenizer(rs);
			// tp 19 marks the service, 16 a publication and 15 a device. HashMap iteration leaves
			// the publication order unspecified.
			Iterator it = devicesByPublication.keySet().iterator();

			XMLbuff.append("<oi tp='19' id='" + inputParam[0].get("SERVICE_ID") + "'>");
			XMLbuff.append("<mi>");
			while (it.hasNext()) {

				String pubid = (String) it.next();
				XMLbuff.append("<oi tp='16' id='" + pubid + "'>");
				String devs = (String) devicesByPublication.get(pubid);
				XMLbuff.append("<mi>" + devs + "</mi>");
				XMLbuff.append("</oi>");
			}
			XMLbuff.append("</mi></oi></mi>");

			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
	}

	/**
	 * Retrieves the devices associated with multiple services
	 * Returns a structure that has device ID's and names for the devices associated with a service
	 */
	@SuppressWarnings("unchecked")
	public static String getDevicesForServices(Map[] inputParam) {

		try {

			List deviceIDs;

			// stores the devices associated with publications
			Map devicePublications;

			// stores device names
			Map dNM;

			// additional attributes for the information
			Map desc2;
			Map desc;

			HashMap sufixD;
			Map pubLocale;

			Vector deviceNeededLocalizations = null;
			StringBuffer XMLBuffer = new StringBuffer();
			IRetrieve getObject = RetrieveFactory.instance(0);
			Map services; // stores services and associated publications
			Set pubx;
			SessionInfo currentSession = remapSession(inputParam[0]);

			ResultSet rs = getObject.executeQuery("getDevicesForServices", inputParam[0], currentSession.siteID);
			// Throw an exception if no rows were returned
			if (!rs.next()) {
				// The emptiness check has already moved to the first row, so the do/while below
				// processes that row before calling next.
				throw new SubscriptionException("0x193", new String[] {
					getStringValue(inputParam[0], "SERVICES"),
					"getDevicesForServices"});
			}

			services = new HashMap();
			devicePublications = new HashMap();
			dNM = new HashMap(); // name
			desc = new HashMap();
			desc2 = new HashMap();
			sufixD = new HashMap();
			pubLocale = new HashMap();

			deviceNeededLocalizations = new Vector();

			do { // checks at position 1
				String id1 = rs.getString("SERVICEID");
				String id2 = rs.getString("PUBLICATIONID");
				String id3 = rs.getString("DEVICEID");
				String id4 = rs.getString("LOCALEID");
				String name1 = rs.getString("NAME");

				// A publication seen on several rows keeps the LOCALEID of the last one.
				pubLocale.put(id2, id4);

				// collect the device IDs, their names are localized later
				deviceNeededLocalizations.add(id3);

				dNM.put(id3, XMLWriter.writeSafeValue(name1));

				// OBJECT_ID in the shared request map is overwritten on every row, and one
				// definition query runs per row.
				inputParam[0].put("OBJECT_ID", id3); // pass the deviceID as a parameter
				ResultSet rsm = getObject.executeQuery("getObjectDefinition", inputParam[0],
					currentSession.siteID);

				// deal with the information for a particular deviceID
				CAddressesDriver.getDeviceInfo(rsm, id3, desc, desc2, sufixD);

				if (!devicePublications.containsKey(id2)) {
					List deviceids = new ArrayList();
					deviceids.add(id3);
					devicePublications.put(id2, deviceids);
				}
				else { // publication already known

					List deviceids = (List) devicePublications.get(id2);
					deviceids.add(id3);
				}

				if (!services.containsKey(id1)) {
					Set publications = new HashSet();
					publications.add(id2);
					services.put(id1, publications);
				}
				else {
					Set publications = (Set) services.get(id1);
					publications.add(id2);
				}

			}
			while (rs.next());

			// retrieve the localized device names
			if (!"FBBF7C1E37EC11D4887C00C04F48F8FD".equals(currentSession.localeID)) {
				// Localized names are fetched only when the user locale differs from the system
				// locale. They replace the names read above.
				inputParam[0].put("OBJECTS", DriverUtils.getCSVQ(deviceNeededLocalizations));
				rs = getObject.executeQuery("getLocalizedObjectNames", inputParam[0],
					currentSession.siteID);

				String oid;
				String oname;

				while (rs.next()) {
					oid = rs.getString("OBJECT_ID");
					oname = rs.getString("OBJECT_NAME");
					dNM.remove(oid);
					dNM.put(oid, XMLWriter.writeSafeValue(oname));
				}
			}

			Iterator outIT = services.keySet().iterator();
			String key;

			XMLBuffer.append("<mi>");
			while (outIT.hasNext()) {

				key = (String) outIT.next();

				XMLBuffer.append("<oi tp='19' id='" + key + "'>");
				pubx = (Set) services.get(key);

				Iterator pubs = pubx.iterator();
				while (pubs.hasNext()) { // go through all the publications and get device names and ID's, desc locale, etc.
					String pub = (String) pubs.next();

					XMLBuffer.append("<mi><oi tp='16' id='" + pub + "' lid='"
							+ pubLocale.get(pub).toString() + "'>");

					deviceIDs = (List) devicePublications.get(pub); // the device ID's of the publication

					int size = 0;
					if (deviceIDs != null)
						size = deviceIDs.size();

					if (size > 0) { // more devices

						for (int i = 0; i < deviceIDs.size(); i++) {

							String device = (String) deviceIDs.get(i);

							// Each device gets its own <mi> wrapper. A device listed under a
							// publication more than once is written more than once.
							XMLBuffer.append("<mi><oi tp='15' id='" + device + "' n='"
									+ dNM.get(device) + "' " + desc2.get(device) + " " + desc.get(device));

							if (sufixD.containsKey(device)) {
								XMLBuffer.append(" " + sufixD.get(device) + ">");
							}
							else
								XMLBuffer.append(">");

							XMLBuffer.append("</oi></mi>");

						}
					}

					XMLBuffer.append("</oi></mi>");
				}
				XMLBuffer.append("</oi>");
			}

			XMLBuffer.append("</mi>");

			return XMLBuffer.toString();

		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}

		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
				new String[] { "getDevicesForServices",
						Integer.toString(e.getErrorCode()), SubscriptionException.getStackTrace(e)});

			return (SubscriptionException.generateXML("0x006",
				new String[] { "getDevicesForServices",
						Integer.toString(e.getErrorCode()), e.getMessage()}));
		}
		catch (Exception e) {
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.toString(),
				"getDevicesForServices",
				"CSystemInfoDriver"});

			return SubscriptionException.generateXML("0x007", new String[] {
				e.toString(),
				"getDevicesForServices",
				"CSystemInfoDriver"});
		}
	}

	/**
	 * Retrieves Information Source Definition information
	 */
	public static String getInformationSourceDefinition(Map[] inputParam) {

		StringBuffer XMLbuff = new StringBuffer();
		String objID = "";
		String comm = "";
		logger.write(Level.INFO, "0x174",
				new String[] { "getInformationSourceDefinition", CSystemInfoDriver.class.getName()});
		try {
			IRetrieve getObj = null;
			RowSet rs = null;

			getObj = RetrieveFactory.instance(0);

			// Remap the session info.
			SessionInfo currentSession = remapSession(inputParam[0]);

			rs = getObj.executeQuery("getInformationSourceDefinition", inputParam[0], currentSession.siteID);

			XMLbuff.append("<mi><in>");

			int len = 0;
			String attNames[];
			String colNames[];

			attNames = new String[5];
			colNames = new String[5];

			attNames[len] = "id";
			colNames[len++] = "MR_OBJECT_ID";

			attNames[len] = "comment";
			colNames[len++] = "MR_DEFINITION";

			Map objectAttributes = DriverUtils.genericSequencer(rs, attNames, colNames, false);
			Iterator keyIter = objectAttributes.keySet().iterator();

			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				String value = (String) objectAttributes.get(key);

				// tp 6 marks an information source definition, and the value becomes the element
				// content.
				XMLbuff.append("<oi tp='").append(6);
				XMLbuff.append("' id='").append(key).append("'>");
				XMLbuff.append(value);
				XMLbuff.append("</oi>");
			}

			XMLbuff.append("</in></mi>");
			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
				new String[] { "getInformationSourceID", Integer.toString(e.getErrorCode()), e.getMessage()});

			return (SubscriptionException.generateXML("0x006",
				new String[] { "getInformationSourceID", Integer.toString(e.getErrorCode()), e.getMessage()}));
		}
	}

	/**
	 * Retrieves Information Source module definition
	 */
	public static String getInformationSourceModuleDefinition(Map[] inputParam) {

		StringBuffer XMLbuff = new StringBuffer(256);
		String objID = "";
		String comm = "";
		logger.write(Level.INFO, "0x174", new String[] {
			"getInformationSourceModuleDefinition",
			CSystemInfoDriver.class.getName()});
		try {
			IRetrieve getObj = null;
			RowSet rs = null;

			getObj = RetrieveFactory.instance(0);

			// Remap the session info.
			SessionInfo currentSession = remapSession(inputParam[0]);

			rs = getObj.executeQuery("getInformationSourceModuleDefinition", inputParam[0], currentSession.siteID);

			XMLbuff.append("<mi><in>");

			int len = 0;
			String attNames[];
			String colNames[];

			attNames = new String[5];
			colNames = new String[5];

			attNames[len] = "id";
			colNames[len++] = "MR_OBJECT_ID";

			attNames[len] = "comment";
			colNames[len++] = "MR_DEFINITION";

			Map objectAttributes = DriverUtils.genericSequencer(rs, attNames, colNames, false);
			Iterator keyIter = objectAttributes.keySet().iterator();

			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				String value = (String) objectAttributes.get(key);

				XMLbuff.append("<oi tp='").append(7);
				XMLbuff.append("' id='").append(key).append("'>");
				XMLbuff.append(value);
				XMLbuff.append("</oi>");
			}

			XMLbuff.append("</in></mi>");
			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
				new String[] {
						"getInformationSourceModuleID",
						Integer.toString(e.getErrorCode()),
						e.getMessage()});

			return (SubscriptionException.generateXML("0x006", new String[] {
				"getInformationSourceModuleID",
				Integer.toString(e.getErrorCode()),
				e.getMessage()}));
		}
	}

	/**
	 * Retrieves Named schedules for a Service
	 * Checks the service for all associated schedules and schedule lists
	 * returns the schedule list name and the content of the schedule list with the id and name
	 */
	public static String getNamedSchedulesForService(Map[] inputParam) {
		StringBuffer XMLOut = new StringBuffer(256);
		String serviceID;
		String SSN = "";
		String scheduleName = "";
		Vector SSIDList = null;
		HashMap scheduleListAssoc = null;
		HashMap fm = null;
		HashMap[] SScalc = new HashMap[1];
		Object[] fm2 = null;
		boolean addNoScheduleName = true;

		// A GetScheduleName of "noScheduleName" drops the n attribute from the schedule elements.
		// Any other value keeps it.
		if (inputParam[0].containsKey("GetScheduleName")) {
			scheduleName = inputParam[0].get("GetScheduleName").toString();
		}

		// schedule names are left out when 'noScheduleName' is requested
		if (scheduleName.compareTo("noScheduleName") == 0) {
			addNoScheduleName = false;
		}

		logger.write(Level.INFO, "0x174",
				new String[] { "getNamedSchedulesForService", CSystemInfoDriver.class.getName()});
		try {
			SessionInfo currentSession = remapSession(inputParam[0]);
			IRetrieve getObjects = RetrieveFactory.instance(0);

			// the ServiceID must be used to retrieve the ID's of the schedules
			serviceID = (String) inputParam[0].get("SERVICE_ID");

			// new Boolean(String) is true only for "true", ignoring case, so a missing FLAG_VALID
			// means false.
			boolean FLAG_VALID = new Boolean((String) inputParam[0].get("FLAG_VALID")).booleanValue();
			ResultSet rs = getObjects.executeQuery("getNamedSchedulesForService_getSchedulesForService",
				inputParam[0], currentSession.siteID);
			if (FLAG_VALID) {
				ResultSet validSets = getObjects.executeQuery("getValidSubscriptionSets", inputParam[0],
					currentSession.siteID);
				// Only the keys are used, as the set of valid subscription set IDs handed to
				// ServicesParser.
				scheduleListAssoc = new HashMap(); // stores the valid subscription sets

				while (validSets.next()) {

					scheduleListAssoc.put(validSets.getString("MR_DEPN_OBJID"), null);
				}
			}

			//preprocess the data and get the schedules

			fm = null;
			try {

				fm = utils.sequencer(rs, rs.findColumn("MR_OBJECT_ID"),
					rs.findColumn("MR_DEFINITION_SEQ"), rs.findColumn("MR_DEFINITION"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Iterator fmi = fm.keySet().iterator(); // process until no more indexes exist

			StringBuffer SSIDListX;
			SSIDListX = new StringBuffer(512);
			while (fmi.hasNext()) { // convert the sequenced data: schedule list and the assigned schedules

				String index = (String) fmi.next();
				String pp = (String) fm.get(index);

				HashMap[] SS;
				if (FLAG_VALID) {
					SS = new ServicesParser().parse(pp, scheduleListAssoc);
				}
				else {
					SS = XMLParserFactory.instance(XMLParserFactory.TYPE_SERVICE).parse(pp);
				}
				int SCount = 0;
				if (SS.length > 0) {
					// This replaces the value of a key that already exists, which is not a
					// structural change, so the keySet iterator stays valid. Adding or removing
					// keys inside this loop would throw ConcurrentModificationException. A
					// definition that parses to no subscription sets returns early below. So once
					// the loop completes, every value in fm is a HashMap, as the output loop
					// expects.
					fm.put(index, SS[0]); // schedule name and ID
					SCount += SS[0].size();
				}

				// check the content of SFM
				if (fm.size() < 1 || SCount == 0) { // no schedules retrieved
					// log the error
					logger.write(Level.WARNING, "0x1F0", null);

					// A single schedule list with no schedules ends the whole request. Only an
					// empty service element is returned, even if other lists had schedules.
					XMLOut.append("<mi><oi tp='19' id='").append(inputParam[0].get("SERVICE_ID"));
					XMLOut.append("'/>").append("</mi>");
					return XMLOut.toString();
				}

				//Get the list of all subscription set ids.
				Iterator iter = SS[0].keySet().iterator();
				for (; iter.hasNext();) {
					String sub_set_id = (String) iter.next();
					// Unconfigured sets add only an empty literal, so no names are fetched for
					// their schedules. Their schedule IDs are still written in the output from fm.
					boolean configured = isSubSetConfigured(sub_set_id, serviceID, currentSession.siteID);

					if (configured) {

						Vector ssn = (Vector) SS[0].get(sub_set_id);

						for (int i = 0; i < ssn.size(); i++) {
							SSN = (String) ssn.get(i);
							SSIDListX.append(quoteSQLValue(SSN)).append(","); // prepare the schedules for a CSV list
						}
					}
					else {
						SSIDListX.append("'',"); // prepare the schedules for a CSV list
					}
				}
			} // exit SS while loop

			// This drops the trailing comma of the IN list, so 'S1','S2', becomes 'S1','S2'. An
			// empty buffer stays empty.
			if (SSIDListX.length() > 0
					&& SSIDListX.charAt(SSIDListX.length() - 1) == ',') {
				SSIDListX.deleteCharAt(SSIDListX.length() - 1);
			}
			String SSIDList2 = SSIDListX.toString();
			rs = null;

			// retrieve the names for each schedule
			Map smp = new HashMap();

			smp.put("SCHEDULE_ID", SSIDList2); // create the IN clause
			smp.put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
			smp.put("USER_LOCALE_ID", currentSession.localeID);

			//get localized schedule names
			rs = getObjects.executeQuery("getScheduleNames", smp, currentSession.siteID);

			String[] attrs = { "SCHEDULE_ID", "SCHEDULE_NAME"};
			rs = DriverUtils.getUniqueComments(rs, currentSession.localeID, "SCHEDULE_ID", "SCHEDULE_NAME");

			// populate the map
			HashMap sNames = new HashMap(16);
			while (rs.next()) {

				sNames.put(rs.getString("SCHEDULE_ID"),
					DriverUtils.getStringValue(rs.getString("SCHEDULE_NAME")));
			}
			rs.close();
			rs = null;

			XMLOut.append("<mi>"); // BEGIN RESPONSE

			String scheduleListID;
			String scheduleName2;

			HashMap tmpHMP;
			Iterator iten = fm.keySet().iterator();
			while (iten.hasNext()) { // extract all objects

				// first get the name and the objectID
				scheduleListID = (String) iten.next();
				tmpHMP = (HashMap) fm.get(scheduleListID);

				Iterator stm = ((Map) tmpHMP).keySet().iterator();

				XMLOut.append("<oi tp='19' id='").append(scheduleListID).append("'>");

				// make sure the schedules are sorted
				SortedMap IDH = new TreeMap(); // used to sort the schedules in the xml input

				while (stm.hasNext()) {
					String xmlMap = null;
					String SSID = (String) stm.next();

					Vector ss1 = (Vector) tmpHMP.get(SSID); // the schedule IDs of the subscription set
					StringBuffer scheduleXml = new StringBuffer();
					// The TreeSet orders schedule elements as whole strings and drops exact
					// duplicates. With names, the order follows the n value; without names, it
					// follows the id.
					SortedSet sortedSchedules = new TreeSet();
					for (int k = 0; k < ss1.size(); k++) {

						String ss12 = (String) ss1.get(k);

						if (addNoScheduleName == true) { // write the scheduleName
							scheduleName2 = "<oi tp='18' n='".concat(
								XMLWriter.writeSafeValue(DriverUtils.getStringValue(sNames, ss12))).concat(
								"' id='").concat(ss12).concat("'/>");
							sortedSchedules.add(scheduleName2);
						}
						else { // don't write the scheduleName
							String scheduleName3 = "<oi tp='18' id='".concat(ss12).concat("'/>");
							sortedSchedules.add(scheduleName3);
						}
					}

					// collect the sorted schedule entries
					Iterator scheduleIter = sortedSchedules.iterator();
					while (scheduleIter.hasNext()) { // get all the schedules

						String po = (String) scheduleIter.next();
						scheduleXml.append(po);
					}
					xmlMap = scheduleXml.toString();

					// Subscription sets are ordered by their sorted schedule XML. Two sets with
					// identical XML share one key, and the set put last wins.
					IDH.put(xmlMap, SSID); // keyed by the sorted schedule XML
				}

				Iterator IDKS = IDH.keySet().iterator();
				while (IDKS.hasNext()) {
					String xx = (String) IDKS.next();
					String subSetID = IDH.get(xx).toString();
					XMLOut.append("<mi>");
					XMLOut.append("<oi tp='17' id='" + subSetID + "'>");
					XMLOut.append("<mi>");
					XMLOut.append(xx);
					XMLOut.append("</mi>");
					XMLOut.append("</oi>");
					XMLOut.append("</mi>");
				}
				XMLOut.append("</oi>");
			} // done writing schedules

			XMLOut.append("</mi>"); // END RESPONSE

		} // exit method
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
				new String[] {
						"getNamedSchedulesForService",
						Integer.toString(e.getErrorCode()),
						e.getMessage()});

			return (SubscriptionException.generateXML("0x006", new String[] {
				"getNamedSchedulesForService",
				Integer.toString(e.getErrorCode()),
				e.getMessage()}));
		}

		return XMLOut.toString();
	}

	public static boolean isSubSetConfigured(String sub_set_id, String Serv_Id, String Site_Id)
			throws SubscriptionException, SQLException {
		boolean ret_value = false;

		HashMap config = new HashMap();
		config.put("SUB_SET_ID", sub_set_id);
		IRetrieve getObjs = RetrieveFactory.instance(0);
		ResultSet sub_Set = getObjs.executeQuery("getSubscriptionSetDefn", config, Site_Id);

		Map result = DBUtils.getObjectDefinitionMap(sub_Set);
		String xml = (String) result.get(sub_set_id);
		SubsetParser subset = new SubsetParser();
		Map res = subset.parse(xml);
		String type = (String) res.get("subset_Type");

		// Any type other than "dynamic" always counts as configured. A dynamic set counts only
		// when at least one mapped ID row exists.
		if (type.equals("dynamic")) {
			int size = 0;
			config.put("SITE_ID", Site_Id);
			config.put("SERVICE_ID", Serv_Id);
			config.put("DEF_SUB_SET_ID", "DEFAULT_DYNAMIC_SUBSCRIPTION_SET");

			// This query runs against the "admin" site, not Site_Id.
			ResultSet MappingSet = getObjs.executeQuery("getSubsetMetadataMappedIDs", config, "admin");
			while (MappingSet.next()) { // count the mapped IDs
				size++;
			}
			if (size > 0) {
				ret_value = true;
			}
		}
		else {
			ret_value = true;
		}

		return ret_value;
	}

	/**
	 * Retrieves the objects in a folder
	 */
	public static String getFolderContents(Map[] inputParam) {
		logger.write(Level.INFO, "0x174",
				new String[] { "getFolderContents", CSystemInfoDriver.class.getName()});
		String IDString = (String) inputParam[0].get("FOLDER_ID");

		IRetrieve getObjects;
		StringBuffer XMLOut = new StringBuffer();
		String parentID = "";
		Vector foldersV = new Vector();
		XMLOut.append("<mi>");

		try {
			SessionInfo currentSession = remapSession(inputParam[0]);

			String locale = currentSession.localeID;
			getObjects = RetrieveFactory.instance(0);

			ResultSet rs = getObjects.executeQuery("getFolderContents_heirarchy", inputParam[0],
				currentSession.siteID);

			HashMap foldersA = new HashMap();

			// create the all_folders hashmap table ID=FROM (parentID)
			while (rs.next()) {
				// Each child maps to its parent. A child listed twice keeps the last parent read.
				foldersA.put(rs.getString("CHILD"), rs.getString("PARENT"));
			}

			//  get the parentID of the current folder
			parentID = (String) foldersA.get(IDString);

			// This is reached when the folder is not a CHILD in the hierarchy rows. The reply then
			// has an empty path and empty contents.
			if (parentID == null) { // empty result set
				return "<mi><as/><fct/></mi>";

			}
			else {

				// foldersV contains the folder path for the folderID,  initialize with the parents
				// up the hierarchy for a request folderID. Stop until there is only the root folder left
				parentID = parentID.trim();
				StringBuffer folderIdList = new StringBuffer();
				foldersV.add(0, IDString);
				folderIdList.append(quoteSQLValue(IDString));
				// This walks up the child-to-parent map until it reaches the parent "0", so every
				// chain must end in "0". foldersV is built root-first by inserting at 0, while
				// folderIdList is child-first. For F3 under F2 under F1 under "0", foldersV is
				// [F1, F2, F3] and the list is 'F3','F2','F1'.
				while (!parentID.trim().equals("0")) {

					folderIdList.append(",").append(quoteSQLValue(parentID)); // the ID's of the parents in SQL format
					foldersV.add(0, parentID);
					parentID = DriverUtils.getStringValue(foldersA, parentID);
					parentID = parentID.trim();
				}

				inputParam[0].put("FOLDER_ID_LIST", folderIdList); // send the folders path down
				rs = null;

				inputParam[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
				inputParam[0].put("USER_LOCALE_ID", currentSession.localeID);

				// this function uses a recordset (and not a vNodeList)
				RowSet fnCX = getObjects.executeQuery("getFolderContents_getFolderDetails", inputParam[0],
					currentSession.siteID);

				if (fnCX == null) { // something is wrong with the retrieval
					System.out.println("the function returned a null recordset");

					return "<mi/>";
				}

				Map collV = null;
				String XMLattributes = "";

				String[] attNames = new String[6];
				String[] colNames = new String[6];

				// prepare the xml params
				attNames[0] = "id";
				colNames[0] = "MR_OBJECT_ID";

				attNames[1] = "des";
				colNames[1] = "MR_COMMENT_VAL";

				attNames[2] = "id";
				colNames[2] = "MR_OBJECT_ID";

				attNames[3] = "n";
				colNames[3] = "MR_OBJECT_NAME";

				attNames[4] = "ct";
				colNames[4] = "MR_CREATED_TIME"; // created time

				attNames[5] = "mdt";
				colNames[5] = "MR_MOD_TIME"; // modified time

				// sequence the results and remove non-current language values
				ResultSet uniqueComments = DriverUtils.getUniqueComments(fnCX, currentSession.localeID, "MR_COMMENT_VAL");

				collV = DriverUtils.genericSequencer(uniqueComments, attNames, colNames, true);

				// write the folder path with the attributes of each folder
				String str = "";

				XMLOut.append("<as>");

				// Each path folder opens an <a> that is closed only after the loop. The path is
				// therefore nested: <as><a><fd F1 /><a><fd F2 />...</a></a></as>.
				for (int i = 0; i < foldersV.size(); i++) {

					str = (String) foldersV.get(i);

					XMLattributes = getStringValue(collV, str);
					XMLOut.append("<a>");
					XMLOut.append("<fd ").append(XMLattributes);
					XMLOut.append(" />");
				}

				for (int i = 0; i < foldersV.size(); i++) {
					//write the closing tags for the folder sets
					XMLOut.append("</a>");
				}
				XMLOut.append("</as>");

				// child folders first, then the services in the folder
				StringBuffer detailBuff = new StringBuffer();
				int count = 0;

				// Each detail call overwrites fcnCount, so the count must be read before the next
				// call. For example, 3 child folders and 2 services give fcn='5'.
				detailBuff.append(getFolderContents_detail(inputParam, true));
				count = (new Integer((String) inputParam[0].get("fcnCount"))).intValue();

				detailBuff.append(getFolderContents_detail(inputParam, false));
				count = count + (new Integer((String) inputParam[0].get("fcnCount"))).intValue();

				XMLOut.append("<fct fcn='").append(new Integer(count).toString()).append("'>");

				if (count == 0) {
					logger.write(Level.INFO, "0x1F1", null);
				}
				XMLOut.append(detailBuff.toString());

				XMLOut.append("</fct>");
				XMLOut.append("</mi>");

				return XMLOut.toString();

			} // exit else
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006", new String[] {
				"getFolderContents",
				Integer.toString(e.getErrorCode()),
				e.getMessage()});
			return (SubscriptionException.generateXML("0x006", new String[] {
				"getFolderContents",
				Integer.toString(e.getErrorCode()),
				e.getMessage()}));
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.getMessage(),
				"getFolderContents",
				CSystemInfoDriver.class.getName()});
			return (SubscriptionException.generateXML("0x007", new String[] {
				e.getMessage(),
				"getFolderContents",
				CSystemInfoDriver.class.getName()}));
		}
	}

	/**
	 * Retrieves an object detail in getFolderContents
	 */
	public static String getFolderContents_detail(Map[] inputParam, boolean FLAG_FOLDER)
			throws SubscriptionException {

		StringBuffer  XMLOut = new StringBuffer("");
		String IDString = (String) inputParam[0].get("FOLDER_ID");
		String locale = "";
		IRetrieve getObjects;
		int count = 0; // # of fct cns
		int fold = 0;
		try {
			SessionInfo currentSession = remapSession(inputParam[0]);

			locale = currentSession.localeID;

			getObjects = RetrieveFactory.instance(0);

			RowSet rs = null;
			inputParam[0].put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
			inputParam[0].put("USER_LOCALE_ID", currentSession.localeID);
			// fcnCount is reset to "0" on every call. getFolderContents reads it right after each
			// call, and an empty result set leaves it at "0".
			inputParam[0].put("fcnCount", new Integer(count).toString());

			if (FLAG_FOLDER == true) {
				rs = getObjects.executeQuery("getFolderContents_getChildFoldersWithTime", inputParam[0],
					currentSession.siteID);
			}
			else { // no FLAG_FOLDER
				rs = getObjects.executeQuery("getFolderContents_getServicesInFolderWithTime", inputParam[0],
					currentSession.siteID);
			}

			int len = 0;
			String attNames[];
			String colNames[];

			// Folders carry six attributes. Services add act and tp, which gives eight.
			if (FLAG_FOLDER == true)
				len = 6;
			else
				len = 8;
			attNames = new String[len];
			colNames = new String[len];

			attNames[0] = "id";
			colNames[0] = "MR_OBJECT_ID";

			attNames[1] = "des";
			colNames[1] = "MR_COMMENT_VAL";

			attNames[2] = "id";
			colNames[2] = "MR_OBJECT_ID";

			attNames[3] = "n";
			colNames[3] = "MR_OBJECT_NAME";

			attNames[4] = "ct";
			colNames[4] = "MR_CREATED_TIME"; // created time

			attNames[5] = "mdt";
			colNames[5] = "MR_MOD_TIME"; // modified time

			if (FLAG_FOLDER != true) {
				attNames[6] = "act";
				colNames[6] = "MR_STATUS";

				attNames[7] = "tp";
				colNames[7] = "MR_OBJECT_TYPE";

			}

			count = 0;

			// Sequence all the comments for a particular object.
			ResultSet rs2 = DriverUtils.getUniqueComments(rs, currentSession.localeID, "MR_COMMENT_VAL");
			// The ResultSet is rewound because the sequencer starts with next(), so it must be
			// scrollable.
			rs2.beforeFirst();

			XMLOut = sequencer(inputParam, rs2, attNames, colNames, FLAG_FOLDER);

			rs = null;

		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006", new String[] {
				"getFolderContents_detail",
				Integer.toString(e.getErrorCode()),
				e.getMessage()});

			// Only SQL errors are rethrown, as 0x006. Any other exception returns 0x007 XML as if
			// it were detail content.
			throw new SubscriptionException("0x006");
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.getMessage(),
				"getFolderContents_detail",
				CSystemInfoDriver.class.getName()});
			return (SubscriptionException.generateXML("0x007", new String[] {
				e.getMessage(),
				"getFolderContents_detail",
				CSystemInfoDriver.class.getName()}));
		}

		return XMLOut.toString();
	}

	/**
	 * Helper method to the getDevicesForService() function
	 * returns a map of publication ID to the XML of its devices
	 */
	public static HashMap publicationTokenizer(ResultSet rs) throws SubscriptionException {

		HashMap out = new HashMap();
		StringBuffer tmp = new StringBuffer(1024);

		String tmp1 = new String("");
		String pubID;
		String devID;
		String nextID = "";
		String nextName2 = "";

		try {
			// get the first publicationID in the set
			if (rs.next()) {
				nextID = rs.getString("PUBLICATIONID");
			}
			rs.beforeFirst();

			while (rs.next()) { // at this point on, cursor is set to have data

				pubID = rs.getString("PUBLICATIONID");
				devID = rs.getString("DEVICEID");
				// Rows must arrive grouped by PUBLICATIONID. A publication that reappears after
				// another one overwrites its earlier group. Rows P1/D1, P1/D2, P2/D3 give P1 two
				// device elements and P2 one.
				if (!(pubID.equals(nextID))) { // a new publication starts, store the previous one
					out.put(nextID, tmp.toString());
					tmp = new StringBuffer(1024);
					nextID = pubID;
				}
				tmp.append("<oi tp='15' id='" + devID + "' />");
			}
			out.put(nextID, tmp.toString());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006", new String[] {
				"publicationTokenizer",
				Integer.toString(e.getErrorCode()),
				e.getMessage()});

			throw new SubscriptionException("0x006");
		}
		return out;
	}

	/**
	 * Sequencers the information in a ResultSet based on attributes that
	 * are passed in
	 */
	private static StringBuffer sequencer(Map[] input, ResultSet objs, String[] SAttNames,
			String[] SColNames, boolean tp)
			throws java.sql.SQLException {

		// The boolean tp, when true, writes each element with tp='2'. The returned buffer is empty
		// when there are no rows.
		StringBuffer OBuff = new StringBuffer(1024); // output
		StringBuffer comBuff = new StringBuffer(1024); // comments of the current object
		StringBuffer attBuff = new StringBuffer(); // attributes of the current object
		String prevID = "";
		String newID = "";
		String newAtt = "";
		String comVal = "";
		String objAtts = "";
		int count = 0;

		if (objs.next()) { // initialize prevID

			// prepare the attributes of the first object
			prevID = objs.getString(SColNames[0]);

			// Index 0 must be the object ID column and index 1 the comment column. Every index
			// from 2 on is written as an attribute, taken from the first row of each object.
			for (int i = 2; i < SAttNames.length; i++) {
				// disregard the MR_COMMENT_VAL and MR_OBJECT_ID

				if (SAttNames[i].equals("ct") == true || SAttNames[i].equals("mdt") == true) {
					// A clone is formatted because DateFormat is not thread-safe and dateFormat is
					// shared by all callers. The column value must be a type DateFormat.format
					// accepts.
					newAtt = SAttNames[i] + "='"
							+ ((DateFormat) dateFormat.clone()).format(objs.getObject(SColNames[i])) + "' ";
				}
				else {
					newAtt = SAttNames[i] + "='"
							+ XMLWriter.writeSafeValue(getStringValue(objs.getString(SColNames[i])))
							+ "' ";
				}

				attBuff.append(newAtt);
			}
			// The first row is read twice: once here to seed prevID and the attributes, and again
			// by the loop. On that second read newID equals prevID, so nothing is written yet. The
			// ResultSet must be scrollable.
			objs.beforeFirst();

			while (objs.next()) { // process the objects

				newID = objs.getString(SColNames[0]);
				comVal = DriverUtils.trimMIME(
					XMLWriter.writeSafeValue(getStringValue(objs.getString(SColNames[1]))));

				// Rows must arrive grouped by object ID; an ID that reappears later is written as
				// a second element. Comments of the rows of one object are concatenated in row
				// order. For example, rows (A,"x"), (A,"y"), (B,"z") give A des='xy', B des='z'
				// and count 2.
				if (!newID.equals(prevID)) { // a new object starts, write the previous one
					objAtts = new String(attBuff + " "
							+ SAttNames[1] + "='" + comBuff.toString() + "' ");

					count++;
					if (tp == true) {
						OBuff.append("<oi tp ='2' ").append(objAtts).append(" />");
					}
					else {
						OBuff.append("<oi ").append(objAtts).append(" />");
					}

					comBuff = new StringBuffer(1024);

					prevID = newID;
					attBuff = new StringBuffer();

					for (int ij = 2; ij < SAttNames.length; ij++) {
						// disregard the MR_COMMENT_VAL and MR_OBJECT_ID

						if (SAttNames[ij].equals("ct") == true || SAttNames[ij].equals("mdt") == true) {
							newAtt = SAttNames[ij] + "='"
									+ ((DateFormat) dateFormat.clone()).format(objs.getObject(SColNames[ij])) + "' ";
						}
						else {
							newAtt = SAttNames[ij] + "='"
									+ XMLWriter.writeSafeValue(
										getStringValue(objs.getString(SColNames[ij])))
									+ "' ";
						}

						attBuff.append(newAtt);
					}
				}
				// append the comments to the same object
				comBuff.append(comVal);
			} // end while
			// The last object is written after the loop, since no following row starts a new one.
			objAtts = new String(
				attBuff + " " + SAttNames[1] + "='" + comBuff.toString() + "' ");

			count++;
			if (tp) {
				OBuff.append("<oi tp ='2' ").append(objAtts).append(" />");

			}
			else {
				OBuff.append("<oi ").append(objAtts).append(" />");
			}

			// fcnCount is only set when at least one row exists. The caller relies on the "0"
			// written beforehand for an empty result.
			input[0].put("fcnCount", new Integer(count).toString());
		}
		else {
			return (new StringBuffer(""));
		} // empty result set

		return OBuff; //fct
	}

	/**
	 * Retrieves the version of the object repository
	 */
	public static String getORVersion(Map[] inputParam) {

		StringBuffer XMLbuff = new StringBuffer();

		logger.write(Level.INFO, "0x174",
				new String[] { "getORVersion", CSystemInfoDriver.class.getName()});
		XMLbuff.append("<mi>");
		try {
			IRetrieve getObj = null;
			ResultSet rs1 = null;

			getObj = RetrieveFactory.instance(0);

			// Remap the session info.
			SessionInfo currentSession = remapSession(inputParam[0]);

			rs1 = getObj.executeQuery("getORVersion1", inputParam[0], currentSession.siteID);

			// first() needs a scrollable ResultSet. With no row the 0x1F4 reply is returned and no
			// version is written.
			if (rs1 != null && rs1.first()) {
				XMLbuff.append("<or ver=\"").append(rs1.getString("MR_PROP_VAL")).append("\"/>");
			}
			else {
				logger.write(Level.SEVERE, "0x1F4");
				return (SubscriptionException.generateXML("0x1F4"));
			}

			XMLbuff.append("</mi>");

			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006",
				new String[] { "getORVersion", Integer.toString(e.getErrorCode()), e.getMessage()});

			return (SubscriptionException.generateXML("0x006",
				new String[] { "getORVersion", Integer.toString(e.getErrorCode()), e.getMessage()}));
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.getMessage(),
				"getORVersion",
				CSystemInfoDriver.class.getName()});
			return (SubscriptionException.generateXML("0x007", new String[] {
				e.getMessage(),
				"getORVersion",
				CSystemInfoDriver.class.getName()}));
		}
	}

	/**
	 * Retrieves the localized names of objects
	 */
	public static String getLocalizedNamesForObjects(Map[] inputParam) {

		StringBuffer XMLbuff = new StringBuffer();
		logger.write(Level.INFO, "0x174",
				new String[] { "getLocalizedNamesForObjects", CSystemInfoDriver.class.getName()});
		try {
			IRetrieve getObj = null;
			ResultSet rs = null;

			getObj = RetrieveFactory.instance(0);

			// Remap the session info.
			SessionInfo currentSession = remapSession(inputParam[0]);
			logger.write(Level.INFO, "0x550",
				new String[] { "getLocalizedNamesForObjects", CSystemInfoDriver.class.getName()});

			rs = getObj.executeQuery("getLocalizedNamesForObjects", inputParam[0], currentSession.siteID);

			String oid, lid, oname;
			Map hmp = new HashMap();
			while (rs.next()) { // we must sequence the results

				oid = rs.getString("OBJECTID");
				lid = rs.getString("LOCALEID");
				oname = rs.getString("NAME");

				// Results are grouped by object and then by locale. A repeated object and locale
				// pair keeps the last name read.
				if (hmp.containsKey(oid)) { // add locale & name to it
					Map hmp1 = (Map) hmp.get(oid);
					hmp1.put(lid, oname);
				}
				else {
					Map hmp1 = new HashMap();
					hmp1.put(lid, oname);
					hmp.put(oid, hmp1);
				}
			}

			XMLbuff.append("<mi>");

			String key, key1;
			String value = "";
			Map hmp1;
			Iterator it = hmp.keySet().iterator();
			while (it.hasNext()) { // create the XML

				key = (String) it.next();
				hmp1 = (Map) hmp.get(key);

				XMLbuff.append("<oi id='" + key + "'>");
				XMLbuff.append("<mi>");

				Iterator it1 = hmp1.keySet().iterator();

				while (it1.hasNext()) {

					key1 = (String) it1.next();
					value = (String) hmp1.get(key1);

					// write the name and the localeID
					XMLbuff.append("<oi lid='" + key1 + "' n='" + XMLWriter.writeSafeValue(value) + "'/>");
				}
				XMLbuff.append("</mi>");
				XMLbuff.append("</oi>");
			}

			XMLbuff.append("</mi>");

			return XMLbuff.toString();
		}
		catch (SubscriptionException e) {
			return (e.getMessage());
		}
		catch (SQLException e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x006",
				new String[] {
						"getLocalizedNamesForObjects",
						Integer.toString(e.getErrorCode()),
						e.getMessage()});

			return (SubscriptionException.generateXML("0x006", new String[] {
				"getLocalizedNamesForObjects",
				Integer.toString(e.getErrorCode()),
				e.getMessage()}));
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.write(Level.SEVERE, "0x007", new String[] {
				e.getMessage(),
				"getLocalizedNamesForObjects",
				CSystemInfoDriver.class.getName()});
			return (SubscriptionException.generateXML("0x007", new String[] {
				e.getMessage(),
				"getLocalizedNamesForObjects",
				CSystemInfoDriver.class.getName()}));
		}
	}
}
