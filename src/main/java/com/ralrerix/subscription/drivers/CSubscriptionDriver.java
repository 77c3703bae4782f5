/*
 * Implements the subscription request handlers that the driver dispatches to by name: listing a
 * user's subscription sets, listing subscriptions with their delivery destinations, reading one
 * subscription with its personalization, and adding, editing or deleting subscriptions. A static
 * initializer fills the methods map by reflection. Execute looks up the APIName from the first
 * parsed map there and invokes the match with the full array. Handlers resolve the session from
 * the first map, run named queries through the IRetrieve from RetrieveFactory, mostly scoped to
 * the session's siteID, and build their XML replies by string concatenation. Most failures come
 * back as strings rather than exceptions.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.db.SubBatch;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.ExtendedPropertyHelper;
import com.ralrerix.subscription.utils.ServicesParser;
import com.ralrerix.subscription.utils.XMLParser;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.RowSet;

public final class CSubscriptionDriver extends CDriver
{

    /**
     * Looks the name up in the map filled by the static initializer; a name with no entry gives
     * null.
     */
    protected Method getMethod(String method)
    {
        return (Method)methods.get(method);
    }

    /**
     * Unlike the base version, this catches any exception from lookup or invocation in one place.
     * That includes the one raised when no handler matches and core is null. The exception is
     * printed and answered with 0x172 naming the requested method.
     */
    public String Execute(Properties props)
    {
        XMLParser parser = XMLParserFactory.instance(XMLParserFactory.TYPE_INPUT);
        String xmlIn = props.getProperty("TS_XML");
        HashMap in[] = null;
        try
        {
            in = parser.parse(xmlIn);
        }
        catch(SubscriptionException e)
        {
            return e.getMessage();
        }
        String method = (String)in[0].get("APIName");
        Method core = (Method)methods.get(method);
        try
        {
            return (String)core.invoke(null, new Object[] {
                in
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return SubscriptionException.generateXML("0x172", new String[] {
            method
        });
    }

    /**
     * Returns null for any input. It takes a single Map rather than Map[], so the static
     * initializer does not register it as an entry point.
     */
    protected static String getDeliveryOptions(Map in)
    {
        return null;
    }

    /**
     * Returns the user's subscription sets as <oi tp='17'> elements. With FLAG_VALID "true"
     * (checked by Boolean.valueOf, case-insensitive), ids come from column 2 and are de-duplicated
     * in a HashSet, and any id returned by getInvalidSubscriptionSets is dropped. With any other
     * FLAG_VALID value, column 1 of every row is emitted as is, duplicates included. A missing
     * FLAG_VALID yields the 0x176 message.
     */
    public static String getUserSubscriptionSets(Map in[])
    {
        StringBuffer buf = new StringBuffer();
        try
        {
            SessionInfo siteInfo = remapSession(in[0]);
            IRetrieve ru = RetrieveFactory.instance(0);
            HashMap map = (HashMap)in[0];
            buf.append("<mi><in>");
            ResultSet rs = ru.executeQuery("getUserSubscriptionSets", map, siteInfo.siteID);
            String str = getValue(in[0], "FLAG_VALID");
            boolean flagLimits = Boolean.valueOf(str).booleanValue();
            if(flagLimits)
            {
                // With the flag set, no rows gives the self-closed empty reply; without it, no
                // rows gives <mi><in></in></mi>.
                if(!rs.next())
                    return "<mi><in/></mi>";
                HashSet candidateSets = new HashSet();
                do
                    candidateSets.add(rs.getString(2));
                while(rs.next());
                rs.close();
                // The candidates go to the invalid-set query as a CSV list under SUB_SETS. Because
                // map is the same object as in[0], this key is added to the caller's request map.
                map.put("SUB_SETS", DriverUtils.getCSVQ(candidateSets.iterator()));
                ResultSet rs1 = ru.executeQuery("getInvalidSubscriptionSets", map, siteInfo.siteID);
                String id;
                for(; rs1.next(); candidateSets.remove(id))
                    id = rs1.getString(1);

                rs1.close();
                String obj;
                // HashSet iteration order is unspecified, so the order of the <oi> elements can
                // differ between calls.
                for(Iterator i = candidateSets.iterator(); i.hasNext(); buf.append((new StringBuilder()).append("<oi tp='17' id='").append(obj).append("'/>").toString()))
                    obj = (String)i.next();

            } else
            {
                for(; rs.next(); buf.append((new StringBuilder()).append("<oi tp='17' id='").append(rs.getString(1)).append("'/>").toString()));
            }
            buf.append("</in></mi>");
            return buf.toString();
        }
        catch(SubscriptionException e)
        {
            return e.getMessage();
        }
        catch(SQLException e)
        {
            // SQL failures are logged and returned as 0x006 carrying the handler name, vendor
            // error code and message.
            e.printStackTrace();
            logger.write(Level.SEVERE, "0x006", new String[] {
                "getUserSubscriptionSets", Integer.toString(e.getErrorCode()), e.getMessage()
            });
            return SubscriptionException.generateXML("0x006", new String[] {
                "getUserSubscriptionSets", Integer.toString(e.getErrorCode()), e.getMessage()
            });
        }
    }

    /**
     * Builds the subscription listing in stages, each of which can end early with the empty reply
     * <mi><in/></mi>. The stages are: read the user's subscriptions for CHANNEL_ID, drop those
     * whose set is reported invalid, find the services of the remaining sets, parse their
     * schedules into destinations, then fetch service and schedule names. Only subscriptions that
     * still have attributes and a non-empty destination string reach the <subs> section.
     */
    public static String getUserSubscriptions(Map in[])
    {
        StringBuffer buf = new StringBuffer();
        // Query keys added below go into this new map rather than into the request map; it starts
        // with CHANNEL_ID and gains USER_ID from the session.
        HashMap map = new HashMap();
        map.put("CHANNEL_ID", (String)in[0].get("CHANNEL_ID"));
        try
        {
            SessionInfo siteInfo = remapSession(in[0]);
            IRetrieve ru = RetrieveFactory.instance(0);
            map.put("USER_ID", siteInfo.userID);
            String guid = null;
            String subSetID = null;
            String adID = null;
            String actualName = null;
            String activeStr = null;
            String comments = null;
            String PRZD = null;
            Timestamp dateRevised = null;
            String channelID = null;
            String objID = null;
            ResultSet rs2 = ru.executeQuery("getUserGUIDSubscriptionSets", map, siteInfo.siteID);
            if(!rs2.next())
                return "<mi><in/></mi>";
            // subscription set ID -> list of subscription GUIDs
            HashMap guidToSubSets = new HashMap();
            // Attribute text keyed by the column-3 value; rows sharing that value overwrite each
            // other, so each value is emitted once as a tp='1006' element.
            HashMap idAttribs = new HashMap();
            // Attribute text for each subscription, keyed by GUID; removing an entry here is what
            // keeps a subscription out of the output.
            HashMap subAttribs = new HashMap();
            // subscription GUID -> subscription set ID
            HashMap guidToSubSetID = new HashMap();
            do
            {
                guid = rs2.getString(1);
                subSetID = rs2.getString(2);
                adID = rs2.getString(3);
                actualName = DriverUtils.getStringValue(rs2.getString(4));
                activeStr = DriverUtils.getStringValue(rs2.getString(5));
                comments = DriverUtils.getStringValue(rs2.getString(6));
                PRZD = DriverUtils.getStringValue(rs2.getString(7));
                objID = DriverUtils.getStringValue(rs2.getString(9));
                channelID = DriverUtils.getStringValue(rs2.getString(10));
                try
                {
                    // Column 8 is read as a Timestamp, falling back to getObject when getTimestamp
                    // is rejected; the fallback is logged at FINE.
                    dateRevised = rs2.getTimestamp(8);
                }
                catch(SQLException e)
                {
                    logger.write(Level.FINE, "com.ralrerix.subscription.drivers.CSubscriptionDriver", "getUserSubscriptions", "0x018", new String[] {
                        "Timestamp", "8"
                    });
                    dateRevised = (Timestamp)rs2.getObject(8);
                }
                // Name and description are escaped for XML; the other values placed in subAttribs
                // are inserted as read.
                idAttribs.put(adID, (new StringBuilder()).append(" n='").append(XMLWriter.writeSafeValue(actualName)).append("' des='").append(XMLWriter.writeSafeValue(comments)).append("' ").toString());
                subAttribs.put(guid, (new StringBuilder()).append(" chid='").append(channelID).append("' id='").append(objID).append("' sbstid='").append(subSetID).append("' adid='").append(adID).append("' przd='").append(PRZD).append("' act='").append(activeStr).append("' mdt='").append(dateRevised.toString()).append("' ").toString());
                guidToSubSetID.put(guid, subSetID);
                // Groups GUIDs by set. For example, rows (g1,S1), (g2,S1), (g3,S2) give S1 ->
                // [g1,g2] and S2 -> [g3].
                if(guidToSubSets.containsKey(subSetID))
                {
                    ArrayList tmpList = (ArrayList)guidToSubSets.get(subSetID);
                    tmpList.add(guid);
                } else
                {
                    ArrayList tmpList = new ArrayList();
                    tmpList.add(guid);
                    guidToSubSets.put(subSetID, tmpList);
                }
            } while(rs2.next());
            rs2.close();
            map.put("SUB_SETS", DriverUtils.getCSVQ(guidToSubSets.keySet().iterator()));
            ResultSet rs3 = ru.executeQuery("getInvalidSubscriptionSets", map, siteInfo.siteID);
            // For each invalid set, every GUID in it is removed from subAttribs and the set is
            // removed from the grouping, so neither its services nor its subscriptions are listed.
            // idAttribs entries from those rows stay.
            while(rs3.next())
            {
                String key = rs3.getString(1);
                ArrayList tmpGUIDSet = (ArrayList)guidToSubSets.get(key);
                if(tmpGUIDSet != null)
                {
                    for(int i = 0; i < tmpGUIDSet.size(); i++)
                        subAttribs.remove(tmpGUIDSet.get(i));

                }
                guidToSubSets.remove(key);
            }
            rs3.close();
            // If every set was invalid, nothing is left to look up services for.
            if(guidToSubSets.size() < 1)
                return "<mi><in/></mi>";
            map.put("INPUT_SET", DriverUtils.getCSVQ(guidToSubSets.keySet().iterator()));
            ResultSet rs4 = ru.executeQuery("getSubscriptionServices", map, siteInfo.siteID);
            // DriverUtils.sequencer reduces the service rows to a map that the loop below reads as
            // service id -> service-set XML.
            HashMap sub2svid = DriverUtils.sequencer(rs4, 2, 3, 4);
            rs4.close();
            int count = 0;
            Vector schedIDsFlat = new Vector();
            Vector svidsFlat = new Vector();
            HashMap destinations = new HashMap();
            for(Iterator iterator = sub2svid.keySet().iterator(); iterator.hasNext();)
            {
                ServicesParser parser = new ServicesParser();
                String svid = (String)iterator.next();
                String serviceSetXML = (String)sub2svid.get(svid);
                svidsFlat.add(svid);
                // The parser receives the set grouping and returns maps; only the first is used,
                // read as key -> Vector of schedule ids. Each key becomes one string of <dst svid
                // scid/> elements, and count totals the keys across all services.
                HashMap sub2schedID[] = parser.parse(serviceSetXML, guidToSubSets);
                if(sub2schedID.length > 0)
                {
                    count += sub2schedID[0].size();
                    Iterator i2 = sub2schedID[0].keySet().iterator();
                    while(i2.hasNext()) 
                    {
                        String subGUID = (String)i2.next();
                        Vector tmpSchedIDsList = (Vector)sub2schedID[0].get(subGUID);
                        schedIDsFlat.addAll(tmpSchedIDsList);
                        StringBuffer tmpDestBuf = new StringBuffer();
                        for(int m = 0; m < tmpSchedIDsList.size(); m++)
                        {
                            String schedID = (String)tmpSchedIDsList.get(m);
                            tmpDestBuf.append((new StringBuilder()).append("<dst svid='").append(svid).append("' scid='").append(schedID).append("'/>").toString());
                        }

                        // A later service producing the same key replaces the earlier destination
                        // string rather than appending to it.
                        destinations.put(subGUID, tmpDestBuf.toString());
                    }
                }
            }
            // No destinations from any service means no subscription could be listed.
            if(count == 0)
                return "<mi><in/></mi>";
            // Every service id is passed, including those whose parse produced no schedules.
            map.put("SERVICES", DriverUtils.getCSVQ(svidsFlat));
            map.put("SCHEDULES", DriverUtils.getCSVQ(schedIDsFlat));
            // SYSTEM_LOCALE_ID is a fixed id and USER_LOCALE_ID is the session's locale; both are
            // inputs to the name query.
            map.put("SYSTEM_LOCALE_ID", "FBBF7C1E37EC11D4887C00C04F48F8FD");
            map.put("USER_LOCALE_ID", siteInfo.localeID);
            RowSet rs5 = ru.executeQuery("getScheduleServiceNames", map, siteInfo.siteID);
            // Parallel arrays: tagNames[i] is the XML attribute written for column colNames[i]. So
            // OBJECT_ID appears under id, COMMENT_VAL under des, OBJECT_NAME under n and
            // OBJECT_TYPE under tp.
            String tagNames[] = new String[5];
            String colNames[] = new String[5];
            colNames[0] = "OBJECT_ID";
            tagNames[0] = "id";
            colNames[1] = "COMMENT_VAL";
            tagNames[1] = "des";
            colNames[2] = "OBJECT_ID";
            tagNames[2] = "id";
            colNames[3] = "OBJECT_NAME";
            tagNames[3] = "n";
            colNames[4] = "OBJECT_TYPE";
            tagNames[4] = "tp";
            // Rows are first filtered by DriverUtils.getUniqueComments for the user's locale on
            // OBJECT_ID and COMMENT_VAL, then turned into one attribute string per key, which is
            // written into an <oi> element below.
            ResultSet comments2 = DriverUtils.getUniqueComments(rs5, siteInfo.localeID, "OBJECT_ID", "COMMENT_VAL");
            Map svidProperties = DriverUtils.genericSequencer(comments2, tagNames, colNames, true);
            comments2.close();
            buf.append("<mi><in>");
            for(Iterator i2 = svidProperties.keySet().iterator(); i2.hasNext();)
            {
                String oi = (String)i2.next();
                buf.append((new StringBuilder()).append("<oi ").append(svidProperties.get(oi)).append(" />").toString());
            }

            for(Iterator i2 = idAttribs.keySet().iterator(); i2.hasNext();)
            {
                String oi = (String)i2.next();
                buf.append((new StringBuilder()).append("<oi tp='1006' id='").append(oi).append("' ").append((String)idAttribs.get(oi)).append("/>").toString());
            }

            buf.append("</in><subs>");
            // Extended properties are optional: a failure is logged as a warning and the listing
            // continues without them.
            HashMap extendedMap = null;
            try
            {
                extendedMap = ExtendedPropertyHelper.getExtendedProperties(subAttribs, siteInfo.siteID);
            }
            catch(Exception e)
            {
                logger.write(Level.WARNING, "0x1D4", new String[] {
                    e.getMessage(), "addSubscription"
                });
                e.printStackTrace();
            }
            for(Iterator i2 = subAttribs.keySet().iterator(); i2.hasNext();)
            {
                String subGUID = (String)i2.next();
                String values = (String)subAttribs.get(subGUID);
                // Destinations are looked up by the subscription's set id, so all subscriptions in
                // a set share that set's <dst> elements; one with no entry or an empty entry is
                // skipped.
                String dest = (String)destinations.get((String)guidToSubSetID.get(subGUID));
                if(values == null || dest == null || values.length() <= 0 || dest.length() <= 0)
                    continue;
                buf.append((new StringBuilder()).append("<sub guid='").append(subGUID).append("'").append(values).append(">").toString());
                if(extendedMap != null)
                    buf.append(ExtendedPropertyHelper.getExtendedPropertiesString(subGUID, "1018", (HashMap)extendedMap.get(subGUID)));
                if(dest != null)
                    buf.append(dest);
                buf.append("</sub>");
            }

            buf.append("</subs></mi>");
        }
        catch(SubscriptionException e)
        {
            e.printStackTrace();
            return e.getMessage();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            logger.write(Level.SEVERE, "0x006", new String[] {
                "getUserSubscriptions", Integer.toString(e.getErrorCode()), e.getMessage()
            });
            return SubscriptionException.generateXML("0x006", new String[] {
                "getUserSubscriptions", Integer.toString(e.getErrorCode()), e.getMessage()
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Failures other than SubscriptionException and SQLException become 0x007, carrying
            // the exception text, the handler name and the class name.
            return SubscriptionException.generateXML("0x007", new String[] {
                e.toString(), "getUserSubscriptions", CSubscriptionDriver.class.getName()
            });
        }
        return buf.toString();
    }

    /**
     * Runs four named batches over the whole request array in one executeBatch call, in the order
     * deleteSubscription_transprops, deleteSubscription,
     * deleteSubscriptionPersonalization_prefObjs, deleteSubscription_subPref. Success is the fixed
     * <er id='0'> reply. A SubscriptionException is returned through toString rather than
     * getMessage.
     */
    protected static String deleteSubscriptions(Map in[])
    {
        SubBatch b[] = new SubBatch[4];
        try
        {
            remapSession(in[0]);
            IRetrieve ru = RetrieveFactory.instance(0);
            b[0] = new SubBatch("deleteSubscription_transprops", in);
            b[1] = new SubBatch("deleteSubscription", in);
            b[2] = new SubBatch("deleteSubscriptionPersonalization_prefObjs", in);
            b[3] = new SubBatch("deleteSubscription_subPref", in);
            ru.executeBatch(b);
            return "<mi><er id='0' des=''/></mi>";
        }
        catch(SubscriptionException e)
        {
            return e.toString();
        }
    }

    /**
     * Applies the editSubscription update with the first request map as parameters, scoped to the
     * session's site; the reply has the same form as in deleteSubscriptions.
     */
    protected static String editSubscription(Map in[])
    {
        try
        {
            SessionInfo siteInfo = remapSession(in[0]);
            IRetrieve ru = RetrieveFactory.instance(0);
            ru.executeUpdate("editSubscription", in[0], siteInfo.siteID);
            return "<mi><er id='0' des=''/></mi>";
        }
        catch(SubscriptionException e)
        {
            return e.toString();
        }
    }

    /**
     * EXPIRATION_DATE arrives as milliseconds since the epoch and is replaced in the request map
     * by a Timestamp before the update; for example, "0" becomes the epoch instant. The conversion
     * sits outside the try, so a missing or non-numeric value throws NumberFormatException to the
     * caller. CSubscriptionDriver.Execute reports that as 0x172.
     */
    protected static String addSubscription(Map in[])
    {
        String expDate = (String)in[0].get("EXPIRATION_DATE");
        Long expDateInMS = Long.valueOf(expDate);
        in[0].put("EXPIRATION_DATE", new Timestamp(expDateInMS.longValue()));

        try
        {
            ActionInfo.instance();
            SessionInfo siteInfo = remapSession(in[0]);
            IRetrieve ru = RetrieveFactory.instance(0);
            ru.executeUpdate("addSubscription", in[0], siteInfo.siteID);
            return "<mi><er id='0' des=''/></mi>";
        }
        catch(SubscriptionException e)
        {
            return e.toString();
        }
    }

    /**
     * Builds a <SubscriptionInfo> document for the GUID in the request. It holds the session id,
     * channel and set ids, every column of the getSubscription row as an element named after the
     * column, any extended properties, and then the personalization answers. No matching row
     * throws 0x250, which is returned as that exception's message.
     */
    public static String getSubscription(Map in[])
    {
        String prevGUID = "";
        String currGUID = "";
        try
        {
            SessionInfo siteInfo = remapSession(in[0]);
            IRetrieve ru = RetrieveFactory.instance(0);
            // SESSION_ID is required; if it is missing, the call ends with the 0x176 message
            // before any query runs.
            StringBuffer buf = new StringBuffer((new StringBuilder()).append("<SubscriptionInfo><sessionID>").append(getValue(in[0], "SESSION_ID")).append("</sessionID>").toString());
            ResultSet rs2 = ru.executeQuery("getSubscription", in[0], siteInfo.siteID);
            if(!rs2.next())
            {
                throw new SubscriptionException("0x250", new String[] {
                    (String)in[0].get("GUID"), siteInfo.siteID
                });
            } else
            {
                buf.append((new StringBuilder()).append("<channelID>").append(rs2.getString("CHANNEL_ID")).append("</channelID>").append("<subsetID>").append(rs2.getString("SUB_SET_ID")).append("</subsetID>").toString());
                // Only the first row is read; column values are written between the tags without
                // escaping.
                ResultSetMetaData rsmd = rs2.getMetaData();
                buf.append("<subscription>");
                int count = rsmd.getColumnCount();
                for(int i = 1; i <= count; i++)
                {
                    String name = rsmd.getColumnName(i);
                    buf.append((new StringBuilder()).append(XMLWriter.makeStartTag(name)).append(rs2.getString(i)).append(XMLWriter.makeEndTag(name)).toString());
                }

                String GUID = (String)in[0].get("GUID");
                String GUIDs[] = {
                    GUID
                };
                try
                {
                    HashMap ePropHash = ExtendedPropertyHelper.getExtendedProperties(GUIDs, siteInfo.siteID);
                    buf.append(ExtendedPropertyHelper.getExtendedPropertiesString(GUID, "1018", (HashMap)ePropHash.get(GUID)));
                }
                catch(SubscriptionException e) { }
                buf.append("</subscription>");
                ResultSet rs3 = ru.executeQuery("getPersonalization", in[0], siteInfo.siteID);
                rs3.getMetaData();
                buf.append("<personalization>");
                // Rows are grouped into <qo> elements by column 3, and consecutive rows with the
                // same value append their chunks to one PROMPT_ANSWER. For example, column-3
                // values A, A, B give a qo for A with two chunks and a qo for B with one. A value
                // that reappears after a different one opens a second qo.
                if(rs3.next())
                {
                    prevGUID = rs3.getString(3);
                    currGUID = prevGUID;
                    buf.append((new StringBuilder()).append("<qo id='").append(rs3.getString(1)).append("'><INFO_SOURCE_ID>").append(rs3.getString(2)).append("</INFO_SOURCE_ID><PREFERENCE_ID>").append(currGUID).append("</PREFERENCE_ID><PROMPT_ANSWER>").append(CPersonalizationDriver.getChunk(rs3.getString(4))).toString());
                    // prevGUID advances after each row, so each comparison is with the row just
                    // before it.
                    for(; rs3.next(); prevGUID = currGUID)
                    {
                        currGUID = rs3.getString(3);
                        if(currGUID.equals(prevGUID))
                            buf.append(CPersonalizationDriver.getChunk(rs3.getString(4)));
                        else
                            buf.append((new StringBuilder()).append("</PROMPT_ANSWER></qo><qo id='").append(rs3.getString(1)).append("'><INFO_SOURCE_ID>").append(rs3.getString(2)).append("</INFO_SOURCE_ID><PREFERENCE_ID>").append(currGUID).append("</PREFERENCE_ID><PROMPT_ANSWER>").append(CPersonalizationDriver.getChunk(rs3.getString(4))).toString());
                    }

                    // Closes the last open qo; with no rows, the personalization element stays
                    // empty.
                    buf.append("</PROMPT_ANSWER></qo>");
                }
                buf.append("</personalization>");
            }

            buf.append("</SubscriptionInfo>");
            return buf.toString();
        }
        catch(SQLException se)
        {
            logger.write(Level.SEVERE, "0x006", new String[] {
                "getSubscription", Integer.toString(se.getErrorCode()), se.getMessage()
            });
            return SubscriptionException.generateXML("0x006", new String[] {
                "getSubscription", Integer.toString(se.getErrorCode()), se.getMessage()
            });
        }
        catch(SubscriptionException e)
        {
            return e.getMessage();
        }
    }

    public static void main(String arg[])
    {
    }

    /**
     * Handler registry filled by the static initializer, mapping method name to Method; read by
     * getMethod and Execute.
     */
    protected static HashMap methods;

    // Every protected static method of this class is an API entry point, looked up by name.
    static
    {
        methods = new HashMap();
        try
        {
            Method core[] = (com.ralrerix.subscription.drivers.CSubscriptionDriver.class).getDeclaredMethods();
            for(int i = 0; i < core.length; i++)
            {
                int mod = core[i].getModifiers();
                // A method is registered only if it is public or protected, static, and has
                // exactly one Map[] parameter. getDeclaredMethods covers only this class, so
                // CDriver's helpers are never registered. A later method with the same name would
                // overwrite an earlier one.
                if((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && Modifier.isStatic(mod) && core[i].getParameterTypes().length == 1 && core[i].getParameterTypes()[0] == Map[].class)
                    methods.put(core[i].getName(), core[i]);
            }

        }
        catch(Exception e)
        {
            // A failure here leaves methods partly filled or empty, so later lookups find no
            // handler.
            e.printStackTrace();
        }
    }
}
