// Stand-in for the Transactor host server (com.mstr.transactor, not available). It does what the
// host did for this library and no more: load com.ralrerix.subscription.drivers.<Name> once and call
// its Execute(Properties) with TS_XML set to the request. Its main reads one request a line from
// standard input, "<DriverName> <request xml>", and prints one reply line for each.
package com.mstr.transactor.server;

import com.mstr.transactor.driver.tDriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Properties;

public class Transactor
{
    public static final String DRIVER_PACKAGE = "com.ralrerix.subscription.drivers.";

    private static HashMap drivers = new HashMap();

    public static String execute(String driverName, String xml) throws Exception
    {
        tDriver driver;
        synchronized(drivers)
        {
            driver = (tDriver)drivers.get(driverName);
            if(driver == null)
            {
                driver = (tDriver)Class.forName(DRIVER_PACKAGE + driverName).getDeclaredConstructor().newInstance();
                drivers.put(driverName, driver);
            }
        }
        Properties props = new Properties();
        props.setProperty("TS_XML", xml);
        return driver.Execute(props);
    }

    public static void main(String[] args) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // the replies alone go to standard output; logs and traces go to standard error
        PrintStream replies = System.out;
        System.setOut(System.err);
        String line;
        while((line = in.readLine()) != null)
        {
            line = line.trim();
            if(line.length() == 0 || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            String reply;
            try
            {
                if(space < 0)
                    throw new IllegalArgumentException("expected: <DriverName> <request xml>");
                reply = execute(line.substring(0, space), line.substring(space + 1).trim());
            }
            catch(Exception e)
            {
                reply = "<error>" + e + "</error>";
            }
            replies.println(reply == null ? "" : reply.replace("\r", "").replace('\n', ' '));
            replies.flush();
        }
    }
}
