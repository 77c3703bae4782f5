package com.ralrerix.subscription;

/*
 * Interface
 * 
 * This interface defines the methods, which should be implemented by a Subscription Engine class.
 */
public interface IAdmin {
    // Possible values for the setLoggingLevel(); method parameter.
    public static final int LOGGING_LEVEL_HIGH = 0xff;

    /**
     * setLoggingLevel documents only these two values: 0x00 and 0xff (255).
     */
    public static final int LOGGING_LEVEL_LOW = 0x00;

    /**
     * get installation paths
     * 
     * @return the xml contains the paths of java and install.
     */
    public String getInstallationPath() throws SubscriptionException;

    /**
     * This method is used to get the value of the logging level.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String getLoggingLevel() throws SubscriptionException;

    /**
     * This method is used to reset (re-initialize) the Subscription Engines.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String resetSubscriptionEngines() throws SubscriptionException;

    /**
     * This method is used to connect the Subscription Engine to its location.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String connectToSubscriptionEngines() throws SubscriptionException;

    /**
     * This method is used to set the value of the logging level.
     * 
     * @param loggingLevel
     *            one of the 2 possible values: LOGGING_LEVEL_HIGH or LOGGING_LEVEL_LOW.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String setLoggingLevel(int loggingLevel) throws SubscriptionException;

    /**
     * This method is used to add new Subscription Engine location to the list of possible locations. Please check also the general API dealing with
     * this location concept.
     * 
     * @param subscriptionEngineLocation
     *            the new location added to the list
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String saveSubscriptionEngineLocation(String subscriptionEngineLocation) throws SubscriptionException;

    /**
     * This method is used to retrieve the first location from the list of locations for the Subscription Engine. Please check also the general API
     * dealing with this location concept.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String getSubscriptionEngineLocation() throws SubscriptionException;

    /**
     * This method retrieves connection properties names as an XML string. It will return ALL required properties, along with VALID values that were
     * successfully retrieved from the .properties file.
     * 
     * @throws SubscriptionException
     */
    public String getMetadataConnectionProperties() throws SubscriptionException;

    /**
     * This method is used to save the connection properties names as an XML string. Every time we call this method, we override the existing
     * properties previously defined. We are using this method to set the connection properties for the metadata repository for the Subscription
     * Server.
     * 
     * @param metainfo
     *            the properties list as an XML string.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String saveMetadataConnectionProperties(String metainfo) throws SubscriptionException;

    /**
     * This method is used to save connection properties names via XML string. Every time we call this method, we override the existing properties
     * previously defined. We are using this method to set the potential different connection properties for the metadata and other repositories used
     * by the Subscription Server.
     * 
     * @param metainfo
     *            the properties list as an XML string.
     * 
     * @throws SubscriptionException
     * 
     * @return the metainfo xml
     */
    public String saveSiteConfigurationProperties(String metainfo) throws SubscriptionException;

    /**
     * This method retrieves configuration properties names as an XML string. It will return ALL required properties, along with VALID values that
     * were successfully retrieved from the configuration file <i>filename</i>.
     * 
     * @throws SubscriptionException
     */
    public String getSiteConfigurationProperties(String filename) throws SubscriptionException;

    /**
     * This method returns all Aliases.
     * 
     * @return metainfo. XML, in the following format: <mi> <in> <oi tp="1003" db="myInstance" ov="1">
     * 
     * <prs>
     * 
     * <pr i="..." v="..." /> </prs>
     * 
     * <prs>
     * 
     * <pr i="..." v="..." /> </prs> </oi> </in> </mi>
     */
    public String getDBAliases() throws SubscriptionException;

    /**
     * This method creates a new DB Alias.
     * 
     * @param metainfo.
     *            XML, in the following format: <mi> <in> <oi tp="1003" db="myInstance" ov="1">
     * 
     * <prs>
     * 
     * <pr i="...." v="..." /> </prs>
     * 
     * <prs>
     * 
     * <pr i="..." v="..." /> </prs> </oi> </in> </mi>
     */
    public String createDBAlias(String metainfo) throws SubscriptionException;

    /**
     * This method creates a new DB Alias from http response in memory, the information will not be persisted except that it is saved on DBAlias
     * api(currently used in portal).
     * 
     * @see: SubscriptionAdmin, DBAlias
     * 
     * @param metainfo.
     *            XML, in the following format: <mi> <in> <oi tp="1003" db="myInstance" ov="1">
     * 
     * <prs>
     * 
     * <pr i="...." v="..." /> </prs>
     * 
     * <prs>
     * 
     * <pr i="..." v="..." /> </prs> </oi> </in> </mi>
     */
    public String useDBAlias(String metainfo) throws SubscriptionException;

    /**
     * This method updates a DB Alias; Please note the name can not be changed. The change is supposed to be applied to conn. properties only.
     * 
     * @param aliasName
     *            the name of the DB Alias.
     * @param connProperties
     *            XML, in the following format: <mi> <in> <oi tp="1003" db="myInstance" ov="1">
     * 
     * <prs>
     * 
     * <pr i="...." v="..." /> </prs>
     * 
     * <prs>
     * 
     * <pr i="..." v="..." /> </prs> </oi> </in> </mi>
     */

    public String updateDBAlias(String aliasName, String connProperties) throws SubscriptionException;

    /**
     * This method destroys a DB Alias.
     * 
     * @param aliasName
     *            the name of the DB Alias.
     * 
     */
    public String deleteDBAlias(String aliasName) throws SubscriptionException;

    /**
     * This method checks connectivity, with a DB Alias, for a DBproject
     * 
     * @param aliasName
     *            the name of the DB Alias.
     * @param sANamePrefix
     *            the name of the DB project.
     * @param ignoreCasePropertiesFlag
     *            flag indicates ignore case or not when compare properties, like user name.
     * @return an error number: 0 if connection is OK. xml string contains error code if connection can not be set
     * 
     */
    public String checkDBAlias(String aliasName, String sANamePrefix, int ignoreCasePropertiesFlag) throws SubscriptionException;

    /**
     * retrieve table info.
     * 
     * @param aliasName
     *            name of alias
     * @param catalog
     *            catalog name. null if not set
     * @param schema
     *            schema name. null if not set
     * @param tableNames
     *            the comma sperated name list. null if no filter needed.
     * 
     * @see: SubscriptionAdmin
     * 
     * @return list of DB-getTables xml.(including tables,views,procudures)
     */
    public String getTables(String aliasName, String catalog, String schema, String tableNames) throws SubscriptionException;

    /**
     * get columns info.
     * 
     * @param aliasName
     *            name of alias
     * @param schema
     *            the schema name, null if not set.
     * @param catalog
     *            the catalog name, null if not set.
     * @param tablename
     *            the table name, must not be null.
     * @param filter
     *            the string( comma seperated name list) used to filter out columns for final retrieve, null if no filter needed.
     * 
     * @see: SubscriptionAdmin
     * 
     * @return list of columns xml.
     */
    public String getColumns(String aliasName, String schema, String catalog, String tablename, String filter) throws SubscriptionException;

    /**
     * Like the documented methods, these return a result string and report failure through
     * SubscriptionException.
     */
    public String getVirtualDirectories() throws SubscriptionException;

    /**
     * dirName names the directory to add.
     */
    public String addVirtualDirectory(String dirName) throws SubscriptionException;

    /**
     * dirName names the directory to remove.
     */
    public String deleteVirtualDirectory(String dirName) throws SubscriptionException;

    /**
     * ssID and projectID identify the subscription set and project. SQLpreference and isSecured
     * are passed through to the generated SQL.
     */
    public String generateSubscriptionSetSQL(String ssID, String projectID, String SQLpreference, boolean isSecured) throws SubscriptionException;

    /**
     * This method will check the SS installation result, and look for all existing user config files. It should only be called at installation time
     * by the db admin.
     * 
     * @throws SubscriptionException
     */
    public String findBackupPropertyFiles() throws SubscriptionException;

    /**
     * This method will restore all required files from backup files. It should only be called at installation time by the db admin.
     * 
     * @throws SubscriptionException
     */
    public String restoreBackupPropertyFiles() throws SubscriptionException;

    /**
     * Unlike the other methods, this returns nothing. Failure shows only as SubscriptionException.
     */
    public void initializeMetadataConnection(String user, String pwd) throws SubscriptionException;
}
