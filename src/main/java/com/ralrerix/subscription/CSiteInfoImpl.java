package com.ralrerix.subscription;

import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.drivers.CSiteInfoDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.utils.DBUtils;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.ElementParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * <p><code>CSiteInfoImpl</code> implements interface <code>{@link ISiteInfo}</code> interface
 * <code>{@link IEnv}</code>.</p>
 *
 */
public class CSiteInfoImpl extends CBaseImpl implements ISiteInfo, IEnv {
	private static ISiteInfo obj;
	private static int BUFFER_LEN=1024; 
	private static boolean debug;
    static {
        debug = false;
    }
    
    
    /**
     * <p>Class Constructor</p>
     * 
     * @throws SubscriptionException
     */
    protected CSiteInfoImpl() throws SubscriptionException {
    }
    
    
    /**
     * <p>Factory for getting an instance of this class.</p>
     *<p>Notice: single mode</p>
     * 
     * @return ISiteInfo object
     * @throws SubscriptionException
     */
    public static ISiteInfo instance() throws SubscriptionException {
        
        // The instance is created on the first call, and every later call returns that same
        // object. If the constructor throws, obj stays null and the next call tries again.
        if (obj == null) obj = new CSiteInfoImpl();
                
        return obj;
    }
    
    
    /**
     * <p>Method for creating a channel for a site.</p>
     * 
     * @param siteID the site id
     * @param channelID the channel id
     * @param channelInfoXML xml string that defines the properties for the channel
     * @return confirmation code(<code>0</code> for success)
     * @throws SubscriptionException
	 */
    public String createChannel(String siteID, String channelID, String channelInfoXML) throws SubscriptionException {
        // Every driver call takes an array of parameter maps. Single-item operations send an array
        // of one map.
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);
        args[0].put("CHANNEL_ID", channelID);
        args[0].put("PROPERTIES_XML", channelInfoXML);
        return CSiteInfoDriver.createChannel(args);
        

    }
    
    
    /**
     * <p>Method for creating a site.</p>
     * <p>This method has two parameters:</p>
     *
     * @param siteID site ID
     * @param siteInfoXML site info
     * @return confirmation code(<code>0</code> for success)
     * @exception SubscriptionException
     */
    public String createSite(String siteID, String siteInfoXML) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);
        args[0].put("PROPERTIES_XML", siteInfoXML);
        return CSiteInfoDriver.createSite(args);
       
    }
    
    
    /**
     * <p>Method for deleting a channel from a site.</p>
     * 
     * @param siteID the site id
     * @param channelID the channel id
     * @return confirmation code(<code>0</code> for success)
     * @throws SubscriptionException
     */
    public String deleteChannel(String siteID, String channelID) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();

        args[0].put("SITE_ID", siteID);
        args[0].put("CHANNEL_ID", channelID);
        return CSiteInfoDriver.deleteChannel(args);
        
    }
    
    
    /**
     * <p>Method for deleting a device type.</p>
     *
     * @param siteId
     * @param deviceTypeName
     * @return result whether successed
     * @throws SubscriptionException 
     */
    public String deleteDeviceType(String siteId, String deviceTypeName)
    throws SubscriptionException
    {
        HashMap[] args = new HashMap[1];
       
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        // The device type name travels under OBJECT_ID, not DEVICE_TYPE_ID.
        args[0].put("OBJECT_ID", deviceTypeName);
        return CSiteInfoDriver.deleteDeviceType(args);
          
    }
    
    
    /**
     * <p>Method for getting the channels for a site.</p>
     * 
     * @param siteID the site id
     * @return xml string containing the channels for the site
     * @throws SubscriptionException
     */ 
    public String getChannelsForSite(String siteID) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);        
        return CSiteInfoDriver.getChannelsForSite(args);
      
    }
    
    
    /**
     * <p>Method for getting all the sites.</p>
     *
     * @return list of sites
     * @throws SubscriptionException
     */
    public String getAllSites() throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        // The driver still expects one map even when there are no parameters, so an empty one is
        // sent.
        args[0] = new HashMap();           
        return CSiteInfoDriver.getAllSites(args);
    }
    
    
    /**
     * <p>Method for getting the device types supported by a site.</p>
     * <p>This method has one parameter:</p>

     * @param siteID the site id
     * @return xml string containing the device types for the site

     * @throws SubscriptionException
     */
    public String getDeviceTypes(String siteID) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);        
        return CSiteInfoDriver.getDeviceTypes(args);
      
    }
    
    
    /**
     * <p>Method for getting the information sources for a site.</p>
     * <p>This method has one parameter:</p>

     * @param siteID the site id
     * @return xml string containing the information sources for the site
     * 
     * @throws SubscriptionException
     */
    public String getInformationSourcesForSite(String siteID) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);        
        return CSiteInfoDriver.getInformationSourcesForSite(args);
    }
       
    
    /**
     * <p>Method for updating the device type properties defined for a site.</p>
     * <p>This method has the following parameters:</p>
     *  
     * @param siteID
     * @param deviceTypeProperties
     * @return confirmation code(<code>0</code> for success)
     * 
     * @throws SubscriptionException
     */
    public String updateDeviceTypeProperties(String siteID, String deviceTypeProperties) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);
        args[0].put("PROPERTIES_XML", deviceTypeProperties);
        return CSiteInfoDriver.updateDeviceTypeProperties(args);
        
    }
    
    
    /**
     * <p>Method for updating the channel properties defined for a site.</p>
     * <p>This method has three parameters:</p>
     *  
     * @param siteID site ID
     * @param channelID channel ID
     * @param channelInfoXML xml string that defines the properties for the channel
     * @return confirmation code(<code>0</code> for success)
     * 
     * @throws SubscriptionException
     */
    public String updateChannelProperties(String siteID, String channelID, String channelInfoXML) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);
        args[0].put("CHANNEL_ID", channelID);
        args[0].put("PROPERTIES_XML", channelInfoXML);
        return CSiteInfoDriver.updateChannelProperties(args);
       
    }
    
    
    /**
     * <p>Method for updating the site properties defined for a site.</p>
     * <p>This method has two parameters:</p>
     * 
     * @param siteID
     * @param siteInfo
     * @return confirmation code(<code>0</code> for success)
     * @throws SubscriptionException
     */
    public String updateSiteProperties(String siteID, String siteInfo) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);
        args[0].put("PROPERTIES_XML", siteInfo);
        return CSiteInfoDriver.updateSiteProperties(args);
       
    }
    
    
    /**
     * <p>Method for updating device type definitions for a site.</p>
     * 
     * @param siteID site id
     * @param deviceTypeNames names of device types
     * @param deviceTypeInfoXMLs xml strings defining the device types
     * @return confirmation code(<code>0</code> for success)
     * @throws SubscriptionException
     */
    public String updateDeviceTypeDefinitions(String siteID, String[] deviceTypeNames, String[] deviceTypeInfoXMLs) throws SubscriptionException {
        HashMap[] args;
        
        // The driver always receives at least one map. A null or empty name list sends a single
        // empty map instead of a zero-length array.
        if ((deviceTypeNames == null) || (deviceTypeNames.length <= 0)) {
            args = new HashMap[1];
        } else {
            args = new HashMap[deviceTypeNames.length];
        }
        
        if (deviceTypeNames != null && deviceTypeNames.length > 0) {
            // One map per device type. deviceTypeInfoXMLs is read at the same index, so it must be
            // at least as long as deviceTypeNames, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < deviceTypeNames.length; i++) {
                args[i] = new HashMap();
                args[i].put("SITE_ID", siteID);
                args[i].put("DEVICE_TYPE_ID", deviceTypeNames[i]);
                args[i].put("DEVICE_TYPE_DEF_XML", deviceTypeInfoXMLs[i]);
            }
        } else {
            args[0] = new HashMap();
        }
        return CSiteInfoDriver.updateDeviceTypeDefinitions(args);
       
    }
    
    
    /**
     * <p>Method for getting the properties of a site.</p>
     *
     * @param siteID
     * @return xml string containing the properties of the site
     * @throws SubscriptionException
     */    
    public String getSiteProperties(String siteID) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);        
        return CSiteInfoDriver.getSiteProperties(args);
       
    }
    
    
    /**
     * <p>Method for getting the device type defn. for a site.</p>
     * <p>This method retrieves the definitions for device types. This method
     * has two parameters:</p>
     * <ul>
     * <li>site ID: unique identifier of the site for which to retrieve the information </li>
     * <li>device type names: the device types for 
     * which to retrieve the information</li>
     * </ul>
     * 
     * @param siteID
     * @param deviceTypeNames
     * @return xml string containing the device types for the site
     * @throws SubscriptionException
     */
    public String getDeviceTypeDefinitions(String siteID, String[] deviceTypeNames) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);
        // All names travel in one map entry, unlike updateDeviceTypeDefinitions, which builds one
        // map per name.
        args[0].put("DEVICE_TYPE_ID", DriverUtils.getCSVQ(deviceTypeNames));        
        return CSiteInfoDriver.getDeviceTypeDefinitions(args);
       
    }
    
    
    /**
     * <p>Method for deleting a site.</p>
     * 
     * @param siteID
     * @return confirmation code(<code>0</code> for success)
     * @throws SubscriptionException
     */
    public String deleteSite(String siteID) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteID);               
        
        return CSiteInfoDriver.deleteSite(args);
    }
    
    
    /**
     * <p>Method for deleting device type definitions for a site.</p>
     *
     * @param siteId
     * @param deviceTypeIDs
     * @return confirmation code(<code>0</code> for success)
     * @throws SubscriptionException
     */
    public String deleteDeviceTypeDefinitions(String siteId, String[] deviceTypeIDs)
    throws SubscriptionException
    {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        // All ids travel in one map entry under OBJECT_ID, in a single map.
        args[0].put("OBJECT_ID", DriverUtils.getCSVQ(deviceTypeIDs));
        return CSiteInfoDriver.deleteDeviceTypeDefinitions(args);
    }
    
    
    /**
     * <p>Method for creating device type definitions for a site.</p>
     *
     * @param siteId the id of the site 
     * @param deviceTypeNames the names of the device types
     * @param xmlDeviceTypeDefinitions XML definitions for the device types
     * @return a message with either success or failure
     * @throws SubscriptionException
     */
    public String createDeviceTypeDefinitions(String siteId
       , String[] deviceTypeNames, String[] xmlDeviceTypeDefinitions)
    throws SubscriptionException
    {
        HashMap[] input;
        // Same array layout as updateDeviceTypeDefinitions: one map per name, or one empty map
        // when there are no names.
        if ((deviceTypeNames == null ) || (deviceTypeNames.length <= 0)) {
            input = new HashMap[1];
        } else {
            input = new HashMap[deviceTypeNames.length];
        }
        if (deviceTypeNames != null && deviceTypeNames.length > 0) {
            for (int i = 0; i < deviceTypeNames.length; i++) { 
               input[i] = new HashMap();
               input[i].put("SITE_ID", siteId);
               input[i].put("DEVICE_TYPE_ID", deviceTypeNames[i]);  
               // xmlDeviceTypeDefinitions must be at least as long as deviceTypeNames, because
               // both are read at index i.
               input[i].put("DEVICE_TYPE_DEF_XML", xmlDeviceTypeDefinitions[i]);  
               
            } 
        } else {
            input[0] = new HashMap();
        }
       
        return CSiteInfoDriver.createDeviceTypeDefinitions(input);
    }
  
    
    /**
     * <p>Method for creating device type for a site.</p>
     *
     * @param siteId the id of the site 
     * @param deviceTypeProperties
     * @return a message with either success or failure
     * @throws SubscriptionException
     */ 
    public String createDeviceType(String siteId, String deviceTypeProperties)
    throws SubscriptionException 
    {
        HashMap[] input;
        input = new HashMap[1];
      
        input[0] = new HashMap();
        input[0].put("SITE_ID", siteId);
        // The properties travel under DEVICE_TYPE_PROPS, not PROPERTIES_XML as in
        // updateDeviceTypeProperties.
        input[0].put("DEVICE_TYPE_PROPS", deviceTypeProperties);  
        return CSiteInfoDriver.createDeviceType(input);
    }
  
    
    /**
     * <p>Method for creating meta data tables for a site.</p>
     *
     * @param siteId the id of the site 
     * @return a message with either success or failure
     * @throws SubscriptionException
     */
    public String createMetadataTables(String siteId) throws SubscriptionException 
    {
        HashMap[] input;
        input = new HashMap[1];
      
        input[0] = new HashMap();
        input[0].put("SITE_ID", siteId);
        
        return CSiteInfoDriver.createMetadataTables(input);
    }
    
    
    /**
     * <p>Method for getting information sources of a site.</p>
     *
     * @param siteId
     * @return the xml representation of the information sources of a site
     * @throws SubscriptionException
     */ 
    public String getAllInformationSources(String siteId)
    throws SubscriptionException
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        return CSiteInfoDriver.getAllInformationSources(arg); 
    }
    
   
    /**
     * <p>Method for getting locales of a site.</p>
     *
     * @param siteId
     * @return the xml representation of the locales of a site
     * @throws SubscriptionException
     */
    public String getAllLocales(String siteId)
    throws SubscriptionException
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        return CSiteInfoDriver.getAllLocales(arg); 
    }
    
    
    /**
     * <p>Method for getting a locale of a site by its id.</p>
     *
     * @param siteId
     * @param localeId
     * @return the xml representation of the locale of a site
     * @throws SubscriptionException
     */
    public String getAllLocalesByLocaleID(String siteId, String localeId)
    throws SubscriptionException
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        arg[0].put("LOCALE_ID", localeId);
        return CSiteInfoDriver.getAllLocalesByLocaleID(arg); 
    }
    

    /**
     * <p>Method for getting properties of a channel.</p>
     *
     * @param siteId
     * @param channelId
     * @return the xml representation of the properties of a channel
     * @throws SubscriptionException
     */
    public String getChannelProperties(String siteId, String channelId) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("CHANNEL_ID", channelId);
        return CSiteInfoDriver.getChannelProperties(args); 
    }
    

    /**
     * <p>Method for getting folder contents.</p>
     *
     * @param siteId
     * @param objectId the id of the folder
     * @param objectType the type of content to list
     * @return the xml representation of the contents of a folder
     * @throws SubscriptionException
     */
    public String getFolderContents(String siteId, String objectId, int objectType) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("FOLDER_ID", objectId);
        // Map values are strings, so the int is sent as its decimal text, e.g. 3 becomes "3".
        args[0].put("CONTENT_TYPE", "" + objectType);
        return CSiteInfoDriver.getFolderContents(args); 
    }
    

    /**
     * <p>Method for deleting site properties.</p>
     *
     * @param siteId the id of the site 
     * @param xmlSiteProperties the XML with the site properties to be deleted
     * @return a message with either success or failure
     * @throws SubscriptionException
     */
    public String deleteSiteProperties(String siteId, String xmlSiteProperties) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("PROPERTIES_XML", xmlSiteProperties); 
        return CSiteInfoDriver.deleteSiteProperties(args);
    }
    

    /**
     * <p>Method for insert site properties.</p>
     *
     * @param siteId the id of the site 
     * @param xmlSiteProperties the XML with the site properties to be inserted
     * @return a message with either success or failure
     * @throws SubscriptionException
     */
    public String insertSiteProperties(String siteId, String xmlSiteProperties) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("PROPERTIES_XML", xmlSiteProperties); 
        return CSiteInfoDriver.insertSiteProperties(args);
    }
    
   
    /**
     * <p>Method for inserting channel properties.</p>
     *
     * @param siteId
     * @param channelId
     * @param xmlChannelProperties
     * @return the result
     * @throws SubscriptionException
     */
    public String insertChannelProperties(String siteId, String channelId, String xmlChannelProperties) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("CHANNEL_ID", channelId);
        args[0].put("PROPERTIES_XML", xmlChannelProperties); 
        return CSiteInfoDriver.insertChannelProperties(args);
    }
    

    /**
     * <p>Method for deleting channel properties.</p>
     *
     * @param siteId the id of the site 
     * @param channelId the id of the channel
     * @param xmlChannelProperties the XML with the properties to be deleted
     * @return a message with either success or failure
     * @throws SubscriptionException
     */
    public String deleteChannelProperties(String siteId, String channelId, String xmlChannelProperties) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("CHANNEL_ID", channelId);
        args[0].put("PROPERTIES_XML", xmlChannelProperties); 
        return CSiteInfoDriver.deleteChannelProperties(args);
    }
    
    
    /**
     * create transmission properties
     */ 
    public String createTransmissionProperties(String siteId, String[] transmissionPropertyIDs, String[] xmlTransmissionPropertyDefinitions) 
    throws SubscriptionException 
    {
        HashMap[] input;
        // One map per transmission property id, with the id under ID and its definition under
        // PROPS. A null or empty id list sends a single empty map.
        if ((transmissionPropertyIDs != null ) && (transmissionPropertyIDs.length > 0)) {
            input = new HashMap[transmissionPropertyIDs.length];
        } else {
            input = new HashMap[1];
        }
        if (transmissionPropertyIDs != null && transmissionPropertyIDs.length > 0) {
            for (int i = 0; i < transmissionPropertyIDs.length; i++) { 
                input[i] = new HashMap();
                input[i].put("SITE_ID", siteId);
                input[i].put("ID", transmissionPropertyIDs[i]);  
                // xmlTransmissionPropertyDefinitions must be at least as long as
                // transmissionPropertyIDs, because both are read at index i.
                input[i].put("PROPS", xmlTransmissionPropertyDefinitions[i]);  
            } 
        } else {
            input[0] = new HashMap();
        }     
        return CSiteInfoDriver.createTransmissionProperties(input);
    }
    
    
    /**
     * get a transmission property
     */
    public String getTransmissionProperty(String siteId, String transmissionPropertyId) 
    throws SubscriptionException 
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        arg[0].put("ID", transmissionPropertyId);
        return CSiteInfoDriver.getTransmissionProperty(arg); 
    }
    

    /**
     * GET ALL transmission properties
     */
    public String getTransmissionProperties(String siteId) throws SubscriptionException {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        return CSiteInfoDriver.getTransmissionProperties(arg);
    }
    
    
    /**
     * <p>Method for deleting transmission properties defined for a site.</p>
     *
     * @param siteId the id of the site 
     * @param transmissionPropertyIDs is an array comprising id of transmission properties
     * 
     * @return result 
     * @throws SubscriptionException
     */ 
    public String deleteTransmissionProperties(String siteId, String[] transmissionPropertyIDs) 
    throws SubscriptionException 
    {
        HashMap[] input = null;
        // Only the ids are sent here, one map per id, with no PROPS entry. No ids means a single
        // empty map.
        if ((transmissionPropertyIDs != null ) && (transmissionPropertyIDs.length > 0)) {
            input = new HashMap[transmissionPropertyIDs.length];
        } else {
            input = new HashMap[1];
        }
        if (transmissionPropertyIDs != null && transmissionPropertyIDs.length > 0) {
            for (int i = 0; i < transmissionPropertyIDs.length; i++) { 
               input[i] = new HashMap();
                
               input[i].put("SITE_ID", siteId);
               input[i].put("ID", transmissionPropertyIDs[i]);  
            } 
        } else {
            input[0] = new HashMap();
        }
      
        return CSiteInfoDriver.deleteTransmissionProperties(input);
    }
    
    
    /**
     * <p>Method for updating transmission properties for a site.</p>
     *
     * @param siteId
     * @param transmissionPropertiIDs is an array of id
     * @param transmissionPropertiDefinitions is an array containing the XML to define transmission properties
     * 
     * @return result
     * @throws SubscriptionException
     */
    public String updateTransmissionProperties(String siteId, String[] transmissionPropertiIDs, String[] transmissionPropertiDefinitions  ) 
    throws SubscriptionException 
    {   
        HashMap[] input;
        if ((transmissionPropertiIDs != null ) && (transmissionPropertiIDs.length > 0)) {
            input = new HashMap[transmissionPropertiIDs.length];
        } else {
            input = new HashMap[1];
        }
        if (transmissionPropertiIDs != null && transmissionPropertiIDs.length > 0) {
            for (int i = 0; i < transmissionPropertiIDs.length; i++) { 
                input[i] = new HashMap();
                input[i].put("SITE_ID", siteId);
                input[i].put("ID", transmissionPropertiIDs[i]);  
                // transmissionPropertiDefinitions must be at least as long as
                // transmissionPropertiIDs, because both are read at index i.
                input[i].put("PROPS", transmissionPropertiDefinitions[i]);  
            } 
        } else {
            input[0] = new HashMap();
        }
        return CSiteInfoDriver.updateTransmissionProperties(input);
    }
    

    /**
     * <p>Method for creating object.</p>
     *
     * @param siteId 
     * @param parentId
     * @param objectId
     * @param xmlObjectProperties 
     * @return object properties (<code>0</code> for success)
     * @throws SubscriptionException
     */
    public String createObject(String siteId, String parentId, String objectId, String xmlObjectProperties) 
    throws SubscriptionException 
    {
        HashMap[] input;
        input = new HashMap[1];
      
        input[0] = new HashMap();
        input[0].put("SITE_ID", siteId);
        input[0].put("PARENT_ID", parentId);
        input[0].put("OBJECT_ID", objectId);
        input[0].put("PROPERTIES_XML", xmlObjectProperties);
        return CSiteInfoDriver.createObject(input);
    }
    

    /**
     * <p>Method for deleting object.</p>
     *
     * @param siteId a site id
     * @param objectId an object id
     * @return result
     * @throws SubscriptionException
     */ 
    public String deleteObject(String siteId, String objectId)
    throws SubscriptionException
    {
        HashMap[] input  = new HashMap[1];
        input[0] = new HashMap();
        input[0].put("SITE_ID", siteId);
        input[0].put("OBJECT_ID", objectId);               
        
        return CSiteInfoDriver.deleteObject(input);
    }
    
    
    /**
     * <p>Method for inserting object properties.</p>
     *
     * @param siteId
     * @param objectId
     * @param xmlObjectProperties
     * @return result whether success
     * @throws SubscriptionException
     */
    public String insertObjectProperties(String siteId, String objectId, String xmlObjectProperties)
    throws SubscriptionException
    {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("OBJECT_ID", objectId);
        args[0].put("PROPERTIES_XML", xmlObjectProperties); 
        return CSiteInfoDriver.insertObjectProperties(args);
    }
    
    
    /**
     * <p>Method for deleting object properties.</p>
     *
     * @param siteId
     * @param objectId
     * @param xmlObjectProperties
     * 
     * @return the result of deletion
     * @throws SubscriptionException
     */
    public String deleteObjectProperties(String siteId, String objectId, String xmlObjectProperties) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("OBJECT_ID", objectId);
        args[0].put("PROPERTIES_XML", xmlObjectProperties); 
        return CSiteInfoDriver.deleteObjectProperties(args);
    } 
    
    
    /**
     * <p>Method for updating object properties.</p>
     *
     * @param siteId
     * @param objectId
     * @param xmlObjectProperties
     * 
     * @return the result of update 
     * @throws SubscriptionException
     */    
    public String updateObjectProperties(String siteId, String objectId, String xmlObjectProperties)
    throws SubscriptionException
    {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("OBJECT_ID", objectId);
        args[0].put("PROPERTIES_XML", xmlObjectProperties); 
        return CSiteInfoDriver.updateObjectProperties(args);
    } 
    
    
    /**
     * <p>Method for getting objects of a site.</p>
     *
     * @param siteId
     * @param objectType
     * 
     * @return the objects of the site
     * @throws SubscriptionException
     */
    public String getObjectsForSite(String siteId, String objectType)
    throws SubscriptionException
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        // The object type is passed on as given, under TYPE.
        arg[0].put("TYPE", objectType);
        return CSiteInfoDriver.getObjectsForSite(arg); 
    }
    
    
    /**
     * <p>Method for getting object properties by object id.</p>
     *
     * @param siteId
     * @param objectId
     * 
     * @return the properties of the specific object
     * @throws SubscriptionException
     */
    public String getObjectProperties(String siteId, String objectId)
    throws SubscriptionException
    { 
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        arg[0].put("OBJECT_ID", objectId);
        return CSiteInfoDriver.getObjectProperties(arg);      
    }
    
    
    /**
     * <p>Method for getting questions for a configured service.</p>
     *
     * @param siteId
     * @param serviceId
     * 
     * @return the questions details
     * @throws SubscriptionException
     */
    public String getQuestionsForService(String siteId, String serviceId) throws SubscriptionException {
         HashMap[] arg;
         arg  = new HashMap[1];
         arg[0] = new HashMap();
         arg[0].put("SITE_ID", siteId);
         arg[0].put("SERVICE_ID", serviceId);  
         return CSiteInfoDriver.getQuestionsForService(arg);       
    }
    
    
    /**
     * <p>Method for getting subscription sets for a configured service.</p>
     *
     * @param siteId
     * @param serviceId
     * 
     * @return the subscription sets of the service
     * @throws SubscriptionException
     */
    public String getSubscriptionSetsForService(String siteId, String serviceId) throws SubscriptionException { 
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        arg[0].put("SERVICE_ID", serviceId);
        return CSiteInfoDriver.getSubscriptionSetsForService(arg);      
    }
    

    /**
     * <p>Method for creating mapping definition.</p>
     *
     * @param siteId 
     * @param mappingId
     * @param mappingName
     * @param mappingDefinition 
     * 
     * @return success or failure
     * @throws SubscriptionException
     */
    public String createMappingDefinition(String siteId, String mappingId, String mappingName, String mappingDefinition)
    throws SubscriptionException
    {
        HashMap[] input;
        input = new HashMap[1];
      
        input[0] = new HashMap();
        input[0].put("SITE_ID", siteId);
        input[0].put("MAPPING_ID", mappingId);
        input[0].put("MAPPING_NAME", mappingName);
        input[0].put("MAPPING_DEF_XML", mappingDefinition);
        return CSiteInfoDriver.createMappingDefinition(input);
    }
      
    
    /**
     * <p>Method for getting mapping definition.</p>
     *
     * @param siteId
     * @param mappingId
     * 
     * @return mapping definition
     * @throws SubscriptionException
     */
    public String getMappingDefinition(String siteId, String mappingId)
    throws SubscriptionException
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        arg[0].put("MAPPING_ID", mappingId);
        return CSiteInfoDriver.getMappingDefinition(arg);     
    }  
    
    
    /**
     * <p>Method for deleting mapping definition.</p>.
     *
     * @param siteId
     * @param mappingId
     * 
     * @return result of deletion 
     * @throws SubscriptionException
     */
    public String deleteMappingDefinition(String siteId, String mappingId)
    throws SubscriptionException
    {
        HashMap[] arg;
        arg  = new HashMap[1];
        arg[0] = new HashMap();
        arg[0].put("SITE_ID", siteId);
        arg[0].put("MAPPING_ID", mappingId);
        return CSiteInfoDriver.deleteMappingDefinition(arg);     
    }


    /**
     * <p>Method for getting parents of subscriptions.</p>
     *
     * @param siteId
     * @param subscriptionIds
     * 
     * @return the xml representation of the parents of subscriptions
     * @throws SubscriptionException
     */
    public String getObjectParentInfo(String siteId, String[] subscriptionIds) throws SubscriptionException {
        HashMap[] args; 
        
        // One map per subscription id, each with the site id. No ids means a single empty map.
        if (subscriptionIds != null && subscriptionIds.length > 0) { 
           args = new HashMap[subscriptionIds.length];
        } else {
           args = new HashMap[1];
        }
        
        if (subscriptionIds != null && subscriptionIds.length > 0) { 
            for(int i=0; i < subscriptionIds.length; i++) {
                args[i] = new HashMap();
                args[i].put("SITE_ID", siteId);
                args[i].put("OBJECT_ID", subscriptionIds[i]);
            }
        } else {
            args[0] = new HashMap();
        }       
        return CSiteInfoDriver.getObjectParentInfo(args); 
    }

    
    /**
     * <p>Method for getting the mapping objects.</p>
     * 
     * @param siteId
     * @param mappingId
     * @param objectType
     * 
     * @return the xml representation of mapping data
     * @throws SubscriptionException
     */
    public String getMappingObjects(String siteId, String mappingId, int objectType) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        // The mapping id travels under OBJECT_ID. The type is sent as decimal text, e.g. 2 becomes
        // "2".
        args[0].put("OBJECT_ID", mappingId);
        args[0].put("OBJECT_TYPE", "" + objectType);
        return CSiteInfoDriver.getMappingObjects(args); 
    }
    
   
    /**
     * <p>Method for getting the named schedules for a configured service.</p>
     *
     * @param siteId
     * @param serviceId
     * @param onlyValid
     * 
     * @return list of named schedules
     * @throws SubscriptionException
     */
    public String getNamedSchedulesForService(String siteId, String serviceId, boolean onlyValid) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        args[0].put("SERVICE_ID", serviceId);
        // The flag is sent as the text "true" or "false".
        args[0].put("FLAG_VALID", new Boolean(onlyValid).toString());
        return CSiteInfoDriver.getNamedSchedulesForService(args); 
    }

    
    /**
     * GetDetailsForQuestions API
     */
     public String getDetailsForQuestions(String siteId, String[] questionIds) throws SubscriptionException {
        HashMap[] args = new HashMap[1];
        args[0] = new HashMap();
        args[0].put("SITE_ID", siteId);
        // All question ids travel in one map entry, in a single map.
        args[0].put("QUESTION_OBJECT_ID", DriverUtils.getCSVQ(questionIds)); 
        return CSiteInfoDriver.getDetailsForQuestions(args); 
    }


    /**
     * <p>Wraps the information source definition into a property element.</p>
     *
     * @param isDefinitionXml the information source definition, may be null
     * @return the property xml, or an empty string for null input
     * @throws SubscriptionException if the definition element is missing
     */
    private static String extractISInfo(String isDefinitionXml) throws SubscriptionException {
        // Null input gives an empty string, so an information source without a definition still
        // gets an element with no connection property.
        if (isDefinitionXml == null) {
            return "";
        }
        HashMap[] elements = new ElementParser().parse(isDefinitionXml, "is_definition", false);
        // Only the first is_definition element is used. A definition without one fails with 0x1B3.
        if (elements.length <= 0) {
            throw new SubscriptionException("0x1B3");
        }
        return "<pr id='ISM_connInfo'>" + (String) elements[0].get("is_definition") + "</pr>";
    }


    /**
     * <p>Builds the xml with the information sources and the questions.</p>
     */
    private static String getXMLResponse(Map ismDefinitions, Map questionDefinitions, Map questionToIS, Map isDefinitions) throws SubscriptionException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<mi>");
        buffer.append("<in>");
        int questionIndex = 1;
        // Each entry holds the module's prog ids followed by the connection info. Either part is
        // an empty string when its definition is null.
        for (String isId : (Set<String>) isDefinitions.keySet()) {
            buffer.append("<oi tp='6' id='" + isId + "'>");
            buffer.append("<prs>");
            buffer.append(extractISMInfo(DriverUtils.getStringValue(ismDefinitions, isId)));
            buffer.append(extractISInfo(DriverUtils.getStringValue(isDefinitions, isId)));
            buffer.append("</prs></oi>");
        }
        buffer.append("</in>");
        buffer.append("<qos>");
        for (String questionId : (Set<String>) questionToIS.keySet()) {
            buffer.append("<oi tp='5' qoin='" + questionIndex + "' id='" + questionId + "' isid='" + DriverUtils.getStringValue(questionToIS, questionId)
                    + "'>");
            buffer.append("<prs><pr n='definition'>" + extractQuestionInfo(DriverUtils.getStringValue(questionDefinitions, questionId))
                    + "</pr></prs></oi>");
            questionIndex++;
        }
        buffer.append("</qos>");
        buffer.append("</mi>");
        return buffer.toString();
    }


    /**
     * <p>Deletes an object together with its children, their device type
     * definitions and their properties.</p>
     */
    private static String eraseObject(String siteId, String objectId, String objectType, String dbName) throws SubscriptionException {
        try {
            HashMap params = new HashMap(1);
            params.put("MR_OBJECT_ID", objectId);
            params.put("TYPE", objectType);
            // The object must exist with the given type before anything is removed. Otherwise
            // 0x55A is thrown with the id and the type, and nothing is deleted.
            ResultSet typeResult = retriever.executeQuery("getObjectType", params, "admin");
            if (typeResult == null || !typeResult.next()) {
                throw new SubscriptionException("0x55A", new String[]{objectId, objectType});
            }
            // The child lookup takes the id as a quoted literal. A null result is treated as "no
            // children".
            Vector objectIds = CSiteInfoDriver.retrieveChildIDs(siteId, quoteLiteral(objectId));
            if (objectIds == null) {
                objectIds = new Vector();
            }
            // The object itself joins its children, so each of the three deletes below covers the
            // whole set in one statement.
            objectIds.add(objectId);
            // The same params map is reused. MR_OBJECT_ID changes from the single id to the list
            // of all ids, and TYPE stays in the map.
            params.put("MR_OBJECT_ID", DriverUtils.getCSVQ(objectIds));
            // Device type definitions and properties are removed before the object rows
            // themselves. Each delete's row count is logged against the root object id.
            int deletedDefinitions = retriever.executeUpdate("deleteDeviceTypeDef", params, "admin");
            logger.write(Level.INFO, "0x557", new String[]{Integer.toString(deletedDefinitions), objectId});
            int deletedProperties = retriever.executeUpdate("deleteProperties", params, "admin");
            logger.write(Level.INFO, "0x558", new String[]{Integer.toString(deletedProperties), objectId});
            int deletedObjects = retriever.executeUpdate("deleteObjects", params, "admin");
            logger.write(Level.INFO, "0x559", new String[]{Integer.toString(deletedObjects), objectId});
            return "<mi><er id='0' des=''/></mi>";
        } catch (SQLException e) {
            throw new SubscriptionException("0x006",
                    new String[]{"doUpdate", Integer.toString(e.getErrorCode()), e.getMessage()});
        }
    }


    /**
     * <p>Deletes the properties of every object in the map.</p>
     *
     * @return the number of deleted properties
     */
    private static int deleteRootProperties(HashMap rootProperties, String siteId) throws SubscriptionException, SQLException {
        int count = 0;
        // rootProperties maps each object id to that object's property map. Each property map must
        // hold the object's type under OBJECT_TYPE, and the per-object counts are summed.
        for (String objectId : (Set<String>) rootProperties.keySet()) {
            HashMap objectProperties = (HashMap) rootProperties.get(objectId);
            count += deleteObjectProperties(objectProperties, siteId, objectId, (String) objectProperties.get("OBJECT_TYPE"));
        }
        return count;
    }


    /**
     * <p>Deletes the given properties of an object; the description is
     * removed separately.</p>
     *
     * @return the number of deleted properties
     */
    private static int deleteObjectProperties(HashMap properties, String siteId, String objectId, String objectType) throws SQLException,
            SubscriptionException {
        int count = 0;
        // The changes go into params, a clone, never into properties, so the loop over the
        // caller's keys is not disturbed. The clone also passes every original property entry
        // along with each delete, and the caller's map is left as it was.
        IRetrieve retrieve = RetrieveFactory.instance(0);
        new HashMap();
        HashMap params = (HashMap) properties.clone();
        for (String propertyId : (Set<String>) properties.keySet()) {
            // A DESC entry deletes the object's description by id and type instead of a property
            // row. Its row count is not added to the total.
            if (propertyId.equals("DESC")) {
                HashMap descParams = new HashMap(2);
                descParams.put("MR_OBJECT_ID", objectId);
                descParams.put("MR_OBJECT_TYPE", objectType);
                retrieve.executeUpdate("deleteDescription", descParams, "admin");
                continue;
            }
            // OBJECT_TYPE and OBJECT_NAME describe the object itself, so no property delete is
            // issued for them.
            if (!propertyId.equals("OBJECT_TYPE") && !propertyId.equals("OBJECT_NAME")) {
                // OBJECT_ID, OBJECT_TYPE and PROPERTY_ID are overwritten on every pass, so each
                // delete only sees the current property id.
                params.put("OBJECT_ID", objectId);
                params.put("OBJECT_TYPE", objectType);
                params.put("PROPERTY_ID", propertyId);
                if (retrieve == null) {
                    continue;
                }
                count += retrieve.executeUpdate("deleteObjectProperty", params, "admin");
            }
        }
        return count;
    }


    /**
     * <p>Reads the definitions of the questions listed in the result set.</p>
     */
    private static Map getQuestionObjectMap(ResultSet questions, String dbName) throws SubscriptionException, SQLException {
        StringBuffer buffer = new StringBuffer(256);
        new DBUtils();
        // This builds one comma-separated list of quoted ids, e.g. ids a and b'c give 'a','b''c'.
        // isLast() keeps a trailing comma off, so the result set must support isLast(). The loop
        // consumes the result set, leaving the cursor after the last row. An empty result set
        // sends an empty string.
        while (questions.next()) {
            String questionId = questions.getString("QUESTIONOBJECTID");
            buffer.append(quoteLiteral(questionId));
            if (!questions.isLast()) {
                buffer.append(",");
            }
        }
        Map params = new HashMap();
        params.put("QUESTION_OBJECT_ID", buffer.toString());
        // Questions are looked up by the quoted id list, which can be empty if the result set had
        // no rows.
        return DBUtils.getObjectDefinitionMap(retriever.executeQuery("getQuestionDefinition", params, dbName));
    }


    /**
     * <p>Reads the information source module definitions for the
     * information sources listed in the result set.</p>
     */
    private static Map getISMDefinitionMap(ResultSet questions, String dbName) throws SubscriptionException, SQLException {
        Object previousId = null;
        StringBuffer buffer = new StringBuffer(256);
        new DBUtils();
        // Same list building as for questions, but from the information source column. Every row
        // adds its id to the list.
        while (questions.next()) {
            String isId = questions.getString("INFORMATIONSOURCEID");
            if (!isId.equals(previousId)) {
                buffer.append(quoteLiteral(isId));
                if (!questions.isLast()) {
                    buffer.append(",");
                }
            }
        }
        HashMap params = new HashMap();
        params.put("INFORMATION_SOURCE_ID", buffer.toString());
        // The definition map is built with the "IS_ID" and "ISM_DEFINITION" names passed in,
        // unlike the question and information source maps.
        return DBUtils.getObjectDefinitionMap(retriever.executeQuery("getInformationSourceModuleDefinitionForIS", params,
                dbName), "IS_ID", "ISM_DEFINITION");
    }


    /**
     * <p>Reads the definitions of the information sources listed in the
     * result set.</p>
     */
    private static Map getISDefinitionMap(ResultSet questions, String dbName) throws SubscriptionException, SQLException {
        Object previousId = null;
        StringBuffer buffer = new StringBuffer(256);
        new DBUtils();
        while (questions.next()) {
            String isId = questions.getString("INFORMATIONSOURCEID");
            if (!isId.equals(previousId)) {
                buffer.append(quoteLiteral(isId));
                if (!questions.isLast()) {
                    buffer.append(",");
                }
            }
        }
        Map params = new HashMap();
        params.put("INFO_SOURCE_ID", buffer.toString());
        // Information sources are looked up by the quoted id list under INFO_SOURCE_ID.
        return DBUtils.getObjectDefinitionMap(retriever.executeQuery("getDetailsForQuestions_getInformationSourceDefinition",
                params, dbName));
    }


    /**
     * <p>Wraps a value in single quotes as an SQL string literal.</p>
     */
    private static String quoteLiteral(String value) {
        // Single quotes inside the value are doubled, e.g. it's becomes 'it''s'. String.valueOf
        // turns null into the text null, so a null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


    /**
     * <p>Maps each question id to its information source id.</p>
     */
    private static Map getQuestionISMap(ResultSet questions) throws SQLException {
        Map questionToIS = new HashMap();
        // When a question id appears on more than one row, the last row's information source wins.
        while (questions.next()) {
            String isId = questions.getString("INFORMATIONSOURCEID");
            questionToIS.put(questions.getString("QUESTIONOBJECTID"), isId);
        }
        return questionToIS;
    }


    /**
     * <p>Builds the xml with the information sources and the questions.</p>
     */
    private static String getXMLResponse(HashMap ismDefinitions, HashMap questionDefinitions, HashMap questionToIS, HashMap isDefinitions)
            throws SubscriptionException, SQLException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<mi>");
        buffer.append("<in>");
        int questionIndex = 1;
        for (String isId : (Set<String>) isDefinitions.keySet()) {
            buffer.append("<oi tp='6' id='" + isId + "'>");
            buffer.append("<prs>");
            buffer.append(extractISMInfo(DriverUtils.getStringValue(ismDefinitions, isId)));
            buffer.append(extractISInfo(DriverUtils.getStringValue(isDefinitions, isId)));
            buffer.append("</prs></oi>");
        }
        buffer.append("</in>");
        buffer.append("<qos>");
        for (String questionId : (Set<String>) questionToIS.keySet()) {
            buffer.append("<oi tp='5' qoin='" + questionIndex + "' id='" + questionId + "' isid='" + DriverUtils.getStringValue(questionToIS, questionId)
                    + "'>");
            buffer.append("<prs><pr n='definition'>" + extractQuestionInfo(DriverUtils.getStringValue(questionDefinitions, questionId))
                    + "</pr></prs></oi>");
            questionIndex++;
        }
        buffer.append("</qos>");
        buffer.append("</mi>");
        return buffer.toString();
    }


    /**
     * <p>Extracts the question definition from its xml.</p>
     *
     * @throws SubscriptionException if the definition element is missing
     */
    private static String extractQuestionInfo(String questionDefinitionXml) throws SubscriptionException {
        Object parsed = null;
        // Unlike the other extractors there is no null check here. A definition without a
        // qo_definition element fails with 0x1B1, and only the first element is used.
        HashMap[] elements = new ElementParser().parse(questionDefinitionXml, "qo_definition", false);
        if (elements.length <= 0) {
            throw new SubscriptionException("0x1B1");
        }
        return (String) elements[0].get("qo_definition");
    }


    /**
     * <p>Extracts the admin and execution prog ids of an information source
     * module as property elements.</p>
     *
     * @return the property xml, or an empty string for null input
     * @throws SubscriptionException if the definition element is missing
     */
    private static String extractISMInfo(String ismDefinitionXml) throws SubscriptionException {
        // Null input gives an empty string, so no prog id properties are written.
        if (ismDefinitionXml == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        HashMap[] elements = new ElementParser().parse(ismDefinitionXml, "ism_definition", false);
        // A definition without an ism_definition element fails with 0x1B2.
        if (elements.length <= 0) {
            throw new SubscriptionException("0x1B2");
        }
        // Only the first element is read. A missing attribute is concatenated as the text null
        // inside v.
        buffer.append("<pr id='ISM_admin_progid' v='" + (String) elements[0].get("admin_progid") + "'/>");
        buffer.append("<pr id='ISM_execution_progid' v='" + (String) elements[0].get("execution_progid") + "'/>");
        return buffer.toString();
    }
      
}
