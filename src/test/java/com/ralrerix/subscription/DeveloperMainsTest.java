/*
 * Calls the main method of a series of classes by reflection with System.out captured, then checks
 * a few markers in the combined output. Each entry is split on spaces: the first word names a
 * class under com.ralrerix.subscription, the rest are its arguments.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DeveloperMainsTest
{
    /** each developer main, with the arguments README gives, runs to its end */
    @Test
    public void mainsRunToTheirEnd() throws Exception
    {
        String xml = "src/test/resources/processor/branches.xml";
        File ism = File.createTempFile("ism", ".xml");
        // The ism element mixes text and a child element; ElementParser's output must hold
        // ism_definition=a1.
        Files.write(ism.toPath(), "<oi><ism_definition>a<b>1</b></ism_definition></oi>".getBytes());
        // "SUBS  0" has two spaces, so split gives CAdminDriver an empty argument between SUBS and
        // 0.
        String[] mains = { "Test", "session.SessionInfo", "configsql.ActionInfo", "utils.HierarchicalMap", "utils.Replacer",
            "utils.XMLWriter a<b", "utils.LocaleParser", "utils.ElementParser " + ism, "utils.XML2MapHandler " + xml,
            "utils.TestParser", "utils.SharedRepository", "utils.JarHelper h2-2.3.232.jar Implementation-Version",
            "db.types.DBBytes 0A1B", "utils.DriverUtils", "factories.SubscriptionFactoryConcrete", "CAddressImpl",
            "CSystemInfoImpl", "drivers.CSiteInfoDriver " + TestSupport.SITE_ID + " S1", "drivers.CAdminDriver SUBS  0",
            "drivers.CAddressesDriver", "processor.InsertAction", "processor.ProcessAnswer " + xml,
            "processor.GetAction getGroups admin", "processor.ProgramParser " + xml };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            for (int i = 0; i < mains.length; i++)
            {
                String[] words = mains[i].split(" ");
                // The cast to Object passes the array as the one String[] argument instead of
                // spreading it as varargs.
                Class.forName("com.ralrerix.subscription." + words[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(words, 1, words.length));
            }
        }
        finally
        {
            System.setOut(stdout);
        }
        String text = out.toString();
        // Markers: the alias line SUBS---org.h2.Driver, XMLWriter's escaped a&lt;b, the JarHelper
        // version at a line start, and the ElementParser result.
        assertTrue(text, text.indexOf("SUBS---org.h2.Driver") >= 0 && text.indexOf("a&lt;b") > 0
            && text.indexOf("\n2.3.232") > 0 && text.indexOf("ism_definition=a1") > 0);
        // CAdminDriver prints its reply, CAddressesDriver nothing (its sample string is malformed), then InsertAction
        assertTrue(text, text.replace("\r", "").indexOf("</mi>\nfalse\n") > 0);
        // The output must also hold a map whose column1 list starts with SITE_ID, and the heading
        // of the branches program.
        assertTrue(text, text.indexOf("{column1=[" + TestSupport.SITE_ID) > 0 && text.indexOf("*** Program: branches") > 0);
    }
}
