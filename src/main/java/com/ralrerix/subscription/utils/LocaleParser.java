package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class is used to parse the plid local object and extract the actual plid 
 *	out of the returned XML.<br>
 *	<br>
 *	Note: this class is <b>not</b> thread safe!
*/
public class LocaleParser {
	/**
	 * Filled across the two passes: innerXML by Parser, plid by SecondParser. parse never clears
	 * either buffer.
	 */
	private StringBuffer	plid = new StringBuffer();
	private StringBuffer	innerXML = new StringBuffer();
	
	/**
	 * The id attribute value of the item element whose text becomes the result.
	 */
	private static String	ITM_ID = "EBB4DEEEF21B11D4B23B00B0D024259E";
	private static String	STR_LOCALE_DEFINITION	= "locale_definition";
	private static String	STR_ITEM	= "item";
	private static String	STR_ID		= "id";
	
	/** This is the default constructor and creates an instance of the LocaleParser
	*/
	public LocaleParser() {}

	
	/** This method parses the xml coming out of the plid build process and extracts 
	 *	the actual plid for the channel.
	 *
	 * @param xml the <mstr_item> xml that was built to extract the plid
	*/
	public String parse(String xml) throws SubscriptionException {
		Parser parser = null;
		SecondParser sParser = null;
		SAXSupport xr = null;
		InputSource input = null;
		
		try {
			xr = SAXSupport.getInstance();
			parser = new Parser();
			input = new InputSource(new StringReader(xml));
			// First pass. The locale_definition content arrives entity-escaped, so this pass
			// unescapes it into a second XML document held in innerXML.
			xr.parse(input, parser);
			
			// With no locale_definition text, only an INFO entry is logged and parse returns an
			// empty string.
			if (innerXML.length() == 0) {
				Logger.instance().write(Level.INFO, "0x413", new String[] {"LocaleParser"});
			} else {
				// Second pass over the unescaped inner document. It keeps the text of the item
				// whose id equals ITM_ID.
				sParser = new SecondParser();
				input = new InputSource(new StringReader(innerXML.toString()));
				xr.parse(input, sParser);
			}
		} catch (IOException ioe) {
			throw new SubscriptionException("0x410", new String[] {"LocaleParser"});
		} catch (SAXException se) {
			throw new SubscriptionException("0x411", new String[] {"LocaleParser"});
		} catch (Exception e) {
			e.printStackTrace();
			throw new SubscriptionException("0x412", new String[] {"LocaleParser"});
		}

		// This is an empty string when no item matched.
		return plid.toString();
	}	
	
	/** used only for testing in standalone mode
	*/
	public static void main(String[] args) {
		String xml = "<mstr_item mstr_item=\"R0\" en=\"1\"><information><object_info id=\"R0\" mstr_id=\"DE2F4E8B074F11D58D9D009027DCD594\" mstr_type=\"1\" /></information><locale_definition>&lt;root&gt;&lt;item id=&quot;01A6B032F6C311D48D94009027DCD594&quot;&gt;1036&lt;/item&gt;&lt;item id=&quot;1111&quot;&gt;1037&lt;/item&gt;&lt;/root&gt;</locale_definition></mstr_item>";
		LocaleParser lp = new LocaleParser();

		try {
			String plid = lp.parse(xml);
			System.out.println("plid : " + plid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// private class to parse the results
	private class Parser extends DefaultHandler {
		/**
		 * done ends collection at the first closing tag seen while storing, so only the first
		 * locale_definition is read.
		 */
		private boolean done = false;
		private boolean store = false;
		
		Parser() {}
		public void startDocument() throws SAXException {
		}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (done) {
				return;
			}
			
			if (qName.equals(STR_LOCALE_DEFINITION)) {
				store = true;
			}
		}
		public void characters(char[] ch, int start, int length) throws SAXException {
			String s = "";
			if (done) {
				return;
			}
			
			try {
				if (store) {
					s = new String(ch, start, length);
					// SAX may split text into several characters calls. Non-blank chunks are
					// appended in order, and whitespace-only chunks are dropped.
					if (s.trim().length() != 0) {
						innerXML.append(s);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (store) {
				done=true;
				store = false;
			}
		}
		
		public void endDocument() throws SAXException {}
	}
	
	// private class to parse the results
	private class SecondParser extends DefaultHandler {
		private boolean store = false;
		private boolean done = false;
		
		SecondParser() {}
		public void startDocument() throws SAXException {}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (done) {
				return;
			}
			
			if (qName.equals(STR_ITEM)) {
				// An item without an id attribute gets -1 from getIndex and null from getValue.
				// The equals call then throws, and parse reports that as 0x412.
				if (attributes.getValue(attributes.getIndex(STR_ID)).equals(ITM_ID)) {
					store = true;
				}
			}
		}
		public void characters(char[] ch, int start, int length) throws SAXException {
			String s = "";
			if (done) {
				return;
			}
			
			try {
				if (store) {
					s = new String(ch, start, length);
					if (s.trim().length() != 0) {
						plid.append(s);
					}
					// done is set on the first text inside the matching item, so later items with
					// the same id are ignored.
					done = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (store) {
				done=true;
				store = false;
			}
		}		
		public void endDocument() throws SAXException {}
	}
}
