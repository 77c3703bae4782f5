/*
 * Loads a properties resource into a HashMap of string keys and values, and can write the current
 * entries back to that resource. The constructor normalises the name and fills the map from the
 * resource bundle. getProperty and setProperty read and change the map, and updateFile later
 * merges those entries into the stored file text.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SmartProperties extends HashMap{

	private static final String nl = System.getProperty("line.separator");
	
	String filepath;
	String propertiesFileName;

	public SmartProperties(String propertyFileName) throws IllegalArgumentException, MissingResourceException, IOException
	{
        if (propertyFileName != null && !"".equals(propertyFileName.trim()))
        {
			// A name such as "mail" becomes "mail.properties"; populate strips the suffix again to
			// look up the bundle "mail".
			if (!propertyFileName.endsWith(".properties"))
			{
				propertyFileName = propertyFileName + ".properties";
			}
            
            this.propertiesFileName = propertyFileName;
            
            this.populate();    
        }
        else
        {
            throw new IllegalArgumentException("Property file name cannot be null");
        }
	}

	public String getProperty(String key){
		
		return (String)get(key);
	}
	
	public void setProperty(String key, String value){
		
		put(key, value);
	}
	
	public String getPath(){
		
		return this.filepath;
	}
	
	private void populate() throws MissingResourceException
	{
        ResourceBundle mapFile = SubscriptionFactory.getResourceBundle(this.propertiesFileName.substring(0, this.propertiesFileName.length() - ".properties".length()));
        if (mapFile != null)
        {
    		Enumeration keys = mapFile.getKeys();
    		while (keys.hasMoreElements())
    		{
    			String key = (String) keys.nextElement();
    			String value = mapFile.getString(key);

    			put(key, value);
    		}
        }
	}
	
	/**
	 * Rewrites the file from a snapshot clone, keeping comment lines, malformed lines and
	 * unchanged keys in their places. Example: file lines "a = 1", "#c", "b=2" with entries {a=9,
	 * b=2, c=3} become "a=9", "#c", "b=2", "c=3".
	 */
	public synchronized void updateFile() throws IOException
	{
		// take this object...
		SmartProperties updates = (SmartProperties)this.clone();
		
		// read the original file
		BufferedReader br = new BufferedReader(new InputStreamReader(SubscriptionFactory.getResourceInputStream(this.propertiesFileName)));
		String line;
		StringBuffer buffer = new StringBuffer();
		
		// process each line
		while((line = br.readLine()) != null)
		{
			if (!line.startsWith("#"))
			{
				// line is not a comment
				int pos = line.indexOf("=");
				if (pos > 0)
				{
					String key = line.substring(0, pos).trim();
					// Each key is removed from the snapshot once written, so a second line for the
					// same key falls to the else branch and is copied verbatim. Only keys absent
					// from the file remain for appending.
					if (updates.containsKey(key))
					{
						String value = null;
						// found a key in this file - remove it	from the updates
						value = (String)updates.remove(key); 
					
						// An entry mapped to null drops its line from the file.
						if (value != null)
						{
							buffer.append(key + '=' + value + nl);
						}
						continue;
					}
					else {
						buffer.append(line + nl);
						continue;
					}
                    
                    
				}
				else {
					// bad data in the original file
					// just re-output
                    buffer.append(line + nl);
					continue;
				} 
			}
			else {
				// in comment - just re-output it
                buffer.append(line + nl);
			}
		}
		
		br.close();
		// now all items left in "updates" have be added to this file - output them
		for(Iterator i = updates.keySet().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			String value = (String)updates.get(key);
			
			buffer.append(key + '=' + value + nl);
		}
		
		Writer writer = null;
        // write to file
        try
        {
			// Writes with the platform's default charset. Any exception from close, including when
			// the writer was never opened, is ignored, so an earlier failure still propagates.
			writer = new OutputStreamWriter(SubscriptionFactory.getResourceOutputStream(this.propertiesFileName));
			writer.write(buffer.toString());
        	
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch (Exception exc)
            {
                //ignore
            }
        }
	}
}
