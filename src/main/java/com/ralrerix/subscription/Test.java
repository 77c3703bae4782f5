/*
 * Runs ad hoc checks: main reads the DBDriver resource bundle, groups each dts.-prefixed entry
 * into a Properties object per driver name, copies each sys.-prefixed entry into a system
 * property, then prints every driver name with its class entry; hello and kianTest are not called
 * from main.
 */
package com.ralrerix.subscription;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class Test
{
    public Test()
    {
    }

    public static String hello(String name)
    {
        return "Hello " + name;
    }

    protected void kianTest()
    {
        try
        {
            // Loads the JDBC-ODBC bridge driver by name, then inserts one row through a prepared
            // statement; any failure is printed and swallowed.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            Connection connection = DriverManager.getConnection("jdbc:odbc:Teradata_MPRAS", "DB_USER", "DB_PASSWORD");
            PreparedStatement ps = connection.prepareStatement("INSERT INTO JNTEST2 VALUES(?)");
            ps.setString(1, "abcd ");
            ps.execute();
            ps.close();
            connection.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception
    {
        new Test().TestResourceBundle();
        
    }

    private void TestResourceBundle()
    {
        Hashtable dbDrivers = new Hashtable();
        try
        {
            // Passing a new MyClassLoader makes the bundle lookup go through that loader and so,
            // by delegation, through its parent.
            ResourceBundle bundle = ResourceBundle.getBundle("DBDriver", Locale.getDefault(), new MyClassLoader());
            Enumeration keys = bundle.getKeys();
            String key, driverName, property, value;
            int iTemp;
            Properties props;
            while(keys.hasMoreElements())
            {
                key = (String)keys.nextElement();
                value = bundle.getString(key);
                if(key.startsWith("dts."))
                {
                    // Searching from index 4 skips the prefix, so iTemp is -1 when no second dot
                    // exists and the key is skipped; for "dts.x.class" iTemp is 5, giving driver
                    // "x" and property "class".
                    iTemp = key.indexOf(".", 4);// 4 is the length of string "dts."
                    if(iTemp <= 0)
                    {
                        continue;
                    }
                    driverName = key.substring(4, iTemp);
                    property = key.substring(iTemp + 1);
                    if(dbDrivers.containsKey(driverName))
                    {
                        props = (Properties)dbDrivers.get(driverName);
                    }
                    else
                    {
                        props = new Properties();
                        dbDrivers.put(driverName, props);
                    }
                    props.setProperty(property, value);
                }
                else if(key.startsWith("sys."))
                {
                    // Drops the four-character prefix, so "sys.a.b" sets system property "a.b".
                    System.setProperty(key.substring(4), value);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Enumeration keys = dbDrivers.keys();
        String key, driverClass;
        while(keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            // Removing "class" leaves only the other properties in the map and prints null for a
            // driver with no class entry; Hashtable key order is unspecified.
            driverClass = (String)((Properties)dbDrivers.get(key)).remove("class");
            System.out.println(key + "---" + driverClass);
        }
    }
}
