/*
 * Parses an XML string with SAX and collects, for each subs_set bcid, the schedule bcids of its
 * distribution_set_definition elements. The handler remembers the latest subs_set and schedule
 * bcid. When a definition closes, it appends that schedule to the vector stored under that
 * subs_set. Results accumulate in the one HashMap inside map, so repeated parse calls add to the
 * same map.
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

/**
 *	AllServicesParser is an XMLParser that maps each subscription set
 *	to the schedules of its distribution set definitions
 */
public class AllServicesParser implements XMLParser {
	
	private HashMap[] map = new HashMap[1];
	private Logger logger;
	
	public AllServicesParser() {
	    map[0] = new HashMap();
	}
	
	/**
	 * I/O failures become 0x410, SAX errors 0x411 and anything else 0x412, each naming this
	 * parser.
	 */
	public HashMap[] parse(String xml) throws SubscriptionException{
		try {
			SAXSupport.getInstance().parse(new InputSource(new StringReader(xml)), new Parser());
		}catch(IOException e){
			throw new SubscriptionException("0x410", new String[]{"AllServicesParser"});
		}catch(SAXException e){
			throw new SubscriptionException("0x411", new String[]{"AllServicesParser"});
		}catch(Exception e){
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[]{"AllServicesParser"});
		}
		return map;
	}
	
	private class Parser extends DefaultHandler {
		
	
	    // used to determine if we have located the DSD tag yet
	    private boolean inDSD = false;
	    
	    // the element names
	    private static final String KEY_DSD = "distribution_set_definition";
	    private static final String KEY_SUBS_SET = "subs_set";
	    private static final String KEY_SCHEDULE = "schedule";


	    /**
	     * Neither value is reset between elements, so a definition without its own subs_set or
	     * schedule reuses the previous one.
	     */
	    private String subsSet = new String();
	    private String schedule = new String();
	    private Vector schedule_vector = new Vector();
	    Parser() {
	    }
	   
	    public void startDocument() throws SAXException { 
	    }
	    
	    public void endDocument() throws SAXException { 
	    }
	
	    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException { 
			if( qName.equals(KEY_DSD)) {
				inDSD = true;
			}
			else if( qName.equals(KEY_SUBS_SET)) {
				// A missing bcid gives index -1, for which getValue returns null, so the key
				// becomes null.
				subsSet = attributes.getValue(attributes.getIndex("bcid"));
			}
			else if( qName.equals(KEY_SCHEDULE)) {
				schedule = attributes.getValue(attributes.getIndex("bcid"));
			}
	    }
	
	    public void endElement(String uri, String name, String qName) throws SAXException { 
		    Vector v = new Vector();

	         // Example: two definitions, each with subs_set S1, first with schedule T1 and then
	         // with T2, leave S1 mapped to [T1, T2].
	         if( qName.equals(KEY_DSD) && inDSD ) {


					//the subsSet has already been put into the Hash
					if(map[0].containsKey(subsSet)) {
				v = (Vector)map[0].get(subsSet);
					}

			v.add(schedule);

				map[0].put(subsSet, v);

	         }

	    }
	
	    public void characters(char[] ch, int start, int length) throws SAXException { 
	    }
	}
}
