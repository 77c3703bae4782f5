package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.CSystemInfoDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.DriverUtils;

import java.util.HashMap;

/**
 * System information implementation backed by the system info driver.
 * 
 * @singleton
 */

public class CSystemInfoImpl extends CBaseImpl implements ISystemInfo, IEnv {

	/**
	 * The only instance of the class.
	 */
	private static ISystemInfo obj = null;

	/*
	 * buffer length for generating the XML strings to be sent to driver
	 */
	private static final int BUFFER_LEN = 1024;
	private static final boolean debug = true;

	/**
	 * Protected constructor.
	 */
	protected CSystemInfoImpl() throws SubscriptionException {
		super();
	}

	/**
	 * Accesssor method.
	 */
	public synchronized static ISystemInfo instance()
		throws SubscriptionException {
		if (obj == null) {
			// Created lazily under the class lock, so only one instance is ever built even when
			// first calls race.
			obj = new CSystemInfoImpl();
		}
		return obj;
	}

	//Empty method.       
	public void checkCompatibility(String siteID)
		throws SubscriptionException {

	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getDevicesInFolders(
		String sessionInfo,
		String[] folderIDs,
		int type,
		boolean doSubFolders)
		throws SubscriptionException {
		HashMap[] m;

		// A null or empty folder list still sends one record with no keys, so the driver always
		// gets at least one map. Session, type and flag are dropped in that case.
		if (folderIDs == null || folderIDs.length <= 0) {
			m = new HashMap[] { new HashMap()};
		} else {
			m = new HashMap[folderIDs.length];
			// One map per folder, each repeating the same session, type and flag.
			for (int i = 0; i < folderIDs.length; i++) {
				m[i] = new HashMap();
				m[i].put("SESSION_ID", sessionInfo);
				m[i].put("FOLDER_ID", folderIDs[i]);
				// Every map value is a string, so the int is turned into decimal text, for example
				// 3 becomes "3".
				m[i].put("TYPE", "" + type);
				// Stored as "true" or "false".
				m[i].put("DO_SUB_FOLDERS", new Boolean(doSubFolders).toString());
			}
		}
		return CSystemInfoDriver.getDevicesInFolders(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getObjectInfo(String sessionInfo, String objectID)
		throws SubscriptionException {
		// A single record holds both values; the driver receives an array of length one.
		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("OBJECT_ID", objectID);

		// call the Execute method
		return CSystemInfoDriver.getObjectInfo(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getFolderContents(String sessionInfo, String folderID)
		throws SubscriptionException {
		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("FOLDER_ID", folderID);

		// call the Execute method
		return CSystemInfoDriver.getFolderContents(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getDevicesForService(
		String sessionInfo,
		String serviceID)
		throws SubscriptionException {
		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("SERVICE_ID", serviceID);

		// call the Execute method

		return CSystemInfoDriver.getDevicesForService(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getDevicesForServices(
		String sessionInfo,
		String[] serviceIDSet)
		throws SubscriptionException {
		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		// The IDs are packed by getCSVQ into one SERVICES value, giving one record rather than one
		// per ID.
		m[0].put("SERVICES", DriverUtils.getCSVQ(serviceIDSet));

		// call the Execute method

		return CSystemInfoDriver.getDevicesForServices(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getNamedSchedulesForService(
		String sessionInfo,
		String serviceID,
		boolean flagValid)
		throws SubscriptionException {

		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("SERVICE_ID", serviceID);
		m[0].put("FLAG_VALID", (new Boolean(flagValid)).toString());

		// call the Execute method

		return CSystemInfoDriver.getNamedSchedulesForService(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getInformationSourceDefinition(
		String sessionInfo,
		String infoSourceID)
		throws SubscriptionException {

		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("INFO_SOURCE_ID", infoSourceID);

		return CSystemInfoDriver.getInformationSourceDefinition(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getInformationSourceModuleDefinition(
		String sessionInfo,
		String infoSourceModuleID)
		throws SubscriptionException {

		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);
		m[0].put("INFO_SOURCE_MODULE_ID", infoSourceModuleID);

		return CSystemInfoDriver.getInformationSourceModuleDefinition(m);
	}
	/*
	 * Returns the version number constant.
	 */
	public String getVersion() throws SubscriptionException {

		return VERSION_NUMBER;
	}
	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getAllLocales(String sessionInfo)
		throws SubscriptionException {

		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);

		return CSystemInfoDriver.getAllLocales(m);
	}

	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getORVersion(String sessionInfo)
		throws SubscriptionException {

		HashMap m[] = { new HashMap()};
		m[0].put("SESSION_ID", sessionInfo);

		return CSystemInfoDriver.getORVersion(m);
	}
	/**
	 * Grouping wrapper. Not adding any additional functionality.
	 */
	public String getLocalizedNamesForObjects(
		String sessionInfo,
		String[] objectIDSet)
		throws SubscriptionException {
		HashMap m[] = { new HashMap()};

		m[0].put("SESSION_ID", sessionInfo);
		// The same packing as for services: one record, with every ID inside OBJECT_ID.
		m[0].put("OBJECT_ID", DriverUtils.getCSVQ(objectIDSet));

		return CSystemInfoDriver.getLocalizedNamesForObjects(m);
	}

	/**
	 * Manual entry point that runs one lookup through the same singleton returned by instance()
	 * and prints the raw reply.
	 */
	public static void main(String[] args) throws Exception {
		String sessionInfoString =
			new SessionInfo(
				"ED500F77550A8D5B888FEA32EE01EC9F",
				"ED500F77550A8D5B888FEA32EE01EC9F")
				.toString();

		String[] guidStringArray =
			new String[] {
				"2D678C5DE8924BE9BA385A343E5DB482",
				"DE4402550C3111D6B2C000B0D024259C" };

		ISystemInfo si = instance();

		System.out.println(
			si.getLocalizedNamesForObjects(sessionInfoString, guidStringArray));

	}

}
