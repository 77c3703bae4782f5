package com.ralrerix.subscription;

import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.XMLWriter;

/**
 * Builds the request XML for system information calls and relays it to the
 * transaction layer.
 * 
 * @singleton
 */

public class CSystemInfo implements ISystemInfo {

	/**
	 * The only instance of the class
	 */
	private static ISystemInfo obj = new CSystemInfo();

	/*
	 * buffer length for generating the XML strings to be sent to driver
	 */
	private static final int BUFFER_LEN = 1024;
	/**
	 * Boolean(String) is true only for "true" in any letter case, so an unset or misspelt property
	 * gives false. It is read once at class load, and changing the property later has no effect.
	 */
	private static final boolean debug =
		(new Boolean(System.getProperty("DEBUG"))).booleanValue();

	/**
	 * constructor, empty by design
	 */
	private CSystemInfo() {
	}

	/**
	 * accesor method that returns the only instance of this class
	 */
	public static ISystemInfo instance() {
		// obj is built eagerly at class load, so this accessor needs no synchronization.
		return obj;
	}

	//Makes a call to the Execute method
	public void checkCompatibility(String siteID)
		throws SubscriptionException {
		// Caller-supplied strings go through writeSafeValue before they are placed between tags.
		// Int and boolean values are appended directly as digits or true/false.
		StringBuffer buffer = new StringBuffer("<checkCompatibility>");

		// site ID
		buffer.append("<SITE_ID>");
		buffer.append(XMLWriter.writeSafeValue(siteID));
		buffer.append("</SITE_ID>");

		buffer.append("</checkCompatibility>");

		// The driver name is a plain string repeated in every method of this class. Renaming the
		// driver class does not update it.
		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		// A failing reply reaches the caller only through rethrow, because initiateTransaction
		// returns errors as XML text. The other methods return that text unchanged, error or not.
		SubscriptionException.rethrow(returnObj);
	}

	//call getDevicesInFolders to retrieve the available device Objects in the
	// provided folderIDs
	public String getDevicesInFolders(
		String sessionInfo,
		String[] folderIDs,
		int type,
		boolean doSubFolders)
		throws SubscriptionException {
		// BUFFER_LEN is only the initial capacity; the buffer grows past 1024 characters when
		// needed.
		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getDevicesInFolders>");
		// Each folder gets its own PROPERTIES block that repeats the session, type and flag. An
		// empty array sends the bare wrapper element, and a null array throws NullPointerException
		// here.
		for (int i = 0; i < folderIDs.length; i++) {
			buffer.append("<PROPERTIES>");

			// session ID
			buffer.append("<SESSION_ID>");
			buffer.append(XMLWriter.writeSafeValue(sessionInfo));
			buffer.append("</SESSION_ID>");
			// Type
			buffer.append("<TYPE>");
			buffer.append(type);
			buffer.append("</TYPE>");
			// Folder Id
			buffer.append("<FOLDER_ID>");
			buffer.append(XMLWriter.writeSafeValue(folderIDs[i]));
			buffer.append("</FOLDER_ID>");
			// the do sub folders property
			buffer.append("<DO_SUB_FOLDERS>");
			buffer.append(doSubFolders);
			buffer.append("</DO_SUB_FOLDERS>");

			buffer.append("</PROPERTIES>");
		}
		buffer.append("</getDevicesInFolders>");

		// When DEBUG is set, the whole request, session value included, is printed to standard
		// output.
		if (debug) System.out.println("getDevicesInFolders: xml is \n" + buffer.toString());
		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getObjectInfo(String sessionInfo, String objectID)
		throws SubscriptionException {
		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getObjectInfo>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// Object id
		buffer.append("<OBJECT_ID>");
		buffer.append(XMLWriter.writeSafeValue(objectID));
		buffer.append("</OBJECT_ID>");

		buffer.append("</getObjectInfo>");
		if (debug) System.out.println("GetObjectInfo: xml is \n" + buffer.toString());
		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getFolderContents(String sessionInfo, String folderID)
		throws SubscriptionException {
		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		// Folder comes before session here, the reverse of the other requests.
		buffer.append("<getFolderContents>");

		// folder ID
		buffer.append("<FOLDER_ID>");
		buffer.append(XMLWriter.writeSafeValue(folderID));
		buffer.append("</FOLDER_ID>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		buffer.append("</getFolderContents>");

		if (debug) System.out.println("getFolderContents: xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getDevicesForService(
		String sessionInfo,
		String serviceID)
		throws SubscriptionException {

		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getDevicesForService>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// service id
		buffer.append("<SERVICE_ID>");
		buffer.append(XMLWriter.writeSafeValue(serviceID));
		buffer.append("</SERVICE_ID>");

		buffer.append("</getDevicesForService>");

		if (debug) System.out.println("getDevicesForService: xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getDevicesForServices(
		String sessionInfo,
		String[] serviceIDSet)
		throws SubscriptionException {

		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getDevicesForServices>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// service IDs

		String inserts = DriverUtils.getCSVQ(serviceIDSet);
		buffer.append("<SERVICES>" + inserts + "</SERVICES>");

		buffer.append("</getDevicesForServices>");

		if (debug) System.out.println("getDevicesForServices: xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getNamedSchedulesForService(
		String sessionInfo,
		String serviceID,
		boolean flagValid)
		throws SubscriptionException {

		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getNamedSchedulesForService>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// service id
		buffer.append("<SERVICE_ID>");
		buffer.append(XMLWriter.writeSafeValue(serviceID));
		buffer.append("</SERVICE_ID>");

		// the flag valid property is set or not

		buffer.append("<FLAG_VALID>");
		buffer.append(flagValid);
		buffer.append("</FLAG_VALID>");

		buffer.append("</getNamedSchedulesForService>");

		if (debug) System.out.println("getNamedSchedulesForService : xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getInformationSourceDefinition(
		String sessionInfo,
		String infoSourceID)
		throws SubscriptionException {

		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getInformationSourceDefinition>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// InfoSource id
		buffer.append("<INFO_SOURCE_ID>");
		buffer.append(XMLWriter.writeSafeValue(infoSourceID));
		buffer.append("</INFO_SOURCE_ID>");

		buffer.append("</getInformationSourceDefinition>");

		if (debug) System.out.println("getInformationSourceDefinition : xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/**
	 * Makes a call to the Execute method
	 */
	public String getInformationSourceModuleDefinition(
		String sessionInfo,
		String infoSourceModuleID)
		throws SubscriptionException {

		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getInformationSourceModuleDefinition>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// InfoSource module id
		buffer.append("<INFO_SOURCE_MODULE_ID>");
		buffer.append(XMLWriter.writeSafeValue(infoSourceModuleID));
		buffer.append("</INFO_SOURCE_MODULE_ID>");

		buffer.append("</getInformationSourceModuleDefinition>");

		if (debug) System.out.println("getInformationSourceModuleDefinition : xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}
	/*
	 * Returns the version number constant.
	 */
	public String getVersion() throws SubscriptionException {

		// Answered locally from the constant; no transaction is sent.
		return VERSION_NUMBER;
	}
	/*
	 * Makes a call to the Execute method
	 */
	public String getAllLocales(String sessionInfo)
		throws SubscriptionException {
		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getAllLocales>");

		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		buffer.append("</getAllLocales>");

		if (debug) System.out.println("getAllLocales: xml is \n" + buffer.toString());
		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}
	/*
	 * Makes a call to the Execute method
	 */
	public String getORVersion(String sessionInfo)
		throws SubscriptionException {
		StringBuffer buffer = new StringBuffer(BUFFER_LEN);
		buffer.append("<getORVersion>");
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		buffer.append("</getORVersion>");

		if (debug) System.out.println("getORVersion: xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

	/*
	 * @see com.ralrerix.subscription.ISystemInfo#getLocalizedNamesForObjects(java.lang.String, java.lang.String[])
	 */
	public String getLocalizedNamesForObjects(
		String sessionInfo,
		String[] objectIDSet)
		throws SubscriptionException {

		StringBuffer buffer = new StringBuffer(BUFFER_LEN);

		buffer.append("<getLocalizedNamesForObjects>");

		// session id
		buffer.append("<SESSION_ID>");
		buffer.append(XMLWriter.writeSafeValue(sessionInfo));
		buffer.append("</SESSION_ID>");

		// object IDs

		String inserts = DriverUtils.getCSVQ(objectIDSet);
		// As with services, every object ID is packed into one OBJECT_ID element through getCSVQ.
		buffer.append("<OBJECT_ID>" + inserts + "</OBJECT_ID>");

		buffer.append("</getLocalizedNamesForObjects>");

		if (debug) System.out.println("getLocalizedNamesForObjects: xml is \n" + buffer.toString());

		// call the Execute method

		String returnObj = CTransaction.initiateTransaction(buffer.toString(), "CSystemInfoDriver");

		return returnObj;
	}

}
