package com.ralrerix.subscription;

import com.ralrerix.subscription.utils.CustomClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Used to create objects of this package.
 * <p>
 * There might be multiple versions of objects supporting different interfaces. But all communication occurs through
 * this class and so new versions can be supported without
 * modification to code in client programs. Some interface versions may not be supported in some versions of packages.
 * 
 */

public class SubscriptionFactory
{
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    // Implementation of the interface used by this factory
    private static ISubscriptionFactory factory;
    // Cause of a failed initialisation of the factory, if any
    private static Exception initError;
    /**
     * Catching here lets the class load even if CSubscriptionFactory.instance() fails. Otherwise,
     * class initialization would fail with ExceptionInInitializerError and every later use would
     * get NoClassDefFoundError.
     */
    static
    {
        try
        {
            factory = CSubscriptionFactory.instance();
        }
        catch (Exception e)
        {
            initError = e;
        }
    }

    private static ISubscriptionFactory getFactory()
    {
        // factory is assigned only in the static block, so there is no retry. After a failed
        // start, every call throws this IllegalStateException with the original cause attached.
        if (factory == null)
        {
            throw new IllegalStateException("Subscription factory could not be initialised", initError);
        }
        return factory;
    }

    /**
     * Creates an instance of the User object
     * 
     * @return A user object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public IUser createUserObject() throws SubscriptionException
    {
        // If initialization failed, each create method throws the unchecked IllegalStateException,
        // not SubscriptionException.
        return getFactory().createUser();
    }

    /**
     * Creates an instance of the Address object
     * 
     * @return A address object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public IAddress createAddressObject() throws SubscriptionException
    {
        return getFactory().createAddress();
    }

    /**
     * Creates an instance of the Admin object
     * 
     * @return A admin object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public IAdmin createAdminObject() throws SubscriptionException
    {
        return getFactory().createAdmin();
    }

    /**
     * Creates an instance of the Personalization object
     * 
     * @return A Personalization object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public IPersonalization createPersonalizationObject() throws SubscriptionException
    {
        return getFactory().createPersonalization();
    }

    /**
     * Creates an instance of the Subscription object
     * 
     * @return A Subscription object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public ISubscription createSubscriptionObject() throws SubscriptionException
    {
        return getFactory().createSubscription();
    }

    /**
     * Creates an instance of the System object
     * 
     * @return A System object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public ISystemInfo createSystemInfoObject() throws SubscriptionException
    {
        return getFactory().createSystemInfo();
    }

    /**
     * Creates an instance of the Site object
     * 
     * @return A Site object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public ISiteInfo createSiteInfoObject() throws SubscriptionException
    {
        return getFactory().createSiteInfo();
    }

    /**
     * Creates an instance of the ObjectRepository object
     * 
     * @return A ObjectRepository object.
     * @exception throws SubscriptionException if the object cannot be created due to some communications problem.
     */
    static public IEnterpriseRepository createEnterpriseRepositoryObject() throws SubscriptionException
    {
        return getFactory().createEnterpriseRepository();
    }

    /**
     * Stays null until setResourceDirectory succeeds. It always ends with a separator. All reads
     * and writes happen in static synchronized methods, so they share the class lock.
     */
    static private String resourceDirectory;

    /**
     * Sets a pathname for a directory. Then static method invoked from this class will look for resource bundles first
     * from this directory and then from
     * the classpath.
     * 
     * @param path
     *            The full pathname for an existing directory
     * @exception IOException
     *                When an I/O error prevents the method from creating the connection.
     * @exception IllegalArgumentException
     *                An argument or its format is incorrect
     */
    static public synchronized void setResourceDirectory(String path) throws IOException, IllegalArgumentException
    {
        // A whitespace-only path is rejected, but an accepted path is used as given, not trimmed.
        if (path == null || "".equals(path.trim()))
        {
            throw new IllegalArgumentException("Path cannot be empty");
        }
        File testDirectory = new File(path);
        if (testDirectory.exists())
        {
            if (testDirectory.isDirectory())
            {
                // For example, "/opt/res" becomes "/opt/res/". A failed check leaves the previous
                // value in place.
                resourceDirectory = testDirectory.getCanonicalPath() + FILE_SEPARATOR;
            }
            else
            {
                throw new IllegalArgumentException(path + " is not a directory");
            }
        }
        else
        {
            throw new IllegalArgumentException(path + " does not exist");
        }
    }

    /**
     * Returns the fully qualified pathname of the directory or jar file from which resources are loaded. If no path was
     * set by setResourceDirectory(), then
     * the path is obtatined from the property 'InstallDir' in the resource bundle 'subscriptionapi'.
     * 
     * @return The pathname of the directory or jar file from which resources are loaded.
     * @exception MissingResourceException
     *                The resource bundle cannot be found
     * @exception IOException
     *                When an I/O error prevents the method from creating the connection.
     * @exception FileNotFoundException
     *                if the directory cannot be found.
     */

    static public synchronized String getResourceDirectory() throws FileNotFoundException, MissingResourceException,
                                                                    IOException
    {
        // A directory set through setResourceDirectory wins. Otherwise the InstallDir key of
        // bundle "subscriptionapi" is read again on every call, with no caching. findResourceFile
        // and getResourceInputStream read the field directly, so this fallback applies only here.
        if (resourceDirectory != null)
        {
            return resourceDirectory;
        }
        ResourceBundle bundle = ResourceBundle.getBundle("subscriptionapi");
        // ResourceBundle.getObject throws MissingResourceException when InstallDir is absent.
        String directoryName = (String) bundle.getObject("InstallDir");
        File directoryFile = new File(directoryName);
        if (directoryFile.exists())
        {
            if (directoryFile.isDirectory())
            {
                return directoryFile.getCanonicalPath() + FILE_SEPARATOR;
            }
            else
            {
                // An existing path that is not a directory is an unchecked RuntimeException,
                // unlike the FileNotFoundException for a missing path.
                throw new RuntimeException(directoryName + " is not a directory");
            }
        }
        else
        {
            throw new FileNotFoundException(directoryName);
        }
    }

    /**
     * Finds the fully qualified path to a file. This method first looks for a file with the specified name in the
     * directory from which resources
     * are loaded and then looks for it in the classpath. The method returns null if no such file can be found.
     * 
     * @param fileName
     *            The name of the file required.
     * @return The fully qualified path to the file requested or null if it could not be found.
     * @exception IOException
     *                cannot be determined because of a system error
     */
    static public synchronized String findResourceFile(String fileName) throws IOException
    {
        if (resourceDirectory != null)
        {
            // resourceDirectory already ends in a separator, so this doubles it. java.io.File
            // collapses the duplicate when it normalizes the path.
            File inResourceDirectory = new File(resourceDirectory + FILE_SEPARATOR + fileName);
            if (inResourceDirectory.exists())
            {
                return inResourceDirectory.getCanonicalPath();
            }
        }
        URL inClassPath = CustomClassLoader.getClassLoader().getResource(fileName);
        if (inClassPath != null)
        {
            // URLDecoder turns '+' into a space, so a literal '+' is encoded as %2B first to
            // survive decoding. For example, "a+b%20c" becomes "a%2Bb%20c" and then "a+b c".
            File classpathFile = new File(URLDecoder.decode(inClassPath.getPath().replace("+", "%2B"), "UTF-8"));
            // A resource inside a jar yields a path that is not a file on disk, so this returns
            // null for jar entries.
            if (classpathFile.exists())
            {
                return classpathFile.getCanonicalPath();
            }
        }
        // Absence is reported as null, not as an exception. Callers must check.
        return null;
    }

    /**
     * Returns an OutputStream to the named file. By default the file is looked for in the directory or jar file from
     * which resources are loaded.
     * If it could not be found in that location, its location is resolved using the class loader. If the file cannot be
     * found anywhere, a MissingResourceException
     * is thrown.
     * 
     * @param fileName
     * @return An OutputStream that opens the designated file
     * @exception MissingResourceException
     *                The file specified cannot be found
     * @exception IOException
     *                If an IO exception occurs
     */
    static public synchronized OutputStream getResourceOutputStream(String fileName) throws MissingResourceException,
                                                                                            IOException
    {
        String fullPath = findResourceFile(fileName);
        if (fullPath != null)
        {
            // Only an existing file can be opened, because findResourceFile requires existence.
            // FileOutputStream truncates that file, and the caller must close the stream.
            return new FileOutputStream(fullPath);
        }
        else
        {
            // Class name and key are null, as this is not a bundle key lookup.
            throw new MissingResourceException(fileName
                                               + " could not be found in the resource directory or classpath", null,
                                               null);
        }
    }

    /**
     * Returns an InputStream for the named file. By default the file is looked for in the directory or jar file from
     * which resources are loaded.
     * If it could not be found in that location, its location is resolved using the class loader. If the file cannot be
     * found anywhere, a MissingResourceException
     * is thrown.
     * 
     * @param fileName
     * @return An InputStream that opens the designated file
     * @exception MissingResourceException
     *                The file specified cannot be found
     * @exception IOException
     *                If an IO exception occurs
     */
    static public synchronized InputStream getResourceInputStream(String fileName) throws MissingResourceException,
                                                                                          IOException
    {
        // Same search order as findResourceFile, but the classpath stream is returned as is, so
        // jar entries work here.
        if (resourceDirectory != null)
        {
            File inResourceDirectory = new File(resourceDirectory + FILE_SEPARATOR + fileName);
            if (inResourceDirectory.exists())
            {
                return new FileInputStream(inResourceDirectory);
            }
        }
        InputStream inClassPath = CustomClassLoader.getClassLoader().getResourceAsStream(fileName);
        if (inClassPath != null)
        {
            // The caller owns this stream and must close it.
            return inClassPath;
        }
        else
        {
            throw new MissingResourceException(fileName
                                               + " could not be found in the resource directory or classpath", null,
                                               null);
        }
    }

    /**
     * Returns a resource bundle. The bundle is looked for first in the directory or jar file from which resources are
     * loaded.
     * If it could not be found in that location, its location is resolved using the class loader. If the resource
     * bundle cannot be found anywhere, a
     * MissingResourceException is thrown.
     * 
     * @param name
     * @return A resource bundle
     * @exception MissingResourceException
     *                The resource bundle cannot be found
     */

    static public synchronized ResourceBundle getResourceBundle(String name) throws IllegalArgumentException,
                                                                                    MissingResourceException
    {
        if (name == null || "".equals(name.trim()))
        {
            throw new IllegalArgumentException("Resource bundle name cannot be empty");
        }
        // Find the named resource bundle and return it.
        try
        {
            // Only name + ".properties" is tried. No locale suffixes or parent bundles are
            // searched.
            InputStream in = getResourceInputStream(name + ".properties");
            return new PropertyResourceBundle(in);
        }
        catch (IOException e)
        {
            // I/O failures are reported as MissingResourceException. A MissingResourceException
            // from getResourceInputStream passes through unchanged.
            throw new MissingResourceException(e.getMessage(), null, null);
        }
    }
}
