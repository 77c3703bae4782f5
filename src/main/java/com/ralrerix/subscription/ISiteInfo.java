package com.ralrerix.subscription;

/**
 * Every method returns its result as a String and declares SubscriptionException, so callers must
 * handle both a returned value and a thrown error. Site ids and session ids are both plain
 * Strings, so the compiler cannot catch one passed where the other is expected.
 */
public interface ISiteInfo
{
    /**
     * Constants used by methods in this interface
     */
    public static final String KEY_DEVICE_TYPE_ID = "DEVICE_TYPE_ID";
    
    /**
     * Interface fields are implicitly public, static and final, and this one is a compile-time
     * constant. Its value is copied into calling classes when they compile, so changing it means
     * recompiling every caller.
     */
    public static final int ROOT_DEVICE_FOLDER_TYPE = 14; //Folder/menu type
    /**
     * A second folder-type value, distinct from ROOT_DEVICE_FOLDER_TYPE (3 against 14). Passed the
     * same way as the folderType argument.
     */
    public static final int ROOT_APP_FOLDER_TYPE = 3; //Folder type
    
    // Object (sub)types for getObjectsForSite
    public static final String TYPE_DBALIAS = "1003";
    /**
     * The TYPE_ values are decimal Strings in one numbering that starts at 1003 with TYPE_DBALIAS
     * and skips 1005 and 1014 to 1016. Do not treat them as a dense range when looping over or
     * validating subtypes.
     */
    public static final String TYPE_PROFILE = "1004";
    /**
     * Follows 1004 directly; no constant here holds 1005.
     */
    public static final String TYPE_ADDRESS = "1006";
    /**
     * From here to TYPE_SUBSCRIPTION_SET the values run without gaps, 1007 to 1013.
     */
    public static final String TYPE_LOGGINGLEVEL = "1007";
    public static final String TYPE_PREFERENCEOBJECT = "1008";
    /**
     * TYPE_TABLE and TYPE_COLUMN are adjacent values, 1009 and 1010.
     */
    public static final String TYPE_TABLE = "1009";
    public static final String TYPE_COLUMN = "1010";
    public static final String TYPE_QUESTION = "1011";
    /**
     * getMappingObjects takes its subtype as an int, so a TYPE_ value must be parsed before it is
     * passed there. For example, Integer.parseInt("1012") gives 1012.
     */
    public static final String TYPE_MAPPING = "1012";
    /**
     * Last value of the contiguous run 1006 to 1013.
     */
    public static final String TYPE_SUBSCRIPTION_SET = "1013";
    /**
     * Comes after a gap of three values (1014 to 1016). Because these are Strings, compare them
     * with equals rather than ==, which only matches the same String object.
     */
    public static final String TYPE_SERVICE = "1017";

    /**
     * Create Channel
     * 
     * @param siteId
     * @param channelName
     * @param channelType
     * @return
     * 
     * @throws SubscriptionException
     */
    public String createChannel(String siteId, String channelName, String channelType) throws SubscriptionException;

    /**
     * Create Device Type
     * 
     * @param sessionId
     * @param deviceTypeName
     * @return
     */
    public String createDeviceType(String sessionId, String deviceTypeName) throws SubscriptionException;

    /**
     * Create Device Type definitions
     * 
     * @param deviceTypeId
     * @param definitionNames
     * @param definitionValues
     * @return
     */
    public String createDeviceTypeDefinitions(String deviceTypeId, String[] definitionNames,
                                              String[] definitionValues) throws SubscriptionException;

    /**
     * Create Site
     * 
     * @param siteName
     * @param siteDescription
     * @return
     */
    public String createSite(String siteName, String siteDescription) throws SubscriptionException;

    /**
     * Delete Channel
     * 
     * @param siteId
     * @param channelId
     * @return
     */
    public String deleteChannel(String siteId, String channelId) throws SubscriptionException;

    /**
     * Delete Site
     * 
     * @param siteId
     * @return
     */
    public String deleteSite(String siteId) throws SubscriptionException;

    /**
     * Delete Device Type
     * 
     * @param sessionId
     * @param deviceTypeId
     * @return
     */
    public String deleteDeviceType(String sessionId, String deviceTypeId) throws SubscriptionException;

    /**
     * Delete Device Type definitions
     * 
     * @param deviceTypeId
     * @param definitionNames
     * @return
     * @throws SubscriptionException
     */
    public String deleteDeviceTypeDefinitions(String deviceTypeId, String[] definitionNames)
                                                                                            throws SubscriptionException;

    /**
     * Get Channels For Site
     * 
     * @param siteId
     * @return
     * 
     * @throws SubscriptionException
     */
    public String getChannelsForSite(String siteId) throws SubscriptionException;

    /**
     * Get All Sites
     * 
     * @return
     */
    public String getAllSites() throws SubscriptionException;
  
    /**
     * Delete Channel Properties
     * 
     * @param siteId
     * @param channelId
     * @param propertyNames
     * @return
     */
    public String deleteChannelProperties(String siteId, String channelId, String propertyNames)
                                                                                                throws SubscriptionException;

    /**
     * Insert Channel Properties
     * 
     * @param siteId
     * @param channelId
     * @param properties
     * @return
     */
    public String insertChannelProperties(String siteId, String channelId, String properties)
                                                                                               throws SubscriptionException;

    /**
     * Get Channel Properties
     * 
     * @param siteId
     * @param channelId
     * @return
     */
    public String getChannelProperties(String siteId, String channelId) throws SubscriptionException;

    /**
     * Get Device Types
     * 
     * @param sessionId
     * @return
     */
    public String getDeviceTypes(String sessionId) throws SubscriptionException;

    /**
     * Get Device Type definitions
     * 
     * @param deviceTypeId
     * @param definitionNames
     * @return
     */
    public String getDeviceTypeDefinitions(String deviceTypeId, String[] definitionNames)
                                                                                         throws SubscriptionException;

    /**
     * Get contents of a folder
     * 
     * @param sessionId
     * @param folderId
     * @param folderType
     * @return
     */
    public String getFolderContents(String sessionId, String folderId, int folderType) throws SubscriptionException;

    /**
     * Get All Information Sources
     * 
     * @param sessionId
     * @return
     */
    public String getAllInformationSources(String sessionId) throws SubscriptionException;

    /**
     * Get Information Sources For Site
     * 
     * @param sessionId
     * @return
     */
    public String getInformationSourcesForSite(String sessionId) throws SubscriptionException;

    /**
     * Delete Site Properties
     * 
     * @param siteId
     * @param propertyNames
     * @return
     */
    public String deleteSiteProperties(String siteId, String propertyNames) throws SubscriptionException;

    /**
     * Get Site Properties
     * 
     * @param siteId
     * @return
     */
    public String getSiteProperties(String siteId) throws SubscriptionException;

    /**
     * Insert Site Properties
     * 
     * @param siteId
     * @param properties
     * @return
     */
    public String insertSiteProperties(String siteId, String properties) throws SubscriptionException;

    /**
     * Update Device Type Properties
     * 
     * @param deviceTypeId
     * @param properties
     * @return
     */
    public String updateDeviceTypeProperties(String deviceTypeId, String properties) throws SubscriptionException;

    /**
     * Update Device Type definitions
     * 
     * @param deviceTypeId
     * @param definitionNames
     * @param definitionValues
     * @return
     */
    public String updateDeviceTypeDefinitions(String deviceTypeId, String[] definitionNames,
                                              String[] definitionValues) throws SubscriptionException;
     
    /**
     * Update Channel Properties
     * 
     * @param siteId
     * @param channelId
     * @param properties
     * @return
     */
    public String updateChannelProperties(String siteId, String channelId, String properties)
                                                                                              throws SubscriptionException;
    /**
     * Update Site Properties
     * 
     * @param siteId
     * @param properties
     * @return
     */
    public String updateSiteProperties(String siteId, String properties) throws SubscriptionException;

    /**
     * Create Metadata Tables
     * 
     * @param siteId
     * @return
     */
    public String createMetadataTables(String siteId) throws SubscriptionException;

    /**
     * Create transmission properties
     * 
     * @param siteId
     * @param propertyNames
     * @param propertyValues
     * @return
     */
    public String createTransmissionProperties(String siteId, String[] propertyNames, String[] propertyValues)
                                                                                                              throws SubscriptionException;
    
    /**
     * Get transmission property
     * 
     * @param siteId
     * @param transmissionPropertyId
     * @return
     */
    public String getTransmissionProperty(String siteId, String transmissionPropertyId) throws SubscriptionException;
    
    /**
     * Get transmission properties
     * 
     * @param siteId
     * @return
     */
    public String getTransmissionProperties(String siteId) throws SubscriptionException;
    
    /**
     * Delete transmission properties
     * 
     * @param siteId
     * @param transmissionPropertyIds
     * @return
     */
    public String deleteTransmissionProperties(String siteId, String[] transmissionPropertyIds) throws SubscriptionException;

    /**
     * Update transmission properties
     * 
     * @param siteId
     * @param transmissionPropertyNames
     * @param transmissionPropertyValues
     * @return
     */
    public String updateTransmissionProperties(String siteId, String[] transmissionPropertyNames, String[] transmissionPropertyValues) throws SubscriptionException;
    
    /**
     * Get All Locales
     * 
     * @param siteId
     * @return
     */
    public String getAllLocales(String siteId) throws SubscriptionException;

    /**
     * Get all locales by localeId
     * 
     * @param siteId
     * @param localeIds
     * @return
     */
    public String getAllLocalesByLocaleID(String siteId, String localeIds) throws SubscriptionException;
    
  	/**
   	 * Create object under narrowcast project
   	 *
   	 * @param siteId
     * @param objectType
     * @param objectName
   	 * @param parentId
   	 * @return
   	 */
  	public String createObject(String siteId, String objectType, String objectName, String parentId) throws SubscriptionException;

    /**
	 * Delete object from narrowcast project
	 *
	 * @param sessionId
	 * @param objectId
	 * @return
	 */
	public String deleteObject(String sessionId, String objectId) throws SubscriptionException;
    
    /**
   	 * Insert object properties
   	 *
   	 * @param siteId
   	 * @param objectId
   	 * @param objectProperties
   	 * @return
   	 */
  	public String insertObjectProperties(String siteId, String objectId, String objectProperties) throws SubscriptionException;

    /**
   	 * Delete properties from object
   	 *
   	 * @param siteId
     * @param objectId
     * @param propertyNames
   	 * @return
   	 */
  	public String deleteObjectProperties(String siteId, String objectId, String propertyNames)
                                                                                               throws SubscriptionException;

    /**
   	 * Update object properties
   	 *
   	 * @param sessionId
   	 * @param objectId
   	 * @param objectProperties
   	 * @return
   	 */
  	public String updateObjectProperties(String sessionId, String objectId, String objectProperties)
                                                                                                   throws SubscriptionException;

    /**
   	 * Get objects for site
   	 *
   	 * @param siteId
   	 * @param objectSubType
   	 * @return
   	 */
  	public String getObjectsForSite(String siteId, String objectSubType) throws SubscriptionException;
    
    /**
   	 * Get properties for object
   	 *
   	 * @param siteId
     * @param objectId - Internal ID
   	 * @return
   	 */
  	public String getObjectProperties(String siteId, String objectId) throws SubscriptionException;
     
    /**
   	 * Get questions for service
   	 *
   	 * @param siteId
     * @param serviceId - Internal ID
   	 * @return
   	 */
  	public String getQuestionsForService(String siteId, String serviceId) throws SubscriptionException;
      

    /**
   	 * Get SubscriptionSets for service
   	 *
   	 * @param siteId
     * @param serviceId - Internal ID
   	 * @return
   	 */
  	public String getSubscriptionSetsForService(String siteId, String serviceId) throws SubscriptionException;

    /**
   	 * Create mapping definition
   	 *
   	 * @param siteId
     * @param mappingName
     * @param sourceId
     * @param targetId
   	 * @return
   	 */
  	public String createMappingDefinition(String siteId, String mappingName, String sourceId, String targetId) throws SubscriptionException;

    /**
   	 * Delete mapping definition
   	 *
   	 * @param siteId
     * @param mappingId
   	 * @return
   	 */
  	public String deleteMappingDefinition(String siteId, String mappingId) throws SubscriptionException;

    /**
   	 * Get mapping definition
   	 *
   	 * @param siteId
     * @param mappingId
   	 * @return
   	 */
  	public String getMappingDefinition(String siteId, String mappingId) throws SubscriptionException;


    /**
   	 * Get object parent hierarchy
   	 *
   	 * @param siteId
     * @param objectIds
   	 * @return
   	 */
  	public String getObjectParentInfo(String siteId, String[] objectIds) throws SubscriptionException;

    /**
   	 * Get mapping objects
   	 *
   	 * @param siteId
   	 * @param mappingId
   	 * @param subtype
   	 * @return
   	 */
  	public String getMappingObjects(String siteId, String mappingId, int subtype) throws SubscriptionException;

    /**
     * Return the named schedules for a service
     *
     *
     * @param sessionId
     * @param serviceId
     * @param includeInactive
     * @return
     */
    public String getNamedSchedulesForService(String sessionId, String serviceId, boolean includeInactive)
                                                                                                          throws SubscriptionException;
    
    /**
     * For a list of question ids, return : name, id
     *
     * @param sessionId
     * @param ids
     * @return
     */
    public String getDetailsForQuestions(String sessionId, String[] ids) throws SubscriptionException;
    
}
