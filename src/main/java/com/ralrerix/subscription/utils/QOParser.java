/*
 * Extracts the trimmed text of the first qo_definition element in an XML string. parse clears the
 * buffer and runs the shared SAX parser with a QOHandler. The handler starts collecting at the
 * start tag and appends each text chunk while collecting. At the matching end tag it stores the
 * trimmed buffer in qoDef, which parse returns.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QOParser {
	private StringBuffer	qoDefBuf = new StringBuffer();
	private String	qoDef;
	
	public String parse(String xml) throws SubscriptionException {
		// Clearing here keeps text from an earlier call on the same instance out of the result.
		qoDefBuf.setLength(0);
		try {
			SAXSupport.getInstance().parse(new InputSource(new StringReader(xml)), new QOParser.QOHandler());
		} catch (IOException ioe) {
			throw new SubscriptionException("0x410", new String[] {"QOParser"});
		} catch (SAXException se) {
			se.printStackTrace();
			throw new SubscriptionException("0x411", new String[] {"QOParser"});
		} catch (Exception e) {
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[] {"QOParser"});
		}		
		
		return qoDef;
	}
	
	// private class to parse the properties
	private class QOHandler extends DefaultHandler {
		private static final String KEY_QO_DEF = "qo_definition";
		boolean done = false;
		boolean	store;
		
		QOHandler() {
			store = false;
		}
		
		public void startDocument() throws SAXException {}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (!done && qName.equals(KEY_QO_DEF)) {
				store = true;
			}
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (store) {
				// SAX may split one text run into several chunks, and appending joins them: "  ab"
				// then "c " gives "abc" after trimming.
				qoDefBuf.append(ch, start, length);
			}
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (!done && qName.equals(KEY_QO_DEF)) {
				done = true;
				store = false;
				qoDef = qoDefBuf.toString().trim();
			}
		}		
		public void endDocument() throws SAXException {}
	}	
}
