/*
 * Reads a parameters block while pushed as the SAX content handler. Each direct child becomes a
 * ParameterEntry keyed by the child's tag name, holding its trimmed text and its type attribute.
 * The handler pops itself at the closing parameters tag.
 */
package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.SAXSupport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ParameterHandler extends DefaultHandler {

    SAXSupport parser;
    ParameterMap parameters;

    int depth = 0;
    StringBuffer token = new StringBuffer();
    String type;

    public ParameterHandler(SAXSupport parser, ParameterMap parameters) {
        this.parser = parser;
        this.parameters = parameters;
    }

    /**
     * Only two levels are allowed; a deeper element fails with 0x35F naming its tag.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        depth++;
        if("parameters".equals(qName) && depth == 1){
            // enclosing element, nothing to record
        }else if(depth == 2){
            type = attributes.getValue("type");
        }else
            throw new SAXException("", new SubscriptionException("0x35F", new String[]{qName}));
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        depth--;
        if("parameters".equals(qName) && depth == 0)
            parser.popContentHandler(namespaceURI, localName, qName);
        else if(depth == 1){
            // A child without a type attribute is typed String.
            if (type == null)
                type = "String";
            try{
                parameters.put(qName, new ParameterEntry(token.toString().trim(), type));
            }catch(SubscriptionException e){
                throw new SAXException("", e);
            }
        }
        // The token is cleared at every closing tag, so each child's text starts fresh. Whitespace
        // between children is removed by the trim on the token.
        token.setLength(0);
    }

    public void characters(char ch[], int start, int length){
        token.append(ch, start, length);
    }
}
