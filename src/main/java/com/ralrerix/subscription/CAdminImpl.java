/*
 * Exposes administration operations for a subscription API: database aliases, connection and site
 * properties, the logging level, virtual directories and backup property files. Most of these
 * build parameter maps for CAdminDriver, delegate to CAdmin.instance(), or return a fixed success
 * receipt. The larger part turns one subscription set's canonical mapping into a file of prepared
 * SQL actions. generateSubscriptionSetSQL fetches the mapping, parses it into subscription and
 * question maps keyed by id, and passes them to the gen*Inserts and gen*Deletes walkers, which
 * call a per-table builder that emits one action element. The insert walkers also store SQL_COUNT
 * and DISPLAY_PROPS properties through CSiteInfoImpl while the text is built.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.drivers.CAdminDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.utils.MappingParser;
import com.ralrerix.subscription.utils.MappingTable;
import com.mstr.transactor.admin.PWD_Coding;
import com.mstr.transactorx.crypto.CryptoException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

/** CAdminImpl is a class used to perform activities on administration objects like
 * db aliases and properties, and to generate the SQL action files of subscription sets.
 */

public class CAdminImpl extends CBaseImpl implements IAdmin, IEnv {
  /**
   * Package-visible and not final, so other classes in the package can read or reassign it.
   */
  static String PREFIX_ALIAS = "dts";
  private static IAdmin obj;
  /**
   * Platform line separator, read once when the class loads.
   */
  final static String NEWLINE = System.getProperty("line.separator");

  /**
   * Protected, so code outside the package and subclasses reaches the shared object through
   * instance().
   */
  protected CAdminImpl() throws SubscriptionException {
	  }


  /**
   * Runs generateSubscriptionSetSQL once with fixed site, service and set ids and isAdd true, so
   * it writes the DynSQL file and adds metadata properties. The returned receipt is discarded.
   * That method turns its own errors into receipt XML, so only a failure of instance() reaches the
   * catch below.
   */
  public static void main(String[] args) {
	  try {
		CAdminImpl.instance().generateSubscriptionSetSQL("ED96D3957FD64C0C8FEDDF27D94A78B8", "B267703CC16F47B6A0A32AD5A3FB57B9", "DEFAULT_DYNAMIC_SUBSCRIPTION_SET", true);
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
  }

  /**
	* Returns an instance of CAdminImpl
	***/
  public static synchronized IAdmin instance() throws SubscriptionException {
	  // Lazy creation under the class lock gives concurrent first callers one shared object. obj
	  // is typed IAdmin, so callers only see the interface methods.
	  if (obj == null) {
		  obj = new CAdminImpl();
	  }
	  return obj;
  }

    /**
	 * creates and returns a string containing information about database Aliases
	 * that have currently been created, and those available to the Subscription Engine Driver.
	 * Use these names in the createDBAlias method.
	 *
	 * @return String An XML string with either the response or an exception message
	 * @throws SubscriptionException if there is a problem creating the string
	 */
	public String getDBAliases() throws com.ralrerix.subscription.SubscriptionException{
		return DBAlias.getXML(DBAlias.getDBAliases());
	}
    
    /**
     * Accepts a Subscription Engine location; nothing is stored and a success receipt is returned.
     * 
     * @param javaAPIURL 
     * <br><sp DataType = "String" > javaAPIURL</sp>
     * Java API URL of the subscription engine
     * 
     * @return the receipt XML
     * @throws SubscriptionException
     */
    public String saveSubscriptionEngineLocation(String javaAPIURL ) throws com.ralrerix.subscription.SubscriptionException{
            // The argument is ignored; the fixed receipt always reports error id 0.
            return "<mi><er id='0' des=''/></mi>";
    }
    public String getSubscriptionEngineLocation() throws com.ralrerix.subscription.SubscriptionException{
        logger.write(Level.INFO, "0x174", new String[]{"getSubscriptionEngineLocation", CAdminImpl.class.getName()});
        try {
            // engine is always empty, so the receipt carries v='' for SUBSCRIPTION_ENGINE whatever
            // the configuration.
            String engine= "";
            return "<mi><oi><prs><pr id='SUBSCRIPTION_ENGINE' v='" + engine+ "'></pr></prs></oi>" + "</mi>";
        }
		catch (MissingResourceException mre) {
			// A MissingResourceException is logged and returned as a 0x002 receipt instead of
			// being thrown, so callers must inspect the returned string.
			mre.printStackTrace();
            logger.write(Level.SEVERE, "0x002",new String[]{"subscriptionapi"});
			return SubscriptionException.generateXML("0x002",new String[]{"subscriptionapi"});
        }
        catch (Exception e) {
            // Any other exception becomes a 0x007 receipt naming this method and class. The log
            // entry also carries the exception message; the receipt does not.
            e.printStackTrace();
            logger.write(Level.SEVERE, "0x007",new String[]{e.getMessage(),"getSubscriptionEngineLocation" ,"com.ralrerix.subscription.CAdminImpl"});
            return SubscriptionException.generateXML("0x007",new String[]{"getSubscriptionEngineLocation" ,"com.ralrerix.subscription.CAdminImpl"});
        }
    }
    
    /**
   * Saves the metadata connection properties into property repository of portal Database connection information for the Subscription Metadata
   * Repository&#46;<br>
   * The representation of information necessary to access the property repository
   * (in the Subscription Metadata Repository) as input or output. The XML for (i,j) is shown below.
   * ' <mi><oi><prs><pr  id='Database Type' v='Oracle'/><pr  id='Database Name' v='Oracle'/><pr
   * id='ODBC Data Source Name' v='ODBC Data Source Name'/><pr  id='SQL Server Name' v='SQL Server Name'/><pr  id='Database Login' v='Database Login'/><pr
   * id='Backend Password' v='Backend Password'/></prs></oi></mi>'<br><br>
   *
   * @param metadataJob <br>
   * <sp DataType = "String" > metadataJob</sp> <br>
   * metadata connection&#46;<br><br>
   * @return    XML Receipt
   *
   */
  public String saveMetadataConnectionProperties(String metadataJob)
      throws SubscriptionException {

		// Pure delegation to the CAdmin singleton; the metadataJob XML is passed on as received.
		return CAdmin.instance().saveMetadataConnectionProperties(metadataJob);

  } //saveMetadataConnnectionProperties


  /**
   * Retrieves connection information in the Subscription Metadata Repository&#46;<br>
   * Receipt XML data containing the representation of information stored in the Portal property repository.
   * Database connection information for the Subscription Metadata Repository is retrieved.
   * The XML for (i,j) is shown below.
   * '<mi>
   * <oi>
   * <prs>
   * <pr  id='Database Type' v='Access'/>
   * <pr  id='ODBC Data Source Name' v='PS subscription'/>
   * <pr  id='SQL Server Name' v='SQL'/>
   * <pr  id='Database Name' v='Access'/>
   * <pr  id='Database Login' v='metadata_user'/>
   * <pr  id='Backend Password' v='metadata_user'/>
   * <pr  id='Backend Login' v='metadata_user'/>
   * </prs>
   * </oi>
   * ...
   * </mi>'
   * <br><br>
   *
   * @return receipt XML
   * @throws SubscriptionException
   */
  public String getMetadataConnectionProperties()
      throws SubscriptionException {
		return CAdmin.instance().getMetadataConnectionProperties();
  } //getMetadataConnnectionProperties

  /**
   * Saves the site configuration properties
   *
   * @see getSiteConfigurationProperties
   *
   * @param mi the site configuration properties XML
   * @return String receipt XML
   * @throws SubscriptionException
   */
  public String saveSiteConfigurationProperties(String mi)
      throws SubscriptionException {

		return CAdmin.instance().saveSiteConfigurationProperties(mi);


  }

  /**
   * Retrieves a list of Subscription engines and database parameters
   *
   * @see saveSiteConfigurationProperties
   *
   * @param siteId <sp ODT type ='1008'>Site information table</sp>
   * @return String Site Configuration properties
   * @throws SubscriptionException
   */
  public String getSiteConfigurationProperties(String siteId)
      throws SubscriptionException {
		return CAdmin.instance().getSiteConfigurationProperties(siteId);
  }



  /**
   * Resets the cached subscription engine state and requests a garbage collection.<br><br>
   *
   */
  public String resetSubscriptionEngines() throws SubscriptionException{
      // CBaseImpl.reset runs before System.gc, which is only a hint to the JVM. The success
      // receipt is returned whenever reset returns normally.
      CBaseImpl.reset();
      System.gc();
    return "<mi><er id='0' des=''/></mi>";
  }

  /**
   * Returns a success receipt; no connection is made here.
   *
   *@return String
   */
  public String connectToSubscriptionEngines() throws SubscriptionException {
    return "<mi><er id='0' des=''/></mi>";
  }

  /**
   * sets logging level
   *
   * @param value
   * <sp DataType = "int">value</sp>
   * capacity from 0 to 255 with value of 255 showing all logging and value of 0 in case of disabling logging.
   *
   * @return String - XML
   *
   */
  public String setLoggingLevel(int value) throws SubscriptionException {

	// Only the exact value 255 turns debug on. Every other value, including 1 to 254 and
	// out-of-range numbers, turns it off, so the level works as an on/off switch.
	if (value == 255) {
      int loggingCatagory=31;
	  Logger.setDebug(true);
	} else {
	  int loggingCatagory=0;
      Logger.setDebug(false);
	}

	return "<mi><er id='0' des=''/></mi>";
  }

  public String getLoggingLevel() throws SubscriptionException{
   // Maps the debug flag back to 255 or 0, so a level set to 100 is later reported as 0.
   int value = Logger.getDebug()?255:0;
   return	"<mi><in>"+"<oi tp='1007' n='"+value+"'/>"+
	"</in>"+"</mi>";
  }

  /**
   *   Creates a new DBAlias
   *  <br><br>
   * @param 	  DBAliases
   *             The string representation of the DBAliases, missing connection string and password
   * @return  String -- XML
   *
   */
  public String createDBAlias(String DBAliases) throws SubscriptionException{
      // The success receipt is reached only if DBAlias.create returns normally; a thrown
      // SubscriptionException propagates to the caller. The same holds for the use, update and
      // delete methods below.
      DBAlias.create(DBAliases);
    return "<mi><er id='0' des=''/></mi>";
  }

  /**
   *   Makes a DBAlias available to the Subscription and Dispatcher engine
   <br><br>
   * @param 	  DBAliases
   *             The string representation of the DBAliases, missing connection string and password
   * @return   String -- XML
   *
   */
  public String useDBAlias(String DBAliases) throws SubscriptionException{
      DBAlias.use(DBAliases);
    return "<mi><er id='0' des=''/></mi>";
  }



  /**
   *   Change the ODBC connection associated with a DBAlias in the Portal.
   * This is Site independent and it is used in clustered config when the DB administrator has a different ODBC
   * configuration in the different nodes of the cluster
   *  <br><br>
   * @param 	  alias
   * The string representation of the DBAliases, missing connection string and
   * password
   * @param     odbcDsn the ODBC data source name
   * @return   String XML
   */
   public String updateDBAlias(String alias,String odbcDsn) throws SubscriptionException{
      DBAlias.update(alias,odbcDsn);
    return "<mi><er id='0' des=''/></mi>";
   }

      /**
   * Deletes the DBAlias  from Portal.
   *
   * @param 	  alias
   *             The string representation of the DBAliases, missing connection string and password
   * @return   String XML
   *
   */
   public String deleteDBAlias(String alias) throws SubscriptionException{
      DBAlias.delete(alias);
    return "<mi><er id='0' des=''/></mi>";
   }

   /**
   * checks the DBAlias  from Portal.
   *
   * @param 	  dsn the DBAlias name
   * @param     prefix the table prefix
   * @param     type the repository type
   * @return  String XML
   *
   */
   public String checkDBAlias(String dsn,String prefix,int type) throws SubscriptionException{
	   // CAdminDriver takes an array of parameter maps. One map carries the alias, the table
	   // prefix and the repository type, with the int turned into its decimal string, e.g. 2
	   // becomes "2".
	   HashMap[] params = new HashMap[1];
	   params[0] = new HashMap();
	   params[0].put("DBALIAS", dsn);
	   params[0].put("PREFIX", prefix);
	   params[0].put("REPTYPE", ""+type);
	   return CAdminDriver.checkDBAlias(params);
   }

    /**
     * Reads every remaining row of a result set with a TABLE_NAME column and compares
     * case-insensitively, so "Users" matches "USERS". It keeps reading after a match, which leaves
     * the cursor exhausted; a null result set yields false.
     */
    private static boolean checkTable(ResultSet tables,String tableName) throws SQLException{
       boolean tableExists=false;
        if (tables!=null){
        while(tables.next()) {
            if (tables.getString("TABLE_NAME").equalsIgnoreCase(tableName)){
                tableExists=true;
            }
         }
        return tableExists;
        }
        return false;
    }

    private static String getSubscriptionEngineName(){
        String subscriptionEngineName = "";
        try {
            // Reads SubscriptionEngine from the subscriptionapi bundle. Any failure, including a
            // missing key or a non-String value, is printed and yields null, so callers must
            // handle null.
            return  (String)SubscriptionFactory.getResourceBundle("subscriptionapi").getObject("SubscriptionEngine");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * This method returns all the tables as an XML string. Please see the documentation of java.sql to understand what is
     * catalog, schemaPattern, tablePattern and columnPattern
     */

   public String getTables(String dsn,String catalog,String schemaPattern,String tablePattern) throws SubscriptionException{
     HashMap[] params = new HashMap[1];
     params[0] = new HashMap();
     // Each argument passes through preProcessInputParam before the driver sees it under the key
     // it expects.
     params[0].put("DBALIAS", preProcessInputParam(dsn));
     params[0].put("CATALOG", preProcessInputParam(catalog));
     params[0].put("SCHEMA_PATTERN", preProcessInputParam(schemaPattern));
     params[0].put("TABLE_PATTERN", preProcessInputParam(tablePattern));
     return CAdminDriver.getTables(params);
   }



   /**
    * This method returns all the columns for the given tables as an XML string.
    * Please see the documentation of java.sql to understand what is
    * catalog, schemaPattern, tablePattern and columnPattern
    */
   public String getColumns(String dsn,String catalog,String schemaPattern,String tablePattern,String columnPattern) throws SubscriptionException{
     HashMap[] params = new HashMap[1];
     params[0] = new HashMap();
     params[0].put("DBALIAS", preProcessInputParam(dsn));
     params[0].put("CATALOG", preProcessInputParam(catalog));
     params[0].put("SCHEMA_PATTERN", preProcessInputParam(schemaPattern));
     params[0].put("TABLE_PATTERN", preProcessInputParam(tablePattern));
     // Same keys as getTables, plus COLUMN_PATTERN for the column filter.
     params[0].put("COLUMN_PATTERN", preProcessInputParam(columnPattern));
     return CAdminDriver.getColumns(params);
   }

   public String getVirtualDirectories() throws SubscriptionException {
		// This and the three virtual-directory and installation-path methods below are straight
		// delegations to CAdmin.
		return CAdmin.instance().getVirtualDirectories();

   }

   public String getInstallationPath() throws SubscriptionException {
	   return CAdmin.instance().getInstallationPath();
   }

   public String addVirtualDirectory(String name) throws SubscriptionException {
	   return CAdmin.instance().addVirtualDirectory(name);
   }

   public String deleteVirtualDirectory(String name) throws SubscriptionException {
	   return CAdmin.instance().deleteVirtualDirectory(name);
   }

   private String generateCanonicalMapping(String siteId,String serviceId,String subSetId) throws SubscriptionException{
     // Builds the driver request for the canonical mapping of one subscription set;
     // generateSubscriptionSetSQL parses the returned string twice.
     HashMap[] params = new HashMap[1];
     params[0] = new HashMap();
     params[0].put("SITE_ID",siteId);
     params[0].put("SERVICE_ID",serviceId);
     params[0].put("SUB_SET_ID",subSetId);
     return CAdminDriver.generateCanonicalMapping(params);
   }

 /**
   * This method generates the SQL statement representation of a subscription set and writes the
   * insert and delete action blocks to sql/portal/DynSQL&lt;site&gt;_&lt;service&gt;_&lt;subset&gt;.xml
   * under the installation directory.
   * <br><br>
   * @return   String XML
   *
   */
   public String generateSubscriptionSetSQL(String siteId,String serviceId,String subSetId,boolean isAdd) throws SubscriptionException{
	 // Sets the initial capacity only; the buffer grows as the four action blocks are appended.
	 StringBuffer actionXMLs = new StringBuffer(1024);
	 try {
	 // InstallDir from the subscriptionapi bundle is the root under which the action file is
	 // written. A missing key throws here and is returned as a 0x007 receipt by the generic catch.
	 String dtsHome = (String)SubscriptionFactory.getResourceBundle("subscriptionapi").getObject("InstallDir");
     String canonicalMapping = generateCanonicalMapping(siteId,serviceId,subSetId);
	 MappingParser parser = new MappingParser();
	 // The same mapping string is parsed for two sections: "subscription" yields mapSM and "qo"
	 // yields mapQO. Each maps an id to a map holding "parameters" and "tableMapping".
	 HashMap mapSM = parser.parse(canonicalMapping, "subscription");
	 HashMap mapQO = parser.parse(canonicalMapping, "qo");
	 String subId = subSetId;

	 // Requires the subscription set id to be a key of mapSM. If it is not, the lookup yields
	 // null, the chained get throws, and the generic catch returns a 0x007 receipt.
	 HashMap parameters = (HashMap)((HashMap)mapSM.get(subId)).get("parameters");
		String mdid = (String)parameters.get("mdid");
		logger.write(Level.INFO,"0x1D0", new String[]{"generateSubscriptionSetSQL" , "SUBSCRIPTION_INFO", mapSM.toString()});
		logger.write(Level.INFO,"0x1D0", new String[]{"generateSubscriptionSetSQL" , "QUESTION_INFO", mapQO.toString()});
     // Argument order matters here. serviceId becomes the prefix of the question action ids, and
     // siteId is the first argument of each property write. Question insert ids therefore read
     // service_subset_mapid_n_insert.
     String qginserts=genQuestionInserts(mapQO,subId,serviceId,siteId,isAdd);
     // The insert builders store SQL_COUNT and DISPLAY_PROPS through CSiteInfoImpl as they run.
     // Those properties are already written if a later step, including the file write, fails.
     String smsinserts=genSubscriptionInserts(mapSM,siteId,isAdd);
     String qgdeletes=genQuestionDeletes(mapQO, subId, serviceId, siteId);
     String smsdeletes=genSubscriptionDeletes(mapSM,siteId);
     // Blocks are joined in a fixed order inside one actions root: question inserts, question
     // deletes, subscription inserts, then subscription deletes.
     actionXMLs.append("<actions>");
     actionXMLs.append(qginserts);
     actionXMLs.append(qgdeletes);
     actionXMLs.append(smsinserts);
     actionXMLs.append(smsdeletes);
     actionXMLs.append("</actions>");
	 // Ensures a separator before sql/portal. For example, InstallDir C:/dts becomes C:/dts/, and
	 // the target directory becomes C:/dts/sql/portal.
	 if (!dtsHome.endsWith("/")){
		 dtsHome = dtsHome+"/";
	 }
	 // The file name embeds all three ids, so site S, service V and set X give DynSQLS_V_X.xml. A
	 // name that canonicalizes outside sql/portal raises an IOException, which returns as a 0x007
	 // receipt.
	 File actionFile = resolveFileInDirectory(dtsHome+"sql/portal", "DynSQL"+siteId+"_"+serviceId+"_"+subId+".xml");
	 // FileWriter without append, so an existing file of that name is replaced.
	 writeToFile(actionFile.getPath(),actionXMLs.toString());
     return "<mi><er id='0' desc=''/></mi>";
	 }
	 catch(SubscriptionException se) {
		 // The exception's message becomes the returned receipt, and nothing is logged here.
		 return se.getMessage();
	 }
	 catch(Exception e) {
		 logger.write(Level.SEVERE, "0x007",new String[]{e.toString(),"generateSubscriptionSetSQL" ,CAdminImpl.class.getName()});
		 e.printStackTrace();
		 return  SubscriptionException.generateXML("0x007",new String[]{e.toString(),"generateSubscriptionSetSQL" ,CAdminImpl.class.getName()});
	 }
   }

   private static File resolveFileInDirectory(String baseDir, String fileName) throws IOException {
	   // Both paths are canonicalized, so ".." segments (and, on most platforms, symbolic links)
	   // are resolved before the prefix test.
	   File base = new File(baseDir).getCanonicalFile();
	   File target = new File(base, fileName).getCanonicalFile();
	   // The separator suffix stops a sibling such as portal2 from passing as inside portal, and
	   // it also rejects a target equal to the base itself. For example, ../x.xml resolves to
	   // sql/x.xml and is refused.
	   if (!target.getPath().startsWith(base.getPath() + File.separator)) {
		   throw new IOException("Invalid file name: " + fileName);
	   }
	   return target;
   }

   private static void writeToFile(String filename,String data)throws Exception {
	   // FileWriter uses the platform default charset and truncates an existing file before
	   // writing.
	   BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
	   bw.write(data);
	   bw.close();
   }

	static Map encryptPassword(Map m)
		throws CryptoException {
	
			// Walks every key and replaces the value of any key equal to "password" ignoring case,
			// so PASSWORD and Password are both handled. Replacing the value of an existing key
			// adds or removes no entries, so the walk over the key set continues.
			java.util.Set set = m.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				String str = (String) iter.next();
				if (str.equalsIgnoreCase("password")){
					String pwd = (String)m.get(str);
					// Null or empty passwords are stored as the empty string without encryption.
					// Any other value goes through PWD_Coding.encryptStr with false as its second
					// argument.
					if (pwd != null && ! pwd.equals("")){
						pwd = PWD_Coding.encryptStr(pwd, false);
					}
					else{
						pwd = "";	
					}
					m.put(str, pwd);
				}
			}
		// Returns the same map it was given, now changed in place.
		return m;
	}

   public  void initializeMetadataConnection(String actionXMLs,String prString)throws SubscriptionException{
		// Registers the action XML and property string with the shared ActionInfo instance;
		// success is signalled only by the absence of an exception.
		ActionInfo.instance().addPRConnection(actionXMLs, prString);
   }

   public String findBackupPropertyFiles() throws SubscriptionException{
		return CAdmin.instance().findBackupPropertyFiles();
   }

   public String restoreBackupPropertyFiles() throws SubscriptionException{
		return CAdmin.instance().restoreBackupPropertyFiles();
   }

   private String genSubscriptionSelects(HashMap selectSMSs) {
		// Builds one SELECT action per table mapping of each subscription, numbered from 0 within
		// each subscription, e.g. subId_0_select and subId_1_select. Entries without a
		// tableMapping add nothing.
		StringBuffer actions = new StringBuffer();
		Set set1 = selectSMSs.keySet();
		Iterator iter1 = set1.iterator();
		while (iter1.hasNext()) {
			String subId = (String)iter1.next();
			HashMap subSettings = (HashMap)((HashMap)selectSMSs.get(subId)).get("tableMapping");
			int j=0;
			if (subSettings != null) {
				Set set2 = subSettings.keySet();
				Iterator iter2 = set2.iterator();
				while (iter2.hasNext()) {
					String tableAlias = (String)iter2.next();
					MappingTable mappingTable = (MappingTable)subSettings.get(tableAlias);
					actions.append(genSubscriptionSelect(subId,subId+"_"+j+"_select",tableAlias,mappingTable));
					j++;
				}
			}
		}
		return actions.toString();
	}

   private String genSubscriptionDeletes(HashMap deleteSMSs,String mdid) throws SubscriptionException {
		// mdid receives the site id from generateSubscriptionSetSQL and becomes each action's site
		// attribute. Ids come from the entry's mapid, so mapid M with two tables gives M_0_delete
		// and M_1_delete. The index each table gets follows HashMap iteration order.
		StringBuffer actions = new StringBuffer();
		Set set1 = deleteSMSs.keySet();
		Iterator iter1 = set1.iterator();
		while (iter1.hasNext()) {
			String subId = (String)iter1.next();
			HashMap parameters = (HashMap)deleteSMSs.get(subId);
			HashMap subSettings = (HashMap)parameters.get("tableMapping");
			String mapid = (String)((HashMap)parameters.get("parameters")).get("mapid");
			int j=0;
			if (subSettings != null){
				Set set2 = subSettings.keySet();
				Iterator iter2 = set2.iterator();
			
				while (iter2.hasNext()) {
					String tableAlias = (String)iter2.next();
					MappingTable mappingTable = (MappingTable)subSettings.get(tableAlias);
					actions.append(genSubscriptionDelete(mdid,subId,mapid+"_"+j+"_delete", tableAlias,mappingTable));
					j++;
				}
			}
		}
		return actions.toString();
	}

   private String genSubscriptionDelete(String mdid,String subId,String sqlId,String tableAlias,MappingTable mappingTable)throws SubscriptionException {
		StringBuffer ret = new StringBuffer();
		StringBuffer parameters = new StringBuffer();
		StringBuffer conditions = new StringBuffer();
		// Each condition is appended with a trailing " AND ", which is cut off after the loop.
		String condition=" AND ";
		boolean requiredPresent = false;
		String[] colnames = mappingTable.getColumns();
		String[] fields = mappingTable.getFields();
		String[] consts = mappingTable.getValues();
		String tablename = mappingTable.getTableName();
		String groupDSN=mappingTable.getConnection();
		ret.append(
			"<action "+" id='"+sqlId+"' "+
			"groupdsn"+"='"+groupDSN+"' "+
			"site"+" ="+"'"+mdid+"'>");
		ret.append("<command id=\"DEFAULT\" prepared=\"yes\">");
		parameters.append("<parameters>");
		ret.append("DELETE ");
		int length=mappingTable.getLength();
		for (int j=0;j<length;j++) {
			String field = fields[j];
			String colname = colnames[j];
			// A subscription id field becomes a bound parameter. Column j gets placeholder %j%,
			// and the parameters block maps the field name to the same placeholder, e.g. j=0 gives
			// SUB_ID=%0%.
			if (field.startsWith("subscription.SUBSCRIPTION_ID")){
				requiredPresent=true;
				conditions.append(
					colname
						+ "="
						+ "%"
						+ j
						+ "%"
						+ condition);
				parameters.append(
					"<"+field+">"
						+ "%"
						+ j
						+ "%"
						+ "</"+field+">");

			}else if (field.equals("CONSTANT")){
				// A CONSTANT field is copied verbatim from the mapping's values array into the
				// condition, so the value has to be SQL literal text, e.g. 'A' with its quotes.
				requiredPresent=true;
				conditions.append(
					colname
					+ "="
					+ consts[j]
					+ condition);
			}
		}

		// A table with neither a subscription id nor a constant field would give a delete with no
		// condition. Generation stops with 0x571, naming the table and connection.
		if(!requiredPresent){
			throw new SubscriptionException("0x571",new String[]{tablename,groupDSN});
		}
		String conds="";
		// Strips the final " AND ". For example, SUB_ID=%0% AND STATUS='A' followed by " AND "
		// loses its last five characters, leaving SUB_ID=%0% AND STATUS='A'.
		if (conditions.toString().length()>condition.length()){
			conds=conditions.substring(0,conditions.toString().length()-condition.length());
		}
		parameters.append("</parameters>");
		// Fields other than the id and constants add neither conditions nor parameters. The
		// command reads DELETE, two spaces, FROM alias where conds.
		ret.append(" FROM "+tableAlias+" where "+conds);
		ret.append("</command>");
		ret.append(parameters.toString());
		ret.append("</action>");
		return ret.toString();
	}


	private String genSubscriptionSelect(String mdid,String sqlId,String tableAlias,MappingTable mappingTable) {
		StringBuffer ret = new StringBuffer();
		StringBuffer codebuffer = new StringBuffer();
		StringBuffer parameters = new StringBuffer();
		StringBuffer conditions = new StringBuffer();
		StringBuffer idmap = new StringBuffer();
		StringBuffer vmap = new StringBuffer();
		String condition=" AND ";
		String[] colnames = mappingTable.getColumns();
		String[] fields = mappingTable.getFields();
		String tablename = mappingTable.getTableName();
		String groupDSN = mappingTable.getConnection();
		ret.append(
			"<action "+" id='"+sqlId+"' "+
			"groupdsn"+"='"+groupDSN+"'>");
		ret.append("<command id=\"DEFAULT\" prepared=\"yes\">");
		parameters.append("<parameters>");
		idmap.append("<idmap>");
		vmap.append("<vmap>");
		ret.append("SELECT ");
		int length=mappingTable.getLength();
		for (int j=0;j<length;j++) {
			String field = fields[j];
			String colname = colnames[j];
			// Every mapped column is selected in mapping order, whether or not it also serves as a
			// condition.
			codebuffer.append(""+colname);
			if (field.startsWith("subscription.SUBSCRIPTION_ID")){
				conditions.append(
					colname
						+ "="
						+ "%"
						+ j
						+ "%"
						+ condition);
				parameters.append(
					"<"+field+">"
						+ "%"
						+ j
						+ "%"
						+ "</"+field+">");

			}
			if (j!=length-1){
				codebuffer.append(", ");
			}
			// Result columns are tagged by their 1-based position in the SELECT list. Fields
			// starting with qo.mdid.PROMPT_ANSWER go to vmap and all others go to idmap, so the
			// third selected column is id='3' in whichever map holds it.
			if (!field.startsWith("qo."+mdid+".PROMPT_ANSWER")){
				idmap.append("<column "+"id='"+(j+1)+"'>"+field+"</column>");
			}else{
				vmap.append("<column "+"id='"+(j+1)+"'>"+field+"</column>");
			}
		}
		idmap.append("</idmap>");
		vmap.append("</vmap>");
		String conds="";
		// With no subscription id column, the SELECT falls back to where 1=1 and reads every row,
		// whereas the delete builders throw in that case.
		if (conditions.toString().length()>condition.length()){
			conds=conditions.substring(0,conditions.toString().length()-condition.length());
		}else{
			conds="1=1";
		}
		String map="<resultmap> "+idmap+vmap+"</resultmap>";
		parameters.append("</parameters>");
		ret.append(codebuffer.toString()+" FROM "+tableAlias+" where "+conds);
		ret.append("</command>");
		ret.append(parameters.toString());
		ret.append(map);
		ret.append("</action>");
		return ret.toString();
	}

	private String genQuestionDeletes(HashMap deleteQGs,String subSetId,String qgid,String mdid) throws SubscriptionException{
		StringBuffer actions = new StringBuffer();
		Set set1 = deleteQGs.keySet();
		Iterator iter1 = set1.iterator();
		while (iter1.hasNext()) {
			String mdId = (String)iter1.next();
			HashMap prtPreferences = (HashMap)deleteQGs.get(mdId);
			HashMap parameters = (HashMap)prtPreferences.get("parameters");
			String mapId = (String)parameters.get("mapid");
			HashMap prtSettings = (HashMap)prtPreferences.get("tableMapping");
			int j=0;
			if (prtSettings != null){
				Set set2 = prtSettings.keySet();
				Iterator iter2 = set2.iterator();
			
				while (iter2.hasNext()) {
					String tableAlias = (String)iter2.next();
					MappingTable mappingTable = (MappingTable)prtSettings.get(tableAlias);
					// Ids join qgid (the service id from generateSubscriptionSetSQL), the set id,
					// the mapid and the table index, e.g. V_X_M_0_delete. mdId, the question map
					// key, is the value genQuestionDelete uses in its field prefix test.
					actions.append(genQuestionDelete(mdid,mdId,qgid+"_"+subSetId+"_"+mapId+"_"+j+"_"+"delete", tableAlias,mappingTable));
					j++;
				}
			}
		}
		return actions.toString();

	}
	private String genQuestionDelete(String mdid,String qgid,String sqlId,String tableAlias,MappingTable mappingTable)throws SubscriptionException{
		StringBuffer ret = new StringBuffer();
		StringBuffer parameters = new StringBuffer();
		StringBuffer conditions = new StringBuffer();
		String condition=" AND ";
		boolean requiredPresent = false;
		String[] colnames = mappingTable.getColumns();
		String[] fields = mappingTable.getFields();
		String[] consts = mappingTable.getValues();
		String tablename = mappingTable.getTableName();
		String groupDSN=mappingTable.getConnection();
		ret.append(
			"<action "+" id='"+sqlId+"' "+
			"groupdsn"+"='"+groupDSN+"' "+
			"site"+" ="+"'"+mdid+"'>");
		ret.append("<command id=\"DEFAULT\" prepared=\"yes\">");
		parameters.append("<parameters>");
		ret.append("DELETE ");
		int length=mappingTable.getLength();
		for (int j=0;j<length;j++) {
			String field = fields[j];
			String colname = colnames[j];
			// A field becomes a condition if it starts with qo.qgid.PREFERENCE_ID or with
			// "subscription". The second test covers every subscription field, not only
			// SUBSCRIPTION_ID as in genSubscriptionDelete.
			if (field.startsWith("qo."+qgid+".PREFERENCE_ID")||field.startsWith("subscription")){
				requiredPresent=true;
				conditions.append(
					colname
						+ "="
						+ "%"
						+ j
						+ "%"
						+ condition);
				parameters.append(
					"<"+field+">"
						+ "%"
						+ j
						+ "%"
						+ "</"+field+">");

			}else if (field.equals("CONSTANT")){
				requiredPresent=true;
				conditions.append(
					colname
					+ "="
					+ consts[j]
					+ condition);
			}
		}

		// Same guard as in genSubscriptionDelete, but reported with code 0x570.
		if(!requiredPresent){
			throw new SubscriptionException("0x570",new String[]{tablename,groupDSN});
		}
		String conds="";
		if (conditions.toString().length()>condition.length()){
			conds=conditions.substring(0,conditions.toString().length()-condition.length());
		}
		parameters.append("</parameters>");
		ret.append(" FROM "+tableAlias+" where "+conds);
		ret.append("</command>");
		ret.append(parameters.toString());
		ret.append("</action>");
		return ret.toString();

	}

	private String genQuestionSelects(HashMap selectQGs,String qgid) {
		StringBuffer selects = new StringBuffer();
		Set set1 = selectQGs.keySet();
		Iterator iter1 = set1.iterator();
		while (iter1.hasNext()) {
			String mdId = (String)iter1.next();
			HashMap prtPreferences = (HashMap)selectQGs.get(mdId);

			HashMap prtSettings = (HashMap)prtPreferences.get("tableMapping");
			int j=0;
			if (prtSettings != null){
				Set set2 = prtSettings.keySet();
				Iterator iter2 = set2.iterator();
			
				while (iter2.hasNext()) {
					String tableAlias = (String)iter2.next();
					MappingTable mappingTable = (MappingTable)prtSettings.get(tableAlias);
					// Passes the table index so genQuestionSelect can build ids such as
					// qgid_mdId_n_select.
					selects.append(genQuestionSelect(mdId,qgid,j,tableAlias,mappingTable));
					j++;
				}
			}
		}
		return selects.toString();
	}

	private String genQuestionSelect(String mdid,String qgid,int j,String tableAlias,MappingTable mappingTable){
		StringBuffer ret = new StringBuffer();
		StringBuffer codebuffer = new StringBuffer();
		StringBuffer parameters = new StringBuffer();
		StringBuffer conditions = new StringBuffer();
		StringBuffer idmap = new StringBuffer();
		StringBuffer vmap = new StringBuffer();
		String condition=" AND ";
		String[] colnames = mappingTable.getColumns();
		String[] fields = mappingTable.getFields();
		String tablename = mappingTable.getTableName();
		String groupDSN = mappingTable.getConnection();
		// The id is built from the caller's index before the loop below reuses j as its column
		// counter, so the loop does not change the id.
		String sqlId = qgid+"_"+mdid+"_"+j+"_"+"select";
		ret.append(
			"<action "+" id='"+sqlId+"' "+
			"groupdsn"+"='"+groupDSN+"'>");
		ret.append("<command id=\"DEFAULT\" prepared=\"yes\">");
		parameters.append("<parameters>");
		idmap.append("<idmap>");
		vmap.append("<vmap>");
		ret.append("SELECT ");
		int length=mappingTable.getLength();
		for (j=0;j<length;j++) {
			String field = fields[j];
			String colname = colnames[j];
			codebuffer.append(""+colname);
			// Same condition rule as genQuestionDelete. Constants are only selected as columns
			// here, never used as conditions.
			if (field.startsWith("qo."+mdid+".PREFERENCE_ID")||field.startsWith("subscription")){
				conditions.append(
					colname
						+ "="
						+ "%"
						+ j
						+ "%"
						+ condition);
				parameters.append(
					"<"+field+">"
						+ "%"
						+ j
						+ "%"
						+ "</"+field+">");

			}
			if (j!=length-1){
				codebuffer.append(", ");
			}
			if (!field.startsWith("qo."+mdid+".PROMPT_ANSWER")){
				idmap.append("<column "+"id='"+(j+1)+"'>"+field+"</column>");
			}else{
				vmap.append("<column "+"id='"+(j+1)+"'>"+field+"</column>");
			}
		}
		idmap.append("</idmap>");
		vmap.append("</vmap>");
		String conds="";
		if (conditions.toString().length()>condition.length()){
			conds=conditions.substring(0,conditions.toString().length()-condition.length());
		}else{
			conds="1=1";
		}
		String map="<resultmap> "+idmap+vmap+"</resultmap>";
		parameters.append("</parameters>");
		ret.append(codebuffer.toString()+" FROM "+tableAlias+" where "+conds);
		ret.append("</command>");
		ret.append(parameters.toString());
		ret.append(map);
		ret.append("</action>");
		return ret.toString();

	}

private String genQuestionInserts(HashMap insertQGs,
	String subSetId, String prtId, String mdid,boolean isAdd) throws SubscriptionException {
	StringBuffer buffer = new StringBuffer();
	Set set1 = insertQGs.keySet();
	Iterator iter1 = set1.iterator();
	int size;
	while (iter1.hasNext()) {
		String subId = (String) iter1.next();
		HashMap prtPreferences = (HashMap) insertQGs.get(subId);
		HashMap prtSettings = (HashMap) prtPreferences.get("tableMapping");
		HashMap parameters = (HashMap) prtPreferences.get("parameters");
		// mapid prefixes the action ids, and the entry's mdid is the second argument of every
		// property write. The mdid argument, the site id here, goes first.
		String mapId = (String) parameters.get("mapid");
		String site = (String) parameters.get("mdid");
		int j = 0;
		boolean flag = false;
		if (prtSettings != null) {
			 // SQL_COUNT records how many table mappings the entry has; for example, three tables
			 // store "3". isAdd picks an insert or an update of the property.
			 size = prtSettings.size();
			if(isAdd){
				addMetadataProperty(mdid,site,"1011","SQL_COUNT",String.valueOf(size));
			}
			else{
				updateMetadataProperty(mdid,site,"1011","SQL_COUNT",String.valueOf(size));
			}
			Set set2 = prtSettings.keySet();
			Iterator iter2;
			iter2 = set2.iterator();

			// DISPLAY_PROPS is 0 when any mapped field comes from the subscription
			OUTER : while (iter2.hasNext()) {
				String tableAlias = (String) iter2.next();
				MappingTable mappingTable = (MappingTable) prtSettings.get(tableAlias);
				String[] fields = mappingTable.getFields();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].startsWith("subscription")) {
						flag = true;
						break OUTER;
					}
				}

			}
			// The chosen DISPLAY_PROPS value is written with the same add-or-update choice as
			// SQL_COUNT.
			if(flag){
				if(isAdd){
					addMetadataProperty(mdid,site,"1011","DISPLAY_PROPS","0");
				}
				else{
					updateMetadataProperty(mdid,site,"1011","DISPLAY_PROPS","0");
				}
			}
			else{
				if(isAdd){
					addMetadataProperty(mdid,site,"1011","DISPLAY_PROPS","1");
				}else{
					updateMetadataProperty(mdid,site,"1011","DISPLAY_PROPS","1");
				}
			}
			// A fresh pass over the keys emits the inserts, because the scan above may have
			// stopped at its first subscription field.
			Set set3 = prtSettings.keySet();
			Iterator iter3 = set3.iterator();
			while (iter3.hasNext()) {
				String tableAlias = (String) iter3.next();
				MappingTable mappingTable = (MappingTable) prtSettings.get(tableAlias);
				// Ids read service_subset_mapid_n_insert, with n counting from 0 per entry. subId,
				// the question map key, is passed as the id used for PROMPT_ANSWER matching.
				buffer.append(
					genQuestionInsert(
						mdid,
						subId,
						prtId + "_" + subSetId + "_" + mapId + "_" + (j++) + "_" + "insert",
						tableAlias,
						mappingTable));
			}
		}
	}
	return buffer.toString();
}

	private String genQuestionInsert(String site,String qgId,String sqlId,String tableAlias,MappingTable mappingTable){
		StringBuffer ret = new StringBuffer();
		StringBuffer codebuffer = new StringBuffer();
		StringBuffer valuesbuffer = new StringBuffer();
		StringBuffer parameters = new StringBuffer();
		StringBuffer keymap = new StringBuffer();
		String[] colnames = mappingTable.getColumns();
		String[] fields = mappingTable.getFields();
		String[] consts = mappingTable.getValues();
		String tablename = mappingTable.getTableName();
		String groupDSN=mappingTable.getConnection();
		ret.append(
			"<action "+" id='"+sqlId+"' "+
			"groupdsn"+"='"+groupDSN+"' "+
			"site"+" ="+"'"+site+"'>");
		ret.append("<command id=\"DEFAULT\" prepared=\"yes\">");
		parameters.append("<parameters>");
		keymap.append("<columnMap>");
		ret.append("INSERT INTO "+tableAlias+" (");
		int length=mappingTable.getLength();
		for (int i=0;i<length;i++) {
			String colname = colnames[i];
			String value = consts[i];
			String field = fields[i];
			codebuffer.append(colname);
			// Constants go into VALUES as given. Every other field gets placeholder %i% and a
			// parameters entry binding that field. For example, columns ID and NAME with fields
			// subscription.SUBSCRIPTION_ID and CONSTANT 'x' give INSERT INTO t (ID, NAME) values
			// (%0%, 'x' ).
			if (field.equals("CONSTANT")){
				valuesbuffer.append(value);
			}else{
				valuesbuffer.append("%"+i+"%");
				parameters.append("<"+field+">"+"%"+i+"%"+"</"+field+">");
			}

			// Fields starting with qo.qgId.PROMPT_ANSWER are listed in columnMap as column
			// elements with no id attribute, whether or not they are constants.
			if (field.startsWith("qo."+qgId+".PROMPT_ANSWER")){
				String keyval = "<column ";
				keymap.append(keyval.trim()+">"+field+"</column>");

			}
			// Commas go only between entries, so the last column and the last value have none.
			if (i!=length-1){
				codebuffer.append(", ");
				valuesbuffer.append(", ");
			}
		}
		parameters.append("</parameters>");
		keymap.append("</columnMap>");
		ret.append(codebuffer.toString()+") "+"values ("+valuesbuffer.toString()+" )");
		ret.append("</command>");
		ret.append(parameters.toString());
		ret.append(keymap.toString());
		ret.append("</action>");
		return ret.toString();
	}

	private String genSubscriptionInserts(
	HashMap insertSMSs,
	String mdid,
	boolean isAdd) throws SubscriptionException{
		StringBuffer inserts = new StringBuffer();
		Set set1 = insertSMSs.keySet();
		Iterator iter1 = set1.iterator();
		logger.write(Level.INFO, "0xEFF", new String[]{"inside genSubscriptionInserts, mapSM = "+insertSMSs.toString()});
		while (iter1.hasNext()) {
			String subId = (String)iter1.next();
			HashMap prtPreferences = (HashMap)insertSMSs.get(subId);
			HashMap prtSettings = (HashMap)prtPreferences.get("tableMapping");
			HashMap parameters = (HashMap)prtPreferences.get("parameters");
			String mapId = (String)parameters.get("mapid");
			String site = (String)parameters.get("mdid");
			int j=0;
			// SQL_COUNT is stored under type 1013 for subscription mappings, versus 1011 in
			// genQuestionInserts; no DISPLAY_PROPS is written here.
			if (prtSettings != null) {
				int size = prtSettings.size();
				if(isAdd){
					addMetadataProperty(mdid,site,"1013","SQL_COUNT",String.valueOf(size));
				}
				else{
					updateMetadataProperty(mdid,site,"1013","SQL_COUNT",String.valueOf(size));
				}
				Set set2 = prtSettings.keySet();
				Iterator iter2 = set2.iterator();
			
				while (iter2.hasNext()) {
					String tableAlias = (String)iter2.next();
					MappingTable mappingTable = (MappingTable)prtSettings.get(tableAlias);
					// Ids read mapid_n_insert. Every action's site attribute is the mdid argument,
					// which is the site id from generateSubscriptionSetSQL.
					inserts.append(genSubscriptionInsert(mdid,mapId+"_"+(j++)+"_insert",tableAlias,mappingTable));
				}
			}
		}
		return inserts.toString();
	}

	private String genSubscriptionInsert(String site,String sqlId,String tableAlias,MappingTable mappingTable){
		StringBuffer ret = new StringBuffer();
		StringBuffer codebuffer = new StringBuffer();
		StringBuffer valuesbuffer = new StringBuffer();
		StringBuffer parameters = new StringBuffer();
		StringBuffer keymap = new StringBuffer();
		String[] colnames = mappingTable.getColumns();
		String[] fields = mappingTable.getFields();
		String[] consts = mappingTable.getValues();
		String tablename = mappingTable.getTableName();
		String groupDSN=mappingTable.getConnection();
		ret.append(
			"<action "+" id='"+sqlId+"' "+
			"groupdsn"+"='"+groupDSN+"' "+
			"site"+" ="+"'"+site+"'>");
		ret.append("<command id=\"DEFAULT\" prepared=\"yes\">");
		parameters.append("<parameters>");
		keymap.append("<columnMap>");
		ret.append("INSERT INTO "+tableAlias+" (");
		int length=mappingTable.getLength();
		for (int i=0;i<length;i++) {
			String colname = colnames[i];
			String value = consts[i];
			String field = fields[i];
			codebuffer.append(colname);
			if (field.equals("CONSTANT")){
				valuesbuffer.append(value);
			}else{
				valuesbuffer.append("%"+i+"%");
				parameters.append("<"+field+">"+"%"+i+"%"+"</"+field+">");
			}

			if (i!=length-1){
				codebuffer.append(", ");
				valuesbuffer.append(", ");
			}
			// Unlike genQuestionInsert, any field that contains PROMPT_ANSWER after its first
			// character goes to columnMap, whatever its prefix. A field that begins with
			// PROMPT_ANSWER has index 0 and is left out.
			if (field.indexOf("PROMPT_ANSWER")>0){
				String keyval = "<column ";
				keymap.append(keyval.trim()+">"+field+"</column>");

			}
		}
		parameters.append("</parameters>");
		keymap.append("</columnMap>");
		ret.append(codebuffer.toString()+") "+"values ("+valuesbuffer.toString()+" )");
		ret.append("</command>");
		ret.append(parameters.toString());
		ret.append(keymap.toString());
		ret.append("</action>");


		return ret.toString();
	}

	private static void addMetadataProperty(String mdid,String site,String type,String property,String value) throws SubscriptionException{
		// Wraps one property in the mi, in and oi envelope with tp set to type. For example, 1011,
		// SQL_COUNT and 3 give pr id='SQL_COUNT' v='3'. mdid and site are passed to CSiteInfoImpl
		// as given.
		String mi = "<mi><in><oi tp='"+type+"'><prs><pr id='"+property+"' v='"+value+"'/></prs></oi></in></mi>";
		CSiteInfoImpl.instance().insertObjectProperties(mdid,site,mi);
	}

	private static void updateMetadataProperty(String mdid,String site,String type,String property,String value) throws SubscriptionException{
		// Same envelope as addMetadataProperty but sent to updateObjectProperties; the insert
		// builders choose between the two through isAdd.
		String mi = "<mi><in><oi tp='"+type+"'><prs><pr id='"+property+"' v='"+value+"'/></prs></oi></in></mi>";
		CSiteInfoImpl.instance().updateObjectProperties(mdid,site,mi);
	}
}
