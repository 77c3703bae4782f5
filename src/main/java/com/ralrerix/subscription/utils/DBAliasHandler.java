/*
 * A SAX handler that builds its output in result between startDocument and endDocument. Each DSN
 * element becomes an oi entry of type 1003, named after its NAME attribute. Each PROPERTY element
 * becomes a pr element inside it. Other elements add nothing, and every attribute value is escaped
 * through XMLWriter.writeSafeValue.
 */
package com.ralrerix.subscription.utils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the host's alias XML, <dts><DSN NAME='a'><PROPERTY NAME='k' VALUE='v'/>...</DSN></dts>,
 * into the DB alias XML of IAdmin.getDBAliases.
 */
public class DBAliasHandler extends DefaultHandler
{
    private StringBuffer result = new StringBuffer();

    public DBAliasHandler()
    {
    }

    public void startDocument()
    {
        // Clearing the buffer lets one handler be reused for another parse.
        result.setLength(0);
        result.append("<mi><in>");
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
    {
        // For example, <DSN NAME='a'><PROPERTY NAME='k' VALUE='v'/></DSN> becomes <oi tp='1003'
        // n='a'><prs><pr id='k' v='v'/></prs></oi>.
        if(qName.equals("DSN"))
            result.append("<oi tp='1003' n='").append(XMLWriter.writeSafeValue(attrs.getValue("NAME"))).append("'><prs>");
        else if(qName.equals("PROPERTY"))
            result.append("<pr id='").append(XMLWriter.writeSafeValue(attrs.getValue("NAME")))
                  .append("' v='").append(XMLWriter.writeSafeValue(attrs.getValue("VALUE"))).append("'/>");
    }

    public void endElement(String uri, String localName, String qName)
    {
        if(qName.equals("DSN"))
            result.append("</prs></oi>");
    }

    public void endDocument()
    {
        result.append("</in></mi>");
    }

    /**
     * The result is complete only after endDocument has closed the outer tags.
     */
    public String getResult()
    {
        return result.toString();
    }
}
