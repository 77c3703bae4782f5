/*
 * Serves the address requests of a subscription system and answers each with an XML string of mi,
 * in and oi elements. Every public or protected static method that takes one Map array is
 * registered by name when the class loads, and getMethod hands it out for reflective dispatch.
 * Each request method gets a SessionInfo from params[0], runs named queries through an IRetrieve
 * from RetrieveFactory, and writes derived keys such as OBJECTS, DEVICE_ID, PIN and
 * DELIVERY_WINDOW back into params[0], so the caller's map is changed. The service tree method
 * parses each device's stored definition through getDeviceInfo and the nested parser classes to
 * build per-device attribute strings. SubscriptionException and SQLException failures are caught
 * and returned as strings rather than thrown.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.db.SubBatch;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.XMLWriter;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request methods are reached through the getMethod override below, which reads the static methods
 * map that is filled when the class loads.
 */
public class CAddressesDriver extends CDriver {

	/**
	 * The DriverUtils instance to use to perform various actions
	 * 
	 */
	private static DriverUtils utils = new DriverUtils();

	/**
	 * bcid value for which getDeviceInfo reads the decoded property string as semicolon-separated
	 * name=value pairs and derives a file subtype from its Location.
	 */
	private static final String FILE_ITM_ID = "892AF97969B94385AC476763F32140BF";

	/**
	 * bcid value for which getDeviceInfo reads the decoded property string as XML attribute text
	 * and derives the subtype from AddressOverwrite.
	 */
	private static final String PRINT_ITM_ID = "BDD57F9A9C874542BA3074FA8DDB5446";

	/**
	 * Keeps track of all the protected static methods of this class with the
	 * key set to be the string name used internally, and the value to be the
	 * Method object to be used to reflectively execute the desired method
	 * 
	 * 
	 */
	protected static Map methods = new HashMap();

	/**
	 * Loads up the methods Map above to have all of the protected static
	 * methods
	 * 
	 * 
	 */
	static {
		try {
			// getDeclaredMethods lists only methods declared in this class, so request methods
			// inherited from CDriver are not registered here.
			Method m[] = CAddressesDriver.class.getDeclaredMethods();
			int mod;
			for (int i = 0; i < m.length; i++) {
				mod = m[i].getModifiers();
				// Only static methods that are public or protected and take exactly one Map[] are
				// kept, so getDeviceInfo, main and the property helpers are left out; two such
				// methods with the same name would share one key, and the one kept depends on the
				// unspecified order of getDeclaredMethods.
				if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && Modifier.isStatic(mod) && m[i].getParameterTypes().length == 1 && m[i].getParameterTypes()[0] == Map[].class) {
					methods.put(m[i].getName(), m[i]);
				}

			}
		} catch (Exception e) {
			// A failure here is only printed, so the map can be left partly filled and getMethod
			// then returns null for the names that are missing.
			e.printStackTrace();
		}
	}

	/**
	 * @see com.ralrerix.subscription.drivers.CDriver#getMethod(java.lang.String)
	 */
	protected Method getMethod(String methodName) {
		// Returns null for any name that was not registered, because HashMap.get does so.
		return (Method) methods.get(methodName);
	}

	/**
	 * Adds a new address for a user to the system.
	 * 
	 * @param params
	 *            The params Map to query for the information needed by the
	 *            method.
	 */
	public static String addAddress(Map params[]) throws SubscriptionException {
		// The 0x174 entry log gets the method name and class name; the 0x175 log after the update
		// gets the int result of executeUpdate.
		logger.write(Level.INFO, "0x174", new String[] { "addAddress", CAddressesDriver.class.getName() });
		IRetrieve retriever = null;

		try {
			retriever = RetrieveFactory.instance(0);
			SessionInfo sessionInfo = CDriver.remapSession(params[0]);

			// DELIVERY_WINDOW is replaced by its hex form and PIN by its encrypted form before the
			// update, so the named statement reads the converted values; passing the same map in
			// again applies both conversions a second time.
			String deliveryWindow = (String) params[0].get("DELIVERY_WINDOW");

			params[0].put("DELIVERY_WINDOW", DriverUtils.getWindowHexString(deliveryWindow));
			params[0].put("PIN", DriverUtils.encrypt((String) params[0].get("PIN")));

			int result = retriever.executeUpdate("addAddress", params[0], sessionInfo.siteID);

			logger.write(Level.INFO, "0x175", new String[] { Integer.toString(result),
					CAddressesDriver.class.getName() + ".addAddress" });

			// The success reply is always the fixed er id='0' element, whatever int the update
			// returned.
			StringBuffer sb = new StringBuffer(256);
			sb.append("<mi>");
			sb.append("<er id='0' des=''/>");
			sb.append("</mi>");

			return sb.toString();
		} catch (SubscriptionException se) {
			se.printStackTrace();
			// The stack trace is printed and the exception message is returned as the reply.
			return se.getMessage();
		}
	}

	/**
	 * Edits a users address information.
	 * 
	 * @param params
	 *            The params Map to query for the information needed by the
	 *            method.
	 */
	public static String editAddress(Map params[]) {
		// Works the same way as addAddress, including the in-place conversion of DELIVERY_WINDOW
		// and PIN, but runs the editAddress update and does not print the stack trace.
		logger.write(Level.INFO, "0x174", new String[] { "editAddress", CAddressesDriver.class.getName() });
		IRetrieve retriever = null;

		try {
			retriever = RetrieveFactory.instance(0);
			SessionInfo sessionInfo = CDriver.remapSession(params[0]);

			String deliveryWindow = (String) params[0].get("DELIVERY_WINDOW");

			params[0].put("DELIVERY_WINDOW", DriverUtils.getWindowHexString(deliveryWindow));
			params[0].put("PIN", DriverUtils.encrypt((String) params[0].get("PIN")));

			int result = retriever.executeUpdate("editAddress", params[0], sessionInfo.siteID);

			logger.write(Level.INFO, "0x175", new String[] { Integer.toString(result),
					CAddressesDriver.class.getName() + ".editAddress" });

			StringBuffer sb = new StringBuffer(256);
			sb.append("<mi>");
			sb.append("<er id='0' des=''/>");
			sb.append("</mi>");

			return sb.toString();
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Deletes the array of addresses selected by the user
	 * 
	 * @param params
	 *            The params Map to query for the information needed by the
	 *            method.
	 */
	public static String deleteAddresses(Map params[]) {
		logger.write(Level.INFO, "0x174", new String[] { "deleteAddresses", CAddressesDriver.class.getName() });
		IRetrieve retriever = null;

		try {
			retriever = RetrieveFactory.instance(0);
			SessionInfo sessionInfo = CDriver.remapSession(params[0]);

			try {

				// Each row is a subscription tied to the addresses being deleted: column 2 is used
				// as the sub set id, and column 1 is passed to deleteSubscriptionContent.
				ResultSet rs = retriever.executeQuery("getSubscriptionsForAddresses", params[0], sessionInfo.siteID);

				while (rs.next()) {
					// subsetID and subscription.USER_ID are overwritten on every row, so
					// deleteSubscriptionContent always sees the values of the current row.
					params[0].put("subsetID", rs.getString(2));
					params[0].put("subscription.USER_ID", sessionInfo.userID);

					Map map = new HashMap();
					map.put("SUB_SET_ID", rs.getString(2));

					ResultSet rs_deleteSubscriptions = retriever.executeQuery(
							"getSubscriptionsForAddress_getServiceNames", map, sessionInfo.siteID);

					// Only the first service row is used; when there is none, serviceID keeps the
					// value from an earlier row or stays absent.
					if (rs_deleteSubscriptions.next()) {
						params[0].put("serviceID", rs_deleteSubscriptions.getString(1));
					}

					// delete subscription content
					CSubscription2Driver.deleteSubscriptionContent(rs.getString(1), params[0]);
				}

				// The three batches run in the order given, with deleteAddresses last, only after
				// the subscription content has been deleted; each batch gets the whole params
				// array, not only params[0].
				SubBatch sb[] = new SubBatch[3];
				sb[0] = new SubBatch("deleteAddresses_transprops", params);
				sb[1] = new SubBatch("deleteAddresses_notify", params);
				sb[2] = new SubBatch("deleteAddresses", params);

				retriever.executeBatch(sb);

				StringBuffer sb1 = new StringBuffer(256);
				sb1.append("<mi>");
				sb1.append("<er id='0' des=''/>");
				sb1.append("</mi>");

				return sb1.toString();
			} catch (SQLException e) {
				// A SQLException becomes a 0x006 SubscriptionException carrying the SQL error
				// code, and the outer catch returns its message.
				throw new SubscriptionException("0x006", new String[] { "deleteAddresses",
						Integer.toString(e.getErrorCode()), e.getMessage() });
			}
		} catch (SubscriptionException se) {
			return se.getMessage();
		}
	}

	/**
	 * Retrieves all of the address for a particular user
	 * 
	 * @param params
	 *            The params Map to query for the information needed by the
	 *            method.
	 */
	public static String getUserAddresses(Map params[]) {
		StringBuffer sb = new StringBuffer(256);
		logger.write(Level.INFO, "0x174", new String[] { "getUserAddresses", CAddressesDriver.class.getName() });
		IRetrieve retriever = null;
		ResultSet rs = null;

		try {
			retriever = RetrieveFactory.instance(0);

			Map deviceMap = new HashMap();

			SessionInfo sessionInfo = CDriver.remapSession(params[0]);
			String addressID = (String) params[0].get("ADDRESS_ID");

			// A non-empty ADDRESS_ID selects the single address query; a null or empty one selects
			// every address of the user.
			if (addressID != null && addressID.length() > 0) {
				rs = retriever.executeQuery("getUserAddress", params[0], sessionInfo.siteID);
			} else {
				rs = retriever.executeQuery("getUserAddresses", params[0], sessionInfo.siteID);
			}

			// Column 1 of the address rows becomes the OBJECTS list for getObjectNames;
			// beforeFirst then rewinds the cursor, without which the loop below would see no rows,
			// and this needs a scrollable result set.
			params[0].put("OBJECTS", DriverUtils.getCSVQ(rs, 1));
			rs.beforeFirst();

			ResultSet nameRs = retriever.executeQuery("getObjectNames", params[0], sessionInfo.siteID);
			while (nameRs.next()) {
				deviceMap.put(nameRs.getString(1), nameRs.getString(2));
			}

			sb.append("<mi><in>");

			while (rs.next()) {
				String addressID2 = rs.getString("ADDRESS_ID");
				String deviceID = rs.getString("DEVICE_ID");
				// Both choices end with the quote that closes trps, so the element can be closed
				// with /> either way; def='1' marks the session's default address.
				String addressIsDefaultFlag = addressID2.equals(sessionInfo.defaultAddressID) ? "' def='1'" : "'";
				String deliveryWindow = null;

				try {
					// When getBytes throws, the value is read again through getObject and cast to
					// byte[].
					deliveryWindow = DriverUtils.getWindowDisplayString(rs.getBytes("DELIVERY_WIN"));
				} catch (Exception e) // if not byte[]
				{
					logger.write(Level.FINE, CAddressesDriver.class.getName(), "getUserAddresses", "0x018",
							new String[] { "byte[]", "DELIVERY_WIN" });
					deliveryWindow = DriverUtils.getWindowDisplayString((byte[]) rs.getObject("DELIVERY_WIN"));
				}

				// Addresses whose device got no name from getObjectNames are left out of the
				// reply.
				if (deviceMap.get(deviceID) != null) {
					sb.append("<oi tp='1006' id='" + addressID2).append("' n='").append(
							XMLWriter.writeSafeValue(rs.getString("ADD_NAME"))).append("' des='").append(
							XMLWriter.writeSafeValue(rs.getString("ADD_DISPLAY"))).append("' v='").append(
							XMLWriter.writeSafeValue(rs.getString("PHYSICAL_ADD"))).append("' pwd='").append(
							rs.getString("PWD")).append("' cb='").append(deliveryWindow).append("' ").append(
							"trps").append("='").append(rs.getString("TRANSPROPS_ID")).append(
							"' dvid='").append(deviceID).append("' dvn='").append(
							XMLWriter.writeSafeValue(deviceMap.get(deviceID).toString())).append(addressIsDefaultFlag)
							.append("/>");
				}
			}
			sb.append("</in></mi>");
			return sb.toString();
		} catch (SubscriptionException se) {
			return se.getMessage();
		} catch (SQLException e) {
			// SQL failures are logged at SEVERE with the full stack trace and returned as 0x006
			// error XML, which also carries the stack trace.
			logger.write(Level.SEVERE, "0x006", new String[] { "getUserAddresses", Integer.toString(e.getErrorCode()),
					SubscriptionException.getStackTrace(e) });
			return SubscriptionException.generateXML("0x006", new String[] { "getUserAddresses",
					Integer.toString(e.getErrorCode()), SubscriptionException.getStackTrace(e) });
		}
	}

	/**
	 * This is an alias for getUserAddressesForServices
	 */
	public static String getUserAddressesForService(Map params[]) {
		// Passes params through unchanged, so this name gives the same output as
		// getUserAddressesForServices.
		return CAddressesDriver.getUserAddressesForServices(params);
	}

	/**
	 * Builds the service, publication, device and address tree for the
	 * requested services.
	 * 
	 * @param params
	 *            The params Map to query for the information needed by the
	 *            method.
	 */
	public static String getUserAddressesForServices(Map params[]) {
		try {
			StringBuffer sb = new StringBuffer();
			IRetrieve retriever = RetrieveFactory.instance(0);

			// Maps publicationIDs to the list of their devices in the session
			// locale
			Map serviceMap = new HashMap();

			// Maps publicationIDs to the list of their devices in the default
			// locale
			Map pubMap1 = new HashMap();

			// Maps serviceIDs to the set of their publicationIDs
			Map pubMap2 = new HashMap();

			Map deviceNameMap = new HashMap();
			Map devicePropsMap = new HashMap();
			Map deviceTypeMap = new HashMap();
			Map flashMap = new HashMap();

			List unlocalizedDevices = new ArrayList();
			List localizedDevices = new ArrayList();

			ResultSet rs;

			SessionInfo sessionInfo = CDriver.remapSession(params[0]);

			rs = retriever.executeQuery("getDevicesForServices", params[0], sessionInfo.siteID);

			// An empty result throws 0x193 with the SERVICES value; the first row has already been
			// read, which is why the loop below is a do-while.
			if (!rs.next()) {
				throw new SubscriptionException("0x193", new String[] {
						CDriver.getStringValue(params[0], "SERVICES"), "getUserAdressesForServices" });
			}

			do {
				String serviceID = rs.getString("SERVICEID");
				String pubID = rs.getString("PUBLICATIONID");
				String deviceID = rs.getString("DEVICEID");
				String localeID = rs.getString("LOCALEID");

				// The name is recorded for every row, including rows whose locale is skipped
				// further down.
				deviceNameMap.put(deviceID, XMLWriter.writeSafeValue(rs.getString("NAME")));
				// OBJECT_ID is set for each device before its definition is fetched, and
				// getDeviceInfo fills devicePropsMap, deviceTypeMap and flashMap; this happens
				// before the locale check, so skipped devices are parsed too.
				params[0].put("OBJECT_ID", deviceID);
				ResultSet rs2 = retriever.executeQuery("getObjectDefinition", params[0], sessionInfo.siteID);

				getDeviceInfo(rs2, deviceID, devicePropsMap, deviceTypeMap, flashMap);

				// Rows in the session locale go to serviceMap and rows in the default locale go to
				// pubMap1, both as publication to device list.
				if (sessionInfo.localeID.equals(localeID)) {
					localizedDevices.add(deviceID);

					if (!serviceMap.containsKey(pubID)) {
						List serviceList = new ArrayList();
						serviceList.add(deviceID);
						serviceMap.put(pubID, serviceList);
					} else {
						((List) serviceMap.get(pubID)).add(deviceID);
					}
				} else if ("FBBF7C1E37EC11D4887C00C04F48F8FD".equals(localeID)) {
					unlocalizedDevices.add(deviceID);

					if (!pubMap1.containsKey(pubID)) {
						List serviceList = new ArrayList();
						serviceList.add(deviceID);
						pubMap1.put(pubID, serviceList);
					} else {
						((List) pubMap1.get(pubID)).add(deviceID);
					}
				} else {
					// devices in any other locale are skipped
					continue;
				}

				// Only rows that were kept reach this point, because continue in a do-while jumps
				// to the rs.next() check; the Set merges a publication that appears again under
				// the same service.
				if (!pubMap2.containsKey(serviceID)) {
					Set set = new HashSet();
					set.add(pubID);
					pubMap2.put(serviceID, set);
				} else

				{
					Set set = (Set) pubMap2.get(serviceID);
					set.add(pubID);
				}

			} while (rs.next());

			// devices in the session locale first, then those in the default
			// locale FBBF7C1E37EC11D4887C00C04F48F8FD
			List deviceList = new ArrayList();
			// Devices in the session locale come before those in the default locale in the list
			// used for the queries below.
			deviceList.addAll(localizedDevices);
			deviceList.addAll(unlocalizedDevices);

			if (sessionInfo.localeID != "FBBF7C1E37EC11D4887C00C04F48F8FD") {
				params[0].put("OBJECTS", DriverUtils.getCSVQ(deviceList));
				// Localized names overwrite the names taken from getDevicesForServices, and they
				// are escaped the same way.
				rs = retriever.executeQuery("getLocalizedObjectNames", params[0], sessionInfo.siteID);

				while (rs.next()) {
					String objectID = rs.getString("OBJECT_ID");
					String objectName = rs.getString("OBJECT_NAME");

					deviceNameMap.remove(objectID);
					deviceNameMap.put(objectID, XMLWriter.writeSafeValue(objectName));
				}
			}

			// DEVICE_ID becomes the quoted CSV of every kept device, which selects the addresses
			// in the next query.
			params[0].put("DEVICE_ID", DriverUtils.getCSVQ(deviceList));

			rs = retriever.executeQuery("getUserAddressesForDevices", params[0], sessionInfo.siteID);

			Map deviceMap2 = new HashMap();

			while (rs.next()) {
				String deliveryWindow = null;

				try {
					deliveryWindow = DriverUtils.getWindowDisplayString(rs.getBytes("DELIVERY_WIN"));
				} catch (Exception e) // if not byte[]
				{
					logger.write(Level.FINE, CAddressesDriver.class.getName(), "getUserAddressesForService", "0x018",
							new String[] { "byte[]", "DELIVERY_WIN" });
					deliveryWindow = DriverUtils.getWindowDisplayString((byte[]) rs.getObject("DELIVERY_WIN"));
				}

				String deviceID = rs.getString("DEVICE_ID");
				String addressID = rs.getString("ADDRESS_ID");
				String addressIsDefaultFlag = addressID.equals(sessionInfo.defaultAddressID) ? "' def='1'" : "'";

				String pwd = rs.getString("PWD");
				// atts holds only attributes: it starts with a space and ends with the closing
				// quote supplied by addressIsDefaultFlag, and the loop below wraps it in an oi
				// tp='1006' element.
				String atts = " id='" + addressID + "' n='" + XMLWriter.writeSafeValue(rs.getString("ADD_NAME"))
						+ "' des='" + XMLWriter.writeSafeValue(rs.getString("ADD_DISPLAY")) + "' v='"
						+ XMLWriter.writeSafeValue(rs.getString("PHYSICAL_ADD")) + "' pwd='"
						+ (pwd != null ? pwd : "") + "' cb='" + deliveryWindow + "' trps='"
						+ rs.getString("TRANSPROPS_ID") + addressIsDefaultFlag;

				// Address attribute strings are grouped by device so each device element can list
				// its own addresses.
				if (!deviceMap2.containsKey(deviceID)) {
					List list = new ArrayList();
					list.add(atts);
					deviceMap2.put(deviceID, list);
				} else {
					ArrayList deviceList2 = (ArrayList) deviceMap2.get(deviceID);
					deviceList2.add(atts);
				}
			}

			// Services come out in HashMap key order, so the order of the output is not stable
			// between runs.
			Object[] serviceArray = pubMap2.keySet().toArray();

			// The output nests as service oi tp='19', then publication tp='16', then device
			// tp='15', then address tp='1006', with each level's children wrapped in mi and in,
			// e.g. oi 19, mi, in, oi 16, mi, in, oi 15, mi, in, oi 1006.
			sb.append("<mi><in>");

			for (int i = 0; i < serviceArray.length; i++) {
				String serviceId2 = (String) serviceArray[i];
				sb.append("<oi tp='19' id='" + serviceId2 + "'>");
				Set pubs2 = (Set) pubMap2.get(serviceId2);
				Iterator pubIterator2 = pubs2.iterator();

				while (pubIterator2.hasNext()) {
					String pub2 = (String) pubIterator2.next();
					sb.append("<mi><in>");
					sb.append("<oi tp='16' id='" + pub2 + "'>");

					// A publication with any devices in the session locale shows only those; its
					// default-locale devices are used only when it has none in the session locale.
					List servicesList2 = (List) serviceMap.get(pub2);

					if (servicesList2 == null)
						servicesList2 = (List) pubMap1.get(pub2);

					if (servicesList2 != null) {
						for (int j = 0; j < servicesList2.size(); j++) {
							String serviceId3 = (String) servicesList2.get(j);

							sb.append("<mi><in>");
							// The device element gets its name, the subtype string from
							// deviceTypeMap and the property string from devicePropsMap, then the
							// flash attribute when flashMap has one, which getDeviceInfo sets only
							// for email devices.
							sb.append("<oi tp='15' id='" + serviceId3 + "' n='" + deviceNameMap.get(serviceId3) + "' "
									+ deviceTypeMap.get(serviceId3) + " " + devicePropsMap.get(serviceId3));

							if (flashMap.containsKey(serviceId3)) {
								sb.append(" " + flashMap.get(serviceId3) + ">");
							} else {
								sb.append(">");
							}

							// Devices without addresses still get an element, just without the
							// nested address list.
							List serviceList3 = (List) deviceMap2.get(serviceId3);

							if (serviceList3 != null) {
								sb.append("<mi><in>");

								for (int k = 0; k < serviceList3.size(); k++) {
									sb.append("<oi tp='1006' " + serviceList3.get(k) + "/>");
								}

								sb.append("</in></mi>");
							}

							sb.append("</oi>");
							sb.append("</in></mi>");
						}
					}
					sb.append("</oi>");
					sb.append("</in></mi>");
				}
				sb.append("</oi>");
			}
			sb.append("</in></mi>");

			return sb.toString();

		} catch (SubscriptionException se) {
			return se.getMessage();
		} catch (SQLException e) {
			logger.write(Level.SEVERE, "0x006", new String[] { "getUserAddressesForService",
					Integer.toString(e.getErrorCode()), SubscriptionException.getStackTrace(e) });
			return SubscriptionException.generateXML("0x006", new String[] { "getUserAddressesForService",
					Integer.toString(e.getErrorCode()), e.getMessage() });
		} catch (Exception e) {
			// Any other exception, including XML parse errors thrown by getDeviceInfo, is logged
			// and returned as 0x007 error XML.
			logger.write(Level.SEVERE, "0x007", new String[] { e.toString(), "getUserAddressesForService",
					"cAddressDriver" });
			return SubscriptionException.generateXML("0x007", new String[] { e.toString(), "getUserAddressesForService",
					"cAddressDriver" });
		}
	}

	/**
	 * Returns a flat list of the user's addresses for the devices of the requested services, with
	 * device id and name on each address, rather than the nested tree.
	 */
	public static String getUserAddressInfoForServices(Map params[]) {
		try {
			StringBuffer sb = new StringBuffer();
			IRetrieve retriever = RetrieveFactory.instance(0);

			Map deviceNameMap = new HashMap();

			List unlocalizedDevices = new ArrayList();
			List localizedDevices = new ArrayList();

			ResultSet rs;
			SessionInfo sessionInfo = CDriver.remapSession(params[0]);

			rs = retriever.executeQuery("getDevicesForServices", params[0], sessionInfo.siteID);

			// An empty result throws 0x193, which is returned as the reply; the first row is
			// already read, hence the do-while.
			if (!rs.next()) {
				throw new SubscriptionException("0x193", new String[] {
						CDriver.getStringValue(params[0], "SERVICES"), "getAdressesForService" });
			}

			do {
				String serviceID = rs.getString("SERVICEID");
				String pubID = rs.getString("PUBLICATIONID");
				String deviceID = rs.getString("DEVICEID");
				String localeID = rs.getString("LOCALEID");

				deviceNameMap.put(deviceID, XMLWriter.writeSafeValue(rs.getString("NAME")));

				// Rows in any locale other than the session locale or the default locale are
				// ignored.
				if (sessionInfo.localeID.equals(localeID)) {
					localizedDevices.add(deviceID);
				} else if ("FBBF7C1E37EC11D4887C00C04F48F8FD".equals(localeID)) {
					unlocalizedDevices.add(deviceID);
				}

			} while (rs.next());

			// filter on locale with default locale set to
			// FBBF7C1E37EC11D4887C00C04F48F8FD
			List deviceList = null;

			// Only one locale is used: the session-locale devices when there are any, otherwise
			// the default-locale devices; unlike the tree method, the two lists are never
			// combined.
			if (localizedDevices.isEmpty()) {
				deviceList = unlocalizedDevices;
			} else {
				deviceList = localizedDevices;
			}

			params[0].put("DEVICE_ID", DriverUtils.getCSVQ(deviceList));

			rs = retriever.executeQuery("getUserAddressesForDevices", params[0], sessionInfo.siteID);

			Map deviceMap2 = new HashMap();

			sb.append("<mi><in>");

			while (rs.next()) {
				String deliveryWindow = null;

				try {
					deliveryWindow = DriverUtils.getWindowDisplayString(rs.getBytes("DELIVERY_WIN"));
				} catch (Exception e) // if not byte[]
				{
					logger.write(Level.FINE, CAddressesDriver.class.getName(), "getUserAddressInfoForService", "0x018",
							new String[] { "byte[]", "DELIVERY_WIN" });
					deliveryWindow = DriverUtils.getWindowDisplayString((byte[]) rs.getObject("DELIVERY_WIN"));
				}

				String deviceID = rs.getString("DEVICE_ID");
				String addressID = rs.getString("ADDRESS_ID");
				// Here the flag also closes the element with />, since the append below ends with
				// it.
				String addressIsDefaultFlag = addressID.equals(sessionInfo.defaultAddressID) ? "' def='1'/>" : "'/>";

				String pwd = rs.getString("PWD");
				sb.append("<oi tp='1006'  id='" + addressID + "' n='" + XMLWriter.writeSafeValue(rs.getString("ADD_NAME"))
						+ "' des='" + XMLWriter.writeSafeValue(rs.getString("ADD_DISPLAY")) + "' v='"
						+ XMLWriter.writeSafeValue(rs.getString("PHYSICAL_ADD")) + "' pwd='"
						+ (pwd != null ? pwd : "") + "' cb='" + deliveryWindow + "' dvid='" + deviceID
						+ "' dvn='" + deviceNameMap.get(deviceID)
						+ "' trps='" + rs.getString("TRANSPROPS_ID")
						+ addressIsDefaultFlag);
			}
			sb.append("</in></mi>");
			return sb.toString();

		} catch (SubscriptionException se) {
			return se.getMessage();
		} catch (SQLException e) {
			// SQL failures return 0x006 error XML; the log gets the stack trace but the reply only
			// gets the message.
			logger.write(Level.SEVERE, "0x006", new String[] { "getUserAddressesForService",
					Integer.toString(e.getErrorCode()), SubscriptionException.getStackTrace(e) });
			return SubscriptionException.generateXML("0x006", new String[] { "getUserAddressesForService",
					Integer.toString(e.getErrorCode()), e.getMessage() });
		}
	}

	/**
	 * Gets all the addresses associated with a particular device.
	 * 
	 * @param params
	 *            The params Map to query for the information needed by the
	 *            method.
	 */
	public static String getUserAddressesForDevice(Map params[]) {
		StringBuffer sb = new StringBuffer(256);
		Map deviceMap = new HashMap();

		logger.write(Level.INFO, "0x174", new String[] { "getUserAddressesForDevice", CAddressesDriver.class.getName() });
		IRetrieve retriever = null;
		ResultSet rs = null;

		try {
			retriever = RetrieveFactory.instance(0);

			SessionInfo sessionInfo = CDriver.remapSession(params[0]);
			// Column 1 of these rows becomes OBJECTS for getObjectNames, and beforeFirst rewinds
			// the cursor so the loop below can read the same rows again.
			rs = retriever.executeQuery("getUserAddressesForDevice", params[0], sessionInfo.siteID);

			params[0].put("OBJECTS", DriverUtils.getCSVQ(rs, 1));
			rs.beforeFirst();

			ResultSet nameRs = retriever.executeQuery("getObjectNames", params[0], sessionInfo.siteID);
			while (nameRs.next()) {
				// Names are escaped when stored; an address whose device has no name gets
				// dvn='null', since appending a null Object to a StringBuffer writes "null".
				deviceMap.put(nameRs.getString(1), XMLWriter.writeSafeValue(nameRs.getString(2)));
			}

			sb.append("<mi><in>");

			while (rs.next()) {
				String deviceID = rs.getString("DEVICE_ID");
				String addressID = rs.getString("ADDRESS_ID");
				String addressIsDefaultFlag = addressID.equals(sessionInfo.defaultAddressID) ? "' def='1'" : "'";
				String deliveryWindow = null;

				try {
					deliveryWindow = DriverUtils.getWindowDisplayString(rs.getBytes("DELIVERY_WIN"));
				} catch (Exception e) // if not byte[]
				{
					logger.write(Level.FINE, CAddressesDriver.class.getName(), "getUserAddressesForDevice", "0x018",
							new String[] { "byte[]", "DELIVERY_WIN" });
					deliveryWindow = DriverUtils.getWindowDisplayString((byte[]) rs.getObject("DELIVERY_WIN"));
				}

				sb.append("<oi tp='1006' id='").append(addressID).append("' n='").append(
						XMLWriter.writeSafeValue(rs.getString("ADD_NAME"))).append("' des='").append(
						XMLWriter.writeSafeValue(rs.getString("ADD_DISPLAY"))).append("' v='").append(
						XMLWriter.writeSafeValue(rs.getString("PHYSICAL_ADD"))).append("' pwd='").append(
						rs.getString("PWD")).append("' cb='").append(deliveryWindow).append("' ").append(
						"trps").append("='").append(rs.getString("TRANSPROPS_ID")).append(
						"' dvn='").append(deviceMap.get(deviceID)).append("' dvid='").append(deviceID).append(
						addressIsDefaultFlag).append("/>");
			}
			sb.append("</in></mi>");

			return sb.toString();
		} catch (SubscriptionException se) {
			return se.getMessage();
		} catch (SQLException e) {
			// Unlike getUserAddresses, the log here records only the SQL message, not the stack
			// trace.
			logger.write(Level.SEVERE, "0x006", new String[] { "getUserAddressesForDevice",
					Integer.toString(e.getErrorCode()), e.getMessage() });
			return SubscriptionException.generateXML("0x006",
					new String[] { "getUserAddressesForDevice", Integer.toString(e.getErrorCode()), e.getMessage() });
		}
	}

	/**
	 * The caller's devicePropsMap arrives as pubMap1 and gets the name='value' property string;
	 * deviceTypeMap arrives as pubMap2 and gets the subtype string; flashMap is filled only for
	 * email devices.
	 */
	public static void getDeviceInfo(ResultSet rs, String peid, Map pubMap1, Map pubMap2, Map flashMap)
			throws Exception {
		// The result is used as a map from MR_OBJECT_ID to MR_DEFINITION, as the lookup by peid
		// below shows.
		Map deviceMap = DriverUtils.genericSequencer(rs, null, new String[] {
				"MR_OBJECT_ID", "MR_DEFINITION" }, false);

		String base64Node = (String) deviceMap.get(peid);

		InputStream is = new StringBufferInputStream(base64Node);
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Use the factory to create a DOM parser, a.k.a. DocumentBuilder
		DocumentBuilder parser = domFactory.newDocumentBuilder();
		Document Doc = parser.parse(is);

		// The bcid attribute of the first itm element picks the device kind: the file and print
		// IDs above, and any other value is handled as email.
		String bcid = Doc.getElementsByTagName("itm").item(0).getAttributes().getNamedItem("bcid").getNodeValue();

		// The text of the first trans_property_string element is base64-decoded; the result is
		// null if that fails.
		String sPropString = DecodeBase64Node1Level(Doc.getElementsByTagName("trans_property_string"));
		Properties p = null;

		// The subtype depends on where %%PhysicalAddress%% (19 characters) sits in Location:
		// "/out/%%PhysicalAddress%%" has length 24, 24-19=5 equals indexOf('%')=5, so it is
		// subtype 2 with base '/out/'.
		if (bcid.equals(FILE_ITM_ID)) {
			p = getFileDeviceProperties(sPropString);
			String fileLocation = p.getProperty("Location");
			int pIndex = fileLocation.indexOf("%");

			// A Location equal to the token, ignoring case, is subtype 1 with empty base and end.
			if (fileLocation.equalsIgnoreCase("%%PhysicalAddress%%")) {
				pubMap2.put(peid, "subtype='1' base='' end=''");
			} else if ((fileLocation.length() - "%%PhysicalAddress%%".length()) == pIndex
					&& fileLocation.endsWith("%%PhysicalAddress%%")) {
				pubMap2.put(peid, "subtype='2' base='" + fileLocation.substring(0, pIndex) + "' end=''");
			} else {
				int tokenIndex = fileLocation.indexOf("%%PhysicalAddress%%");

				// With no token the whole Location is the base, as subtype 3; otherwise subtype 4
				// splits around the token, e.g. "/d/%%PhysicalAddress%%.txt" gives base '/d/' and
				// end '.txt'.
				if (tokenIndex == -1) {
					pubMap2.put(peid, "subtype='3' base='" + fileLocation + "' end=''");
				} else {
					String begin = fileLocation.substring(0, tokenIndex);
					String end = fileLocation.substring(tokenIndex + "%%PhysicalAddress%%".length());

					pubMap2.put(peid, "subtype='4' base='" + begin + "' end='" + end + "'");
				}
			}
		} else if (bcid.equals(PRINT_ITM_ID)) {
			p = getPrintDeviceProperties(sPropString);

			// Only the exact value yes gives subtype 1; a missing or other value gives subtype 3.
			if (p.getProperty("AddressOverwrite") != null
					&& p.getProperty("AddressOverwrite").equals("yes")) {
				pubMap2.put(peid, "subtype='1'");
			} else {
				pubMap2.put(peid, "subtype='3'");
			}
		} else {
			// Email devices fill all three maps in the parser, so the method returns before the
			// generic property loop below.
			new EmailDevicePropertiesParser(peid, sPropString).setDevicePropertiesMaps(pubMap1, pubMap2, flashMap);
			return;
		}

		// Each property is written as name='value' followed by a space, in the enumeration order
		// of Properties, e.g. Subtype=111 becomes "Subtype='111' ".
		Enumeration names = p.propertyNames();
		StringBuffer sb = new StringBuffer();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = p.getProperty(name);
			sb.append(name).append("='").append(value).append("' ");
		}
		pubMap1.put(peid, sb.toString());
	}

	private static String DecodeBase64Node1Level(NodeList nDefinition) {
		String sStringData = null;

		try {
			// Reads the first child of the first node in the list; a missing node, a null value or
			// a decode failure is swallowed and gives null.
			sStringData = DriverUtils.base64Decode(nDefinition.item(0).getChildNodes().item(0).getNodeValue());
		} catch (Exception e) {
		}

		return sStringData;
	}

	/**
	 * returns a properties object that contains the properties for the passed
	 * in properties string:
	 * "Subtype=111;IconSmall=FILE_SMALL.BMP;IconMedium=FILE_MED.BMP;IconLarge=FILE_LARGE.BMP;"
	 * 
	 * @param deviceProperties
	 * @return Properties object
	 */
	static Properties getFileDeviceProperties(String deviceProperties) {
		// Splits on ';' and then at the first '=' of each token, so "A=1;B=x=y;=z;C" gives A=1 and
		// B=x=y; tokens with no '=' or a leading '=' are dropped.
		Properties p = new Properties();
		StringTokenizer st = new StringTokenizer(deviceProperties, ";");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int k = token.indexOf("=");

			if (k > 0) {
				p.setProperty(token.substring(0, k), token.substring(k + 1));
			}
		}
		return p;
	}

	/**
	 * returns a properties object that contains the properties for the passed
	 * in string of XML attributes, e.g. name1="value1" name2="value2"
	 * 
	 * @param deviceProperties
	 * @return Properties object
	 */
	static Properties getPrintDeviceProperties(String deviceProperties) throws Exception {
		try {
			Properties p = new Properties();
			// Wraps the attribute text in a root element so the XML parser reads each name="value"
			// pair as an attribute; unbalanced quotes make the parse throw.
			String s = "<root " + deviceProperties + " />";
			InputStream is2 = new StringBufferInputStream(s);

			DocumentBuilderFactory domFactory2 = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			domFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory2.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Use the factory to create a DOM parser, a.k.a. DocumentBuilder
			DocumentBuilder parser2 = domFactory2.newDocumentBuilder();
			Document Doc2 = parser2.parse(is2);

			// With no prolog in the wrapped string, the first child of the document is the root
			// element.
			Node root = Doc2.getFirstChild();

			NamedNodeMap attributes = root.getAttributes();

			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				p.setProperty(attribute.getNodeName(), attribute.getNodeValue());
			}
			return p;
		} catch (Exception ce) {
			// Every failure is rethrown as a plain Exception whose message carries the text of the
			// original; the original is not set as its cause.
			throw new Exception("inside getDeviceProperties " + ce.toString());
		}
	}

	public static void main(String[] args) {
		try {
			// Runs getPrintDeviceProperties on a sample string; both the result and any exception
			// are discarded.
			Properties test = getPrintDeviceProperties("PrinterLocationType=\"NetworkPrinter\" PrinterLocation=\"\\\\printer.example\\queue1");
		} catch (Exception e) {
		}
	}

	/**
	 * Turns an email device's property string into the subtype, property and flash entries used by
	 * getDeviceInfo.
	 */
	static class EmailDevicePropertiesParser {
		public static final String HAS_EMBEDDED_FLASH_NCS_TAG_NAME = "EmbedFlashContent";

		public static final String HAS_EMBEDDED_FLASH_WEB_TAG_NAME = "htmlSwf";

		/**
		 * The compared values include double quotes because PropertiesParser keeps everything
		 * after '=' unchanged.
		 */
		public static final String HAS_EMBEDDED_FLASH_NCS_TRUE_VALUE = "\"Yes\"";

		public static final String HAS_EMBEDDED_FLASH_NCS_FALSE_VALUE = "\"No\"";

		public static final String HAS_EMBEDDED_FLASH_WEB_TRUE_VALUE = "\"1\"";

		public static final String HAS_EMBEDDED_FLASH_WEB_FALSE_VALUE = "\"0\"";

		/**
		 * Evaluates to htmlSwf="1"; WEB_EMBEDDED_FLASH_NO evaluates to htmlSwf="0".
		 */
		public static final String WEB_EMBEDDED_FLASH_YES = HAS_EMBEDDED_FLASH_WEB_TAG_NAME + "="
				+ HAS_EMBEDDED_FLASH_WEB_TRUE_VALUE;

		public static final String WEB_EMBEDDED_FLASH_NO = HAS_EMBEDDED_FLASH_WEB_TAG_NAME + "="
				+ HAS_EMBEDDED_FLASH_WEB_FALSE_VALUE;

		public static final String SEPARATOR = " ";

		public static final String ASSIGNMENT = "=";

		public static final String NAME = "Email ITM Device";

		private static final long serialVersionUID = -5366800486042406456L;

		private PropertiesParser mPropertiesParser;

		private String mDeviceId;

		private boolean mBHasValidPropertyString;

		public EmailDevicePropertiesParser(String deviceId, String propertyString) throws Exception {
			// A string that fails to parse, including a null one, which makes StringTokenizer
			// throw, marks the parser invalid instead of throwing, so the flash value falls back
			// to no.
			try {
				mPropertiesParser = new PropertiesParser(propertyString, EmailDevicePropertiesParser.NAME,
						EmailDevicePropertiesParser.ASSIGNMENT, EmailDevicePropertiesParser.SEPARATOR);
				mBHasValidPropertyString = true;
			} catch (Exception e) {
				mBHasValidPropertyString = false;
			}
			mDeviceId = deviceId;
		}

		public void setDevicePropertiesMaps(Map pubMap1, Map pubMap2, Map flashMap) {
			// Email devices always get subtype='0', an empty property string and a flash
			// attribute, so their device element in the tree always has htmlSwf.
			pubMap2.put(mDeviceId, "subtype='0'");
			pubMap1.put(mDeviceId, "");
			flashMap.put(mDeviceId, getHasEmbeddedFlashWeb());
		}

		public String getHasEmbeddedFlashWeb() {
			// Defaults to no embedded flash
			String hasEmbeddedFlash = WEB_EMBEDDED_FLASH_NO;

			// The flag is read only from a string that parsed; "Yes" in quotes, in any case, gives
			// htmlSwf="1", while any other value, an unquoted Yes or a missing key gives
			// htmlSwf="0".
			if (mBHasValidPropertyString && mPropertiesParser.containsKey(HAS_EMBEDDED_FLASH_NCS_TAG_NAME)) {
				String flashCheck = (String) mPropertiesParser.get(HAS_EMBEDDED_FLASH_NCS_TAG_NAME);

				// Compared case-insensitively
				if (flashCheck.toUpperCase().equals(HAS_EMBEDDED_FLASH_NCS_TRUE_VALUE.toUpperCase())) {
					hasEmbeddedFlash = WEB_EMBEDDED_FLASH_YES;
				} else {
					hasEmbeddedFlash = WEB_EMBEDDED_FLASH_NO;
				}
			}
			return hasEmbeddedFlash;
		}
	}

	/**
	 * A Properties built by splitting a string on a separator and then on an assignment token,
	 * which rejects the whole string when any pair is malformed.
	 */
	static class PropertiesParser extends Properties {

		private static final long serialVersionUID = -2359991237681505731L;

		private String mPropertiesName;

		private String mAssignmentToken;

		private String mSeparatorToken;

		public PropertiesParser(String propertiesString, String propertiesName, String assignmentToken,
				String separatorToken) throws Exception {

			// The tokens are stored before parsing because parsePropertyString reads them, and
			// reads the name for its error message.
			mAssignmentToken = assignmentToken;
			mSeparatorToken = separatorToken;
			mPropertiesName = propertiesName;

			parsePropertyString(propertiesString);
		}

		private void parsePropertyString(String propertyString) throws Exception {
			// StringTokenizer treats the separator as a set of delimiter characters and merges
			// repeated ones, so runs of spaces act as one separator.
			StringTokenizer st = new StringTokenizer(propertyString, mSeparatorToken);
			while (st.hasMoreTokens()) {
				StringTokenizer atPair = new StringTokenizer(st.nextToken(), mAssignmentToken);
				// Each pair must split into exactly two tokens: 'a="1" b="2"' passes, but 'a=' or
				// a value that contains '=' or a space makes the whole string invalid.
				if (atPair.countTokens() == 2) {
					put(atPair.nextToken(), atPair.nextToken());
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("[").append(propertyString).append("] is not a valid ").append(mPropertiesName).append(
							" properties string");
					throw new Exception(sb.toString());
				}
			}
		}
	}

}
