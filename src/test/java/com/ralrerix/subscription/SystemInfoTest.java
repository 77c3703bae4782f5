/*
 * Checks ISystemInfo in both modes against the test repository. It covers version reporting,
 * object and folder lookups, locales and localized names, devices by folder and by service, named
 * schedules, source and module definitions, and the replies for unknown ids and sessions. Tests
 * that need localized text also log in a user whose locale is GERMAN, so the same call can be
 * compared across the two locales. Most checks use substrings or regular expressions so that
 * attribute order and untested attributes do not matter; exact comparisons are kept for replies
 * whose order is fixed.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.session.SessionInfo;

import java.sql.Connection;

import org.junit.Test;

/**
 * System information on the test repository (testdata/repository.sql), in both modes.
 */
public class SystemInfoTest
{
    /**
     * SYSTEM is the id carried by the English locale. GERMAN is the locale that germanSession
     * assigns.
     */
    static final String SYSTEM = "FBBF7C1E37EC11D4887C00C04F48F8FD", GERMAN = "GL000000000000000000000000000001";
    static final String ROOT = "GF000000000000000000000000000001", SERVICES = "GF000000000000000000000000000002",
        DEVICES = "GF000000000000000000000000000004";
    static final String DAILY = "GS000000000000000000000000000001", WEEKLY = "GS000000000000000000000000000002";
    static final String MAIL = "GD000000000000000000000000000001", FILE = "GD000000000000000000000000000002";
    static final String UNKNOWN = "GX000000000000000000000000000001";

    private static final ISubscriptionFactory[] MODES = { inProcess(), transactor() };

    /** a session of a new user whose locale is German */
    private static String germanSession(ISubscriptionFactory factory) throws Exception
    {
        // Takes the same steps as newSession, except that the locale slot of the properties is
        // overwritten before the user is created. Replies for this session are then expected in
        // German.
        IUser user = factory.createUser();
        // nanoTime keeps each name unique, so every call creates a separate user.
        String name = "de" + System.nanoTime();
        String[] props = newUserProperties(name);
        props[IUser.POS_LOCALE_ID] = GERMAN;
        assertOK(user.createUser(SITE_ID, props));
        return sessionId(user.createSession(SITE_ID, name, PASSWORD, false));
    }

    private static void assertHas(String reply, String part)
    {
        assertTrue(reply, reply.indexOf(part) >= 0);
    }

    @Test
    public void versionAndCompatibility() throws Exception
    {
        // a version set in the repository stays, though every new connection runs the schema again
        Connection con = ConnectionManagerFactory.create().getConnection("SUBS");
        // Writes directly to the repository over the SUBS connection to set a known version. It
        // commits so that both modes can see the value.
        con.createStatement().executeUpdate("UPDATE MSTRSYSPROP SET MR_PROP_VALUE='11.2.0501' WHERE MR_PROP_ID='VERSION'");
        con.commit();
        for (ISubscriptionFactory f : MODES) {
            ISystemInfo si = f.createSystemInfo();
            // The expected value is the project.version system property, not the version held in
            // the repository.
            assertEquals(System.getProperty("project.version"), si.getVersion());
            assertEquals("<mi><or ver=\"11.2.0501\"/></mi>", si.getORVersion(newSession(f)));
            // checkCompatibility returns nothing; this step passes as long as it does not throw.
            si.checkCompatibility(SITE_ID);
        }
        // Puts the version back to 1.0 once both modes have been checked.
        con.createStatement().executeUpdate("UPDATE MSTRSYSPROP SET MR_PROP_VALUE='1.0' WHERE MR_PROP_ID='VERSION'");
        con.commit();
        con.close();
    }

    @Test
    public void objectInfoFolderContentsLocalesAndNames() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISystemInfo si = f.createSystemInfo();
            String session = newSession(f);
            // The same object's description follows the session's locale: English for the default
            // user, German for germanSession.
            assertHas(si.getObjectInfo(session, MAIL), "<oi tp='15' id='" + MAIL + "' n='Email'  des='Mail to your inbox'");
            assertHas(si.getObjectInfo(germanSession(f), MAIL), "des='Post in Ihr Postfach'");

            // the path from the root, then the child folder and the services
            String reply = si.getFolderContents(session, SERVICES);
            // Unlike the site-side reply, each fd here ends with a single space before />, and the
            // sub folder entry is written tp ='2' with a space. Both details are literal in the
            // pattern.
            assertTrue(reply, reply.matches("<mi><as><a><fd id='" + ROOT + "' n='Root' [^>]*des='Top folder' /><a><fd id='"
                + SERVICES + "' [^>]*des='Services of the site' /></a></a></as><fct fcn='3'><oi tp ='2' id='"
                + "GF000000000000000000000000000003' n='Old services' .*</fct></mi>"));
            assertHas(reply, "<oi id='" + DAILY + "' n='Daily news' ");
            // Some service entry in the folder must show act='0' with an empty description.
            assertHas(reply, "act='0' tp='19'  des=''");

            assertEquals("<mi><in><oi tp='1' id='" + SYSTEM + "' n='English' des='English (United States)'/><oi tp='1' id='"
                + GERMAN + "' n='German' des='German (Germany)'/></in></mi>", si.getAllLocales(session));
            // Each object lists one name per locale it has. FILE has only the English name, so a
            // missing translation is left out rather than filled in.
            reply = si.getLocalizedNamesForObjects(session, new String[] { MAIL, FILE });
            assertHas(reply, "<oi id='" + MAIL + "'><mi><oi lid='" + SYSTEM + "' n='Email'/><oi lid='" + GERMAN + "' n='E-Mail'/></mi></oi>");
            assertHas(reply, "<oi id='" + FILE + "'><mi><oi lid='" + SYSTEM + "' n='File'/></mi></oi>");
        }
    }

    @Test
    public void devicesInFoldersAndOfServices() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISystemInfo si = f.createSystemInfo();
            String session = newSession(f);
            // with sub folders, descriptions and headers; the user locale's text is preferred
            assertEquals("<mi><in><oi tp='2' id='" + DEVICES + "'><in><oi tp='15' id='" + MAIL
                + "' n='Email' des='Mail to your inbox' hdes='Mail header' /><oi tp='15' id='" + FILE
                + "' n='File' des='Files on the share' hdes='' /></in></oi></in></mi>",
                si.getDevicesInFolders(session, new String[] { DEVICES }, 3, true));
            // Passing 1 and false instead of 3 and true returns only MAIL and drops hdes. The
            // German session gets E-Mail and the German description.
            assertEquals("<mi><in><oi tp='2' id='" + DEVICES + "'><in><oi tp='15' id='" + MAIL
                + "' n='E-Mail' des='Post in Ihr Postfach' /></in></oi></in></mi>",
                si.getDevicesInFolders(germanSession(f), new String[] { DEVICES }, 1, false));

            // the devices the service's publications name
            String reply = si.getDevicesForService(session, DAILY);
            // Each publication of the service lists the devices it names: GP..1 names both
            // devices, GP..2 names only FILE.
            assertHas(reply, "<oi tp='16' id='GP000000000000000000000000000001'><mi><oi tp='15' id='" + MAIL
                + "' /><oi tp='15' id='" + FILE + "' /></mi></oi>");
            assertHas(reply, "<oi tp='16' id='GP000000000000000000000000000002'><mi><oi tp='15' id='" + FILE + "' /></mi></oi>");

            // The plural call nests the results per service, adds the publication's locale as lid,
            // and gives device details such as subtype. For FILE it also gives path attributes, in
            // which %%PhysicalAddress%% stays a literal placeholder because no formatting is
            // applied.
            reply = si.getDevicesForServices(session, new String[] { DAILY, WEEKLY });
            assertHas(reply, "<oi tp='19' id='" + WEEKLY + "'><mi><oi tp='16' id='GP000000000000000000000000000003' lid='"
                + GERMAN + "'><mi><oi tp='15' id='" + MAIL + "' n='Email' subtype='0'  htmlSwf=\"1\"></oi></mi></oi></mi></oi>");
            assertHas(reply, "id='GP000000000000000000000000000002' lid='" + SYSTEM + "'><mi><oi tp='15' id='" + FILE
                + "' n='File' subtype='2' base='/out/' end='' Location='/out/%%PhysicalAddress%%' ></oi></mi>");
            // WEEKLY's publication has lid GERMAN, yet the default session saw Email; only the
            // German session gets E-Mail. So the name follows the session's locale, not the
            // publication's.
            assertHas(si.getDevicesForServices(germanSession(f), new String[] { WEEKLY }), "n='E-Mail'");
        }
    }

    @Test
    public void namedSchedulesOfAService() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISystemInfo si = f.createSystemInfo();
            String session = newSession(f);
            // Here each schedule puts n before id, and Daily 6pm comes before Daily 8am, which is
            // the reverse of the site-side order.
            String set1 = "<mi><oi tp='17' id='GT000000000000000000000000000001'><mi><oi tp='18' n='Daily 6pm' id='"
                + "GH000000000000000000000000000002'/><oi tp='18' n='Daily 8am' id='GH000000000000000000000000000001'/></mi></oi></mi>";
            // valid sets only; the dynamic set without storage mapping gets no schedule names of its own
            String reply = si.getNamedSchedulesForService(session, DAILY, true);
            assertHas(reply, set1);
            assertHas(reply, "<oi tp='17' id='GT000000000000000000000000000002'><mi><oi tp='18' n='' id='GH000000000000000000000000000003'/>");
            assertTrue(reply, reply.indexOf("GT000000000000000000000000000003") < 0);
            // all sets: the invalid set's schedule is named too
            reply = si.getNamedSchedulesForService(session, DAILY, false);
            assertHas(reply, set1);
            assertHas(reply, "<oi tp='17' id='GT000000000000000000000000000003'><mi><oi tp='18' n='Monday' id='GH000000000000000000000000000003'/></mi></oi>");
            // In the German session the schedule names come back translated.
            assertHas(si.getNamedSchedulesForService(germanSession(f), DAILY, true), "n='Taeglich 8 Uhr'");
        }
    }

    @Test
    public void informationSourceAndModuleDefinitions() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISystemInfo si = f.createSystemInfo();
            String session = newSession(f);
            // The definition is returned as stored inside is_definition. It equals the
            // ISM_connInfo value that the site side reports for the same source.
            assertEquals("<mi><in><oi tp='6' id='GI000000000000000000000000000001'><information_source><is_definition>"
                + "PABwAHIAaQBtAGEAcgB5ACAAbgBhAG0AZQA9ACIARABCAFMARQBSAFYARQBSADEAIgAvAD4A</is_definition></information_source></oi></in></mi>",
                si.getInformationSourceDefinition(session, "GI000000000000000000000000000001"));
            // Only the start of the module definition is pinned. Its admin_progid matches
            // ISM_admin_progid in the source properties.
            assertHas(si.getInformationSourceModuleDefinition(session, "GM000000000000000000000000000001"),
                "<oi tp='7' id='GM000000000000000000000000000001'><information_source_module><ism_definition admin_progid=\"GAdmin.Progid\"");
        }
    }

    @Test
    public void unknownObjectsAndSessions() throws Exception
    {
        for (ISubscriptionFactory f : MODES) {
            ISystemInfo si = f.createSystemInfo();
            String session = newSession(f);
            assertEquals("<mi><in></in></mi>", si.getObjectInfo(session, UNKNOWN));
            assertEquals("<mi><as/><fct/></mi>", si.getFolderContents(session, UNKNOWN));
            assertEquals("<mi><in></in></mi>", si.getInformationSourceDefinition(session, UNKNOWN));
            // Localized names for an unknown id return an empty mi with no in block.
            assertEquals("<mi></mi>", si.getLocalizedNamesForObjects(session, new String[] { UNKNOWN }));
            // Unlike the other lookups, asking for the devices of an unknown service is an error,
            // 0x193.
            assertError("0x193", si.getDevicesForServices(session, new String[] { UNKNOWN }));
            // A session string built for a user id that never logged in is rejected with 0x451,
            // the same code UserTest gets after closeSession.
            assertError("0x451", si.getAllLocales(new SessionInfo("U0000000000000000000000000000099", SITE_ID).toString()));
        }
    }

}
