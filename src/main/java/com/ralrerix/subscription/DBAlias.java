/*
 * Keeps named database connection aliases as dts.<name>.<property>=<value> lines in the
 * DBDriver.properties file located through the custom class loader, and renders them as
 * <mi><in><oi> XML. The static entry points share the class monitor. create parses XML, encrypts
 * the password, removes the alias's old lines, appends new ones and reinitialises the connection
 * manager. delete rewrites the file without the alias, and use only registers a DSN in memory.
 * Listing or creating first runs weakKeyUpdate, which re-encrypts every stored password and
 * appends version=1.0 when the file has no version key.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.utils.CustomClassLoader;
import com.ralrerix.subscription.utils.HierarchicalMap;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.admin.PWD_Coding;
import com.mstr.transactorx.crypto.CryptoException;
import com.mstr.transactorx.dbdriver.ConnectionMgr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Instances come only from create or the alias listing, since the constructor is private; each
 * holds one alias name and its property map, whose password entry holds the encrypted form that is
 * written to the file.
 */
class DBAlias implements IEnv {
	private String name;
	/**
	 * This is the same map object passed to init, not a copy; getProperties creates it lazily as
	 * an empty HashMap.
	 */
	private Map properties;

	static final String DBDRIVER = "DBDriver";
	static final String FILE_DBDRIVER = DBDRIVER + ".properties";
	static final String PREFIX_ALIAS = "dts";
	
	/**
	 * Platform line separator, used for every line written to the properties file.
	 */
	static final String NEWLINE = System.getProperty("line.separator");
    
    private DBAlias() {
    }

    //////////////////////////////////////////
    //	IEnv implementation
    //////////////////////////////////////////
    public void init(String name, Map aliasMap) {
        // Only the map is checked; a null name is accepted and stored.
        if(null == aliasMap) {
        	throw new IllegalArgumentException("Parameter may not be null");
        }

        this.name = name;
        this.properties = aliasMap;
    }
    public String getName() {
        return this.name;
    }
    public Map getProperties() {
        if(null == this.properties) {
            this.properties = new HashMap();
        }
        return this.properties;
    }
    
    /**
     * Stores the encrypted form in the in-memory map only, and this method writes nothing to the
     * file. A failed encryption is printed and rethrown as SubscriptionException 0x007.
     */
    public void setPassword(String password) throws SubscriptionException
    {
    	// Iterate over properties and find "password" key in any upper/lower case.
    	String passwordKey = getPasswordKey(getProperties());
    	
    	// If no property is found, use lowercase as default value.
    	if(passwordKey == null) {
    		// Because the lookup ignores case, an existing key such as "Password" is overwritten
    		// in place instead of gaining a lowercase twin.
    		passwordKey = "password";
    	}
    	
    	try {
    	// encrypt the password here for storing to the resource file
    	getProperties().put(passwordKey, PWD_Coding.encryptStr(password, false) );
    	}
    	catch (CryptoException e)
    	{
    		e.printStackTrace();
            throw new SubscriptionException("0x007",
                    new String[] {e.getMessage(), "setPassword", "DBAlias"});
    	}
    	
    }
    
    public String getXML() {
    	// Wraps this alias in a one-element array so a single alias gets the same <mi><in>
    	// envelope as a list.
    	return getXML(new DBAlias[]{this});
    }
    //////////////////////////////////////////
    //	Public Mgmt API
    //////////////////////////////////////////
    public static String getXML(DBAlias[] aliases) {
    	StringBuffer buf = new StringBuffer();
    	// A null array yields an empty string, while an empty array yields the bare envelope
    	// <mi><in></in></mi>.
    	if(null!=aliases) {
        	buf.append("<mi><in>");
        	
        	for(int i=0; i < aliases.length; i++) {
        		aliases[i].appendOI(buf);
        	}
        	
        	buf.append("</in></mi>"); 
    	}
    	
    	return buf.toString();
    }
    
    /**
     * Public creation always encrypts the incoming password and runs the weak-key upgrade; the
     * private overload lets the upgrade itself skip both.
     */
    public static synchronized DBAlias create(String metainfoXML) throws SubscriptionException{
    	return create(metainfoXML, true, true);
    }
    
    public static synchronized void use(String metainfoXML) throws SubscriptionException{
    	// Only the first parsed item is used; its PROPERTIES_MAP and OBJECT_NAME entries supply
    	// the connection settings and the DSN name.
    	HashMap[] result = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES).parse(metainfoXML);
		Map itemPropMap = (Map)result[0].get("PROPERTIES_MAP");
		
		// The XML is expected to carry the encrypted password, as getXML produces it; the value is
		// decrypted in place so the DSN gets the plain value.
		decryptPassword(itemPropMap);
		
		String name = (String)result[0].get("OBJECT_NAME");
		
		Iterator it = itemPropMap.keySet().iterator();
		String key;
		// Properties cannot hold null, so a null value in the parsed map makes setProperty throw.
		Properties props = new Properties();
		
		while(it.hasNext()) {
			key = (String) it.next();
			props.setProperty(key, (String)itemPropMap.get(key));
		}
		
    	// Registers the DSN with the connection manager only; the properties file is not touched.
    	ConnectionManagerFactory.create().addDSN(name, props);
    }
    
    public static synchronized void delete(String dbAliasName) throws SubscriptionException{
    	// The name is escaped as a key exactly as create escapes it, so the prefix matches the
    	// lines create wrote, e.g. "my db" becomes dts.my\ db.
    	dbAliasName = PREFIX_ALIAS+"."+escapeProperty(dbAliasName, true);
    	
    	StringBuffer bf = new StringBuffer();
    	dbAliasName = dbAliasName.trim();
    	
		String file_path = getFilePath();    	
    	BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(file_path));
	    	
	    	
			String line;
			String list_line;
			
			while ((line = in.readLine()) != null) {
				list_line = line.trim();

			    // The dot check keeps aliases that merely share a prefix: for alias Sales,
			    // dts.Sales.user=x is dropped, but dts.Sales2.user=x is kept because the character
			    // after dts.Sales is 2.
			    if( list_line.startsWith(dbAliasName) 
			    		&& ".".equals(list_line.substring(dbAliasName.length(), dbAliasName.length()+1))) {
			    	
			    	continue; // omit the DB Alias to delete.
			    }
			    
				// Kept lines are written back trimmed, so any leading whitespace on a line is
				// lost.
				bf.append(list_line+NEWLINE);
			}
			in.close();
			
		    // The whole file is replaced with the kept lines, and only after reading has finished.
		    FileWriter fw = new FileWriter(file_path);
		    
		    fw.write(bf.toString());
		    fw.flush();
		    fw.close();
		} catch (IOException e) {
            throw new SubscriptionException("0x008",
                    new String[] {file_path,
                        e.getMessage()!=null ? e.getMessage() : ""});
		}
		
    	// Reinitialises the connection manager after the file has changed.
    	ConnectionManagerFactory.create().init();

    }
    
    public static void update(String name, String metainfoXML) throws SubscriptionException{
    	DBAlias.create(metainfoXML);
    }
    
    public static synchronized DBAlias[] getDBAliases() throws SubscriptionException
    {
    	// Runs the one-time password upgrade before reading, so the returned aliases already
    	// reflect the rewritten file.
    	weakKeyUpdate();
    	
    	return getDBAliasesWithoutWeakKeyUpdate();
    }
    
    
    //////////////////////////////////////////
    //	Private api
    //////////////////////////////////////////
    private static synchronized DBAlias create(String metainfoXML, boolean encryptPassword, boolean doWeakKeyUpdate) throws SubscriptionException {
    	DBAlias result = new DBAlias();
    	String file_path = getFilePath();

        HashMap[] items = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES).parse(metainfoXML);
        Map aliasPropertiesMap = (Map)items[0].get("PROPERTIES_MAP");

        if (encryptPassword)
        {
        	// Encrypts before anything is written, so both the file and the returned alias hold
        	// the encrypted password.
        	encryptPassword(aliasPropertiesMap);
        }
        
        String name = (String)items[0].get("OBJECT_NAME");
        
		// Removing the old lines first means re-creating an alias replaces its properties rather
		// than appending duplicates; delete also reinitialises the connection manager.
		delete(name);

		// Skipped when weakKeyUpdate itself calls this method, which avoids re-entering the
		// upgrade; the nested synchronized calls share one class monitor, which Java locks
		// reentrantly.
		if(doWeakKeyUpdate) {
			weakKeyUpdate();
		}
		
		// The returned alias keeps the raw name; only the key written to the file is escaped.
		result.name = name;
        name = PREFIX_ALIAS+"."+escapeProperty(name, true);
        
        try {
        	Iterator it = aliasPropertiesMap.keySet().iterator();
            String key;
            String value;
            // Opened in append mode, so the new lines follow whatever delete left in the file.
            FileWriter fw = new FileWriter(file_path, true);    

        	while(it.hasNext()) {
        		key = (String) it.next();
        		value = (String) aliasPropertiesMap.get(key);

        		// don't write an empty characterSet
                if(!key.equals("characterSet") || !value.equals(""))
                    fw.write(name+'.'+escapeProperty(key, true)+'='+escapeProperty(value, false)+NEWLINE); 

        		// The returned map still receives an empty characterSet even though that line was
        		// not written.
        		result.getProperties().put(key, 
        			value);
        	}

            fw.flush();
            fw.close();
        	
        } catch (IOException e) {
            throw new SubscriptionException("0x008",
                    new String[] {file_path,
                        e.getMessage()!=null ? e.getMessage() : ""});
        }

    	// Reinitialises the connection manager once more after the append.
    	ConnectionManagerFactory.create().init();

    	return result;
    }
    
    private static DBAlias[] getDBAliasesWithoutWeakKeyUpdate() throws SubscriptionException
    {
    	java.util.List list = new java.util.ArrayList();
        // drop the cached resource bundle so the file is read again
        ConnectionMgr.flushResourceBundleCache();
        // The bundle is read as a map whose dts entry holds a map from alias name to that alias's
        // property map.
        Map properties = HierarchicalMap.bundle2Map(ResourceBundle.getBundle(DBDRIVER));   // read any stored DB Aliases
        try {
            // flattened alias map by name
            Map aliasMap = (Map)properties.get(PREFIX_ALIAS);
            // When there is no dts entry, the result is an empty array.
            if(null != aliasMap) {
                Set names = aliasMap.keySet();
                Iterator itnames = names.iterator();
                while(itnames.hasNext()) {
                    String name = (String)itnames.next();
                    Map aliasProperties = (Map)aliasMap.get(name);
                    if(null != aliasProperties) {
                        DBAlias alias = new DBAlias();
                        alias.init(name, aliasProperties);
                        list.add(alias);
                    }
                }
            } 
            
            DBAlias[] arrAliases = (DBAlias[])list.toArray(new DBAlias[list.size()]);
            
            return arrAliases;
        }
        catch (java.util.MissingResourceException e){
        	// the DB Alias resource may be empty, so hide the exception and return 0 aliases.
        	return new DBAlias[0];
        }
        catch(Exception ex) {
            // Any other failure, such as a ClassCastException from an unexpected bundle shape,
            // becomes SubscriptionException 0x008.
            String errMsg = (ex.getMessage()!=null ? ex.getMessage() : "");
            throw new SubscriptionException("0x008", new String[] {FILE_DBDRIVER+".properties", errMsg});
        }

    }
    
    /**
     * Writes one <oi tp='1003' n='name'> element with a <pr id v/> child per property, passing
     * keys and values through XMLWriter.writeSafeValue; the property order follows the map's
     * iteration order.
     */
    private void appendOI( StringBuffer bf) {
    	Set keys = getProperties().keySet();
    	Iterator it = keys.iterator();
    	String key;
    	String value;
    	bf.append("<oi tp='1003' n='"+getName()+"'>");
		bf.append("<prs>");
    	while(it.hasNext()) {
    		key = (String) it.next();
    		value = (String) getProperties().get(key);
    		bf.append("<pr id='"+XMLWriter.writeSafeValue(key)+"' v='"+XMLWriter.writeSafeValue(value)+"'/>");
    	}
		bf.append("</prs>");
    	bf.append("</oi>");    	
    }

    private static String  getFilePath() throws SubscriptionException {
        String file_path;
		try {
            // use UTF-8 encoding to get the file path
			file_path = decodeUTF8(CustomClassLoader.getClassLoader().getResource(FILE_DBDRIVER).getFile());
		} catch (Exception e) {
            throw new SubscriptionException("0x002",
                    new String[] {FILE_DBDRIVER});
		}

		return file_path;
    }
    
    /**
     * Handles only the first key that matches password ignoring case. A null or empty value is
     * stored as an empty string, and a map without such a key is left unchanged.
     */
    private static void encryptPassword(Map aliasPropertiesMap) throws SubscriptionException
    {
    	// The property map contains information about the DB connection.
    	// The password information is also stored in this map.
    	// We request the password using 'ignore case' comparison 
    	// as different ODBC manufacturer store the password differently. 
    	try {
			String passwordKey = getPasswordKey(aliasPropertiesMap);
			
        	if (passwordKey != null)
        		{
        		// We have found a password property.
        		String password = (String) aliasPropertiesMap.get(passwordKey);
        		
        		if (password != null && (!password.equals("")))
        			password = PWD_Coding.encryptStr(password, false);
        		else
        			password = "";
        		
        		aliasPropertiesMap.put(passwordKey, password);
            	}
			} catch (CryptoException e) {
				e.printStackTrace();
	            throw new SubscriptionException("0x007",
	                    new String[] {e.getMessage(), "encryptPassword", "DBAlias"});
			}
    }

    /**
     * Upgrade step for one alias: decrypts the stored value with flag true and the cryptoHelper
     * key provider, then encrypts it again with flag false, the same call that encryptPassword and
     * setPassword use. A failure becomes SubscriptionException 0x11A.
     */
    private void reencryptPassword() throws SubscriptionException
    {
    	// The property map contains information about the DB connection.
    	// The password information is also stored in this map.
    	// We request the password using 'ignore case' comparison 
    	// as different ODBC manufacturer store the password differently. 
    	try {
			String passwordKey = getPasswordKey(getProperties());
			
        	if (passwordKey != null)
        		{
        		// We have found a password property.
        		String password = (String) getProperties().get(passwordKey);
        		
        		if (password != null && (!password.equals("")))
        			{
        			// decrypt weak encrypted password
        			password = PWD_Coding.decryptStr(password, true, new cryptoHelper());
        			// then reencrypt with strong key
        			password = PWD_Coding.encryptStr(password, false);
        			}
        		else
        			password = "";
        		
        		getProperties().put(passwordKey, password);
            	}
			} catch (CryptoException e) {
				e.printStackTrace();
	            throw new SubscriptionException("0x11A",
	                    new String[] {e.getMessage()});
			}
    }

    /**
     * Returns the first key equal to password ignoring case, in the map's iteration order, so if
     * both "Password" and "password" are present the map decides which wins; returns null when
     * there is none.
     */
    private static String getPasswordKey(Map aliasPropertiesMap)
    {
        Iterator keys = aliasPropertiesMap.keySet().iterator();
        while(keys.hasNext()) {
        	String k = (String) keys.next();
        	if (k.equalsIgnoreCase("password"))
        	{
        		return k;
        	}
        }
        // found nothing.
        return  null;
    }
    
    /**
     * Unlike encryptPassword, this decrypts every key that matches password ignoring case, and it
     * mutates and returns the same map. Replacing the value of an existing key leaves the key set
     * unchanged, so the iteration stays valid.
     */
    private static Map decryptPassword(Map aliasPropertiesMap) throws SubscriptionException
    {
    	// The property map contains information about the DB connection.
    	// The password information is also stored in this map.
    	// We request the password using 'ignore case' comparison 
    	// as different ODBC manufacturer store the password differently. 
    	try {
            Iterator keys = aliasPropertiesMap.keySet().iterator();
            while(keys.hasNext()) {
            	String k = (String) keys.next();
            	if (k.equalsIgnoreCase("password"))
            		{
            		// We have found a password property.
            		String password = (String) aliasPropertiesMap.get(k);
            		
            		if (password != null && (!password.equals("")))
            			password = PWD_Coding.decryptStr(password, false, new cryptoHelper());
            		else
            			password = "";
            		
            		aliasPropertiesMap.put(k, password);
                	}
            	}
			} catch (CryptoException e) {
				e.printStackTrace();
	            throw new SubscriptionException("0x007",
	                    new String[] {e.getMessage(), "decryptPassword", "DBAlias"});
			}
			
			return aliasPropertiesMap;
    	}

    /**
     * Key provider handed to PWD_Coding.decryptStr; it returns the same array instance on every
     * call.
     */
    private final static class cryptoHelper implements PWD_Coding.KeyProvider
    {
    	// placeholder key
    	private final static byte[] partialKey = new byte[32];
    	public byte[] getKey() {
			return partialKey;
		}
    }
    
	/**
	 * Calls URLDecoder.decode through reflection. Only a java.version starting with 1.4 selects
	 * the two-argument UTF-8 form; any other version uses the one-argument form. On any failure it
	 * prints the trace and returns the input unchanged.
	 */
	private static String decodeUTF8(String input) {
		Class clazz = java.net.URLDecoder.class;
    	Method m;
    	Object innerResult = null;
		String result = null;
		try {
	    	if(isJVM14()) {
	    		m = clazz.getMethod("decode", new Class[]{String.class, String.class});
				innerResult = m.invoke(null, new Object[]{input, "UTF-8"});
	    	} else {
	    		m = clazz.getMethod("decode", new Class[]{String.class});
				innerResult = m.invoke(null, new Object[]{input});
	    	}
	    	
	    	result = (String)innerResult;
		} catch (Exception e) {
			e.printStackTrace();
			result = input;
		}
		return result; 
	}

	private static boolean isJVM14() {
		return java.lang.System.getProperty("java.version").startsWith("1.4");
	}

	/**
	 * Escapes text in the style of java.util.Properties files. Backslash, newline, CR, tab and
	 * form feed are always escaped; = : # ! and spaces are escaped only in keys, and a value's
	 * leading space is escaped too. Example: key "my db" becomes my\ db, and value " a=b" becomes
	 * \ a=b. Null returns null.
	 */
	private static String escapeProperty(String s, boolean isKey) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			case '=': case ':': case '#': case '!':
				if (isKey) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case ' ':
				if (isKey || i == 0) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
		
	/**
	 * A version key in the DBDriver bundle marks the upgrade as done; a null bundle means no
	 * upgrade is attempted.
	 */
	private static boolean requireWeakKeyUpgrade() {
		ResourceBundle dbDriver=SubscriptionFactory.getResourceBundle(DBDRIVER);
    	if(null==dbDriver) {
    		return false;	// no DB driver resource available.
    	}
    	try {
			dbDriver.getString("version");
			// version already recorded, no upgrade needed.
			return false;
		} catch (MissingResourceException e) {
			// means you should do upgrade.
			return true;
		} 
	}
	
    private static void weakKeyUpdate() throws SubscriptionException
    {
    	if(!requireWeakKeyUpgrade()) {
    		return;
    	}

    	// get existed db alias
		DBAlias[] existedAliases = getDBAliasesWithoutWeakKeyUpdate();
		if(existedAliases.length > 0) {
	    	// re-encrypt and re-create existed alias
	        for(int i=0; i < existedAliases.length;i++) {
	        	// Each alias is re-encrypted in memory and then rewritten through create with
	        	// encryption and upgrade turned off, so the re-encrypted value is not encrypted a
	        	// second time.
	        	existedAliases[i].reencryptPassword();
	        	existedAliases[i] = DBAlias.create(existedAliases[i].getXML(), false, false);
	        }
	    	// record weak update done.
	        try {
	            // The version line is appended only when at least one alias was rewritten; when
	            // there are no aliases, no marker is written.
	            FileWriter fw = new FileWriter(getFilePath(), true);
	            fw.write("version=1.0"+NEWLINE); 
	            fw.close();
	        } catch (IOException e) {
	            throw new SubscriptionException("0x008",
	                    new String[] {getFilePath(),
	                        e.getMessage()!=null ? e.getMessage() : ""});
	        }
		}
       	// reload db driver conf files.
        ConnectionMgr.reset();
		// The driver manager is reset and initialised whether or not any alias was rewritten.
		ConnectionMgr.init();
    }
    
}
