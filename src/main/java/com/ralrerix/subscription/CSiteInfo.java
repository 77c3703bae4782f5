/*
 * Turns each site-administration request into a small XML document and passes it to
 * CTransaction.initiateTransaction with the driver name "CSiteInfoDriver", returning whatever
 * string that call yields. Every public method follows one pattern: open a root element named
 * after the method, append one child element per argument, close the root, optionally print the
 * document, then send it. Site IDs and property or definition XML pass through
 * XMLWriter.writeSafeValue before they are appended, while other IDs, numbers and flags are
 * appended as given. Callers reach the methods through the single object returned by instance().
 * The class keeps no per-call state and imposes no call order of its own.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.XMLWriter;

/**
 * Has no instance fields, and each method builds its own buffer, so calls share nothing through
 * this object except the static singleton reference and the debug flag.
 */
public class CSiteInfo implements ISiteInfo, IEnv {

	/**
	 * Cached singleton. It stays null until the first call to instance() and holds the same object
	 * from then on.
	 */
	private static ISiteInfo obj = null;
	/**
	 * Starting capacity of each request buffer. StringBuffer grows past it by itself, so long
	 * property XML is never cut off; a larger document only costs a reallocation.
	 */
	private static final int BUFFER_LEN = 1024;
	/**
	 * Read once when the class loads. Boolean.getBoolean is true only when the system property
	 * DEBUG is set to "true" in any letter case, so changing the property later has no effect.
	 * Most methods print their request when this is set, three consult CTransaction.isDebug()
	 * instead, and the transmission-property methods print nothing.
	 */
	private static final boolean debug =
		Boolean.getBoolean("DEBUG");

	/**
	 * Private, so instance() is the only way to obtain an object of this class.
	 */
	private CSiteInfo() {
	}

	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static ISiteInfo instance() {
		if (obj == null) {
			obj = new CSiteInfo();
		}
		return obj;
	}

	/**
	 * Writes SITE_ID, CHANNEL_ID and PROPERTIES_XML in that order. For example, ("s1", "c7",
	 * props) yields
	 * <createChannel><SITE_ID>…</SITE_ID><CHANNEL_ID>c7</CHANNEL_ID><PROPERTIES_XML>…</PROPERTIES_XML></createChannel>,
	 * where each elided part is the writeSafeValue result. Nothing here catches exceptions, so a
	 * SubscriptionException from the transaction reaches the caller unchanged.
	 */
	public String createChannel(
		String siteId,
		String channelId,
		String propertiesXml)
		throws SubscriptionException {
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createChannel>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CHANNEL_ID>");
		// The channel ID is appended as given. For a null String, StringBuffer.append writes the
		// four characters "null".
		strBuff.append(channelId);
		strBuff.append("</CHANNEL_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</createChannel>");
		if(debug)System.out.println("createChannel: xml is \n" + strBuff.toString());
		// Sends the finished document and returns the transaction's result as it is. Every method
		// in this class passes the same driver name as the second argument.
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same shape as createChannel but without a CHANNEL_ID element. The request carries only the
	 * site and its escaped property XML.
	 */
	public String createSite(String siteId, String propertiesXml)
		throws SubscriptionException {
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createSite>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</createSite>");
		if(debug)System.out.println("createSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Identifies the channel by site and channel ID alone. No PROPERTIES_XML element is written.
	 */
	public String deleteChannel(String siteId, String channelId)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteChannel>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CHANNEL_ID>");
		strBuff.append(channelId);
		strBuff.append("</CHANNEL_ID>");
		strBuff.append("</deleteChannel>");
		if(debug)System.out.println("createChannel: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * The device type is addressed through an OBJECT_ID element. Its value is appended as given,
	 * with no escaping.
	 */
	public String deleteDeviceType(
		String siteId,
		String objectId)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteDeviceType>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		strBuff.append("</deleteDeviceType>");
		if(debug)System.out.println("deleteSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Sends only the escaped site ID inside the root element. getDeviceTypes,
	 * getInformationSourcesForSite, getSiteProperties, deleteSite, createMetadataTables,
	 * getAllInformationSources and getAllLocales build the same shape under their own root names.
	 */
	public String getChannelsForSite(String siteId)
		throws SubscriptionException {
		
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getChannelsForSite>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</getChannelsForSite>");
		if(debug)System.out.println("getChannelsForSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Takes no arguments, so the request is always the empty pair <getAllSites></getAllSites>.
	 */
	public String getAllSites() throws SubscriptionException {
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getAllSites>");
		strBuff.append("</getAllSites>");
		if(debug)System.out.println("getDeviceTypes: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	public String getDeviceTypes(String siteId) throws SubscriptionException {
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getDeviceTypes>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</getDeviceTypes>");
		if(debug)System.out.println("getDeviceTypes: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	public String getInformationSourcesForSite(String siteId)
		throws SubscriptionException {
		
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getInformationSourcesForSite>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</getInformationSourcesForSite>");
		if(debug)System.out.println("getInformationSourcesForSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * No device type ID element is written. The request carries only SITE_ID and the escaped
	 * propertiesXml, unlike updateChannelProperties, which also names the channel.
	 */
	public String updateDeviceTypeProperties(
		String siteId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<updateDeviceTypeProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</updateDeviceTypeProperties>");
		if(debug)
		System.out.println(
			"updateDeviceTypeProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Writes SITE_ID, CHANNEL_ID and PROPERTIES_XML in the same order as createChannel, under its
	 * own root element.
	 */
	public String updateChannelProperties(
		String siteId,
		String channelId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<updateChannelProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CHANNEL_ID>");
		strBuff.append(channelId);
		strBuff.append("</CHANNEL_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</updateChannelProperties>");
		if(debug)
		System.out.println(
			"updateChannelProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Site-level counterpart of updateChannelProperties. It has the same element order with
	 * CHANNEL_ID left out.
	 */
	public String updateSiteProperties(String siteId, String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<updateSiteProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</updateSiteProperties>");
		if(debug)
		System.out.println(
			"updateSiteProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Emits one <PROPERTIES> block per entry in deviceTypeIds, and each block repeats the escaped
	 * SITE_ID. The two arrays are paired by index, so ids {"a","b"} give a first block holding a
	 * with deviceTypeDefXmls[0] and a second holding b with deviceTypeDefXmls[1].
	 */
	public String updateDeviceTypeDefinitions(
		String siteId,
		String[] deviceTypeIds,
		String[] deviceTypeDefXmls)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<updateDeviceTypeDefinitions>");
		// The loop is bounded by deviceTypeIds alone. If deviceTypeDefXmls is shorter, it throws
		// ArrayIndexOutOfBoundsException; if it is longer, the extra definitions are ignored. An
		// empty ids array sends just the root element pair.
		for (int i = 0; i < deviceTypeIds.length; i++) {
			strBuff.append("<PROPERTIES>");
			strBuff.append("<SITE_ID>");
			strBuff.append(XMLWriter.writeSafeValue(siteId));
			strBuff.append("</SITE_ID>");
			strBuff.append("<DEVICE_TYPE_ID>");
			// Device type IDs are appended as given, while the definition XML on the next lines is
			// escaped.
			strBuff.append(deviceTypeIds[i]);
			strBuff.append("</DEVICE_TYPE_ID>");
			strBuff.append("<DEVICE_TYPE_DEF_XML>");
			strBuff.append(XMLWriter.writeSafeValue(deviceTypeDefXmls[i]));
			strBuff.append("</DEVICE_TYPE_DEF_XML>");
			strBuff.append("</PROPERTIES>");
		}
		strBuff.append("</updateDeviceTypeDefinitions>");
		if(debug)
		System.out.println(
			"createDeviceTypeDefinitions: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same single-SITE_ID shape as getChannelsForSite, under its own root.
	 */
	public String getSiteProperties(String siteId)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getSiteProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</getSiteProperties>");
		if(debug)
		System.out.println(
			"getSiteProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Unlike the create and update calls, all IDs go into one DEVICE_TYPE_ID element. The element
	 * holds the single string that DriverUtils.getCSVQ returns for the array, not one block per
	 * ID.
	 */
	public String getDeviceTypeDefinitions(
		String siteId,
		String[] deviceTypeIds)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getDeviceTypeDefinitions>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<DEVICE_TYPE_ID>");
		strBuff.append(DriverUtils.getCSVQ(deviceTypeIds));
		strBuff.append("</DEVICE_TYPE_ID>");
		strBuff.append("</getDeviceTypeDefinitions>");
		if(debug)
		System.out.println(
			"createDeviceTypeDefinitions: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Sends only the escaped site ID. No channels, objects or properties are named in the request.
	 */
	public String deleteSite(String siteId) throws SubscriptionException {

		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteSite>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</deleteSite>");
		if(debug)System.out.println("deleteSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Packs every object ID into one OBJECT_ID element through DriverUtils.getCSVQ, the same way
	 * getDeviceTypeDefinitions packs its IDs.
	 */
	public String deleteDeviceTypeDefinitions(
		String siteId,
		String[] objectIds)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteDeviceTypeDefinitions>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(DriverUtils.getCSVQ(objectIds));
		strBuff.append("</OBJECT_ID>");
		strBuff.append("</deleteDeviceTypeDefinitions>");
		if(debug)
		System.out.println("deleteSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same per-index pairing and loop as updateDeviceTypeDefinitions. For each index i, it writes
	 * SITE_ID, DEVICE_TYPE_ID from deviceTypeIds[i] and escaped DEVICE_TYPE_DEF_XML from
	 * deviceTypeDefXmls[i].
	 */
	public String createDeviceTypeDefinitions(
		String siteId,
		String[] deviceTypeIds,
		String[] deviceTypeDefXmls)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createDeviceTypeDefinitions>");
		// As in the update variant, deviceTypeDefXmls must have at least deviceTypeIds.length
		// entries, or indexing it throws.
		for (int i = 0; i < deviceTypeIds.length; i++) {
			strBuff.append("<PROPERTIES>");
			strBuff.append("<SITE_ID>");
			strBuff.append(XMLWriter.writeSafeValue(siteId));
			strBuff.append("</SITE_ID>");
			strBuff.append("<DEVICE_TYPE_ID>");
			strBuff.append(deviceTypeIds[i]);
			strBuff.append("</DEVICE_TYPE_ID>");
			strBuff.append("<DEVICE_TYPE_DEF_XML>");
			strBuff.append(XMLWriter.writeSafeValue(deviceTypeDefXmls[i]));
			strBuff.append("</DEVICE_TYPE_DEF_XML>");
			strBuff.append("</PROPERTIES>");
		}
		strBuff.append("</createDeviceTypeDefinitions>");
		if(debug)System.out.println(
			"createDeviceTypeDefinitions: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * The properties go into a DEVICE_TYPE_PROPS element rather than PROPERTIES_XML, and they are
	 * escaped the same way.
	 */
	public String createDeviceType(
		String siteId,
		String deviceTypeProps)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createDeviceType>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<DEVICE_TYPE_PROPS>");
		strBuff.append(XMLWriter.writeSafeValue(deviceTypeProps));
		strBuff.append("</DEVICE_TYPE_PROPS>");
		strBuff.append("</createDeviceType>");
		if(debug)System.out.println(
			"createDeviceTypeDefinitions: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Sends only the escaped site ID under the createMetadataTables root.
	 */
	public String createMetadataTables(String siteId)
		throws SubscriptionException {

		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createMetadataTables>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</createMetadataTables>");
		if(debug)
		System.out.println(
			"createMetadataTables: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same single-SITE_ID request shape as getInformationSourcesForSite, under a different root
	 * name.
	 */
	public String getAllInformationSources(String siteId)
		throws SubscriptionException {

		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getAllInformationSources>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</getAllInformationSources>");
		if(debug)
		System.out.println(
			"getAllInformationSources: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	public String getAllLocales(String siteId) throws SubscriptionException {

		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getAllLocales>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("</getAllLocales>");
		if(debug)System.out.println("getAllLocales: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Adds a LOCALE_ID element after SITE_ID. The locale ID is appended as given, with no
	 * escaping.
	 */
	public String getAllLocalesByLocaleID(String siteId, String localeId)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getAllLocalesByLocaleID>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<LOCALE_ID>");
		strBuff.append(localeId);
		strBuff.append("</LOCALE_ID>");
		strBuff.append("</getAllLocalesByLocaleID>");
		if(debug)
		System.out.println(
			"getAllLocalesByLocaleID: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Read counterpart of updateChannelProperties. It names the site and channel and sends no
	 * property XML.
	 */
	public String getChannelProperties(String siteId, String channelId)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getChannelProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CHANNEL_ID>");
		strBuff.append(channelId);
		strBuff.append("</CHANNEL_ID>");
		strBuff.append("</getChannelProperties>");
		if(debug)
		System.out.println(
			"getChannelProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * This is the only request here whose first child is FOLDER_ID rather than SITE_ID.
	 * contentType is written in decimal, so 3 becomes <CONTENT_TYPE>3</CONTENT_TYPE>.
	 */
	public String getFolderContents(
		String siteId,
		String folderId,
		int contentType)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		// Without this step, a null folder would be written as <FOLDER_ID>null</FOLDER_ID>,
		// because StringBuffer.append writes the text "null" for a null String. With it, the
		// element is sent empty.
		if (folderId == null) {
			folderId = "";
		}
		strBuff.append("<getFolderContents>");
		strBuff.append("<FOLDER_ID>");
		strBuff.append(folderId);
		strBuff.append("</FOLDER_ID>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CONTENT_TYPE>");
		strBuff.append(contentType);
		strBuff.append("</CONTENT_TYPE>");
		strBuff.append("</getFolderContents>");
		if(debug)
		System.out.println(
			"getFolderContents: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same SITE_ID plus escaped PROPERTIES_XML shape as updateSiteProperties, under its own root.
	 */
	public String deleteSiteProperties(String siteId, String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteSiteProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</deleteSiteProperties>");
		if(debug)
		System.out.println(
			"deleteSiteProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same shape as deleteSiteProperties, with insertSiteProperties as the root.
	 */
	public String insertSiteProperties(String siteId, String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<insertSiteProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</insertSiteProperties>");
		if(debug)
		System.out.println(
			"insertSiteProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same three-element shape as updateChannelProperties. The channel ID is appended as given,
	 * and the property XML is escaped.
	 */
	public String insertChannelProperties(
		String siteId,
		String channelId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<insertChannelProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CHANNEL_ID>");
		strBuff.append(channelId);
		strBuff.append("</CHANNEL_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</insertChannelProperties>");
		if(debug)
		System.out.println(
			"insertChannelProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Mirrors insertChannelProperties element for element, with only the root name differing.
	 */
	public String deleteChannelProperties(
		String siteId,
		String channelId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteChannelProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<CHANNEL_ID>");
		strBuff.append(channelId);
		strBuff.append("</CHANNEL_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</deleteChannelProperties>");
		if(debug)
		System.out.println(
			"deleteChannelProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Uses a default-capacity StringBuffer instead of BUFFER_LEN, which affects only how often it
	 * grows. It writes one PROPERTIES block per id, holding SITE_ID, the raw ID and the escaped
	 * propsXmls entry at the same index, and it prints nothing even in debug mode.
	 */
	public String createTransmissionProperties(
		String siteId,
		String[] ids,
		String[] propsXmls)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("<createTransmissionProperties>");
	
		// propsXmls is indexed by the same i, so it must be at least as long as ids. An empty ids
		// array sends only the root element pair.
		for (int i = 0; i < ids.length; i++) {
			strBuff.append("<PROPERTIES>");
			strBuff.append("<SITE_ID>"+ XMLWriter.writeSafeValue(siteId) + "</SITE_ID>");
			strBuff.append("<ID>"+ids[i]+"</ID>");
			strBuff.append("<PROPS>"+ XMLWriter.writeSafeValue(propsXmls[i]) + "</PROPS>");
			strBuff.append("</PROPERTIES>");
		}
	
		strBuff.append("</createTransmissionProperties>");
	
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver"
		);
	}

	/* (non-Javadoc)
	 * @see com.ralrerix.subscription.ISiteInfo#getTransmissionProperty(java.lang.String, java.lang.String)
	 */
	public String getTransmissionProperty(String siteId, String id)
			throws SubscriptionException {
	
		// Built by one string concatenation rather than a buffer. A null id becomes the text
		// "null" inside the ID element.
		return CTransaction.initiateTransaction(
			"<getTransmissionProperty>" + 
			"<SITE_ID>" + XMLWriter.writeSafeValue(siteId) + "</SITE_ID>" +
			"<ID>"+ id + "</ID>" + 
			"</getTransmissionProperty>",
			"CSiteInfoDriver"
		);
	}

	/* (non-Javadoc)
	 * @see com.ralrerix.subscription.ISiteInfo#getTransmissionProperties(java.lang.String)
	 */
	public String getTransmissionProperties(String siteId)
			throws SubscriptionException {
	
		// Asks for every transmission property of the site. Only the escaped site ID is sent.
		return CTransaction.initiateTransaction(
			"<getTransmissionProperties><SITE_ID>" + XMLWriter.writeSafeValue(siteId) + "</SITE_ID></getTransmissionProperties>",
			"CSiteInfoDriver"
		);
	}

	/* (non-Javadoc)
	 * @see com.ralrerix.subscription.ISiteInfo#deleteTransmissionProperties(java.lang.String, java.lang.String[])
	 */
	public String deleteTransmissionProperties(String siteId, String[] ids)
			throws SubscriptionException {
	
		// Writes one PROPERTIES block per id with SITE_ID and ID but no PROPS element. With two
		// ids, the document holds two blocks in array order.
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("<deleteTransmissionProperties>");
	
		for (int i = 0; i < ids.length; i++) {
			strBuff.append("<PROPERTIES>");
			strBuff.append("<SITE_ID>"+ XMLWriter.writeSafeValue(siteId) + "</SITE_ID>");
			strBuff.append("<ID>" + ids[i] + "</ID>");
			strBuff.append("</PROPERTIES>");
		}
	
		strBuff.append("</deleteTransmissionProperties>");
	
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver"
		);
	}

	/* (non-Javadoc)
	 * @see com.ralrerix.subscription.ISiteInfo#updateTransmissionProperties(java.lang.String, java.lang.String[], java.lang.String[])
	 */
	public String updateTransmissionProperties(
		String siteId,
		String[] ids,
		String[] propsXmls)
		throws SubscriptionException {
	
		// Same per-index layout as createTransmissionProperties under the update root. propsXmls
		// must again cover every index of ids.
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("<updateTransmissionProperties>");
	
		for (int i = 0; i < ids.length; i++) {
			strBuff.append("<PROPERTIES>");
			strBuff.append("<SITE_ID>"+ XMLWriter.writeSafeValue(siteId) + "</SITE_ID>");
			strBuff.append("<ID>"+ ids[i] +"</ID>");
			strBuff.append("<PROPS>"+ XMLWriter.writeSafeValue(propsXmls[i]) +"</PROPS>");
			strBuff.append("</PROPERTIES>");
	
		}
	
		strBuff.append("</updateTransmissionProperties>");
	
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver"
		);
	}

	/**
	 * Writes four children in the order SITE_ID, PARENT_ID, OBJECT_ID, PROPERTIES_XML. Both IDs
	 * are appended as given, and only the site ID and property XML are escaped.
	 */
	public String createObject(
		String siteId,
		String parentId,
		String objectId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createObject>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<PARENT_ID>");
		strBuff.append(parentId);
		strBuff.append("</PARENT_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</createObject>");
		if(debug)System.out.println("createObject: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Names the object by site and object ID only. No parent or properties are sent.
	 */
	public String deleteObject(
		String siteId,
		String objectId) throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteObject>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		strBuff.append("</deleteObject>");
		if(debug)System.out.println("deleteObject: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Writes SITE_ID, OBJECT_ID and escaped PROPERTIES_XML. deleteObjectProperties and
	 * updateObjectProperties use this exact layout under their own roots.
	 */
	public String insertObjectProperties(
		String siteId,
		String objectId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<insertObjectProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</insertObjectProperties>");
		if(debug)
		System.out.println("insertObjectProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same layout as insertObjectProperties, with deleteObjectProperties as the root.
	 */
	public String deleteObjectProperties(
		String siteId,
		String objectId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<deleteObjectProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</deleteObjectProperties>");
		if(debug)
		System.out.println("deleteObjectProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Same layout again, with updateObjectProperties as the root.
	 */
	public String updateObjectProperties(
		String siteId,
		String objectId,
		String propertiesXml)
		throws SubscriptionException {
	
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<updateObjectProperties>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		strBuff.append("<PROPERTIES_XML>");
		strBuff.append(XMLWriter.writeSafeValue(propertiesXml));
		strBuff.append("</PROPERTIES_XML>");
		strBuff.append("</updateObjectProperties>");
		if(debug)
		System.out.println("updateObjectProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * The type filter goes into a TYPE element as the given string. It is not escaped or checked
	 * here.
	 */
	public String getObjectsForSite(
		String siteId,
		String type)
		throws SubscriptionException {
			
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getObjectsForSite>");
		
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		
		strBuff.append("<TYPE>");
		strBuff.append(type);
		strBuff.append("</TYPE>");
		
		strBuff.append("</getObjectsForSite>");
		if(debug)
		System.out.println("getObjectsForSite: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}

	/**
	 * Read counterpart of updateObjectProperties. It sends the site and object ID without property
	 * XML.
	 */
	public String getObjectProperties(
		String siteId,
		String objectId)
		throws SubscriptionException {
			
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getObjectProperties>");
		
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		
		strBuff.append("<OBJECT_ID>");
		strBuff.append(objectId);
		strBuff.append("</OBJECT_ID>");
		
		strBuff.append("</getObjectProperties>");
		if(debug)
		System.out.println("getObjectProperties: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}
	
	/**
	 * Printing here depends on CTransaction.isDebug(), not on this class's DEBUG-derived field, so
	 * the two switches can disagree.
	 */
	public String getQuestionsForService(
		String siteId,
		String serviceId)
		throws SubscriptionException{
			
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getQuestionsForService>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<SERVICE_ID>");
		strBuff.append(serviceId);
		strBuff.append("</SERVICE_ID>");
		strBuff.append("</getQuestionsForService>");
		if(CTransaction.isDebug())
			System.out.println("getQuestionsForService : xml is \n" + strBuff.toString());			
		return CTransaction.initiateTransaction(
				strBuff.toString(),
				"CSiteInfoDriver"
		);
	}
		
	/**
	 * Same SITE_ID plus SERVICE_ID request as getQuestionsForService. It also uses
	 * CTransaction.isDebug() for printing.
	 */
	public String getSubscriptionSetsForService(
		String siteId,
		String serviceId)
		throws SubscriptionException{
			
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<getSubscriptionSetsForService>");
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		strBuff.append("<SERVICE_ID>");
		strBuff.append(serviceId);
		strBuff.append("</SERVICE_ID>");
		strBuff.append("</getSubscriptionSetsForService>");
		if(CTransaction.isDebug())
			System.out.println("getSubscriptionSetsForService : xml is \n" + strBuff.toString());			
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver"
		);
	}

	/**
	 * Writes SITE_ID, MAPPING_ID, MAPPING_NAME and MAPPING_DEF_XML in that order. The ID and name
	 * are appended as given, and the definition XML is escaped.
	 */
	public String createMappingDefinition(
		String siteId,
		String mappingId,
		String mappingName,
		String mappingDefXml)
		throws SubscriptionException {
			
		StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
		strBuff.append("<createMappingDefinition>");
		
		strBuff.append("<SITE_ID>");
		strBuff.append(XMLWriter.writeSafeValue(siteId));
		strBuff.append("</SITE_ID>");
		
		strBuff.append("<MAPPING_ID>");
		strBuff.append(mappingId);
		strBuff.append("</MAPPING_ID>");
		
		strBuff.append("<MAPPING_NAME>");
		strBuff.append(mappingName);
		strBuff.append("</MAPPING_NAME>");
		
		strBuff.append("<MAPPING_DEF_XML>");
		strBuff.append(XMLWriter.writeSafeValue(mappingDefXml));
		strBuff.append("</MAPPING_DEF_XML>");
		
		strBuff.append("</createMappingDefinition>");
		if(debug)
		System.out.println("createMappingDefinition: xml is \n" + strBuff.toString());
		return CTransaction.initiateTransaction(
			strBuff.toString(),
			"CSiteInfoDriver");
	}
		
	/**
	 * Fetches one mapping by site and mapping ID. The mapping ID is appended as given.
	 */
	public String getMappingDefinition(
			String siteId,
			String mappingId)
			throws SubscriptionException {
				
			StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
			strBuff.append("<getMappingDefinition>");
			
			strBuff.append("<SITE_ID>");
			strBuff.append(XMLWriter.writeSafeValue(siteId));
			strBuff.append("</SITE_ID>");
			
			strBuff.append("<MAPPING_ID>");
			strBuff.append(mappingId);
			strBuff.append("</MAPPING_ID>");
			
			strBuff.append("</getMappingDefinition>");
			if(debug)
			System.out.println("getMappingDefinition: xml is \n" + strBuff.toString());
			return CTransaction.initiateTransaction(
				strBuff.toString(),
				"CSiteInfoDriver");
		}

		/**
		 * Same two-element request as getMappingDefinition, under the deleteMappingDefinition
		 * root.
		 */
		public String deleteMappingDefinition(
				String siteId,
				String mappingId)
				throws SubscriptionException {
					
				StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
				strBuff.append("<deleteMappingDefinition>");
				
				strBuff.append("<SITE_ID>");
				strBuff.append(XMLWriter.writeSafeValue(siteId));
				strBuff.append("</SITE_ID>");
				
				strBuff.append("<MAPPING_ID>");
				strBuff.append(mappingId);
				strBuff.append("</MAPPING_ID>");
				
				strBuff.append("</deleteMappingDefinition>");
				if(debug)
				System.out.println("deleteMappingDefinition: xml is \n" + strBuff.toString());
				return CTransaction.initiateTransaction(
					strBuff.toString(),
					"CSiteInfoDriver");
				
		}
		/**
		 * Writes one PROPERTIES block per object ID, each repeating the escaped SITE_ID. An empty
		 * array sends only <getObjectParentInfo></getObjectParentInfo>.
		 */
		public String getObjectParentInfo(
				String siteId,
				String[] objectIds)
				throws SubscriptionException {
					
				StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
				strBuff.append("<getObjectParentInfo>");
				for(int i=0; i<objectIds.length; i++){
					strBuff.append("<PROPERTIES>");
					strBuff.append("<SITE_ID>");
					strBuff.append(XMLWriter.writeSafeValue(siteId));
					strBuff.append("</SITE_ID>");
					strBuff.append("<OBJECT_ID>");
					strBuff.append(objectIds[i]);
					strBuff.append("</OBJECT_ID>");
					strBuff.append("</PROPERTIES>");
				}
				strBuff.append("</getObjectParentInfo>");
				if(debug)
				System.out.println("getObjectParentInfo: xml is \n" + strBuff.toString());
				return CTransaction.initiateTransaction(
					strBuff.toString(),
					"CSiteInfoDriver");
				
		}
	
		/**
		 * Branches before any XML is built. With objectType 1012, the method returns
		 * "<mi><in></in></mi>" at once, without a transaction or a printout. With 1011 or 1013, it
		 * sends SITE_ID, OBJECT_ID and OBJECT_TYPE, the last written in decimal.
		 */
		public String getMappingObjects(
				String siteId,
				String objectId,
				int objectType)
				throws SubscriptionException {
					
			// Only object types 1013 and 1011 can have mappings; others get an empty result
			if ((objectType != 1013) && 
						(objectType != 1011))
					return "<mi><in></in></mi>";
				else{	
					StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
					strBuff.append("<getMappingObjects>");
					strBuff.append("<SITE_ID>");
					strBuff.append(XMLWriter.writeSafeValue(siteId));
					strBuff.append("</SITE_ID>");
					strBuff.append("<OBJECT_ID>");
					strBuff.append(objectId);
					strBuff.append("</OBJECT_ID>");
					strBuff.append("<OBJECT_TYPE>");
					strBuff.append(objectType);
					strBuff.append("</OBJECT_TYPE>");
					strBuff.append("</getMappingObjects>");
					if(debug)
					System.out.println("getMappingObjects: xml is \n" + strBuff.toString());
					return CTransaction.initiateTransaction(
						strBuff.toString(),
						"CSiteInfoDriver");
				}
		}
		/**
		 * StringBuffer.append(boolean) writes flagValid as the literal text "true" or "false"
		 * inside FLAG_VALID.
		 */
		public String getNamedSchedulesForService(
				String siteId,
				String serviceId,
				boolean flagValid)
				throws SubscriptionException {
			
			StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
			strBuff.append("<getNamedSchedulesForService>");
			strBuff.append("<SITE_ID>");
			strBuff.append(XMLWriter.writeSafeValue(siteId));
			strBuff.append("</SITE_ID>");
			strBuff.append("<SERVICE_ID>");
			strBuff.append(serviceId);
			strBuff.append("</SERVICE_ID>");
			strBuff.append("<FLAG_VALID>");
			strBuff.append(flagValid);
			strBuff.append("</FLAG_VALID>");
			strBuff.append("</getNamedSchedulesForService>");
			if(debug)System.out.println("getNamedSchedulesForService : xml is \n" + strBuff.toString());			
			return CTransaction.initiateTransaction(
					strBuff.toString(),
					"CSiteInfoDriver"
				);
			
		}
		
		/**
		 * All question IDs are packed into one QUESTION_OBJECT_ID element through
		 * DriverUtils.getCSVQ. Printing follows CTransaction.isDebug(), as in
		 * getQuestionsForService.
		 */
		public String getDetailsForQuestions(
			String siteId,
			String[] questionObjectIds)
			throws SubscriptionException{
				
			StringBuffer strBuff = new StringBuffer(BUFFER_LEN);
			strBuff.append("<getDetailsForQuestions>");
			
			strBuff.append("<SITE_ID>");
			strBuff.append(XMLWriter.writeSafeValue(siteId));
			strBuff.append("</SITE_ID>");
			
			strBuff.append("<QUESTION_OBJECT_ID>");
			strBuff.append(DriverUtils.getCSVQ(questionObjectIds));
			strBuff.append("</QUESTION_OBJECT_ID>");
			
			strBuff.append("</getDetailsForQuestions>");
			if(CTransaction.isDebug())
				System.out.println("getDetailsForQuestions : xml is \n" + strBuff.toString());			
			return CTransaction.initiateTransaction(
				strBuff.toString(),
				"CSiteInfoDriver"
			);
			
		}	
}
