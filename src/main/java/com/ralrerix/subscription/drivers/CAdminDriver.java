/*
 * Runs admin requests for a subscription server as static methods that each take a Map[] whose
 * first map holds named parameters and return a string answer, mostly XML. A static block
 * registers the matching static methods by name, and getMethod hands them out for dispatch.
 * checkDBAlias opens a connection for a database alias and uses JDBC metadata to confirm that the
 * expected repository tables exist under a prefix. It then runs a version query taken from the SQL
 * library and compares the result with accepted version lists. getTables and getColumns turn JDBC
 * metadata rows into XML elements, and generateCanonicalMapping chains two named queries to
 * assemble the subscription and question mapping XML. Failures inside the try blocks come back as
 * returned strings rather than thrown exceptions.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.admin.adminClientProxy.AdminClient;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Driver for the admin actions of the Subscription server.
 * It checks database aliases against the repository tables and versions,
 * lists tables and columns of a database alias and builds the canonical
 * subscription mapping.
 * Each driver takes an array of maps, where each element of the array is a
 * map of the placeholders and their values.
 **/
public class CAdminDriver extends CDriver {

    private static final int TYPE_INPUT = 0;
    private static final int TYPE_PROPERTIES = 2;
    /**
     * Class-wide registry from method name to Method, filled once by the static block when the
     * class loads and read by getMethod, so every instance dispatches through the same map.
     */
    protected static HashMap methods = new HashMap<>();

    /**
     * Static initialiser block.  Populates the driver method HashMap from the
     * protected static methods of the driver.
     **/
    static {
        try {
            Method[] driverMethods = CAdminDriver.class.getDeclaredMethods();
            for (int m = 0; m < driverMethods.length; m++){
                Method driverMethod = driverMethods[m];
                int modifiers = driverMethod.getModifiers();
                // Only protected or public static methods with exactly one Map[] parameter are
                // registered, keyed by simple name. checkTable, checkVersion, getString, main, the
                // no-argument methods, the instance method and the private helper therefore never
                // become dispatch targets.
                if ((Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers)) &&
                    Modifier.isStatic(modifiers) && driverMethod.getParameterTypes().length == 1 && driverMethod.getParameterTypes()[0] == Map[].class)
                    methods.put(driverMethod.getName(), driverMethod);
            }
        } catch (Exception e) {
            // A reflection failure is only printed, and the map keeps whatever was registered
            // before it; getMethod then returns null for the missing names.
            e.printStackTrace();
        }
    }

    /**
     * Method to get the method in the driver corresponding to the specific driver name
     *
     * @param driverName (String) The name of the driver method we want to execute
     *
     * @return (Method) The Java Method object representing the driver with the
     *                  specific name provided - if not found returns null
     **/
    @Override
    protected Method getMethod(String driverName) {
        // Lookup is by exact, case-sensitive name, and an unregistered name yields null, so
        // callers must check before invoking.
        return (Method)(methods.get(driverName));
    }

    /**
     * Expects drivers[0] to hold DBALIAS, PREFIX and REPTYPE, where the case labels below read 0
     * as the metadata, 1 as the object and 2 as the subscription book repository. The method
     * returns the fixed success element only when the tables and the version check out, and
     * otherwise returns an error string.
     */
    public static String checkDBAlias(Map[] drivers) {
        String dbAlias           = DriverUtils.getStringValue(drivers[0],"DBALIAS");
        String schemaPattern     = DriverUtils.getStringValue(drivers[0], "PREFIX");
        // REPTYPE is parsed before the try block, so a missing or non-numeric value throws
        // NumberFormatException to the caller instead of becoming an error string.
        int repType = Integer.parseInt((String)drivers[0].get("REPTYPE"));

        Connection conn = null;
        ResultSet rs1   = null;
        ResultSet rs2   = null;
        Statement stmtI = null;
        String[] params = null;
        String  query   = null;
        logger.write(Level.INFO, "0x174",
                     new String[] {"checkDBAlias", CAdminDriver.class.getName()});
        try {
            // The connection for the alias comes from the connection manager, and it is committed
            // and closed in the finally block whatever the outcome.
            conn = ConnectionManagerFactory.create().getConnection(dbAlias);

            // ActionInfo.guessPlatform derives the platform from the alias. Only the exact value
            // SQLSERVER keeps the prefix case; any other platform upper-cases it, so 'abc_'
            // becomes 'ABC_'.
            String dbPlatform   = ActionInfo.guessPlatform(dbAlias);
            if (!(dbPlatform.equals("SQLSERVER")))
              schemaPattern = schemaPattern.toUpperCase();
            DatabaseMetaData mdata = null;
            mdata = conn.getMetaData( );
            // A prefix with a dot that is not its last character is read as owner and prefix. For
            // example, 'OWN.ABC' gives secondPattern 'ABC' for the main search, plus a second
            // search rs2 for table names starting with the whole 'OWN.ABC'. A trailing dot, as in
            // 'OWN.', is not split and leaves rs2 null.
            int locPoint = schemaPattern.indexOf(".");
            String secondPattern = schemaPattern;
            if (locPoint >= 0 && locPoint < schemaPattern.length()-1)
            {
            	// may be the tables are under owner
            	secondPattern = schemaPattern.substring(locPoint+1);
                rs2 = mdata.getTables(null,null,schemaPattern+"%",null);
            }
            // Table name patterns use JDBC LIKE wildcards, so '%' matches the rest of the name and
            // an '_' in the prefix matches any one character. An empty prefix passes null instead
            // of a bare '%'.
            rs1 = mdata.getTables(null,null,secondPattern.equals("")?null:(secondPattern+"%"),null);

            String[] tableNames = null;

            // A REPTYPE other than 0, 1 or 2 matches no case here or in the version switch below,
            // so the method reaches the success element without checking anything.
            switch (repType) {
            case 0: // metadata repository
              tableNames = new String[3];     
              tableNames[0] = secondPattern + "MSTROBJPROPS";
              tableNames[1] = secondPattern + "MSTROBJHIER";
              tableNames[2] = secondPattern + "MSTROBJXMLDEFN";
              logger.write(Level.INFO, "0x116",
                           new String[] {tableNames[0]});
              logger.write(Level.INFO, "0x116",
                           new String[] {tableNames[1]});
              logger.write(Level.INFO, "0x116",
                           new String[] {tableNames[2]});
              try{
            	  // checkTable throws for a missing name. Only then, and only when an owner split
            	  // produced rs2, are the bare table names searched in rs2, and a failure there
            	  // propagates to the outer catch.
            	  checkTable(rs1, tableNames, dbAlias);
              }catch (SubscriptionException se){
            	  if (rs2 != null)
            	  {
                      tableNames[0] = "MSTROBJPROPS";
                      tableNames[1] = "MSTROBJHIER";
                      tableNames[2] = "MSTROBJXMLDEFN";
                      checkTable(rs2, tableNames, dbAlias);            		  
            	  }
            	  else
            		  throw se;
              }
              break;
            case 1: // object repository
              tableNames = new String[1];
              tableNames[0] = secondPattern + "MSTRSYSPROP";
              logger.write(Level.INFO, "0x116",
                           new String[] {tableNames[0]});
              try{
                  checkTable(rs1, tableNames, dbAlias);
              }catch(SubscriptionException se){
            	  if (rs2 != null)
            	  {
                        tableNames = new String[1];
                        tableNames[0] = "MSTRSYSPROP";
                        checkTable(rs2, tableNames, dbAlias);            		  
            	  }
            	  else
            		  throw se;
              }
              break;
            case 2: // subscription book repository
              tableNames = new String[1];
              tableNames[0] = secondPattern + "MSTRSBRSYSPROPS";
              logger.write(Level.INFO, "0x116",
                           new String[] {tableNames[0]});
              try{
                  checkTable(rs1, tableNames, dbAlias);
              }catch(SubscriptionException se){
            	  if (rs2 != null)
            	  {
                        tableNames = new String[1];
                        tableNames[0] = "MSTRSBRSYSPROPS";
                        checkTable(rs2, tableNames, dbAlias);            		  
            	  }
            	  else
            		  throw se;
              }
              break;
            }

            RetrieveFactory.instance(0);
            HashMap actionOptions       = new HashMap();
            // Stays '???' only in the message thrown when the version query returns no row.
            String version              = "???";
            // APREFIX carries the full, possibly upper-cased prefix including any owner part, not
            // secondPattern, into the command text built by getCommand.
            actionOptions.put("APREFIX", schemaPattern);

            //Get the active SQL Library to be used for subscription
            ActionInfo actionInfo = ActionInfo.instance();

            logger.write(Level.INFO, "0x125");         
            switch (repType) {
            case 0: // metadata repository
              params = new String[1]; 
              // The SQL text is the active SQL library entry getMDVersion in the admin group,
              // built with the action options; it is logged before it runs.
              query = actionInfo.getCommand("getMDVersion", actionOptions, "admin");
              params[0] = query;
              logger.write(Level.INFO, "0x126", params);
              stmtI = conn.createStatement();
              try{
                rs1   = stmtI.executeQuery(query);
              } catch(SQLException se){
                // A failure with SQL state S0002 is reported with the same 0x117 code and
                // arguments that checkTable uses for a missing table, naming the prefixed table.
                // Any other SQL error goes on to the SQLException handler.
                if (se.getSQLState().equalsIgnoreCase("S0002")) {
                    throw new SubscriptionException("0x117", 
                                     new String[] {schemaPattern + "MSTROBJPROPS", 
                                                   dbAlias});                          
                } else
                    throw se;
              }

              // Only the first column of the first row is taken as the version. No row at all is
              // treated like an unaccepted version, with '???' as the found value.
              if (rs1.next())
              {
                version = rs1.getString(1);
                // VERSIONS_MD, VERSIONS_OR and VERSIONS_SBR are inherited lists of accepted
                // versions, and getString turns the list into comma-separated text for the
                // message.
                if (!checkVersion(version, VERSIONS_MD)) {
                  throw new SubscriptionException("0x123", new String[] {
                                                  "metadata",
                                                  version,
                                                  getString(VERSIONS_MD)});
                }
              }
              else 
            	  throw new SubscriptionException("0x123", new String[] {
            			  							"metadata",
            			  							version,
                                                    getString(VERSIONS_MD)});
              break;
            case 1: // object repository

              params = new String[1];           
              // Same steps as the metadata case, using the getORVersion command and the accepted
              // object repository versions.
              query = actionInfo.getCommand("getORVersion", actionOptions, "admin");
              params[0] = query;  			  
              logger.write(Level.INFO, "0x126", params);
              stmtI = conn.createStatement();           
              try{
                rs1   = stmtI.executeQuery(query);
              } catch(SQLException se){
                if (se.getSQLState().equalsIgnoreCase("S0002")) {
                    throw new SubscriptionException("0x117", 
                                     new String[] {schemaPattern + "MSTRSYSPROP", 
                                                   dbAlias});                          
                } else
                    throw se;
              }

              if (rs1.next())
              {
                version = rs1.getString(1);
                if (!checkVersion(version, VERSIONS_OR)) {
                  throw new SubscriptionException("0x123", new String[] {
                                                  "object repository", 
                                                  version, 
                                                  getString(VERSIONS_OR)});
                }
              }
              else
            	  throw new SubscriptionException("0x123", new String[] {
            			  									 "object repository",
                                                                             version,
            			  									 getString(VERSIONS_OR)});

              break;

            case 2: // subscription book repository
              params = new String[1];
              // Same steps again, using getSBRVersion and the accepted subscription book
              // repository versions.
              query = actionInfo.getCommand("getSBRVersion", actionOptions, "admin");
              params[0] = query;  			  
              logger.write(Level.INFO, "0x126", params);
              stmtI = conn.createStatement();           
              try{
                rs1   = stmtI.executeQuery(query);
              } catch(SQLException se){       
                if (se.getSQLState().equalsIgnoreCase("S0002")) {
                    throw new SubscriptionException("0x117", 
                                                    new String[] {schemaPattern + "MSTRSBRSYSPROPS", 
                                                                  dbAlias});                
                } else
                  throw se;
              }

              if (rs1.next())
              {
                version = rs1.getString(1);
                if (!checkVersion(version, VERSIONS_SBR)) {
                  throw new SubscriptionException("0x123", new String[] {
                                                  "subscription book repository", 
                                                  version, 
                                                  getString(VERSIONS_SBR)});
                }
              }
              else
            	  throw new SubscriptionException("0x123", new String[] {
            			  									"subscription book repository",
            			  									version,
            			  									getString(VERSIONS_SBR)});

              break;
            }

        } catch (SubscriptionException se) {
          // A SubscriptionException's message is returned unchanged as the result, which is how
          // the table and version checks above report their errors.
          return se.getMessage();
        } catch (SQLException se) {
          se.printStackTrace();
          logger.write(Level.SEVERE,"0x006", new String[] {"checkDBAlias",
                      Integer.toString(se.getErrorCode()), se.getMessage()});
          // SQL failures are logged and returned as a generated 0x006 XML string with the method
          // name, vendor error code and message. Any other exception becomes 0x007 below.
          return SubscriptionException.generateXML("0x006",
                      new String[] {"checkDBAlias", Integer.toString(se.getErrorCode()), 
                                    se.getMessage()});
        } catch (Exception e) {
          e.printStackTrace();
          logger.write(Level.SEVERE,"0x007", new String[] {e.getMessage(), "checkDBAlias", CAdminDriver.class.getName()});
          return SubscriptionException.generateXML("0x007",
                      new String[] {e.getMessage(), "checkDBAlias", CAdminDriver.class.getName()});
        } finally {
            // Each cleanup step has its own try, so a null resource, such as stmtI when no version
            // query ran, does not skip the commit and close that follow. The commit runs before
            // the close.
            try { rs1.close(); }
            catch (Exception e) {}
            try { stmtI.close(); }
            catch (Exception e) {}
            try { conn.commit(); }
            catch (Exception e) {}
            try { conn.close(); }
            catch (Exception e) {}
        }

        // Reached only when no exception was caught; this fixed element is the success answer.
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Compares the trimmed version without regard to case, so ' 9.2 ' matches '9.2'. A null
     * version is never accepted, and an empty list accepts nothing.
     */
    public static boolean checkVersion(String version, String[] validVersions){
      if (version == null)
        return false;
      for (int v=0; v<validVersions.length; v++){
        if (version.trim().equalsIgnoreCase(validVersions[v]))
          return true;
      }
      return false;
    }

    /**
     * Puts ', ' between elements, so {'a','b','c'} gives 'a, b, c'. A null or empty array gives an
     * empty string.
     */
    public static String getString(String[] strings){
      StringBuffer returnString = new StringBuffer();
      if (strings != null && strings.length > 0){
        returnString.append(strings[0]);
        for (int s=1; s<strings.length; s++){
          returnString.append(", " + strings[s]);
        }        
      }
      return returnString.toString();
    }
    
    /**
     * Lists columns through DatabaseMetaData.getColumns, using CATALOG, SCHEMA_PATTERN,
     * TABLE_PATTERN and COLUMN_PATTERN from drivers[0]. An absent key passes null, and a null
     * catalog or schema pattern does not narrow the search.
     */
    public static String getColumns(Map[] drivers){

        String dbAlias           = DriverUtils.getStringValue(drivers[0],"DBALIAS");
        DriverUtils.getStringValue(drivers[0],"ENGINE_NAME");
        String catalog           = (String) drivers[0].get("CATALOG");
        String schemaPattern     = (String) drivers[0].get("SCHEMA_PATTERN");
        String tableNamePattern  = (String) drivers[0].get("TABLE_PATTERN");
        String columnNamePattern = (String) drivers[0].get("COLUMN_PATTERN");

        Connection conn = null;
        ResultSet rs1   = null;

        logger.write(Level.INFO, "0x174",
                     new String[] {"getColumns", CAdminDriver.class.getName()});
        try {

          conn = ConnectionManagerFactory.create().getConnection(dbAlias);
          DatabaseMetaData mdata = null;
          mdata = conn.getMetaData( );
          rs1 = mdata.getColumns(catalog, schemaPattern, tableNamePattern,
                                 columnNamePattern);
          StringBuffer sb = new StringBuffer();
          sb.append("<mi>");
          sb.append("<in>");

          if (rs1 != null) {
            while (rs1.next()) {
              String tableCat          = DriverUtils.getStringValue(rs1.getString("TABLE_CAT"));
              String tableSchem        = DriverUtils.getStringValue(rs1.getString("TABLE_SCHEM"));
              String tableName         = DriverUtils.getStringValue(rs1.getString("TABLE_NAME"));
              String columnName        = rs1.getString("COLUMN_NAME");
              String dataType          = DriverUtils.getStringValue(rs1.getString("DATA_TYPE"));
              String typeName          = DriverUtils.getStringValue(rs1.getString("TYPE_NAME"));
              // Each column becomes one element named after the column, with its table's catalog,
              // schema and name, its java.sql.Types code and its type name as properties. For
              // example, column ID of table ORDERS gives <oi id='1010' n='ID'> with TABLE_NAME
              // 'ORDERS'.
              sb.append("<oi id='1010' n='" + columnName + "'>");
              sb.append("<prs>");
              sb.append("<pr id='TABLE_CAT' v='" + tableCat + "'/>");
              sb.append("<pr id='TABLE_SCHEM' v='" + tableSchem + "'/>");
              sb.append("<pr id='TABLE_NAME' v='" + XMLWriter.writeSafeValue(tableName) + "'/>");
              sb.append("<pr id='DATA_TYPE' v='" + dataType + "'/>");
              sb.append("<pr id='TYPE_NAME' v='" + typeName + "'/>");
              sb.append("</prs>");
              sb.append("</oi>");
            }
          }

          sb.append("</in>");
          sb.append("</mi>");
          return sb.toString();
        } catch (SubscriptionException se) {
            // A SubscriptionException raised in the try is returned as its message, while SQL and
            // other failures are logged and returned as generated 0x006 or 0x007 XML, as in
            // checkDBAlias.
            return se.getMessage();
        } catch (SQLException se) {
          se.printStackTrace();
          logger.write(Level.SEVERE,"0x006", new String[] {"getColumns",
                      Integer.toString(se.getErrorCode()), se.getMessage()});
          return SubscriptionException.generateXML("0x006",
                      new String[] {"getColumns", Integer.toString(se.getErrorCode()),
                                    se.getMessage()});
        } catch (Exception e) {
          e.printStackTrace();
          logger.write(Level.SEVERE,"0x007", new String[] {e.getMessage(), "getColumns", CAdminDriver.class.getName()});
          return SubscriptionException.generateXML("0x007",
                      new String[] {e.getMessage(), "getColumns", CAdminDriver.class.getName()});
        } finally {
            // No statement is created here, so cleanup closes only the metadata result set and
            // then commits and closes the connection, each step guarded separately.
            try { rs1.close(); }
            catch (Exception e) {}
            try { conn.commit(); }
            catch (Exception e) {}
            try { conn.close(); }
            catch (Exception e) {}
        }
    }

    /**
     * Follows the same flow as getColumns but calls DatabaseMetaData.getTables with a null types
     * argument, so tables of every type the driver reports are listed.
     */
    public static String getTables(Map[] drivers){

        String dbAlias           = DriverUtils.getStringValue(drivers[0],"DBALIAS");
        String catalog           = (String) drivers[0].get("CATALOG");
        String schemaPattern     = (String) drivers[0].get("SCHEMA_PATTERN");
        String tableNamePattern  = (String) drivers[0].get("TABLE_PATTERN");

        Connection conn = null;
        ResultSet rs1   = null;
        logger.write(Level.INFO, "0x174",
                     new String[] {"getTables", CAdminDriver.class.getName()});
        try {

          conn = ConnectionManagerFactory.create().getConnection(dbAlias);
          DatabaseMetaData mdata = null;
          mdata = conn.getMetaData( );
          rs1 = mdata.getTables(catalog, schemaPattern, tableNamePattern, null);
          StringBuffer sb = new StringBuffer();
          sb.append("<mi>");
          sb.append("<in>");

          if (rs1 != null) {
            while (rs1.next()) {
              String tableCat          = DriverUtils.getStringValue(rs1.getString("TABLE_CAT"));
              String tableSchem        = DriverUtils.getStringValue(rs1.getString("TABLE_SCHEM"));
              String tableName         = rs1.getString("TABLE_NAME");
              String remarks           = DriverUtils.getStringValue(rs1.getString("REMARKS"));
              // One element per table, named by the escaped table name, with the escaped catalog,
              // schema and remarks as properties.
              sb.append("<oi id='1009' n='" + XMLWriter.writeSafeValue(tableName) + "'>");
              sb.append("<prs>");
              sb.append("<pr id='TABLE_CAT' v='" + XMLWriter.writeSafeValue(tableCat) + "'/>");
              sb.append("<pr id='TABLE_SCHEM' v='" + XMLWriter.writeSafeValue(tableSchem) + "'/>");
              sb.append("<pr id='REMARKS' v='" + XMLWriter.writeSafeValue(remarks) + "'/>");
              sb.append("</prs>");
              sb.append("</oi>");
            }
          }

          sb.append("</in>");
          sb.append("</mi>");
          return sb.toString();
        } catch (SubscriptionException se) {
            return se.getMessage();
        } catch (SQLException se) {
          se.printStackTrace();
          logger.write(Level.SEVERE,"0x006", new String[] {"getTables",
                      Integer.toString(se.getErrorCode()), se.getMessage()});
          return SubscriptionException.generateXML("0x006",
                      new String[] {"getTables", Integer.toString(se.getErrorCode()),
                                    se.getMessage()});
        } catch (Exception e) {
          e.printStackTrace();
          logger.write(Level.SEVERE,"0x007", new String[] {e.getMessage(), "getTables", CAdminDriver.class.getName()});
          return SubscriptionException.generateXML("0x007",
                      new String[] {e.getMessage(), "getTables", CAdminDriver.class.getName()});
        } finally {
            try { rs1.close(); }
            catch (Exception e) {}
            try { conn.commit(); }
            catch (Exception e) {}
            try { conn.close(); }
            catch (Exception e) {}
        }
    }


    /**
     * Returns the Canonical Subscription Mapping given the subscriptionID
     **/
    public static String generateCanonicalMapping(Map[] drivers) {
        // drivers[0] supplies the parameters of both named admin queries and also receives
        // MAPPING_ID below, so this call changes the caller's map.
        StringBuffer returnStringBuffer = new StringBuffer();
        try {

            /** Get an instance of IRetrieve **/
            IRetrieve retriever = RetrieveFactory.instance(0);
            /** First, get the information about the Questions **/
            ResultSet results = retriever.executeQuery("generateCanonicalMapping_getQuestions", drivers[0], "admin");

            String subscriptionMDID = "";
            HashMap subscriptionPropMap = new HashMap();
            HashMap qoRSMap = new HashMap();
            HashMap mappingIDs = new HashMap();
            /** Process result set  to generate Question Maps, and the Mapping Subset**/
            while (results.next()) {
                // Each row is one property of one object: its MDID, property name, value and type
                // ID.
                String MDID = results.getString(1);
                String propName = results.getString(2);
                String propValue = results.getString(3);
                int propTypeID = results.getInt(4);
                
                // Every STORAGE_MAPPING value, from the subscription or any question, becomes a
                // key with a null value, so a repeated ID is kept once and filled with mapping
                // text later.
                if(propName.equals("STORAGE_MAPPING"))
                    mappingIDs.put(propValue,null);
                 
                // Rows with type ID 1013 describe the subscription itself. If rows of more than
                // one MDID carry it, the last MDID read is kept while all their properties merge
                // into one map. Every other row goes into a property map for its own MDID.
                if (propTypeID == 1013) {
                    subscriptionMDID = MDID;
                    subscriptionPropMap.put(propName, propValue);
                } else {
                    if (qoRSMap.containsKey(MDID)) {
                        HashMap currentProps = (HashMap) qoRSMap.get(MDID);
                        currentProps.put(propName, propValue);
                    } else {
                        HashMap newProps = new HashMap();
                        newProps.put(propName, propValue);
                        qoRSMap.put(MDID, newProps);
                    }
                }
            }
            /** Generate the Mapping CSV Q **/
            drivers[0].put("MAPPING_ID",DriverUtils.getCSVQ(mappingIDs.keySet().iterator()));
            /** Get the mapping Info **/
            results = retriever.executeQuery("generateCanonicalMapping_getMapping", drivers[0], "admin");
            
            if(results != null){
                String currentID = null;
                while (results.next()){
                    String mapID = results.getString(1);
                    int mapType = results.getInt(2);
                    int mapRank = results.getInt(3);
                    String mapContent = results.getString(4);
                    
                    // Rows of one mapping are joined in arrival order, so
                    // (M1,'<a'),(M1,'/>'),(M2,'<b/>') give M1 '<a/>' and M2 '<b/>'. Rows of an ID
                    // must come consecutively, because an ID that reappears after another one
                    // starts a fresh buffer.
                    if ( currentID != null && currentID.equals(mapID) ){
                        StringBuffer sb = (StringBuffer)mappingIDs.get(mapID);
                        sb.append(mapContent);
                    }else{
                        mappingIDs.put(mapID,new StringBuffer(mapContent));
                        currentID = mapID;
                    }
                }
            }
            

            // With no type-1013 rows, mdid stays empty and the id and mapid attributes print
            // 'null'. A mapping ID that got no text adds no inner content to its element.
            String mappingID = (String) subscriptionPropMap.get("STORAGE_MAPPING");
            StringBuffer subscriptionMappingXML = (StringBuffer)mappingIDs.get(mappingID);
            
            returnStringBuffer.append("<SUBSCRIPTIONSET>");
            returnStringBuffer.append("<subscription mdid ='" + subscriptionMDID + "' id='" + (String)subscriptionPropMap.get("PHYSICAL_ID") + "' mapid='" + mappingID +"'>");
            if (subscriptionMappingXML!=null)
            	returnStringBuffer.append(subscriptionMappingXML.toString());
            returnStringBuffer.append("</subscription>");
            returnStringBuffer.append("<QuestionMapping>");
            // Question elements follow HashMap key order, not query order. Each carries its
            // QUESTION_TYPE, PHYSICAL_ID and STORAGE_MAPPING properties and that mapping's text.
            Iterator i = qoRSMap.keySet().iterator();
            while (i.hasNext()) {
                String iMDID = (String) i.next();
                HashMap currentHashMap = (HashMap) qoRSMap.get(iMDID);
                String questionType = (String) currentHashMap.get("QUESTION_TYPE");
                String questionPhysID = (String) currentHashMap.get("PHYSICAL_ID");
                mappingID = (String) currentHashMap.get("STORAGE_MAPPING");
                StringBuffer QOMap = (StringBuffer)mappingIDs.get(mappingID);
                returnStringBuffer.append("<qo mdid='" + iMDID + "' id='" +  questionPhysID + "' type='" + questionType + "' mapid='" + mappingID + "'>");
                if (QOMap!=null)
                	returnStringBuffer.append(QOMap.toString());
                returnStringBuffer.append("</qo>");
            }
            returnStringBuffer.append("</QuestionMapping>");
            returnStringBuffer.append("</SUBSCRIPTIONSET>");
            return returnStringBuffer.toString();
        } catch (SubscriptionException se) {
            return se.getMessage();
        } catch (SQLException se) {
            // Here SQL and other failures are only logged, and an empty string is returned, while
            // a SubscriptionException still returns its message.
            logger.write(Level.SEVERE,"0x006", new String[] {"generateCanonicalMapping",
                    Integer.toString(se.getErrorCode()), se.getMessage()});
            return "";
        } catch (Exception e) {
            logger.write(Level.SEVERE,"0x007", new String[] {e.getMessage(), "generateCanonicalMapping",
                    CAdminDriver.class.getName()});
            return "";
        }
    }

    /**
     * Placeholder for getting the site configuration properties.
     * @return (String ) A fixed placeholder string.
     */
    protected static String getSiteConfigurationProperties(Map[] driver) {
        return "nothing Driver";
    }

    /**
     * Placeholder for saving the properties of a site.
     * @return (String ) A fixed placeholder string.
     */
    protected static String saveSiteConfigurationProperites(Map[]
            adminValues) {
        return "nothing Driver";
    }

    /**
     * Placeholder for getting the metadata connection properties.
     * @return (String ) A fixed placeholder string.
     */
    protected static String getMetadataConnectionProperties(Map[] adminValues) {
        return "nothing Driver";
    }

    /**
     * Placeholder for saving the metadata connection properties.
     * @return (String ) A fixed placeholder string.
     */
    protected static String saveMetadataConnectionProperties(Map[]
            adminValues) {
        return "nothing Driver";
    }

    /**
     * Placeholder for getting the subscription engine location.
     * @return (String ) A fixed placeholder string.
     */
    protected static String getSubscriptionEngineLocation(Map[] adminValues) {
        return "nothing Driver";
    }

    /**
     * Placeholder for saving the subscription engine location.
     * @return (String ) A fixed placeholder string.
     */
    protected static String saveSubscriptionEngineLocation(Map[] adminValues) {
        return "nothing Driver";
    }

    /**
     * Placeholder for getting the subscription engine logging level.
     * @return (String ) A fixed placeholder string.
     */
    protected static String getLoggingLevel(Map[] uri) {
        return "nothing Driver";
    }

    /**
     * Placeholder for setting the engine logging level.
     * @return (String ) A fixed placeholder string.
     */
    protected static String setLoggingLevel(Map[] loggingLevelArray) {
        return "nothing Driver";
    }

    /**
     * Placeholder for resetting the subscription engines.
     * @return (String ) A fixed placeholder string.
     */
    protected static String resetSubscriptionEngines(Map[] empty) {

        return "nothing";
    }
    
    /**
     * Placeholder for connecting to the subscription engines.
     * @return (String ) A fixed placeholder string.
     */
    protected static String connectToSubscriptionEngines(Map[] drivers) {


        return "nothing";
    }    

    /**
     * Placeholder for getting the DB Aliases.
     * @return (String) A fixed placeholder string.
     */
    protected static String getDBAliases(Map[] driver) {

        return "nothing Driver";
    }

    /**
     * Get the Virtual Directories of the server; not implemented.
     * @return (String)
     */
    protected static String getVirtualDirectories() throws SubscriptionException  {

        return "Not Yet Implemented";
    }

    /**
     * Get the installation path of the server; not implemented.
     * @return <code>String</code>
     */
    protected static String getInstallationPath() throws SubscriptionException {

        return "Not Yet Implemented";
    }

    /**
     * Add the specific virtual directory; not implemented.
     * @param path
     */
    public String addVirtualDirectory(String path) throws SubscriptionException  
    {

        return "Not Yet Implemented";
    }
    
    /**
     * Delete a virtual directory; not implemented.
     */
    protected static String deleteVirtualDirectory()  throws SubscriptionException {

        return "Not Yet Implemented";
       
    }

    /**
     * Check for the existance of specific tables in the result set provided
     * @param results (ResultSet) The result set returned from the query against the
     *                   internal database connection
     * @param tableNames (String[]) The names of the tables to check
     * @param dbAlias (String)
     * @return (boolean)
    **/
    public static boolean checkTable(ResultSet results, String[] tableNames, String dbAlias) throws SQLException, SubscriptionException {
        // Expected names are upper-cased into a map whose null value means not yet seen, and
        // duplicate names collapse into one key. A null result set returns false without throwing.
        if (results != null) {
            HashMap tableOK = new HashMap(tableNames.length);
            String columnName = "TABLE_NAME";
            String okFlag     = "FOUND";
            for (int i = 0; i<tableNames.length; i++){
              tableOK.put(tableNames[i].toUpperCase(), null);
            }
            // Reads the result set to its end, so the same result set cannot be checked a second
            // time. Names are compared upper-cased, so a row 'abc_props' marks the expected
            // 'ABC_PROPS'.
            while (results.next())
            {
                String cName = results.getString(columnName);
                cName = DriverUtils.getStringValue(cName).toUpperCase();
                // if it matches, flag it as ok.
                if (tableOK.containsKey(cName)){
                   tableOK.put(cName,okFlag);
                }         
            }
            // If any expected name stays unflagged, the first such key in HashMap iteration order,
            // not array order, is thrown as 0x117 with the alias, so one call reports only one
            // missing table.
            if (tableOK.containsValue(null)){
               Set keys = tableOK.keySet();
               Iterator mapIterator = keys.iterator();
               while (mapIterator.hasNext()){
                 // notify with table name, code.  Let engine interpret error.
                 String missingTable = (String)mapIterator.next();
                 if (tableOK.get(missingTable) == null)
                     throw new SubscriptionException("0x117",new String[] {missingTable, dbAlias});
               }
               return false;
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Create an AdminClient for the given host, using the RMI_PORT of the
     * "TE" resource bundle or 1099 when it is not set.
     *
     * @param (String) host for the AdminClient
     * @return (AdminClient)
     *
     * @throws Exception if creating the AdminClient fails
     **/
    private static AdminClient getAdminClient(String host) throws Exception {
        logger.write(Level.INFO, "0x110", new String[]{host});
        // Looks for RMI_PORT by scanning the keys of the 'TE' bundle rather than calling getString
        // directly, which would throw MissingResourceException for an absent key. An absent or
        // empty value falls back to 1099.
        ResourceBundle bundle = SubscriptionFactory.getResourceBundle("TE");
        String portStr = null;
        Enumeration keys = bundle.getKeys();
        while(keys.hasMoreElements())
        {
                String key = (String)keys.nextElement();
                if (key.equals("RMI_PORT"))
                        portStr = bundle.getString(key);
        }
        if (portStr == null || portStr.equals(""))
                portStr = "1099";
        
        // A non-numeric port makes Integer.valueOf throw NumberFormatException, which the throws
        // clause passes to the caller.
        return new AdminClient(host, Integer.valueOf(portStr));
    }    
    
    /**
     * Command-line entry that runs checkDBAlias with the arguments DBALIAS, PREFIX and REPTYPE in
     * that order and prints the returned string. Fewer than three arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args){
        Map map = new HashMap();
        map.put("DBALIAS", args[0]);
        map.put("PREFIX", args[1]);
        map.put("REPTYPE", args[2]);
        System.out.println(CAdminDriver.checkDBAlias(new Map[] {map}));
    }    
}
