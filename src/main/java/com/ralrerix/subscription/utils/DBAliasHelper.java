/*
 * Parses the alias XML with a new DOMSupport on each call and collects every oi element at any
 * depth. getKeys returns the alias names, and getDSN returns the properties of one alias as a map.
 * generateUpdateXML writes one alias back in the same format. Parse failures are thrown as plain
 * Exception.
 */
package com.ralrerix.subscription.utils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the DB alias XML of IAdmin.getDBAliases:
 * <mi><in><oi tp='1003' n='ALIAS'><prs><pr id='K' v='V'/>...</prs></oi>...</in></mi>
 */
public class DBAliasHelper
{
    private static NodeList getAliases(String dbAliasesXml) throws Exception
    {
        return DOMSupport.getInstance().parse(new InputSource(new StringReader(dbAliasesXml)))
            .getDocumentElement().getElementsByTagName("oi");
    }

    public static Set getKeys(String dbAliasesXml) throws Exception
    {
        // A TreeSet returns the names sorted and drops duplicates.
        Set keys = new TreeSet();
        NodeList ois = getAliases(dbAliasesXml);
        for(int i = 0; i < ois.getLength(); i++)
            keys.add(((Element)ois.item(i)).getAttribute("n"));
        return keys;
    }

    public static Map getDSN(String alias, String dbAliasesXml) throws Exception
    {
        Map props = new HashMap();
        NodeList ois = getAliases(dbAliasesXml);
        for(int i = 0; i < ois.getLength(); i++)
        {
            Element oi = (Element)ois.item(i);
            // Every oi with a matching name is merged into one map, and a later pr overwrites an
            // earlier one with the same id; an unknown alias gives an empty map.
            if(!oi.getAttribute("n").equals(alias))
                continue;
            // getElementsByTagName searches all descendants, not only direct children.
            NodeList prs = oi.getElementsByTagName("pr");
            for(int j = 0; j < prs.getLength(); j++)
            {
                Element pr = (Element)prs.item(j);
                props.put(pr.getAttribute("id"), pr.getAttribute("v"));
            }
        }
        return props;
    }

    public static String generateUpdateXML(String alias, Map props)
    {
        StringBuffer buf = new StringBuffer("<mi><in><oi tp='1003' n='");
        buf.append(XMLWriter.writeSafeValue(alias)).append("'><prs>");
        // Properties appear in the map's iteration order; String.valueOf writes a null value as
        // "null".
        for(Iterator it = props.keySet().iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            buf.append("<pr id='").append(XMLWriter.writeSafeValue(key)).append("' v='")
               .append(XMLWriter.writeSafeValue(String.valueOf(props.get(key)))).append("'/>");
        }
        return buf.append("</prs></oi></in></mi>").toString();
    }
}
