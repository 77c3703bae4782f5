/*
 * Checks the site-side ISiteInfo queries against fixed rows of the test data. Every test loops
 * over MODES, so the in-process and host paths must return the same XML. Replies are compared
 * exactly, by substring, or by a regular expression that uses [^>]* to skip attributes not pinned
 * down. UNKNOWN is an id expected to match nothing. Only transmissionProperties writes data; it
 * uses nanoTime-based ids and deletes them again.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.utils.ISParser;

import org.junit.Test;

/**
 * Site information, the site side, on the test repository (testdata/repository.sql, testdata/siteinfo-site.sql),
 * in both modes.
 */
public class SiteInfoSiteTest
{
    /**
     * Fixed ids of rows in the test data; the folder, service and question assertions below depend
     * on them.
     */
    static final String ROOT = "GF000000000000000000000000000001", SERVICES = "GF000000000000000000000000000002";
    static final String DAILY = "GS000000000000000000000000000001", QUESTION = "GQ000000000000000000000000000001";
    static final String IS = "GI000000000000000000000000000001", UNKNOWN = "GX000000000000000000000000000001";
    /**
     * Properties of IS as each reply that includes them lists them. The connection info comes back
     * exactly as stored, in the element text rather than a v attribute.
     */
    static final String IS_PROPS = "<pr id='ISM_admin_progid' v='GAdmin.Progid'/><pr id='ISM_execution_progid' v='GExec.Progid'/>"
        + "<pr id='IS_ServerName' v='DBSERVER1'></pr><pr id='ISM_connInfo'>"
        + "PABwAHIAaQBtAGEAcgB5ACAAbgBhAG0AZQA9ACIARABCAFMARQBSAFYARQBSADEAIgAvAD4A</pr>";

    /**
     * Built once for the class; each test creates its own ISiteInfo from each factory.
     */
    private static final ISubscriptionFactory[] MODES = { inProcess(), transactor() };

    private static void assertHas(String reply, String part)
    {
        assertTrue(reply, reply.indexOf(part) >= 0);
    }

    @Test
    public void folderContentsByType() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISiteInfo si = f.createSiteInfo();
            String reply = si.getFolderContents(SITE_ID, SERVICES, 19);
            // The ancestry of SERVICES appears under <as> with Root first and SERVICES nested
            // inside it, and the folder's contents under <fct> with fcn='3'. Entries are matched
            // in this order.
            assertTrue(reply, reply.matches("<mi><as><a><fd id='" + ROOT + "' n='Root' [^>]*des='Top folder'  /><a><fd id='"
                + SERVICES + "' [^>]*/></a></a></as><fct fcn='3'><oi id='GF000000000000000000000000000003' n='Old services' "
                + "[^>]* tp='2'  des=''  /><oi id='" + DAILY + "' n='Daily news' [^>]* tp='19' act='1'  des='News every day'  />"
                + "<oi id='GS000000000000000000000000000002' [^>]*/></fct></mi>"));
            // no folder: the default (root) folder
            assertTrue(si.getFolderContents(SITE_ID, "", 19).startsWith("<mi><as><a><fd id='" + ROOT + "' "));
            // An unknown folder gives empty <as/> and <fct/> rather than an error.
            assertEquals("<mi><as/><fct/></mi>", si.getFolderContents(SITE_ID, UNKNOWN, 19));
        }
    }

    @Test
    public void informationSourcesAllAndOfTheSite() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISiteInfo si = f.createSiteInfo();
            String all = si.getAllInformationSources(SITE_ID);
            // The site view lists a separate entry, GW..1, carrying ISM_displayed, ISM_required
            // and ISM_physical pointing at IS, followed by IS's own properties.
            assertTrue(all, all.startsWith("<mi><in>") && all.indexOf("<oi tp='6' id='" + IS + "' n='Sales database' des='Sales data'><prs>"
                + IS_PROPS + "</prs></oi>") > 0);
            assertEquals("<mi><in><oi tp='6' id='GW000000000000000000000000000001' n='Sales database' des='Sales data'><prs>"
                + "<pr id='ISM_displayed' v='1'/><pr id='ISM_required' v='0'/><pr id='ISM_physical' v='" + IS + "'/>" + IS_PROPS
                + "</prs></oi></in></mi>", si.getInformationSourcesForSite(SITE_ID));
        }
        // a cut-off connection definition is an error, not the server name read before the cut
        try
        {
            // Only an opening tag with its name attribute and no close; parse must throw C0045411.
            new ISParser().parse("<primary name=\"DBSERVER1\">");
            fail("a cut-off definition was read");
        }
        catch (SubscriptionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("C0045411") >= 0);
        }
    }

    @Test
    public void localesAllAndByLocale() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISiteInfo si = f.createSiteInfo();
            // Both calls return the same two locales in the same order. By the German id, the
            // names come back in that locale, and the ampersand is escaped as &amp;.
            String english = "<oi tp='1' id='FBBF7C1E37EC11D4887C00C04F48F8FD' n='%s' des='English (United States)' plid='1033'/>";
            String german = "<oi tp='1' id='GL000000000000000000000000000001' n='%s' des='German (Germany)' plid='1031'/>";
            assertEquals("<mi><in>" + String.format(english, "English") + String.format(german, "German") + "</in></mi>",
                si.getAllLocales(SITE_ID));
            assertEquals("<mi><in>" + String.format(english, "Englisch (USA &amp; Kanada)") + String.format(german, "Deutsch") + "</in></mi>",
                si.getAllLocalesByLocaleID(SITE_ID, "GL000000000000000000000000000001"));
        }
    }

    @Test
    public void questionsSetsAndNamedSchedulesOfAService() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISiteInfo si = f.createSiteInfo();
            // the questions of the service's publications
            assertEquals("<mi><in><oi tp='5' id='" + QUESTION + "' n='Region' slicing='yes' ><mi><in>"
                + "<oi  n='News by mail' des='The news as an e-mail' tp='16' id='GP000000000000000000000000000001'/>"
                + "<oi  n='News as file' des='' tp='16' id='GP000000000000000000000000000002'/></in></mi></oi></in></mi>",
                si.getQuestionsForService(SITE_ID, DAILY));
            // Sets are matched one by one, so their order is not fixed. Each set carries static
            // yes or no.
            String reply = si.getSubscriptionSetsForService(SITE_ID, DAILY);
            assertHas(reply, "<oi n='All subscribers' tp='17' id='GT000000000000000000000000000001' static='yes'/>");
            assertHas(reply, "<oi n='Dynamic list' tp='17' id='GT000000000000000000000000000002' static='no'/>");
            assertHas(reply, "<oi n='Retired set' tp='17' id='GT000000000000000000000000000003' static='yes'/>");

            String set1 = "<oi tp='17' id='GT000000000000000000000000000001'><mi><oi tp='18' id='GH000000000000000000000000000001'"
                + " n='Daily 8am'/><oi tp='18' id='GH000000000000000000000000000002' n='Daily 6pm'/></mi></oi>";
            // With true, the retired set GT..3 is left out but its schedule Monday is still
            // listed. With false, GT..3 appears with Monday under it.
            reply = si.getNamedSchedulesForService(SITE_ID, DAILY, true);
            assertHas(reply, set1);
            assertHas(reply, "<oi tp='18' id='GH000000000000000000000000000003' n='Monday'/>");
            assertTrue(reply, reply.indexOf("GT000000000000000000000000000003") < 0);
            reply = si.getNamedSchedulesForService(SITE_ID, DAILY, false);
            assertHas(reply, set1);
            assertHas(reply, "<oi tp='17' id='GT000000000000000000000000000003'><mi><oi tp='18' id='GH000000000000000000000000000003' n='Monday'/>");
        }
    }

    @Test
    public void detailsForQuestions() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            // For one question id, the reply carries IS with its properties under <in>, and the
            // question under <qos> with isid pointing at IS. The definition comes back as stored.
            assertEquals("<mi><in><oi tp='6' id='" + IS + "'><prs>" + IS_PROPS + "</prs></oi></in><qos><oi tp='5' qoin='1' id='"
                + QUESTION + "' isid='" + IS + "'><prs><pr n='definition'>PABRAHUAZQBzAHQAaQBvAG4AXwBPAGIAagBlAGMAdABfAEQAZQBmAGkA"
                + "bgBpAHQAaQBvAG4AIABpAHMAcwBsAGkAYwBpAG4AZwA9ACIAdAByAHUAZQAiAC8APgA=</pr></prs></oi></qos></mi>",
                f.createSiteInfo().getDetailsForQuestions(SITE_ID, new String[] { QUESTION }));
        }
    }

    @Test
    public void parentChainOfADevice() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            String reply = f.createSiteInfo().getObjectParentInfo(SITE_ID, new String[] { "GD000000000000000000000000000002" });
            // File (GD..2) in File devices (GF..5) in Devices (GF..4) in Root (GF..1)
            assertTrue(reply, reply.matches("<mi><as>(<a tp='2' id='GF00000000000000000000000000000[145]' n='[A-Za-z ]+' ct='[^']+' mdt='[^']+'/>){3}</as>"
                + "<in><oi tp='15' id='GD000000000000000000000000000002' n='File' pid='GF000000000000000000000000000005' [^>]*/>"
                + "<oi tp='2' id='GF000000000000000000000000000005' n='File devices' pid='GF000000000000000000000000000004' [^>]*/>"
                + "<oi tp='2' id='GF000000000000000000000000000004' n='Devices' pid='" + ROOT + "' [^>]*/></in></mi>"));
            assertHas(reply, "<a tp='2' id='" + ROOT + "' n='Root' ");
            // An unknown id gives both sections empty.
            assertEquals("<mi><as></as><in></in></mi>", f.createSiteInfo().getObjectParentInfo(SITE_ID, new String[] { UNKNOWN }));
        }
    }

    @Test
    public void transmissionProperties() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISiteInfo si = f.createSiteInfo();
            // nanoTime makes the ids new on every run, and b is a plus a suffix.
            String a = "TP" + System.nanoTime(), b = a + "b";
            assertOK(si.createTransmissionProperties(SITE_ID, new String[] { a, b }, new String[] { "<tp a='1'/>", "<tp b=\"2\"/>" }));
            // Values are stored as text: in the reply, < becomes &lt;, single quotes &#39; and
            // double quotes &quot;, while > is left as it is.
            assertEquals("<mi><in><oi id='" + a + "' v='&lt;tp a=&#39;1&#39;/>'/></in></mi>", si.getTransmissionProperty(SITE_ID, a));
            String reply = si.getTransmissionProperties(SITE_ID);
            assertHas(reply, "<oi id='" + a + "' v='&lt;tp a=&#39;1&#39;/>'/><oi id='" + b + "' v='&lt;tp b=&quot;2&quot;/>'/>");
            // Creating an id that already exists fails with 0x006.
            assertError("0x006", si.createTransmissionProperties(SITE_ID, new String[] { a }, new String[] { "<tp/>" }));

            // Update and delete return a bare <er id='0' des=''/>, not wrapped in mi.
            assertEquals("<er id='0' des=''/>", si.updateTransmissionProperties(SITE_ID, new String[] { a }, new String[] { "<tp a='3'/>" }));
            assertHas(si.getTransmissionProperty(SITE_ID, a), "v='&lt;tp a=&#39;3&#39;/>'");
            assertEquals("<er id='0' des=''/>", si.deleteTransmissionProperties(SITE_ID, new String[] { a, b }));
            assertEquals("<mi><in></in></mi>", si.getTransmissionProperty(SITE_ID, a));
            assertTrue(si.getTransmissionProperties(SITE_ID).indexOf(a) < 0);
        }
    }
}
