/*
 * Runs the administration interface against H2 through both the inProcess() and the transactor()
 * factories. Each shared helper (aliases, settings) runs once per factory with its own alias or
 * site name, so the two runs never share keys. Before any test, copyConfiguration builds a scratch
 * resource directory from target/classes, points InstallDir and SQLTemplates in the copies at it,
 * and makes it the resource directory. DBDriver.properties is snapshotted first and written back
 * after all tests. Further tests cover backup restore, metadata connection setup, SQL generation
 * for a subscription set, and the HTTP console started by Server.main.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.admin.Server;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Administration in both modes. The configuration files it writes are copies in target/admin-test (the resource
 * directory, also InstallDir and the SQL template directory); the DB aliases go to target/test-classes/DBDriver.properties,
 * restored afterwards.
 */
public class AdminTest
{
    /**
     * Both ids are 32 characters long. The generation test expects MSTROBJPROPS to hold SQL_COUNT
     * rows for SET and for QUESTION after the call, so both ids must already be known to the
     * repository.
     */
    static final String SET = "SETADMIN000000000000000000000001";
    static final String QUESTION = "QOADMIN0000000000000000000000001";
    /**
     * Absolute scratch directory, set once in copyConfiguration and shared by every test; settings
     * and the backup test read and write the files in it.
     */
    static File dir;
    static Path dbDriver;
    /**
     * Original bytes of DBDriver.properties, kept so restoreDBDriver can write the file back
     * exactly.
     */
    static byte[] dbDriverText;

    @BeforeClass
    public static void copyConfiguration() throws Exception
    {
        // The snapshot is taken before anything else runs, so it holds the build's version rather
        // than one changed by a test.
        dbDriver = new File("target/test-classes/DBDriver.properties").toPath();
        dbDriverText = Files.readAllBytes(dbDriver);
        // The path is absolute so that the InstallDir and SQLTemplates values spliced in below,
        // and the getInstallationPath check in settings, carry the full path.
        dir = new File("target/admin-test").getAbsoluteFile();
        Path classes = new File("target/classes").toPath();
        // A directory left by an earlier run is removed first. Reverse path order deletes children
        // before their parents, because File.delete cannot remove a directory that still has
        // entries.
        if(dir.exists())
            Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        dir.mkdirs();
        // Copies the sql tree and keeps its relative layout. The walk yields each directory before
        // its contents, so Files.copy creates each directory before the files inside it are
        // copied.
        Files.walk(classes.resolve("sql")).forEach(p -> copy(p, dir.toPath().resolve(classes.relativize(p))));
        Files.copy(classes.resolve("subscriptionPortal.properties"), dir.toPath().resolve("subscriptionPortal.properties"));
        // The replace only takes effect if the source contains exactly InstallDir=target/classes/.
        // The new value is dir without a trailing separator.
        Files.writeString(dir.toPath().resolve("subscriptionapi.properties"), Files.readString(classes.resolve("subscriptionapi.properties"))
            .replace("InstallDir=target/classes/", "InstallDir=" + dir));
        // Templates are read from and generated into dir/sql, which is why
        // generateSubscriptionSetSQL writes its file under target/admin-test.
        Files.writeString(dir.toPath().resolve("subscriptionEngine.properties"), Files.readString(classes.resolve("subscriptionEngine.properties"))
            .replace("SQLTemplates=sql", "SQLTemplates=" + dir + "/sql"));
        // This runs last, after every copied file is in place, so later lookups of subscriptionapi
        // and the other bundles find the rewritten copies.
        SubscriptionFactory.setResourceDirectory(dir.getPath());
    }

    /**
     * Wraps Files.copy for use in the walk lambda, which cannot throw checked exceptions. A target
     * that already exists is skipped instead of raising FileAlreadyExistsException.
     */
    private static void copy(Path from, Path to)
    {
        try
        {
            if(!to.toFile().exists())
                Files.copy(from, to);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @AfterClass
    public static void restoreDBDriver() throws Exception
    {
        Files.write(dbDriver, dbDriverText);
    }

    /**
     * Builds the XML for one H2 alias named name on the in-memory database db. DB_CLOSE_DELAY=-1
     * keeps that database alive after its last connection closes, and INIT runs schema.sql from
     * the classpath on connect. The &#39; entities become the quotes around the script path. For
     * example, alias("X", "X_A") points at jdbc:h2:mem:X_A.
     */
    private static String alias(String name, String db)
    {
        return "<mi><in><oi tp='1003' n='" + name + "'><prs><pr id='class' v='org.h2.Driver'/><pr id='user' v='sa'/>"
            + "<pr id='password' v='pw'/><pr id='url' v='jdbc:h2:mem:" + db
            + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM &#39;classpath:schema.sql&#39;'/></prs></oi></in></mi>";
    }

    /**
     * A substring check whose failure message is the whole reply, so a failing run shows what came
     * back.
     */
    private static void assertHas(String part, String reply)
    {
        assertTrue(reply, reply.indexOf(part) >= 0);
    }

    /**
     * Full alias lifecycle through one IAdmin, in this order: create, list, check, browse tables
     * and columns, repoint to a second database, delete. Each caller passes its own name so the
     * in-process and host runs do not meet.
     */
    private void aliases(IAdmin admin, String name) throws Exception
    {
        assertOK(admin.createDBAlias(alias(name, name + "_A")));
        String list = admin.getDBAliases();
        assertHas("<oi tp='1003' n='" + name + "'>", list);
        // The password given as pw is listed with an ENC: prefix instead of as written. SUBS, the
        // alias the rest of the suite uses, must still be listed beside the new one.
        assertHas("<pr id='password' v='ENC:", list);
        assertHas("<oi tp='1003' n='SUBS'>", list);
        // On a fresh alias with an empty prefix, checks of type 0, 1 and 2 must all pass.
        for(int type = 0; type < 3; type++)
            assertOK(admin.checkDBAlias(name, "", type));
        // Passing the prefix X_ makes the same check fail with 0x117.
        assertError("0x117", admin.checkDBAlias(name, "X_", 0));
        // MSTR% is a LIKE pattern. MSTROBJPROPS exists because INIT ran schema.sql on the new
        // database.
        assertHas("<oi id='1009' n='MSTROBJPROPS'>", admin.getTables(name, "", "", "MSTR%"));
        String columns = admin.getColumns(name, "", "", "MSTRSYSPROP", "");
        // TABLE_CAT carries the H2 catalog, which is the database name name_A. This shows the
        // alias really connected to the database given in alias().
        assertHas("<oi id='1010' n='MR_PROP_VALUE'><prs><pr id='TABLE_CAT' v='" + name + "_A'/>", columns);

        // After repointing, the listing contains name_B followed by the semicolon that starts
        // DB_CLOSE_DELAY, and the alias still checks OK.
        assertOK(admin.updateDBAlias(name, alias(name, name + "_B")));
        assertHas(name + "_B;", admin.getDBAliases());
        assertOK(admin.checkDBAlias(name, "", 0));
        assertOK(admin.deleteDBAlias(name));
        assertTrue(admin.getDBAliases().indexOf("n='" + name + "'") < 0);
        // Once the alias is deleted it is unknown, and the check fails with 0x006 instead of
        // 0x117.
        assertError("0x006", admin.checkDBAlias(name, "", 0));
    }

    @Test
    public void dbAliasesInProcess() throws Exception
    {
        aliases(inProcess().createAdmin(), "ADMIN_IN");
        // use: the alias is known to the connection manager only, not written
        IAdmin admin = inProcess().createAdmin();
        // Check type 1 reaches an alias registered with useDBAlias, yet getDBAliases does not list
        // it.
        assertOK(admin.useDBAlias(alias("ADMIN_USE", "ADMIN_USE")));
        assertOK(admin.checkDBAlias("ADMIN_USE", "", 1));
        assertTrue(admin.getDBAliases().indexOf("ADMIN_USE") < 0);
    }

    @Test
    public void dbAliasesThroughTheHost() throws Exception
    {
        aliases(transactor().createAdmin(), "ADMIN_TR");
    }

    /**
     * Settings lifecycle for one admin. The site argument names the site configuration, so the two
     * modes write different site.<site> keys. The asserts read subscriptionapi.properties in dir,
     * which holds only because copyConfiguration made dir the resource directory.
     */
    private void settings(IAdmin admin, String site) throws Exception
    {
        File api = new File(dir, "subscriptionapi.properties");
        // The logging level is persisted. HIGH reads back as 255 and writes Debug=true into the
        // scratch file; LOW reads back as 0 and writes Debug=false.
        assertOK(admin.setLoggingLevel(IAdmin.LOGGING_LEVEL_HIGH));
        assertHas("<oi tp='1007' n='255'/>", admin.getLoggingLevel());
        assertHas("Debug=true", Files.readString(api.toPath()));
        assertOK(admin.setLoggingLevel(IAdmin.LOGGING_LEVEL_LOW));
        assertHas("<oi tp='1007' n='0'/>", admin.getLoggingLevel());
        assertHas("Debug=false", Files.readString(api.toPath()));

        // Saves two properties for site under SITE_ID. The read-back prefixes each key with
        // site.<site>., so SubscriptionEngine for site_in becomes site.site_in.SubscriptionEngine.
        assertOK(admin.saveSiteConfigurationProperties("<mi><oi id='" + SITE_ID + "' n='" + site + "'><prs>"
            + "<pr id='SubscriptionEngine' v='engine1'/><pr id='SITE_NAME' v='My portal'/></prs></oi></mi>"));
        String reply = admin.getSiteConfigurationProperties(site);
        assertHas("<oi id='" + SITE_ID + "' n='" + site + "'>", reply);
        assertHas("<pr id='site." + site + ".SubscriptionEngine' v='engine1'/>", reply);
        // An entry without an id is rejected with 0x131.
        assertError("0x131", admin.saveSiteConfigurationProperties("<mi><oi n='" + site + "'/></mi>"));

        // Adding the same name twice fails with 0x124, and adding an empty name fails with 0x130.
        // The listing must show the site with the SITE_NAME saved above as sn, so this step must
        // come after that save.
        assertOK(admin.addVirtualDirectory(site + "_vd"));
        assertError("0x124", admin.addVirtualDirectory(site + "_vd"));
        assertError("0x130", admin.addVirtualDirectory(""));
        reply = admin.getVirtualDirectories();
        assertHas("<oi tp='1014' n='" + site + "_vd' id=''", reply);
        assertHas("<oi tp='1014' n='" + site + "' id='" + SITE_ID + "' sn='My portal'", reply);
        assertOK(admin.deleteVirtualDirectory(site + "_vd"));
        assertTrue(admin.getVirtualDirectories().indexOf(site + "_vd") < 0);

        assertOK(admin.saveMetadataConnectionProperties("<mi><oi><prs><pr id='GROUP_DSN' v='SUBS'/><pr id='GROUP_PREFIX' v=''/></prs></oi></mi>"));
        assertHas("<pr id='GROUP_DSN' v='SUBS'/><pr id='GROUP_PREFIX' v=''/>", admin.getMetadataConnectionProperties());
        // Expects dir plus a trailing separator, which matches because copyConfiguration wrote
        // InstallDir from the absolute dir.
        assertHas("<oi tp='1015' n='" + dir + File.separator + "'/>", admin.getInstallationPath());
        assertOK(admin.saveSubscriptionEngineLocation("localhost"));
        assertHas("<pr id='SUBSCRIPTION_ENGINE'", admin.getSubscriptionEngineLocation());
        // Engine reset and reconnect are checked only for an OK reply.
        assertOK(admin.resetSubscriptionEngines());
        assertOK(admin.connectToSubscriptionEngines());
    }

    @Test
    public void settingsInProcess() throws Exception
    {
        settings(inProcess().createAdmin(), "site_in");
    }

    @Test
    public void settingsThroughTheHost() throws Exception
    {
        settings(transactor().createAdmin(), "site_tr");
    }

    @Test
    public void backupFilesAndMetadataConnection() throws Exception
    {
        IAdmin[] admins = { inProcess().createAdmin(), transactor().createAdmin() };
        // Before any backup file is written, both admins report des='false'.
        for(int i = 0; i < admins.length; i++)
            assertHas("<er id='0' des='false'/>", admins[i].findBackupPropertyFiles());
        String[] names = { "subscriptionapi", "subscriptionEngine", "subscriptionPortal" };
        // Each backup is named <name>1.backup, for example subscriptionapi1.backup. It holds the
        // current properties plus a Restored=<name> marker line.
        for(int i = 0; i < names.length; i++)
            Files.writeString(dir.toPath().resolve(names[i] + "1.backup"),
                Files.readString(dir.toPath().resolve(names[i] + ".properties")) + "\nRestored=" + names[i] + "\n");
        // Each admin in turn finds the backups and restores them.
        for(int i = 0; i < admins.length; i++)
        {
            assertHas("<er id='0' des='true'/>", admins[i].findBackupPropertyFiles());
            assertOK(admins[i].restoreBackupPropertyFiles());
        }
        // After the restore, each properties file carries its marker, which shows the backup
        // content replaced it.
        for(int i = 0; i < names.length; i++)
            assertHas("Restored=" + names[i], Files.readString(dir.toPath().resolve(names[i] + ".properties")));

        // a portal repository becomes the meta site adminN, with the sites of its SITEGROUPS
        ActionInfo info = ActionInfo.instance();
        // No platform is known for getGroups on admin0 until initializeMetadataConnection runs.
        // The first admin then yields admin0 and the second admin1, which uses the table prefix
        // PUBLIC.; both resolve to H2.
        assertNull(info.getActionPlatform("admin0", "getGroups"));
        admins[0].initializeMetadataConnection("SUBS", "");
        assertEquals("H2", info.getActionPlatform("admin0", "getGroups"));
        admins[1].initializeMetadataConnection("SUBS", "PUBLIC.");
        assertEquals("H2", info.getActionPlatform("admin1", "getGroups"));
    }

    /**
     * Reads one metadata value straight from MSTROBJPROPS. It returns the first matching row's
     * value, or null when no row matches.
     */
    private static String property(Connection con, String object, String property) throws Exception
    {
        ResultSet rs = con.createStatement().executeQuery("SELECT MR_PROP_VALUE FROM MSTROBJPROPS WHERE MR_OBJECT_ID='"
            + object + "' AND MR_PROP_ID='" + property + "'");
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    public void generateSubscriptionSetSQL() throws Exception
    {
        // Generated file name, DynSQL<SITE_ID>_SVCADMIN_<SET>.xml under the scratch sql/portal
        // directory.
        File file = new File(dir, "sql/portal/DynSQL" + SITE_ID + "_SVCADMIN_" + SET + ".xml");
        Connection con = ConnectionManagerFactory.create().getConnection("SUBS");
        // Actions the file must define: insert and delete for the set mapping, and insert and
        // delete for the question mapping, the latter prefixed with SVCADMIN_ and SET.
        String[] ids = { "MAPADMINSET_0_insert", "MAPADMINSET_0_delete", "SVCADMIN_" + SET + "_MAPADMINQO_0_insert",
            "SVCADMIN_" + SET + "_MAPADMINQO_0_delete" };
        ISubscriptionFactory[] factories = { inProcess(), transactor() };
        for(int i = 0; i < factories.length; i++)
        {
            // The file is deleted before each mode, so a file found after the call is this mode's
            // output.
            file.delete();
            // The last argument is true only in the in-process pass, where i is 0.
            assertTrue(factories[i].createAdmin().generateSubscriptionSetSQL(SITE_ID, "SVCADMIN", SET, i == 0).indexOf("<er id='0'") >= 0);
            Map actions = new HashMap();
            ActionInfo.readTemplates(file, actions);
            for(int j = 0; j < ids.length; j++)
                assertTrue(ids[j], actions.containsKey(ids[j]));
            // Generation records SQL_COUNT 1 for both the set and the question, and DISPLAY_PROPS
            // 0 for the question.
            assertEquals("1", property(con, SET, "SQL_COUNT"));
            assertEquals("1", property(con, QUESTION, "SQL_COUNT"));
            assertEquals("0", property(con, QUESTION, "DISPLAY_PROPS"));
            // An unknown set id yields an error id starting with C0045.
            String bad = factories[i].createAdmin().generateSubscriptionSetSQL(SITE_ID, "SVCADMIN", "NOSUCHSET", false);
            assertTrue(bad, bad.indexOf("<er id='C0045") >= 0);
        }

        // the actions a subscription of the set runs, once an engine reset has read the templates again
        assertOK(transactor().createAdmin().resetSubscriptionEngines());
        // Parameters the actions bind: the subscription id, and the answer keyed as
        // qo.<QUESTION>.PROMPT_ANSWER.1.
        Map row = new HashMap();
        row.put("subscription.SUBSCRIPTION_ID", "7");
        row.put("qo." + QUESTION + ".PROMPT_ANSWER.1", "yes");
        // Each insert must affect exactly one row. The join below then finds subscription 7 with
        // KIND 1 and the answer yes.
        assertEquals(1, RetrieveFactory.instance(0).executeUpdate(ids[0], row, SITE_ID));
        assertEquals(1, RetrieveFactory.instance(0).executeUpdate(ids[2], row, SITE_ID));
        ResultSet rs = con.createStatement().executeQuery("SELECT b.KIND, a.ANSWER FROM ADMIN_BOOK b JOIN ADMIN_BOOK_ANSWER a ON a.SUBSCRIPTION_ID = b.SUBSCRIPTION_ID");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("yes", rs.getString(2));
        // Each delete action must then remove exactly one row.
        assertEquals(1, RetrieveFactory.instance(0).executeUpdate(ids[1], row, SITE_ID));
        assertEquals(1, RetrieveFactory.instance(0).executeUpdate(ids[3], row, SITE_ID));
        con.close();
    }

    @Test
    public void consoleListsTheMBeansAndTheDSNAttributes() throws Exception
    {
        Server.main(new String[0]);
        // without the console's login every page is refused
        HttpURLConnection plain = (HttpURLConnection) new URL(Server.getURL() + "/").openConnection();
        assertEquals(401, plain.getResponseCode());
        // read sends basic credentials, so the same page now loads and lists the MBeans by object
        // name.
        String page = read(Server.getURL() + "/");
        assertHas("name=administration", page);
        assertHas("type=DSN,name=SUBS", page);
        assertHas("type=manager", page);
        // Object names are URL-encoded in the path: %3A is a colon, %3D an equals sign and %2C a
        // comma. The SUBS DSN page shows its driver class.
        page = read(Server.getURL() + "/ViewObjectRes//DSN%3Atype%3DDSN%2Cname%3DSUBS");
        assertHas("VALUE=\"org.h2.Driver\"", page);
        // Invoking queryDBAliases returns the alias XML HTML-escaped, with each quote as &#39;.
        page = read(Server.getURL() + "/InvokeAction//SubscriptionPortal%3Aname%3Dadministration/action=queryDBAliases?action=queryDBAliases");
        assertHas("n=&#39;SUBS&#39;", page);
        // the environment page names the configuration files
        page = read(Server.getURL() + "/ViewObjectRes//SubscriptionPortal%3Aname%3Denvironment");
        assertHas("/DBDriver.properties", page);

        // an alias edited in the console keeps its password
        IAdmin admin = inProcess().createAdmin();
        // The new alias is created and checked first, so it appears in the manager's list beside
        // SUBS.
        assertOK(admin.createDBAlias(alias("ADMIN_PW", "ADMIN_PW")));
        assertOK(admin.checkDBAlias("ADMIN_PW", "", 1));
        assertHas("[ADMIN_PW, SUBS]", read(Server.getURL() + "/ViewObjectRes//DSN%3Atype%3Dmanager"));
        // SetForm submits the attributes with an empty password; %2B is a plus sign joining each
        // attribute name to its type. The check passing afterwards shows the empty field did not
        // overwrite the stored password.
        read(Server.getURL() + "/SetForm//DSN%3Atype%3DDSN%2Cname%3DADMIN_PW?class%2Bjava.lang.String=org.h2.Driver"
            + "&password%2Bjava.lang.String=&user%2Bjava.lang.String=sa");
        assertOK(admin.checkDBAlias("ADMIN_PW", "", 1));
    }

    /**
     * GETs url with basic authentication built from AdminLogin and AdminPassword in
     * subscriptionapi. getInputStream throws on an error status, so a refused page fails the
     * calling test.
     */
    private static String read(String url) throws Exception
    {
        URLConnection connection = new URL(url).openConnection();
        ResourceBundle settings = SubscriptionFactory.getResourceBundle("subscriptionapi");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (settings.getString("AdminLogin") + ":" + settings.getString("AdminPassword")).getBytes("UTF-8")));
        InputStream in = connection.getInputStream();
        String text = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return text;
    }
}
