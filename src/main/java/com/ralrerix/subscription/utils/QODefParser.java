/*
 * Reads the isslicing attribute from the first Question_Object_Definition element of an XML
 * string. parse runs the shared SAX parser with a QODefHandler, which writes the attribute into
 * the outer isSlicing field, and then returns that field. Parser failures are rethrown as
 * SubscriptionException, with the code chosen by the exception type.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class is used to parse the question object definition and return its
 * isslicing attribute
 *
 */
public class QODefParser {
	
	/**
	 * parse never clears this field, so a reused instance given a document without the element
	 * returns the earlier value.
	 */
	private String isSlicing;
	
	public String parse(String xmlString) throws SubscriptionException {
		try {
			SAXSupport xr = SAXSupport.getInstance();
			QODefParser.QODefHandler qodef = new QODefParser.QODefHandler();
			InputSource input = new InputSource(new StringReader(xmlString));
			xr.parse(input, qodef);
		} catch (IOException ioe) {
			throw new SubscriptionException("0x410", new String[] {"QODefParser"});
		} catch (SAXException se) {
			throw new SubscriptionException("0x411", new String[] {"QODefParser"});
		} catch (Exception e) {
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[] {"QODefParser"});
		}		
		
		return isSlicing;
	}
	
	// private class to parse the properties
	private class QODefHandler extends DefaultHandler {
		private static final String KEY_QO_DEF = "Question_Object_Definition";
		private static final String KEY_SLICING = "isslicing";
		/**
		 * Set after the first match, so a later element with the same name cannot overwrite the
		 * value.
		 */
		boolean done = false;
		
		QODefHandler() {}
		
		public void startDocument() throws SAXException {}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (!done && qName.equals(KEY_QO_DEF)) {
				// If the attribute is absent, getIndex gives -1 and getValue(-1) yields null, so
				// parse returns null.
				isSlicing	= attributes.getValue(attributes.getIndex(KEY_SLICING));
				done = true;
			}
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {}
		public void endElement(String uri, String localName, String qName) throws SAXException {}		
		public void endDocument() throws SAXException {}
	}	
}
