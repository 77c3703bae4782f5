package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import org.junit.Test;

/** The portal side of ISiteInfo: sites, channels, objects, device types, mappings, configuration files. */
public class SiteInfoPortalTest
{
    /** a 32-character id starting with H */
    private static String id(String tag)
    {
        return (tag + "HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH").substring(0, 32);
    }

    private static String object(String id, String tp, String props, String children)
    {
        return "<mi><oi id='" + id + "' tp='" + tp + "'><prs>" + props + "</prs>"
            + (children == null ? "" : "<mi>" + children + "</mi>") + "</oi></mi>";
    }

    private static String pr(String id, String v)
    {
        return "<pr id='" + id + "' v='" + v + "'/>";
    }

    private static void has(String reply, String part)
    {
        assertTrue(reply, reply.indexOf(part) >= 0);
    }

    private void sites(ISiteInfo si, String m) throws Exception
    {
        String a = id("HSA" + m), b = id("HSB" + m);
        assertOK(si.createSite(a, object(a, "1001", pr("NAME", "Site A") + pr("DESC", "first site") + pr("SITE_IS_DEFAULT", "1"), null)));
        assertOK(si.createSite(b, object(b, "1001", pr("NAME", "Site B"), null)));
        String reply = si.getAllSites();
        has(reply, "<oi tp='1001' id='" + a + "' n='Site A' des='first site' default = '1'/>");
        has(reply, "<oi tp='1001' id='" + b + "' n='Site B' des='' default = '0'/>");
        assertOK(si.insertSiteProperties(b, object(b, "1001", pr("COLOR", "red") + pr("DESC", "second"), null)));
        assertOK(si.updateSiteProperties(b, object(b, "1001", pr("NAME", "Site B&apos;") + pr("DESC", "second site"), null)));
        reply = si.getSiteProperties(b);
        has(reply, "<oi tp='1001' id='" + b + "'><prs>");
        has(reply, pr("NAME", "Site B&#39;"));
        has(reply, pr("COLOR", "red"));
        has(reply, pr("DESC", "second site") + "</prs>");
        assertOK(si.deleteSiteProperties(b, object(b, "1001", pr("COLOR", "") + pr("DESC", ""), null)));
        reply = si.getSiteProperties(b);
        assertTrue(reply, reply.indexOf("COLOR") < 0 && reply.indexOf("DESC") < 0);
        assertOK(si.deleteSite(b));
        assertEquals("<mi><in></in></mi>", si.getSiteProperties(b));
        assertError("0x55A", si.deleteSite(b));
        System.out.println(si.getAllSites());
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
        assertOK(si.createChannel(s, c, object(c, "1002", pr("NAME", "Mail") + pr("CHANNEL_PUBLISHED", "1") + pr("SERVICE_FOLDER_ID", "F1") + pr("DESC", "by mail"),
            "<oi id='" + k + "' tp='1004'><prs>" + pr("NAME", "Login") + "</prs></oi>")));
        String reply = si.getChannelsForSite(s);
        System.out.println(reply);
        has(reply, "<oi id='" + c + "' n='Mail' des='by mail'><prs><pr id='active' v='1'/><pr id='serviceFolderID' v='F1'/></prs></oi>");
        assertOK(si.insertChannelProperties(s, c, object(c, "1002", pr("SIZE", "10"), null)));
        assertOK(si.updateChannelProperties(s, c, object(c, "1002", pr("SIZE", "20") + pr("DESC", "by post"), null)));
        reply = si.getChannelProperties(s, c);
        System.out.println(reply);
        has(reply, "<oi tp='1002' id='" + c + "'>");
        has(reply, pr("SIZE", "20"));
        has(reply, pr("DESC", "by post"));
        assertOK(si.deleteChannelProperties(s, c, object(c, "1002", pr("SIZE", ""), null)));
        assertTrue(si.getChannelProperties(s, c).indexOf("SIZE") < 0);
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
}
