package com.ralrerix.subscription;

import com.ralrerix.subscription.utils.JarHelper;

/**
 * Information relating to a Narrowcast system
 * 
 */
public interface ISystemInfo
{
    /**
     * The Narrowcast product name and version number, retrieved from the jar manifest
     */
    static final public String KEY_PRODUCT_NAME = "ProductName";
    /**
     * These three constant variables are the arguments passed to JarHelper.getManifestValue below.
     * They are already set when VERSION_NUMBER is initialized.
     */
    static final public String KEY_VERSION = "Version";
    static final public String VALUE_PRODUCT_NAME = "Narrowcast Server Portal";
    /**
     * This is not a compile-time constant. It is computed when ISystemInfo is first initialized
     * (the first read of this field) and is not inlined into callers. An exception from the call
     * surfaces as ExceptionInInitializerError, and later reads get NoClassDefFoundError.
     */
    static final public String VERSION_NUMBER = JarHelper.getManifestValue(KEY_PRODUCT_NAME,
                                                                           VALUE_PRODUCT_NAME,
                                                                           KEY_VERSION);

    /**
     * Constants used in methods defined here or by others
     */
    static final public String KEY_INFO_SOURCE_ID = "INFO_SOURCE_ID";
    /**
     * This is a key name, not a value. Callers look values up with these exact strings, so
     * changing one changes the key every caller must use.
     */
    static final public String KEY_INFO_SOURCE_MODULE_ID = "INFO_SOURCE_MODULE_ID";
    static final public String KEY_FOLDER_ID = "FOLDER_ID";

    /**
     * Check if subscription version provided by the application is compatible
     * 
     * @param version
     * @throws SubscriptionException
     */
    public void checkCompatibility(String version) throws SubscriptionException;

    /**
     * Get object information given object ID.
     * 
     * @param sessionId
     * @param counterId
     * @return
     */
    public String getObjectInfo(String sessionId, String counterId) throws SubscriptionException;

    /**
     * Retrieves all devices configured to use the specified service <br>
     * This method queries the device-permissions user relationship that grants access to the service(s) to
     * retrieve the list of devices that the user can use for given service.
     * 
     * @return Devices XML string in format:<br>
     *         <code><mo><object n="device1" id="a" tp="screen" /><object n="device2" id="b" tp="screen" /></mo></code>
     */
    public String getDevicesForService(String sessionId, String serviceId) throws SubscriptionException;

    /**
     * Retrieves all devices configured to use the specified list of services <br>
     * This method queries the device-permissions user relationship that grants access to the services to
     * retrieve the list of devices that the user can use for the services.
     * 
     * @return Devices XML string in format:<br>
     *         <code><mo><object n="device1" id="a" tp="screen" /><object n="device2" id="b" tp="screen" /></mo></code>
     */
    public String getDevicesForServices(String sessionId, String[] serviceIds) throws SubscriptionException;

    /**
     * Retrieves all devices in a folder list given devices.
     * 
     * @param sessionId
     * @param folderIds
     * @param nDeviceType
     * @param bIsRec
     * @return
     */
    public String getDevicesInFolders(String sessionId,
                                      String[] folderIds,
                                      int nDeviceType,
                                      boolean bIsRec) throws SubscriptionException;

    /**
     * Return the named schedules for a service
     * 
     * @param sessionId
     * @param serviceId
     * @param includeInactive
     * @return
     */
    public String getNamedSchedulesForService(String sessionId,
                                              String serviceId,
                                              boolean includeInactive) throws SubscriptionException;

    /**
     * Get information source definition given informationSourceId
     * 
     * @param sessionId
     * @param informationSourceId
     * @return
     */
    public String getInformationSourceDefinition(String sessionId, String informationSourceId)
                                                                                              throws SubscriptionException;

    /**
     * Get information source module definition given informationSourceModuleId
     * 
     * @param sessionId
     * @param infoSourceModuleId
     * @return
     */
    public String getInformationSourceModuleDefinition(String sessionId, String infoSourceModuleId)
                                                                                                   throws SubscriptionException;

    /**
     * Get supported Narrowcast version
     * 
     * @return
     */
    public String getVersion() throws SubscriptionException;

    /**
     * Get supported Intelligence Server version
     * 
     * @param sessionId
     * @return
     */
    public String getORVersion(String sessionId) throws SubscriptionException;

  	/**
  	 * Retrieving all locales
  	 * 
  	 * @param sessionId
  	 * @return
  	 */
  	public String getAllLocales(String sessionId) throws SubscriptionException;

    /**
   	 * Get folder contents
   	 *
   	 * @param sessionId
     * @param folderId - Folder ID
   	 * @return
   	 */
  	public String getFolderContents(String sessionId, String folderId) throws SubscriptionException;

    /**
   	 * Returns localized names for objects.
   	 *
   	 * @param sessionId
     * @param objectIds - Internal Object Ids
   	 * @return
   	 */
  	public String getLocalizedNamesForObjects(String sessionId, String[] objectIds) throws SubscriptionException;

}
