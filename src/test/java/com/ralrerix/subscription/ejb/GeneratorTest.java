/*
 * Runs javadoc with DocletBridge over IUser and ISubscription, expecting eight generated EJB
 * sources in the working directory. It moves them to a temp directory and compiles them against
 * target/classes and the EJB API. It then loads UserRemoteAdapter and wraps two dynamic proxies of
 * IUserRemote, to show that each adapter forwards to its own remote.
 */
package com.ralrerix.subscription.ejb;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Test;

import com.ralrerix.subscription.IUser;

public class GeneratorTest
{
    /** the doclet writes into the working directory: its sources are moved to a temp directory and compiled */
    @Test
    public void generatedSourcesCompile() throws Exception
    {
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        StandardJavaFileManager files = javadoc.getStandardFileManager(null, null, null);
        String src = "src/main/java/com/ralrerix/subscription/";
        assertTrue(javadoc.getTask(null, files, null, com.sun.javadoc.DocletBridge.class,
            Arrays.asList("-sourcepath", "src/main/java"),
            files.getJavaFileObjects(src + "IUser.java", src + "ISubscription.java")).call());

        File dir = Files.createTempDirectory("ejb").toFile();
        String[] names = { "IUserRemote", "UserRemoteAdapter", "IUserHome", "UserBean",
            "ISubscriptionRemote", "SubscriptionRemoteAdapter", "ISubscriptionHome", "SubscriptionBean" };
        // The first four slots hold -d, the output directory, -cp and the classpath, so with eight
        // names the sources fill slots 4 to 11 of twelve.
        String[] args = new String[names.length + 4];
        // If the doclet did not write one of the names, Files.move throws and the test fails
        // before compiling.
        for (int i = 0; i < names.length; i++)
            args[i + 4] = Files.move(new File(names[i] + ".java").toPath(), new File(dir, names[i] + ".java").toPath(),
                StandardCopyOption.REPLACE_EXISTING).toString();
        args[0] = "-d";
        args[1] = dir.getPath();
        args[2] = "-cp";
        // target/classes supplies IUser and ISubscription, and the second entry is the jar or
        // directory that holds javax.ejb.EJBObject, turned into a File through its URI.
        args[3] = "target/classes" + File.pathSeparator
            + new File(javax.ejb.EJBObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        assertTrue(new File(dir, "com/ralrerix/subscription/ejb/UserRemoteAdapter.class").exists());

        // each adapter calls the remote it was built with
        ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
        // The loader's parent is the test's own loader, so the IUser that the generated adapter
        // implements is the same class as the one in the cast below.
        Class remote = loader.loadClass("com.ralrerix.subscription.ejb.IUserRemote");
        Constructor adapter = loader.loadClass("com.ralrerix.subscription.ejb.UserRemoteAdapter").getConstructor(remote);
        IUser first = (IUser) adapter.newInstance(Proxy.newProxyInstance(loader, new Class[] { remote }, (p, m, a) -> "first"));
        IUser second = (IUser) adapter.newInstance(Proxy.newProxyInstance(loader, new Class[] { remote }, (p, m, a) -> "second"));
        assertEquals("first", first.getUserHint("S", "U"));
        assertEquals("second", second.getUserHint("S", "U"));
    }
}
