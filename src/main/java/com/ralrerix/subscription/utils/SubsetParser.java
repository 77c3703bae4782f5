/*
 * Classifies subset XML as dynamic or static: the result map holds one entry, subset_Type, set to
 * "dynamic" when any subscription_io element appears and "static" otherwise. A new handler is used
 * for each call and startDocument replaces the map, so each parse starts fresh.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubsetParser{

	private HashMap map;
	
	public HashMap parse(String xmlInput) throws SubscriptionException{
	
		// Failures print a stack trace and are mapped to 0x410 for I/O, 0x411 for SAX and 0x412
		// otherwise; the latter two also print the input XML.
		try{
			SAXSupport.getInstance().parse(new InputSource(new StringReader(xmlInput)), new Parser());
		}catch(IOException e){
			e.printStackTrace();
			throw new SubscriptionException("0x410", new String[]{"SubsetParser"});
		}catch(SAXException e){
			System.out.println("input xml was " + xmlInput);
			e.printStackTrace();
			throw new SubscriptionException("0x411", new String[]{"SubsetParser"}); 
		}catch(Exception e){
			System.out.println("input xml was " + xmlInput);
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[]{"SubsetParser"});
		}
	
		return map;
	}
	
	private class Parser extends DefaultHandler{

		private boolean match = false;
		
		public void startDocument() throws SAXException{
			map = new HashMap();
		}
		
		public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
		{
			if(qName.equals("subscription_io"))
			{	
				match = true;
			}
		}
		
		
		public void endDocument() throws SAXException
		{
			if(match)
			{
				map.put("subset_Type","dynamic");
			}
			else
			{ 
				map.put("subset_Type","static");
			}
		}
	}
	
}
