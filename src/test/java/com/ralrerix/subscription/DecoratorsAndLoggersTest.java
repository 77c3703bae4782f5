/*
 * Checks that subscriptionapi.properties settings choose the decorators around the factory and the
 * logger that records driver calls. configure writes the settings, points the resource directory
 * at them, then reinitializes Logger and rebuilds CSubscriptionFactory, so each new setting takes
 * effect in this JVM. The logger test instead starts one Transactor JVM per setting, with a
 * temporary directory first on its class path. It feeds each JVM driver requests on standard input
 * and compares what each logger wrote to the console or to log files.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.admin.PortalStats;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.log.ScreenLogger;
import com.ralrerix.subscription.utils.Exception2XML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Settings are written to a subscriptionapi.properties of a temporary directory: in this JVM through
 * SubscriptionFactory.setResourceDirectory, for the host stand-in first on its class path.
 */
public class DecoratorsAndLoggersTest
{
    private static final String FACTORIES = "com.ralrerix.subscription.factories.SubscriptionFactory";
    private static final String LOG = "com.ralrerix.subscription.log.";

    private static ISubscriptionFactory configure(File dir, String settings) throws Exception
    {
        Files.write(new File(dir, "subscriptionapi.properties").toPath(), settings.getBytes());
        SubscriptionFactory.setResourceDirectory(dir.getPath());
        Logger.init();
        CSubscriptionFactory.setup();
        return CSubscriptionFactory.instance();
    }

    @Test
    public void decoratorsOnCreateSession() throws Exception
    {
        File dir = Files.createTempDirectory("api").toFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output goes to an autoflushing buffer before ScreenLogger.init, so the trace can be read
        // from out; finally restores the real stream.
        System.setOut(new PrintStream(out, true));
        ScreenLogger.init();
        try
        {
            // Debug=true adds SubscriptionFactoryDebug: calls and results traced at INFO (in-process here)
            IUser user = configure(dir, "Debug=true\nLoggingLevel=INFO\nLogger=\nSubscriptionFactory=" + FACTORIES + "Concrete").createUser();
            // The nobody login is expected to fail; only the traced arguments and the start of the
            // error reply are checked.
            user.createSession(SITE_ID, "nobody", PASSWORD, false);
            String trace = out.toString();
            assertTrue(trace, trace.indexOf("[com.ralrerix.subscription.IUser.createSession] Method called with arguments: arg0=" + SITE_ID + ", arg1=nobody") > 0);
            assertTrue(trace, trace.indexOf("[com.ralrerix.subscription.IUser.createSession] Method returned: <mi><er id='C00450C0'") > 0);
        }
        finally
        {
            System.setOut(stdout);
        }

        // NoEx over Timing over the host: the calls reach Timing and the host; statistics through PortalStats
        ISubscriptionFactory factory = configure(dir, "Debug=false\nLoggingLevel=WARNING\nLogger=\nSubscriptionFactory="
            + FACTORIES + "Transactor, " + FACTORIES + "Timing, " + FACTORIES + "NoEx");
        // The factory list runs Transactor, Timing, NoEx; the returned user must be a proxy
        // handled by Exception2XML.
        assertTrue(Proxy.getInvocationHandler(factory.createUser()) instanceof Exception2XML);
        newSession(factory);
        // Timing's statistics are read through PortalStats, whose HTML table must list
        // createSession.
        String stats = new PortalStats().queryInvocationStatistics();
        assertTrue(stats, stats.indexOf("<td bgcolor='#acacac'>com.ralrerix.subscription.IUser.createSession</td>") > 0);
    }

    /**
     * Three requests, one per line, each a driver name and its XML: create user ann with password
     * pw, log in with pw, then with the wrong password x.
     */
    private static final String REQUESTS = "CUserDriver <createUser><SITE_ID>" + SITE_ID + "</SITE_ID><USER_ID>U0000000000000000000000000000001</USER_ID>"
        + "<USER_NAME>ann</USER_NAME><USER_UPNAME>ANN</USER_UPNAME><USER_PASSWORD>pw</USER_PASSWORD><STATUS>1</STATUS>"
        + "<EXPIRATION_DATE>2030-01-01 00:00:00</EXPIRATION_DATE></createUser>\n"
        + "CUserDriver <createSession><SITE_ID>" + SITE_ID + "</SITE_ID><USER_NAME>ann</USER_NAME><USER_PASSWORD>pw</USER_PASSWORD></createSession>\n"
        + "CUserDriver <createSession><SITE_ID>" + SITE_ID + "</SITE_ID><USER_NAME>ann</USER_NAME><USER_PASSWORD>x</USER_PASSWORD></createSession>\n";

    /** each setting runs the host stand-in on a new user's good and bad createSession; the logs are read back (the last keeps its configuration in CSharedRepositoryImpl) */
    @Test
    public void loggersOnCreateSession() throws Exception
    {
        // Seven settings: default logger at INFO, screen at WARNING, file, remote, local, none,
        // and a shared repository at WARNING; the last gets only the general check in the loop
        // below.
        String[] settings = { "LoggingLevel=INFO", "LoggingLevel=WARNING\nLogger=" + LOG + "ScreenLogger",
            "LoggingLevel=INFO\nLogger=" + LOG + "FileLogger", "LoggingLevel=INFO\nLogger=" + LOG + "RemoteProxy",
            "LoggingLevel=INFO\nLogger=" + LOG + "LocalProxy", "LoggingLevel=INFO\nLogger=" + LOG + "DoNothing",
            "LoggingLevel=WARNING\nSharedRepository=com.ralrerix.subscription.utils.CSharedRepositoryImpl" };
        File[] dirs = new File[settings.length];
        Process[] hosts = new Process[settings.length];
        for (int i = 0; i < settings.length; i++)
        {
            dirs[i] = Files.createTempDirectory("log").toFile();
            Files.write(new File(dirs[i], "subscriptionapi.properties").toPath(), ("Debug=false\n" + settings[i]).getBytes());
            // Backslashes become slashes because a backslash is an escape character in a
            // properties file.
            Files.write(new File(dirs[i], "logger.properties").toPath(), ("LoggerDirectory=" + dirs[i].getPath().replace('\\', '/')).getBytes());
            // The temp directory comes first, so its property files are found before those on the
            // test class path; surefire.test.class.path is used when set.
            hosts[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dirs[i] + File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.mstr.transactor.server.Transactor").redirectErrorStream(true).start();
            OutputStream in = hosts[i].getOutputStream();
            in.write(REQUESTS.getBytes());
            // Closing stdin ends the request stream, so each host can finish and its output can be
            // read to the end.
            in.close();
        }
        String[] logs = new String[settings.length];
        for (int i = 0; i < settings.length; i++)
        {
            // Blocks until the host closes its output, which includes its error stream through
            // redirectErrorStream.
            logs[i] = new String(hosts[i].getInputStream().readAllBytes());
            // Every host must answer the good login with a session and the bad one with C00450C0.
            assertTrue(logs[i], logs[i].indexOf("<ses id='") > 0 && logs[i].indexOf("<er id='C00450C0'") > 0);
            File[] files = dirs[i].listFiles((d, name) -> name.startsWith("ncsportal"));
            // A log file whose name starts with ncsportal is appended after "FILE ", so positions
            // in the text tell console output from file output.
            logs[i] += files.length > 0 ? "FILE " + new String(Files.readAllBytes(files[0].toPath())) : "";
        }
        String entering = "Entering method createSession of class com.ralrerix.subscription.drivers.CUserDriver.";
        // With no Logger class at INFO the entering message appears with code 40045174.
        assertTrue(logs[0], logs[0].indexOf("[40045174] " + entering) > 0);
        // The screen logger at WARNING drops the entering message but shows the wrong-user error.
        assertTrue(logs[1], logs[1].indexOf(entering) < 0 && logs[1].indexOf("[C00450C0] Wrong user name") > 0);
        // The first entering message must come after "FILE [", so it is written only to the file,
        // which also holds the SEVERE error.
        assertTrue(logs[2], logs[2].indexOf(entering) > logs[2].indexOf("FILE [") && logs[2].indexOf("[C00450C0] [SEVERE] [] Wrong") > 0);
        // Both proxies write HYDRA_LOG lines whose CLASS and METHOD are empty.
        assertTrue(logs[3], logs[3].indexOf("HYDRA_LOG TIME=") >= 0 && logs[3].indexOf("CODE=40045174 CLASS= METHOD= DESCRIPTION=" + entering) > 0);
        assertTrue(logs[4], logs[4].indexOf("HYDRA_LOG TIME=") >= 0 && logs[4].indexOf("CODE=40045174 CLASS= METHOD= DESCRIPTION=" + entering) > 0);
        // DoNothing must leave no entering message, HYDRA_LOG line or C0045 code in the output.
        assertTrue(logs[5], logs[5].indexOf("Entering method") < 0 && logs[5].indexOf("HYDRA_LOG") < 0 && logs[5].indexOf("[C0045") < 0);
    }
}
