package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class implements the parsing of the XML message received by the API. It converts the incoming XML document
 * into a hashmap
 */
public class InputParser implements XMLParser, IEnv {

    public static final String KEY_APINAME = "APIName";

    /**
     * One map is collected per closed PROPERTIES element, in document order. This list is never
     * cleared, so a second parse on the same instance also returns the maps from the first.
     */
    private ArrayList parameters = new ArrayList();

    private HashMap[] map;
    // The logger used to write to the log-file
    private Logger logger;

    /**
     * This is static, so all instances share one error handler.
     */
    private static ErrorHandler errors = new ParserErrorHandler();

    /**
     * InputParser constructor
     */
    InputParser() {
    }

    /**
     * This method parses an input string which conforms to the XML Schema and return the corresponding HashMap
     * 
     * @param strXML - The XML string to parse
     * @return HashMap - The hashmap array containing the parsed parameters
     * @exception SubscriptionException
     */

    public HashMap[] parse(String strXML) throws SubscriptionException {
        try {
            SAXSupport.getInstance().parse(new InputSource(new StringReader(strXML)), errors, new Parser());
        } catch (IOException e) {
            throw new SubscriptionException("0x415", new String[] { strXML, SubscriptionException.getStackTrace(e) });
        } catch (SAXException e) {
            // A SubscriptionException thrown in the handler arrives wrapped in a SAXException. It
            // is unwrapped and rethrown unchanged.
            Exception ex = (e.getException() != null ? e.getException() : e);
            if (ex instanceof SubscriptionException) {
                throw (SubscriptionException) ex;
            } else {
                throw new SubscriptionException("0x415", new String[] { strXML, ex.getLocalizedMessage() });
            }
        } catch (Exception e) {
            throw new SubscriptionException("0x415", new String[] { strXML, SubscriptionException.getStackTrace(e) });
        }

        return map;
    }

    private class Parser extends DefaultHandler {

        private String tagName = new String();
        private boolean isOpen = false;
        private boolean isRoot = true;
        private HashMap hm = new HashMap();
        private String APIName;

        public void startDocument() throws SAXException {
        }

        public void endDocument() throws SAXException {
            if (parameters.size() > 0) {
                map = new HashMap[parameters.size()];
                Object[] arrObject = parameters.toArray();
                for (int x = 0; x < map.length; x++) {
                    map[x] = new HashMap();
                    map[x] = (HashMap) arrObject[x];
                }
            } else {
                // With no closed PROPERTIES element, the text of every element seen so far lands
                // in this single map.
                map = new HashMap[1];
                map[0] = new HashMap(hm);
            }
            // The root element name is stored under APIName in the first map only.
            map[0].put(KEY_APINAME, APIName);
        }

        public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
            if (isRoot) {
                APIName = qName;
                isRoot = false;
            }

            if (qName.equals("PROPERTIES")) {
                hm = new HashMap();
            }
            tagName = qName;
            isOpen = true;
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                String strVal = new String(ch, start, length);
                // whitespace between elements is dropped; within a value (as between escaped characters) it stays
                if (strVal.trim().length() == 0 && !(isOpen && hm.containsKey(tagName)))
                    return;

                // SAX may split one text node over several calls, e.g. "a&amp;b" as "a", "&", "b",
                // so the pieces are joined. A tag repeated within one PROPERTIES also has its
                // texts joined.
                if (hm.containsKey(tagName)) {
                    String strPrevious = (String) hm.get(tagName);
                    strVal = strPrevious + strVal;
                }
                hm.put(tagName, strVal);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
            // After an end tag, whitespace-only text is ignored until the next start tag.
            isOpen = false;
            if (sName.equals("PROPERTIES")) {
                parameters.add(hm);
            }
        }

    }

}
