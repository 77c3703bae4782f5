/*
 * Parses distribution-set XML into a map from each subs_set bcid to a Vector of the schedule bcids
 * defined with it, keeping only subs_sets that are keys of the caller's filter. The inner SAX
 * handler records the latest subs_set and schedule bcid attributes and files the pair when a
 * distribution_set_definition element closes. Results accumulate in map[0] across calls on the
 * same instance.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServicesParser{

	private HashMap[] map = new HashMap[1];
	private Logger logger;
	private HashMap filter;
	
	public ServicesParser(){
		
		map[0] = new HashMap();
	}
	
	
	/**
	 *  filters the XML using the passed in HashMap.
	 */
	public HashMap[] parse(String xmlInput, HashMap filter) throws SubscriptionException{
	
		// I/O failures are reported as code 0x410, SAX failures as 0x411 and any other failure as
		// 0x412.
		try{
			this.filter = filter;
			SAXSupport.getInstance().parse(
				new InputSource(new StringReader(xmlInput)),
				new Parser());
		}catch(IOException e){
			
			throw new SubscriptionException("0x410", new String[]{"ServicesParser"});
		}catch (SAXException e){
			
			throw new SubscriptionException("0x411", new String[]{"ServicesParser"});			
		}catch(Exception e){
			
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[]{"ServicesParser"});
		}
	
		return map;
	}
	
	private class Parser extends DefaultHandler{

		private boolean inDSD = false;
		
		private final static String KEY_DSD			= "distribution_set_definition";
		private final static String KEY_SUBS_SET		= "subs_set";
		private final static String KEY_SCHEDULE		= "schedule";
		
		private String subsSet					= new String();
		private String schedule					= new String();
		private Vector schedule_vector  = new Vector();
		
		
		Parser(){
		}
		
		public void startDocument() throws SAXException{
		}
		
		public void endDocument() throws SAXException{
		}
		
		public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
		{
			if(qName.equals(KEY_DSD)){
				
				inDSD = true;
			}else if(qName.equals(KEY_SUBS_SET)){
				
				// getIndex returns -1 for a missing bcid attribute, and getValue yields null for
				// that index.
				subsSet = attributes.getValue(attributes.getIndex("bcid"));
			}else if(qName.equals(KEY_SCHEDULE)){
				
				schedule = attributes.getValue(attributes.getIndex("bcid"));
			}
		}
		
		
		public void endElement(String uri, String localName, String qName)
          throws SAXException
		{
			Vector vector = new Vector();

			// Example: two definitions with subs_set A and schedules S1 then S2, with A in the
			// filter, leave map[0] as {A=[S1, S2]}.
			if (qName.equals(KEY_DSD) && inDSD)
			{
				if((filter.containsKey(subsSet)))
				{	
				if(map[0].containsKey(subsSet)){
					
					vector = (Vector) map[0].get(subsSet);
				}
			
				vector.add(schedule);
				map[0].put(subsSet,vector);
				}
			}
		}
		
		public void characters(char[] ch, int start, int length)
          throws SAXException
		{
			
		}
	}
}
