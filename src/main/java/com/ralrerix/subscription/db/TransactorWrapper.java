/*
 * Turns the dts.<ALIAS>.<prop> entries of DBDriver.properties into one Properties object per alias
 * and opens connections from them. init parses the bundle, decodes the passwords and swaps in a
 * new alias table. getConnection first rereads that table whenever ConnectionMgr reports a
 * generation other than the one recorded at the last init. It then builds the connection either
 * through a java.sql.Driver or by setting bean properties on a DataSource. Aliases given to addDSN
 * live in a separate map that every init merges back in, so they survive rereads.
 */
package com.ralrerix.subscription.db;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.mstr.transactor.admin.PWD_Coding;
import com.mstr.transactorx.dbdriver.ConnectionMgr;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.sql.DataSource;

/**
 * The connection manager of the transaction host: the aliases dts.<ALIAS>.<prop> of
 * DBDriver.properties, plus those added in memory. The alias table is read again after
 * the host's ConnectionMgr is reset.
 */
public class TransactorWrapper implements IConnectionManager
{
    /**
     * An alias whose class is this host pool is refused by getConnection, and so is an alias
     * without a class.
     */
    private static final String HOST_POOL = "com.mstr.transactorx.dbdriver.NetDirectPoolingWrapper";
    private static TransactorWrapper wrapper = new TransactorWrapper();

    private Map aliases = new HashMap();
    private Map added = new HashMap();
    /**
     * Starts at -1, so the first getConnection runs init unless ConnectionMgr itself reports -1.
     */
    private int generation = -1;

    private TransactorWrapper()
    {
    }

    public static IConnectionManager instance() throws SubscriptionException
    {
        return wrapper;
    }

    public synchronized void init() throws SubscriptionException
    {
        ConnectionMgr.flushResourceBundleCache();
        ResourceBundle bundle;
        try
        {
            bundle = SubscriptionFactory.getResourceBundle("DBDriver");
        }
        catch(Exception e)
        {
            throw new SubscriptionException("0x002", new String[] { "DBDriver.properties" });
        }
        boolean weakKey = true;
        Map table = new HashMap();
        // Values are trimmed. A key sys.X sets system property X, so sys.a.b=1 sets a.b to 1. A
        // key named version makes passwords decode with weakKey false. A key dts.MAIN.url gives
        // alias MAIN the property url. A dts key with no dot after the alias, such as dts.MAIN, is
        // skipped because indexOf returns -1.
        for(Enumeration keys = bundle.getKeys(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();
            String value = bundle.getString(key).trim();
            if(key.startsWith("sys."))
                System.setProperty(key.substring(4), value);
            else if(key.equals("version"))
                weakKey = false;
            else if(key.startsWith("dts.") && key.indexOf('.', 4) > 0)
            {
                String alias = key.substring(4, key.indexOf('.', 4));
                Properties props = (Properties)table.get(alias);
                if(props == null)
                    table.put(alias, props = new Properties());
                props.setProperty(key.substring(key.indexOf('.', 4) + 1), value);
            }
        }
        // Passwords are decoded in a second pass because the version key, which decides weakKey,
        // may come after them in the bundle's key order. The property name is matched without
        // regard to case. A decode failure ends init with 0x11A before the table is swapped, so
        // the old table stays in use.
        for(Iterator it = table.values().iterator(); it.hasNext();)
        {
            Properties props = (Properties)it.next();
            for(Iterator k = props.stringPropertyNames().iterator(); k.hasNext();)
            {
                String key = (String)k.next();
                if(key.equalsIgnoreCase("password"))
                {
                    try
                    {
                        props.setProperty(key, PWD_Coding.decryptStr(props.getProperty(key), weakKey, null));
                    }
                    catch(Exception e)
                    {
                        throw new SubscriptionException("0x11A", new String[] { e.getMessage() });
                    }
                }
            }
        }
        // Aliases from addDSN override file aliases of the same name, and their passwords are not
        // decoded. The finished table replaces the old one in a single assignment.
        table.putAll(added);
        aliases = table;
        generation = ConnectionMgr.getGeneration();
    }

    public Connection getConnection(String dsnAlias) throws SubscriptionException
    {
        Properties props;
        synchronized(this)
        {
            // Rereads the file when the host's generation has changed. The lookup runs under the
            // same lock, so it uses the table of the current generation.
            if(generation != ConnectionMgr.getGeneration())
                init();
            props = (Properties)aliases.get(dsnAlias);
        }
        if(props == null)
            throw new SubscriptionException("0x006", new String[] { dsnAlias, "0", "unknown DB alias" });
        // A copy, because class and url are removed below and the cached entry must keep them for
        // later calls.
        props = (Properties)props.clone();
        String className = (String)props.remove("class");
        try
        {
            if(className == null || className.equals(HOST_POOL))
                throw new SQLException("the driver class " + className + " of this alias is not usable here");
            // The class needs a public no-argument constructor. It may be a Driver or a
            // DataSource; anything else fails the cast below and is reported with error code 0.
            Object driver = Class.forName(className).getDeclaredConstructor().newInstance();
            Connection con;
            if(driver instanceof Driver)
            {
                String url = (String)props.remove("url");
                // The remaining properties, such as user and password, go to the driver. Under
                // JDBC a driver returns null for a URL it does not accept.
                con = ((Driver)driver).connect(url, props);
                if(con == null)
                    throw new SQLException("the driver does not accept " + url);
            }
            else
            {
                DataSource ds = (DataSource)driver;
                // Each remaining key is set as a JavaBeans property, so key portNumber needs
                // getPortNumber and setPortNumber. A value of another type than String is
                // converted from its text, so 1433 becomes the int 1433. A failure on one key
                // skips only that key.
                for(Iterator it = props.stringPropertyNames().iterator(); it.hasNext();)
                {
                    String key = (String)it.next();
                    try
                    {
                        PropertyDescriptor pd = new PropertyDescriptor(key, ds.getClass());
                        Object value = props.getProperty(key);
                        if(pd.getPropertyType() != String.class)
                        {
                            PropertyEditor editor = PropertyEditorManager.findEditor(pd.getPropertyType());
                            editor.setAsText((String)value);
                            value = editor.getValue();
                        }
                        pd.getWriteMethod().invoke(ds, new Object[] { value });
                    }
                    catch(Exception e)
                    {
                        // a property the data source does not have
                    }
                }
                con = ds.getConnection();
            }
            // Auto-commit is turned off for every connection handed out; the caller commits and
            // closes.
            con.setAutoCommit(false);
            return con;
        }
        catch(SQLException e)
        {
            // SQL errors keep the driver's error code; other errors report 0 and the exception
            // text.
            throw new SubscriptionException("0x006", new String[] { dsnAlias, Integer.toString(e.getErrorCode()), e.getMessage() });
        }
        catch(Exception e)
        {
            throw new SubscriptionException("0x006", new String[] { dsnAlias, "0", e.toString() });
        }
    }

    public synchronized void addDSN(String alias, Properties props) throws SubscriptionException
    {
        // Kept in added so that the next init merges it back. Each map gets its own copy, so later
        // changes by the caller reach neither.
        added.put(alias, props.clone());
        aliases.put(alias, props.clone());
    }
}
