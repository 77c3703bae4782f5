package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class is used to parse the table mapping for several device configuration 
 *	entries.  It returns the information in a HashMap as follows:<br>
 *	
 *	<code>HashMap hm (either by deviceID or default behaviour)<br>
 *		KEY			VALUE<br>
 *		-----		-----<br>
 *		parameters	HashMap for default and override parameters<br>
 *		tableMapping	HashMap for table map (key is name of table)</code>
*/
public class MappingParser {
	/**
	 * These are the two keys of each per-object map placed in the result.
	 */
	public static final String KEY_PROPERTIES		= "parameters";
	public static final String KEY_TABLE_MAPPING	= "tableMapping";
	
	public static final String NODE_SUBSCRIPTION = "subscription";
	public static final String NODE_QUESTION	 = "qo";
	public static final String NODE_TABLE		 = "table";
	public static final String NODE_COLUMN		 = "col";
	
	/**
	 * The object, table and column elements all carry their id in an attribute named id.
	 */
	public static final String ATTR_OBJECT_ID	 = "id";
	public static final String ATTR_TABLE_ID	 = "id";
	public static final String ATTR_COL_ID		 = "id";
	public static final String ATTR_COL_FIELD	 = "field";
	public static final String ATTR_COL_VALUE	 = "value";
	public static final String ATTR_COL_DATA_TYPE= "dataType";
	public static final String ATTR_TABLE_CONNECTION = "connection";
	
	/**
	 * This is the result, replaced by a new map at the start of every document.
	 */
	private HashMap map;
	
	/**
	 * This is the element name that starts an entry. It must be set before the handler runs,
	 * because startElement and endElement compare against it.
	 */
	private String	key;
	
	private Logger	logger;
	
	/** This is the default constructor
	*/
	public MappingParser() {}

	/** This method parses the xml connectionMap that was sent in and returns the
	 *	hash map of mappings by deviceID.  The hashmap contains two sub-maps, one
	 *	for the properties themselves, and another for the table mapping.
	 *
	 * @param xml the xml containing the properties
	 * @param key the name of the node to look for, for example <default_behaviour>
	*/
	public HashMap parse(String xml, String key) throws SubscriptionException {
		Parser parser = null;
		SAXSupport xr = null;
		InputSource input = null;
		
		try {
			this.key = key;
			xr = SAXSupport.getInstance();
			parser = new Parser();
			input = new InputSource(new StringReader(xml));
			xr.parse(input, parser);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new SubscriptionException("0x410", new String[] {"MappingParser"});
		} catch (SAXException se) {
			System.out.println("input xml was " + xml);
			se.printStackTrace();
			throw new SubscriptionException("0x411", new String[] {"MappingParser"});
		} catch (Exception e) {
			System.out.println("input xml was " + xml);
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[] {"MappingParser"});
		}

		// The map holds one entry per key element, keyed by its id attribute. A duplicate id keeps
		// the last entry, and a missing id is stored under a null key.
		return map;
	}
	
	// private class to parse the properties
	private class Parser extends DefaultHandler {
		HashMap			hm;
		HashMap			attributes;
		HashMap			tableMap;
		MappingTable	table;
		
		String			tableID;
		String			objectID;
		String			connection;
		
		private boolean	match = false;
		
		Parser() {}
		public void startDocument() throws SAXException {
			map = new HashMap();
		}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			int i;
			// Each key element starts a fresh entry. Every attribute except id goes into the
			// parameters map.
			if (qName.equals(key)) {
				hm = new HashMap();
				this.attributes = new HashMap();
				tableMap = new HashMap();
				match = true;
				
				// parse out all the attributes
				for (i=0;i<attributes.getLength();i++) {
					if (!attributes.getQName(i).equals(ATTR_OBJECT_ID)) {
						this.attributes.put(attributes.getQName(i), attributes.getValue(i));
					}
				}
				hm.put(KEY_PROPERTIES, this.attributes);
				this.objectID = attributes.getValue(ATTR_OBJECT_ID);
			}
			
			// parse out the table mapping info
			if (qName.equals(NODE_TABLE) && match) {
				tableID = attributes.getValue(ATTR_TABLE_ID);
				connection = attributes.getValue(ATTR_TABLE_CONNECTION);
				table = new MappingTable(tableID, connection);
			}
			
			// parse out all the column mapping info
			if (qName.equals(NODE_COLUMN) && match) {
				String field = attributes.getValue(ATTR_COL_FIELD);
				String dataValue = attributes.getValue(ATTR_COL_VALUE);
				
				// a missing value attribute becomes an empty value
				if (dataValue == null) {
					dataValue = "";
				}
				table.addColumn(field, attributes.getValue(ATTR_COL_ID),
				attributes.getValue(ATTR_COL_DATA_TYPE), dataValue);
			}
		}
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// tableMapping is put only when at least one table was closed, so callers must allow
			// that key to be absent.
			if (qName.equals(key) && match) {
				match = false;
				if (!tableMap.isEmpty()) {
					hm.put(KEY_TABLE_MAPPING, tableMap);
				}
				map.put(objectID, hm);
			}
			
			// Tables are stored by id when they close, and a duplicate id replaces the earlier
			// table.
			if (qName.equals(NODE_TABLE) && match) {
				tableMap.put(tableID, table);
			}
		}
		public void endDocument() throws SAXException {}
	}	
}
