package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.utils.XMLWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** The portal side of ISiteInfo: sites, channels, objects, device types, mappings, configuration files. */
public class SiteInfoPortalTest
{
    /** a 32-character id starting with H */
    private static String id(String tag)
    {
        // Pads with H and cuts to 32 characters; for example, id("HSAI") gives HSAI followed by 28
        // H's. A tag of 32 or more characters is simply truncated.
        return (tag + "HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH").substring(0, 32);
    }

    /**
     * Wraps props in one oi element with the given id and tp. When children is not null, it is
     * nested in an inner mi element.
     */
    private static String object(String id, String tp, String props, String children)
    {
        return "<mi><oi id='" + id + "' tp='" + tp + "'><prs>" + props + "</prs>"
            + (children == null ? "" : "<mi>" + children + "</mi>") + "</oi></mi>";
    }

    private static String pr(String id, String v)
    {
        // Values go in unescaped between single quotes, so callers write apostrophes as entities
        // such as &apos; or &#39;.
        return "<pr id='" + id + "' v='" + v + "'/>";
    }

    private static void has(String reply, String part)
    {
        assertTrue(reply, reply.indexOf(part) >= 0);
    }

    private void sites(ISiteInfo si, String m) throws Exception
    {
        String a = id("HSA" + m), b = id("HSB" + m);
        // SITE_IS_DEFAULT 1 is listed as default = '1', with spaces around the equals sign, and
        // NAME and DESC as n and des. A site without them is listed with des='' and default = '0'.
        assertOK(si.createSite(a, object(a, "1001", pr("NAME", "Site A") + pr("DESC", "first site") + pr("SITE_IS_DEFAULT", "1"), null)));
        assertOK(si.createSite(b, object(b, "1001", pr("NAME", "Site B"), null)));
        String reply = si.getAllSites();
        has(reply, "<oi tp='1001' id='" + a + "' n='Site A' des='first site' default = '1'/>");
        has(reply, "<oi tp='1001' id='" + b + "' n='Site B' des='' default = '0'/>");
        // insert adds new properties and update changes existing ones. The &apos; in NAME comes
        // back as &#39;.
        assertOK(si.insertSiteProperties(b, object(b, "1001", pr("COLOR", "red") + pr("DESC", "second"), null)));
        assertOK(si.updateSiteProperties(b, object(b, "1001", pr("NAME", "Site B&apos;") + pr("DESC", "second site"), null)));
        reply = si.getSiteProperties(b);
        has(reply, "<oi tp='1001' id='" + b + "'><prs>");
        has(reply, pr("NAME", "Site B&#39;"));
        has(reply, pr("COLOR", "red"));
        has(reply, pr("DESC", "second site") + "</prs>");
        // Properties are removed by name; the values in the request are empty.
        assertOK(si.deleteSiteProperties(b, object(b, "1001", pr("COLOR", "") + pr("DESC", ""), null)));
        reply = si.getSiteProperties(b);
        assertTrue(reply, reply.indexOf("COLOR") < 0 && reply.indexOf("DESC") < 0);
        // Once deleted, the site reads as the empty reply, and a second delete fails with 0x55A.
        assertOK(si.deleteSite(b));
        assertEquals("<mi><in></in></mi>", si.getSiteProperties(b));
        assertError("0x55A", si.deleteSite(b));
    }

    @Test
    public void sitesInProcess() throws Exception
    {
        sites(inProcess().createSiteInfo(), "I");
    }

    @Test
    public void sitesThroughTheHost() throws Exception
    {
        sites(transactor().createSiteInfo(), "T");
    }

    private void channels(ISiteInfo si, String m) throws Exception
    {
        String s = id("HSC" + m), c = id("HCH" + m), k = id("HCK" + m);
        assertOK(si.createSite(s, object(s, "1001", pr("NAME", "Site C"), null)));
        // The channel is created together with a child entry nested in the same request.
        assertOK(si.createChannel(s, c, object(c, "1002", pr("NAME", "Mail") + pr("CHANNEL_PUBLISHED", "1") + pr("SERVICE_FOLDER_ID", "F1") + pr("DESC", "by mail"),
            "<oi id='" + k + "' tp='1004'><prs>" + pr("NAME", "Login") + "</prs></oi>")));
        String reply = si.getChannelsForSite(s);
        // The channel list shows CHANNEL_PUBLISHED as active and SERVICE_FOLDER_ID as
        // serviceFolderID, with NAME and DESC as n and des.
        has(reply, "<oi id='" + c + "' n='Mail' des='by mail'><prs><pr id='active' v='1'/><pr id='serviceFolderID' v='F1'/></prs></oi>");
        assertOK(si.insertChannelProperties(s, c, object(c, "1002", pr("SIZE", "10"), null)));
        assertOK(si.updateChannelProperties(s, c, object(c, "1002", pr("SIZE", "20") + pr("DESC", "by post"), null)));
        reply = si.getChannelProperties(s, c);
        has(reply, "<oi tp='1002' id='" + c + "'>");
        has(reply, pr("SIZE", "20"));
        has(reply, pr("DESC", "by post"));
        assertOK(si.deleteChannelProperties(s, c, object(c, "1002", pr("SIZE", ""), null)));
        assertTrue(si.getChannelProperties(s, c).indexOf("SIZE") < 0);
        // After deletion the site has no channels, and deleting again fails with 0x55A.
        assertOK(si.deleteChannel(s, c));
        assertEquals("<mi><in></in></mi>", si.getChannelsForSite(s));
        assertError("0x55A", si.deleteChannel(s, c));
    }

    @Test
    public void channelsInProcess() throws Exception
    {
        channels(inProcess().createSiteInfo(), "I");
    }

    @Test
    public void channelsThroughTheHost() throws Exception
    {
        channels(transactor().createSiteInfo(), "T");
    }

    private void objects(ISiteInfo si, String m) throws Exception
    {
        String s = id("HSO" + m), o = id("HOB" + m), k = id("HOK" + m);
        assertOK(si.createSite(s, object(s, "1001", pr("NAME", "Site O"), null)));
        // createObject is given the site id twice. DESC is passed already escaped as &#39; and
        // comes back unchanged.
        assertOK(si.createObject(s, s, o, object(o, "1007", pr("NAME", "Sales DB") + pr("INF_SOURCE_PHYSICAL", "IS1") + pr("DESC", "Bob&#39;s sales"),
            "<oi id='" + k + "' tp='1008'><prs>" + pr("NAME", "Region") + "</prs></oi>")));
        // Filtering by 1007 returns the object with INF_SOURCE_PHYSICAL as phid. An empty filter
        // also lists the nested child.
        String reply = si.getObjectsForSite(s, "1007");
        has(reply, "tp='1007' id='" + o + "' ");
        has(reply, "n='Sales DB'");
        has(reply, "phid='IS1'");
        has(reply, "desc='Bob&#39;s sales'");
        reply = si.getObjectsForSite(s, "");
        has(reply, "tp='1008' id='" + k + "' n='Region'");
        assertOK(si.insertObjectProperties(s, o, object(o, "1007", pr("OWNER", "ann"), null)));
        // The update renames the child too, and getObjectProperties returns the child nested after
        // the parent's properties.
        assertOK(si.updateObjectProperties(s, o, object(o, "1007", pr("OWNER", "bob") + pr("DESC", "all sales"),
            "<oi id='" + k + "' tp='1008'><prs>" + pr("NAME", "Area") + "</prs></oi>")));
        reply = si.getObjectProperties(s, o);
        has(reply, "<oi tp='1007' id='" + o + "'><prs>");
        has(reply, pr("OWNER", "bob"));
        has(reply, pr("DESC", "all sales") + "</prs><mi><in><oi tp='1008' id='" + k + "'><prs>");
        has(reply, pr("NAME", "Area"));
        assertOK(si.deleteObjectProperties(s, o, object(o, "1007", pr("OWNER", ""), null)));
        assertTrue(si.getObjectProperties(s, o).indexOf("OWNER") < 0);
        // Deleting the object also removes its child, since the unfiltered list is empty
        // afterwards.
        assertOK(si.deleteObject(s, o));
        assertEquals("<mi><in></in></mi>", si.getObjectProperties(s, o));
        assertEquals("<mi><in></in></mi>", si.getObjectsForSite(s, ""));
    }

    @Test
    public void objectsInProcess() throws Exception
    {
        objects(inProcess().createSiteInfo(), "I");
    }

    @Test
    public void objectsThroughTheHost() throws Exception
    {
        objects(transactor().createSiteInfo(), "T");
    }

    private void deviceTypes(ISiteInfo si, String m) throws Exception
    {
        String s = id("HSD" + m), d = id("HDT" + m);
        // A 20-field definition, longer than the first one, used to check that a larger definition
        // round-trips whole on update.
        StringBuffer def = new StringBuffer("<dt n='mail'>");
        for (int i = 0; i < 20; i++)
            def.append("<f id='f" + i + "' l='Field " + i + "'/>");
        def.append("</dt>");
        assertOK(si.createSite(s, object(s, "1001", pr("NAME", "Site D"), null)));
        // No separate id argument is passed; the device type's id comes from the oi element in the
        // request.
        assertOK(si.createDeviceType(s, object(d, "1005", pr("NAME", "Mail") + pr("DESC", "e-mail"), null)));
        String reply = si.getDeviceTypes(s);
        has(reply, "<oi tp='1005' id='" + d + "'><prs>");
        has(reply, pr("NAME", "Mail"));
        assertOK(si.updateDeviceTypeProperties(s, object(d, "1005", pr("NAME", "SMTP"), null)));
        has(si.getDeviceTypes(s), pr("NAME", "SMTP"));
        // Definitions are passed as parallel arrays of ids and XML. The read-back embeds the XML
        // unescaped in <pr n='definition'>.
        assertOK(si.createDeviceTypeDefinitions(s, new String[] { d }, new String[] { "<dt n='x'/>" }));
        reply = si.getDeviceTypeDefinitions(s, new String[] { d });
        assertEquals("<mi><in><oi tp='1005' id='" + d + "'><prs><pr n='definition'><dt n='x'/></pr></prs></oi></in></mi>", reply);
        assertOK(si.updateDeviceTypeDefinitions(s, new String[] { d }, new String[] { def.toString() }));
        reply = si.getDeviceTypeDefinitions(s, new String[] { d });
        has(reply, "<pr n='definition'>" + def + "</pr>");
        // The device type can also be read as an object, so the DESC set at creation shows in
        // getObjectProperties.
        reply = si.getObjectProperties(s, d);
        has(reply, pr("DESC", "e-mail"));
        assertOK(si.deleteDeviceTypeDefinitions(s, new String[] { d }));
        assertEquals("<mi><in></in></mi>", si.getDeviceTypeDefinitions(s, new String[] { d }));
        // the driver quotes the listed ids itself, so a request may also name them bare
        assertOK(si.createDeviceTypeDefinitions(s, new String[] { d }, new String[] { "<dt n='y'/>" }));
        // Calls the driver directly with the id as bare element text. The delete request names the
        // id as OBJECT_ID rather than DEVICE_TYPE_ID.
        has(CTransaction.initiateTransaction("<getDeviceTypeDefinitions><SITE_ID>" + s + "</SITE_ID><DEVICE_TYPE_ID>" + d
            + "</DEVICE_TYPE_ID></getDeviceTypeDefinitions>", "CSiteInfoDriver"), "<dt n='y'/>");
        assertOK(CTransaction.initiateTransaction("<deleteDeviceTypeDefinitions><SITE_ID>" + s + "</SITE_ID><OBJECT_ID>" + d
            + "</OBJECT_ID></deleteDeviceTypeDefinitions>", "CSiteInfoDriver"));
        assertEquals("<mi><in></in></mi>", si.getDeviceTypeDefinitions(s, new String[] { d }));
        assertOK(si.deleteDeviceType(s, d));
        assertEquals("<mi><in></in></mi>", si.getDeviceTypes(s));
    }

    @Test
    public void deviceTypesInProcess() throws Exception
    {
        deviceTypes(inProcess().createSiteInfo(), "I");
    }

    @Test
    public void deviceTypesThroughTheHost() throws Exception
    {
        deviceTypes(transactor().createSiteInfo(), "T");
    }

    private void mappings(ISiteInfo si, String m) throws Exception
    {
        String s = id("HSM" + m), map = id("HMA" + m), q = id("HQU" + m);
        String def = "<mapping><q id='" + q + "' col='REGION'/></mapping>";
        // No site is created first; the definition is stored and read back under the site id
        // alone.
        assertOK(si.createMappingDefinition(s, map, "Region's map", def));
        assertEquals("<mi><in><oi tp='1012' id='" + map + "'><prs><pr n='definition'>" + def + "</pr></prs></oi></in></mi>",
            si.getMappingDefinition(s, map));
        // The mapping is found by the question id inside its definition, for 1011, and the
        // apostrophe in its name comes back as &#39;. An id that appears in no definition, asked
        // with 1013, gives the empty reply.
        assertEquals("<mi><in><oi tp='1012' id='" + map + "' n='Region&#39;s map'/></in></mi>", si.getMappingObjects(s, q, 1011));
        assertEquals("<mi><in></in></mi>", si.getMappingObjects(s, id("HXX" + m), 1013));
        assertOK(si.deleteMappingDefinition(s, map));
        assertEquals("<mi><in></in></mi>", si.getMappingDefinition(s, map));
        assertEquals("<mi><in></in></mi>", si.getMappingObjects(s, q, 1011));
    }

    @Test
    public void mappingsInProcess() throws Exception
    {
        mappings(inProcess().createSiteInfo(), "I");
    }

    @Test
    public void mappingsThroughTheHost() throws Exception
    {
        mappings(transactor().createSiteInfo(), "T");
    }

    @Test
    public void createMetadataTablesInBothModes() throws Exception
    {
        // Both modes call this on the admin site, and the second call must succeed even though the
        // first has already run.
        assertOK(inProcess().createSiteInfo().createMetadataTables("admin"));
        assertOK(transactor().createSiteInfo().createMetadataTables("admin"));
    }

    /** a site created with a GROUP_DSN property is one sessions can use (getGroups reads it) */
    @Test
    public void createdSitesServeSessions() throws Exception
    {
        ISubscriptionFactory[] factories = { inProcess(), transactor() };
        String[] sites = { id("HSSI"), id("HSST") };
        for (int i = 0; i < 2; i++)
            assertOK(factories[i].createSiteInfo().createSite(sites[i], object(sites[i], "1001", pr("NAME", "New") + pr("GROUP_DSN", "SUBS"), null)));
        for (int i = 0; i < 2; i++)
        {
            IUser user = factories[i].createUser();
            // The nanoTime suffix keeps user names unique across runs.
            String name = "hsite" + i + System.nanoTime();
            assertOK(user.createUser(sites[i], newUserProperties(name)));
            String session = sessionId(user.createSession(sites[i], name, PASSWORD, false));
            // indexOf > 0 means the name must appear somewhere after the reply's first character.
            assertTrue(user.getUserProperties(session).indexOf(name) > 0);
        }
    }

    private static String host(String request) throws Exception
    {
        return CTransaction.initiateTransaction(request, "CSiteInfoDriver");
    }

    /** no client calls these: they are reached through the host; the build's files are restored afterwards */
    @Test
    public void configurationFilesAndAliasesThroughTheHost() throws Exception
    {
        // The portal file is found through the resource lookup, and the engine file is taken from
        // target/classes. Both are read before the try, so finally can write them back even when
        // an assertion fails.
        Path portal = Paths.get(SubscriptionFactory.findResourceFile("subscriptionPortal.properties"));
        Path engine = Paths.get("target/classes/subscriptionEngine.properties");
        byte[] portalText = Files.readAllBytes(portal), engineText = Files.readAllBytes(engine);
        String s = id("HCFG");
        try
        {
            // writeSafeValue escapes the site XML so it can sit as text inside SITE_XML.
            String xml = XMLWriter.writeSafeValue(object(s, "SITE", pr("siteID", s) + pr("SubscriptionEngine", "localhost"), null));
            String ok = "<mi><er id='' des=''/></mi>";
            assertEquals(ok, host("<saveSiteConfigurationByName><SITE_NAME>hsite</SITE_NAME><SITE_XML>" + xml + "</SITE_XML></saveSiteConfigurationByName>"));
            // A second site saved under the name other must not leak into hsite's configuration
            // read below.
            xml = XMLWriter.writeSafeValue(object("X", "SITE", pr("siteID", "X"), null));
            assertEquals(ok, host("<saveSiteConfigurationByName><SITE_NAME>other</SITE_NAME><SITE_XML>" + xml + "</SITE_XML></saveSiteConfigurationByName>"));
            assertEquals("<mi><in><oi tp='SITE' n='hsite' id='" + s + "'><prs><pr n='site.hsite.SubscriptionEngine' v='localhost'/></prs></oi></in></mi>",
                host("<getSiteConfigurationByName><SITE_NAME>hsite</SITE_NAME></getSiteConfigurationByName>"));
            // hsite's aliases list only SUBS, and an unknown site name gives 0x556.
            assertEquals("<mi><in><oi tp='1003' n='SUBS'/></in></mi>", host("<getDBAliases><SITE_NAME>hsite</SITE_NAME></getDBAliases>"));
            assertError("0x556", host("<getDBAliases><SITE_NAME>nowhere</SITE_NAME></getDBAliases>"));

            // Engine configuration saved by site id comes back keyed site.<id>.SITEINFO.GROUP_DSN.
            xml = XMLWriter.writeSafeValue(object(s, "1001", pr("GROUP_DSN", "SUBS"), null));
            assertEquals(ok, host("<saveEngineConfiguration><SITE_ID>" + s + "</SITE_ID><ENGINE_PROPERTIES_XML>" + xml + "</ENGINE_PROPERTIES_XML></saveEngineConfiguration>"));
            assertEquals("<mi><in><oi><prs><pr id='site." + s + ".SITEINFO.GROUP_DSN' v='SUBS'/></prs></oi></in></mi>",
                host("<getEngineConfigurationByID><SITE_ID>" + s + "</SITE_ID></getEngineConfigurationByID>"));
        }
        finally
        {
            Files.write(portal, portalText);
            Files.write(engine, engineText);
        }
    }
}
