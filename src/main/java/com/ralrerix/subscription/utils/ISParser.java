/*
 * Parses an XML string with SAX and returns a map that holds the name attribute of a primary
 * element. The inner handler writes into the outer instance's map field, which is replaced at each
 * document start, so parse returns whatever the handler stored during that call. Each failure kind
 * becomes a SubscriptionException with its own code.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.drivers.IEnv;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ISParser implements IEnv {

    private HashMap map;

    public HashMap parse(String strXML) throws SubscriptionException {
        Parser handler = new Parser();
        try {
            // Parsing is synchronous, so the map is complete before the return below.
            SAXSupport.getInstance().parse(new InputSource(new StringReader(strXML)), handler);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new SubscriptionException("0x410", new String[] { "ISParser" });
        } catch (SAXException ex) {
            System.out.println("input xml was " + strXML); // NON-NLS
            // Malformed XML reaches this branch; the input is echoed to standard output before
            // rethrowing.
            throw new SubscriptionException("0x411", new String[] { "ISParser" });
        } catch (Exception e) {
            System.out.println("input xml was " + strXML); // NON-NLS
            e.printStackTrace();
            throw new SubscriptionException("0x412", new String[] { "ISParser" });
        }
        // The map is empty when no primary element carries a name; with several, the last one
        // wins.
        return map;
    }

    private class Parser extends DefaultHandler {

        public void startDocument() throws SAXException {
            // A new map per document keeps a map returned by an earlier call from being changed.
            map = new HashMap();
        }

        public void endDocument() throws SAXException {
        }

        public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
            String value = null; // attribute value

            // Matching is on the exact qualified name, so a prefixed tag such as x:primary is
            // ignored.
            if (qName.equals("primary")) {
                if ((value = attrs.getValue("name")) != null) {
                    map.put("name", value);
                }
            }
        }
    }
}
