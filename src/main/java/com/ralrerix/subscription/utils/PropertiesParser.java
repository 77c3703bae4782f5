package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class is used to parse the properties for several objects.<br>  It returns an array of HashMaps as follows:<br>	
 *	
 *	<code>HashMap[] top ---
 *		hm[0] --------OBJECT_ID
 *		              OBJECT_TYPE
 *		              OBJECT_NAME
 *		              PROPERTIES_MAP
 *		hm[1] [ID1] -- {KEY1,VALUE1}, {KEY2,VALUE2}, ...
 *		      [ID2] -- {KEY1,VALUE1}, {KEY2,VALUE2}, ...
 *		      [ID3] -- {KEY1,VALUE1}, {KEY2,VALUE2}, ...
 *		      [ID4] -- {KEY1,VALUE1}, {KEY2,VALUE2}, ...
 *		      ...     ---------------------------------
</code>
*/
public class PropertiesParser implements XMLParser {
	public static final String NODE_DEVICE_TYPES	= "deviceTypes";
    public static final String NODE_CHANNEL = "channel";
    public static final String NODE_SITE	= "site";
    public static final String NODE_DEVICE_TYPE = "deviceType";
    public static final String NODE_OBJECT		= "object";
    public static final String NODE_PROPERTIES	= "prs";
    public static final String NODE_PROPERTY	= "pr";
    
    public static final String ATTR_PROPERTY_ID	= "id";
    public static final String ATTR_PROPERTY_VALUE	= "v";
    public static final String ATTR_OBJECT_ID	= "id";
    public static final String ATTR_OBJECT_VALUE= "v";
    public static final String ATTR_OBJECT_TYPE	= "tp";
	public static final String ATTR_OBJECT_NAME = "n";

    public static final String KEY_ROOT_OBJECT_ID = "OBJECT_ID";
    public static final String KEY_ROOT_OBJECT_TYPE = "OBJECT_TYPE";
    public static final String KEY_ROOT_OBJECT_NAME = "OBJECT_NAME";
	public static final String	KEY_ROOT_OBJECT_PROPERTIES_MAP	= "PROPERTIES_MAP";
    
    public static final String NODE_OBJECT_INSTANCE	= "oi";
    public static final String				NODE_MSTR_ITEM	= "mi";

	private SAXSupport		xr;
	private ObjectParser	oParser; 
	private RootObjectParser		iParser;
	
    /**
     * map[0] holds the root object and map[1] holds child objects keyed by id. Every parse returns
     * this same array, and startDocument replaces its two maps, so a later parse changes an array
     * returned earlier.
     */
    private HashMap[]		map = new HashMap[2];
    
    /**
     * This one handler instance is shared by all PropertiesParser instances.
     */
    private static ErrorHandler errors = new ParserErrorHandler();
    
    /** This is the default constructor used to initialize the class
	*/
	public PropertiesParser() {}
	
	/** This method parses the xml for the objects and properties directly under the
	 *	root node that was sent in and returns the hashmap of the object and the
	 *	properties, as well as a hashmap of all the objects and properties under those
	 *	objects as well.  The hashmap contains two sub-maps, one for the root object
	 *	and another for the objects underneath.  If this were kept in one hashmap, we
	 *	run the risk of the root object colliding with one of the sub-objects.<br>
	 *
	*/
	public HashMap[] parse(String xmlString) throws SubscriptionException {
		try {
			xr = SAXSupport.getInstance();
			iParser = new RootObjectParser();
			oParser = new ObjectParser();
			InputSource input = new InputSource(new StringReader(xmlString));
			//we pass ErrorHandler/Exception retun to user
			xr.parse(input, errors,  iParser);
		} catch (IOException ioe) {
			throw new SubscriptionException("0x415", new String[] {xmlString, SubscriptionException.getStackTrace(ioe)});
		} catch (SAXException sae) {
			// A SubscriptionException thrown inside a handler arrives wrapped in a SAXException
			// and is rethrown as is. Anything else becomes 0x415 carrying the input xml.
			Exception ex = sae.getException() != null ? sae.getException() : sae;
			if(ex instanceof SubscriptionException)
				throw (SubscriptionException)ex;
			else
				throw new SubscriptionException("0x415", new String[] {xmlString, ex.getLocalizedMessage()});
		} catch (Exception e) {
			throw new SubscriptionException("0x415", new String[] {xmlString, SubscriptionException.getStackTrace(e)});
		}

		return map;
	}
	
	// private class to parse the properties
	private class RootObjectParser extends DefaultHandler {
		String	currentObjectID;
		String	currentObjectType;
		String	currentObjectName;

		private HashMap propAttributes;
		
		boolean rootItemSeen = false;
		
		public void startDocument() throws SAXException {		
			map[0] = new HashMap();
			map[1] = new HashMap();
		}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Each oi seen before the handler switch starts a new property map and overwrites the
			// root id, type and name in map[0].
			if (qName.equals(NODE_OBJECT_INSTANCE)) {
				propAttributes = new HashMap();
				
				if (null != attributes) {
					// A missing attribute gives -1 from getIndex and null from getValue, so that
					// key is left out.
					currentObjectID	= attributes.getValue(attributes.getIndex(ATTR_OBJECT_ID));				
					if (null != currentObjectID) {
						map[0].put(KEY_ROOT_OBJECT_ID, currentObjectID);				
					}

					currentObjectType = attributes.getValue(attributes.getIndex(ATTR_OBJECT_TYPE));				
					if (null != currentObjectType) {
						map[0].put(KEY_ROOT_OBJECT_TYPE, currentObjectType);				
					}
					
					currentObjectName = attributes.getValue(attributes.getIndex(ATTR_OBJECT_NAME));				
					if (null != currentObjectName) {
						map[0].put(KEY_ROOT_OBJECT_NAME, currentObjectName);				
					}
				}
			}
						
			// The first mi is the root. At the second mi, the rest of the document, including that
			// mi's children, goes to ObjectParser.
			if (qName.equals(NODE_MSTR_ITEM) ){
				if (rootItemSeen) {
					// RootObjectParser receives no further events after this call.
					xr.getSAXParser().getXMLReader().setContentHandler(oParser);
				} else {
					rootItemSeen = true;
				}
			}
			
			// A property id repeated within one object keeps the last value.
			if (qName.equals(NODE_PROPERTY) && (null != attributes)) {
				//ignoring the case where properties can be spread across multiple
				//<prs> tags.
				propAttributes.put(attributes.getValue(attributes.getIndex(ATTR_PROPERTY_ID)),
											attributes.getValue(attributes.getIndex(ATTR_PROPERTY_VALUE)));
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			// A copy is stored at each closing prs, so later puts into propAttributes do not show
			// in map[0].
			if (qName.equals(NODE_PROPERTIES) && (null != propAttributes)) {
				map[0].put(KEY_ROOT_OBJECT_PROPERTIES_MAP, propAttributes.clone());
			}
		}		
	}
	
	private class ObjectParser extends DefaultHandler {
		String	currentObjectID;
		String	currentObjectType;
		String	currentObjectName;

		private HashMap propAttributes;
		
		ObjectParser() {
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Type and name share the map with the properties under OBJECT_TYPE and OBJECT_NAME,
			// so a property with one of those ids replaces them.
			if (qName.equals(NODE_OBJECT_INSTANCE)) {
				if (null != attributes) {
					propAttributes = new HashMap();
					currentObjectID			= attributes.getValue(attributes.getIndex(ATTR_OBJECT_ID));				
				}

				currentObjectType = attributes.getValue(attributes.getIndex(ATTR_OBJECT_TYPE));				
				
				if (null != currentObjectType) {
					propAttributes.put(KEY_ROOT_OBJECT_TYPE, currentObjectType);				
				}
				
				currentObjectName = attributes.getValue(attributes.getIndex(ATTR_OBJECT_NAME));				
				if (null != currentObjectName) {
					propAttributes.put(KEY_ROOT_OBJECT_NAME, currentObjectName);				
				}
		
			}
						
			if (qName.equals(NODE_PROPERTY) && (null != attributes)) {
				//ignoring the case where properties can be spread across multiple
				//<prs> tags.
				propAttributes.put(attributes.getValue(attributes.getIndex(ATTR_PROPERTY_ID)),
											attributes.getValue(attributes.getIndex(ATTR_PROPERTY_VALUE)));
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals(NODE_OBJECT_INSTANCE) && (null != propAttributes)) {
				// The object is stored under its id when oi closes. A duplicate id replaces the
				// earlier entry, and a missing id is stored under a null key.
				map[1].put(currentObjectID, propAttributes.clone());
			}
		}		
	}

}
