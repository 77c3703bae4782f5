package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a simple SAX XML Document parser that builds Maps and Lists within
 * Maps and Lists.
 * 
 */
public class XML2MapHandler extends DefaultHandler {

	// Member Variables
	SAXSupport parser;
	Map baseProperties;
	List propertyList;
	List elementList;
	StringBuffer value;

	/**
	 * Constructor
	 */
	public XML2MapHandler(SAXSupport parser, Map properties) throws SubscriptionException {
		if (properties == null) {
			throw new SubscriptionException("0x00E", new String[] { "properties", "XML2MapHandler()" });
		}

		this.parser = parser;
		this.baseProperties = properties;

		// Maps (or lists of maps) currently being filled, one per open container
		this.propertyList = new ArrayList();
		// Full Path of element names found in the XML document
		this.elementList = new ArrayList();
		this.value = new StringBuffer();

		// propertyList[i] is the map that receives the value of elementList[i], so the base map
		// must sit at index 0 before the root element opens.
		propertyList.add(baseProperties);
	}

	/**
	 * When we encounter the start of an XML tag, we record its key: the tag
	 * name if it has no attributes, the attribute value if it has one, or the
	 * list of attribute values otherwise.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		int attCount = attributes.getLength();
		Object elementObject = null;

		// The key is the tag name, the single attribute value, or a List of all attribute values;
		// with any attribute, the tag name is not used.
		switch (attCount) {
			case 0 :
				elementObject = qName; // no attributes, use element name
				break;
			case 1 :
				elementObject = attributes.getValue(0); // use attributes
				break;
			default :
				List attList = new ArrayList();

				for (int i = 0; i < attCount; i++) {
					attList.add(attributes.getValue(i));
				}
				elementObject = attList;
		}

		elementList.add(elementObject);
	}

	/**
	 * When we encounter the end of an XML tag, we populate the "current" map
	 * with the key-value pair where key = tag and value = element.value By
	 * definition, an element can have more than one attribute, but at best only
	 * one value.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Must run before the pop below, while the closing element is still last in elementList.
		addValue();

		try {
			int elementCnt = elementList.size();
			int propertyCnt = propertyList.size();

			// Throws when no element of this handler is open, which leads to the catch.
			elementList.remove(elementCnt - 1);

			// If the current element didn't contain a new property
			if (propertyCnt - elementCnt > 0) {
				propertyList.remove(propertyCnt - 1);
			}
		} catch (IndexOutOfBoundsException e) {
			// More elements were closed than opened in this handler, so the
			// end tag belongs to a previous content handler; hand it back.
			if (parser.canPopHandler()) {
				parser.popContentHandler(uri, localName, qName);
			}

			// Abort
			return;
		}

		// Text is cleared only here, so text before a child's start tag is joined to that child's
		// value.
		value = new StringBuffer();
	}

	/**
	 * When XML parser has discovered a string of text data, it is retrieved
	 * here. Since an XML element can have more than one tag, but only at most
	 * one value, the 'value' string buffer is reset when an element closes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		value.append(ch, start, length);
	}

	/**
	 * Return the final map of converted XML values.
	 * 
	 * @return the base properties map
	 */
	public Map getPropertiesMap() {
		return baseProperties;
	}

	/**
	 * Read the most recent XML element tag and parsed value, convert those into
	 * a map of key-value pairs, where key = tag and value = the text data
	 * between the element.
	 */
	private void addValue() {

		String valString = value.toString().trim();
		// Whitespace-only text stores nothing; a textless element appears only if a descendant has
		// text.
		if (valString.equals("")) {
			return;
		}
		Map map = null;
		Object key = null;
		Object mapObj = null;
		Object old = null;
		int elementCount = elementList.size();

		/*
		 * We have a just ended tag to proccess, and the most recently added
		 * property. If the property size hasn't grown, we'll add this new
		 * key-value pair, as is.
		 */
		for (int idx = propertyList.size() - 1; idx < elementCount - 1; idx++) {
			key = elementList.get(idx);
			mapObj = propertyList.get(idx);

			if (mapObj instanceof Map) {
				map = (Map) mapObj;
				old = map.get(key);
			} else {
				// The newest map of a repeated container is the one being filled.
				List l = (List) mapObj;
				map = (Map) l.get(l.size() - 1);
				old = map.get(key);
			}

			if (old == null) {
				//if element has no value, treat as a container contaion child
				//propertiy. For example, <osList type="CONTAINER"> is a
				//container, not value.
				Object newVal = new HashMap();
				map.put(key, newVal);
				propertyList.add(newVal);
			} else if (old instanceof Map) {
				List list = new ArrayList();
				list.add((Map)old);
				Map newMap = new HashMap();
				list.add(newMap);

				map.put(key, list);
				propertyList.add(newMap);
			} else if (old instanceof List) {
				Map newMap = new HashMap();
				((List)old).add(newMap);
				propertyList.add(newMap);
			} else {
				// Reached when the key already holds text, e.g. <r><b>x</b><b><c>y</c></b></r>;
				// the exception ends the parse.
				throw new RuntimeException("*** this should never happen");
			}
		}

		mapObj = propertyList.get(propertyList.size() -1);
		if(mapObj instanceof List){
			List l = (List) mapObj;
			map = (Map) l.get(l.size() - 1);
		}else {
			map = (Map) mapObj;
		}
		key = elementList.get(elementList.size() - 1);
		old = map.get(key);
		// A repeated leaf key collects its values: first a String, then a List in document order.
		if (old == null) {
			map.put(key, valString);
		} else if (old instanceof List) {
			((List) old).add(valString);
		} else {
			List list = new ArrayList();
			list.add(old);
			list.add(valString);
			map.put(key, list);
		}
	}

	public static void main(String[] args) throws Exception {
		SAXSupport parser = SAXSupport.getInstance();
		HashMap props = new HashMap();
		XML2MapHandler myMapHandler = new XML2MapHandler(parser, props);

		parser.parse(new InputSource(new FileReader(args[0])), myMapHandler);

		System.out.println();
		System.out.println(myMapHandler.getPropertiesMap());
	}
}
