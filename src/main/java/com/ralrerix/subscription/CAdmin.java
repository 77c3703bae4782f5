package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.utils.CommunicationServer;
import com.ralrerix.subscription.utils.DBAliasHandler;
import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.MappingParser;
import com.ralrerix.subscription.utils.MappingTable;
import com.ralrerix.subscription.utils.SAXSupport;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.admin.PWD_Coding;
import com.mstr.transactor.admin.adminClientProxy.AdminClient;
import com.mstr.transactorx.crypto.CryptoException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Implements both the admin contract and the environment interface, which supplies the logger used
 * in every method; construction is private, so callers go through instance().
 */
public class CAdmin implements IAdmin, IEnv
{
    /**
     * Assigned once in the static initializer below; instance() hands out this same object to
     * every caller.
     */
    private static IAdmin sharedInstance = null;
    private static final int BUFFER_LEN = 1024;

    /**
     * Runs when the class loads: the shared instance exists before the socket timeout is
     * configured.
     */
    static
    {
        sharedInstance = new CAdmin();
        try
        {
            // Any failure while setting the socket timeout is swallowed, so class loading and
            // instance() still succeed even if this step fails.
            CommunicationServer.setSocketTimeout();
        }
        catch(Exception exception) { }
    }

    /**
     * Private so that the static initializer and main are the only places that create an instance.
     */
    private CAdmin()
    {
    }

    /**
     * Returns the object built in the static initializer; no lazy creation or locking is needed
     * because class loading has already run.
     */
    public static IAdmin instance()
    {
        return sharedInstance;
    }

    /**
     * Fetches the alias list from the admin client and rewrites it through DBAliasHandler. A null
     * or empty answer yields the empty wrapper "<mi><in></in></mi>" without parsing. A
     * SubscriptionException, such as a failed client connection, is returned as its message; any
     * other exception is logged and returned as error XML with an added hint about the shared
     * install folder and the service account.
     */
    public String getDBAliases()
        throws SubscriptionException
    {
        new StringBuffer();
        try
        {
            String siteId = "admin";
            AdminClient adminclient = null;
            // Pattern repeated in the admin-client methods: a SubscriptionException is rethrown
            // unchanged so the outer catch returns its message, while any other Throwable,
            // including Errors, becomes a SubscriptionException whose argument is the full stack
            // trace text.
            try
            {
                adminclient = getAdminClient();
            }
            catch(SubscriptionException subscriptionexception)
            {
                throw subscriptionexception;
            }
            catch(Throwable throwable)
            {
                throw new SubscriptionException("0x111", new String[] {
                    SubscriptionException.getStackTrace(throwable)
                });
            }
            // Raw alias XML as the engine reports it; it is only parsed when non-empty.
            String rawXml = adminclient.GetDBAlias();
            Object dbAliases = null;
            String dbAliasXml;
            if(rawXml == null || rawXml.length() == 0)
                dbAliasXml = "<mi><in></in></mi>";
            else
            {
                DBAliasHandler dbaliashandler = new DBAliasHandler();
                // The SAX parse feeds events to the handler, which builds the result returned by
                // getResult; a malformed rawXml throws and lands in the generic catch below.
                SAXSupport.getInstance().parse(new InputSource(new StringReader(rawXml)), dbaliashandler);
                dbAliasXml = dbaliashandler.getResult();
            }
            return dbAliasXml;
        }
        catch(SubscriptionException subscriptionexception1)
        {
            // The caught exception's message is returned as the result, not rethrown, even though
            // the method declares SubscriptionException.
            return subscriptionexception1.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "getDBAliases", getClass().getName()
            });
            // The log entry carries the bare message, while the returned XML appends the
            // shared-folder and service-account hint to it.
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage() + " Check if the drive or the folder where Subscription Engine is installed is shared, and that the Subscription Administrator service is running under an account that has access to that shared location.", "getDBAliases", getClass().getName()
            });
        }
    }

    /**
     * Rewrites subscriptionapi.properties from the subscriptionapi bundle, putting engineLocation
     * in place of %HOST_NAME% and the RMI port in place of %RMI_PORT% in each value. Example:
     * value "//%HOST_NAME%:%RMI_PORT%/svc", engineLocation "srv1" and no RMI_PORT key give
     * "//srv1:1099/svc". A null or empty location is rejected before anything is touched.
     */
    public String saveSubscriptionEngineLocation(String engineLocation)
        throws SubscriptionException
    {
        // Validation comes first so an empty location neither disconnects the client nor rewrites
        // the file.
        if(engineLocation == null || engineLocation.equals(""))
        {
            logger.write(Level.SEVERE, "0x130", new String[] {
                "engineName"
            });
            return SubscriptionException.generateXML("0x130", new String[] {
                "engineName"
            });
        }
        // The current engine connection is dropped before the location changes; this happens even
        // if a later step in this method fails.
        CommunicationServer.instance().disconnect();
        Object obj = null;
        String rmiPort = null;
        try
        {
            ResourceBundle bundle;
            try
            {
                bundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            }
            catch(MissingResourceException missingresourceexception)
            {
                logger.write(Level.SEVERE, "0x002", new String[] {
                    "subscriptionapi"
                });
                return SubscriptionException.generateXML("0x002", new String[] {
                    "subscriptionapi"
                });
            }
            String path;
            try
            {
                // The file path is the resource directory joined directly to the file name, so
                // getResourceDirectory must return a path that already ends in a separator.
                path = SubscriptionFactory.getResourceDirectory() + "subscriptionapi.properties";
            }
            catch(MissingResourceException missingresourceexception1)
            {
                throw new SubscriptionException("0x017", new String[] {
                    "InstallDir", "subscriptionapi"
                });
            }
            try
            {
                // RMI_PORT is optional here and only logs a warning, whereas getAdminClient throws
                // when the key is missing.
                rmiPort = (String)bundle.getObject("RMI_PORT");
            }
            catch(MissingResourceException missingresourceexception2)
            {
                logger.write(Level.WARNING, "0x017", new String[] {
                    "RMI_PORT", "subscriptionapi"
                });
            }
            // Missing or empty port falls back to 1099, the same default getAdminClient uses.
            if(rmiPort == null || rmiPort.equals(""))
                rmiPort = "1099";
            Properties properties = new Properties();
            // The load succeeds only if the file exists and is readable, and the clear right after
            // it discards what was read, so the stored file ends up holding exactly the bundle's
            // keys.
            properties.load(new FileInputStream(path));
            properties.clear();
            // Rewrite every bundle entry, substituting the host and port placeholders
            for(Enumeration enum1 = bundle.getKeys(); enum1.hasMoreElements();)
            {
                // Values are trimmed before substitution, so surrounding whitespace in the bundle
                // never reaches the stored file.
                String key = (String)enum1.nextElement();
                String val = ((String)bundle.getObject(key)).trim();
                // indexOf finds only the first occurrence, so a value with two %HOST_NAME% markers
                // keeps the second one unreplaced.
                int i = val.indexOf("%HOST_NAME%");
                if(i >= 0)
                    val = val.substring(0, i) + engineLocation + val.substring(i + "%HOST_NAME%".length());
                // Port substitution runs on the value already changed by host substitution, so a
                // value can receive both.
                i = val.indexOf("%RMI_PORT%");
                if(i >= 0)
                    val = val.substring(0, i) + rmiPort + val.substring(i + "%RMI_PORT%".length());
                properties.put(key, val);
            }

            logger.write(Level.INFO, "0x559", new String[] {
                "saveSubscriptionEngineLocation", getClass().getName()
            });
            // Overwrites the file in place with an empty comment header; the opened stream is the
            // only write target.
            properties.store(new FileOutputStream(path), "");
        }
        catch(MissingResourceException missingresourceexception3)
        {
            missingresourceexception3.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionEngine.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionEngine.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "saveSubscriptionEngineLocation", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "saveSubscriptionEngineLocation", getClass().getName()
            });
        }
        // Reached only when the store finishes without an exception.
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Reads the SubscriptionEngine key from the subscriptionapi bundle and returns it as property
     * SUBSCRIPTION_ENGINE; if the key is absent the value attribute is empty rather than an error.
     */
    public String getSubscriptionEngineLocation()
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "getSubscriptionEngineLocation", getClass().getName()
        });
        try
        {
            String engineName = "";
            ResourceBundle bundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            Enumeration enum1 = bundle.getKeys();
            // Scans every key instead of calling getObject directly, so a missing key leaves
            // engineName as "" instead of raising MissingResourceException.
            while(enum1.hasMoreElements())
            {
                String key = (String)enum1.nextElement();
                if(key.equals("SubscriptionEngine"))
                    engineName = (String)bundle.getObject("SubscriptionEngine");
            }

            // The engine name goes into the v attribute as read, without passing through
            // XMLWriter.writeSafeValue.
            return "<mi><oi><prs><pr id='SUBSCRIPTION_ENGINE' v='" + engineName + "'></pr></prs></oi>" + "</mi>";
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionapi"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionapi"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "getSubscriptionEngineLocation", getClass().getName()
            });
            // The returned XML carries only the method and class names; the exception message
            // appears in the log alone.
            return SubscriptionException.generateXML("0x007", new String[] {
                "getSubscriptionEngineLocation", getClass().getName()
            });
        }
    }

    /**
     * Stores connection settings for the "admin" site in subscriptionEngine.properties. The first
     * parsed map's PROPERTIES_MAP entries are written as "site.admin.SITEINFO.<key>" with trimmed
     * values; for example GROUP_DSN=" dsn1 " becomes site.admin.SITEINFO.GROUP_DSN=dsn1.
     * getMetadataConnectionProperties reads GROUP_DSN and GROUP_PREFIX back under the same key
     * form.
     */
    public String saveMetadataConnectionProperties(String xmlProps)
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "saveMetadaConnectionProperties", getClass().getName()
        });
        try
        {
            String siteId = "";
            Object bundle = null;
            ResourceBundle resourcebundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            // The properties parser returns an array of maps; only element zero is used, so an
            // empty array throws and is reported through the generic catch.
            HashMap map[] = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES).parse(xmlProps);
            HashMap propMap = (HashMap)map[0].get("PROPERTIES_MAP");
            // A null or empty property map returns error 0x131 without opening or writing the
            // file.
            if(propMap != null && propMap.size() > 0)
            {
                String siteName = "admin";
                Properties props = new Properties();
                logger.write(Level.INFO, "0x558", new String[] {
                    "saveMetadaConnectionProperties", getClass().getName()
                });
                // Existing entries are loaded first so keys outside the submitted map survive the
                // rewrite.
                props.load(new FileInputStream(path + "subscriptionEngine.properties"));
                String key;
                String val;
                // The loop's update clause performs the put after each body runs, so every
                // submitted key is written once with its trimmed value, replacing any earlier
                // entry.
                for(Iterator iter = propMap.keySet().iterator(); iter != null && iter.hasNext(); props.put("site." + siteName + ".SITEINFO" + "." + key, val))
                {
                    key = (String)iter.next();
                    // A null value in the map makes trim throw a NullPointerException, which the
                    // generic catch turns into error 0x007.
                    val = ((String)propMap.get(key)).trim();
                    if(props.containsKey("site." + siteName + ".SITEINFO" + "." + key))
                        props.remove("site." + siteName + ".SITEINFO" + "." + key);
                }

                logger.write(Level.INFO, "0x559", new String[] {
                    "saveMetadaConnectionProperties", getClass().getName()
                });
                // Writes the merged set back over the same file the entries were read from.
                props.store(new FileOutputStream(path + "subscriptionEngine.properties"), "");
            } else
            {
                logger.write(Level.SEVERE, "0x131");
                return SubscriptionException.generateXML("0x131");
            }
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionEngine.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionEngine.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "saveMetadaConnectionProperties", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "saveMetadaConnectionProperties", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Returns GROUP_DSN and GROUP_PREFIX for the "admin" site from the subscriptionEngine bundle.
     * Both pr elements are emitted on every successful call; a key that is absent gives an empty v
     * attribute.
     */
    public String getMetadataConnectionProperties()
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "getMetadataConnectionProperties", getClass().getName()
        });
        try
        {
            String siteId = "admin";
            StringBuffer xml = new StringBuffer(1024);
            String site = "";
            String grpDSN = "";
            String grpPrefix = "";
            // Reads through the resource bundle rather than loading the file with Properties as
            // the save method does.
            ResourceBundle bundle = SubscriptionFactory.getResourceBundle("subscriptionEngine");
            xml.append("<mi><oi><prs>");
            for(Enumeration enum1 = bundle.getKeys(); enum1.hasMoreElements();)
            {
                String key = (String)enum1.nextElement();
                // The continue skips the prefix test once a key has matched the DSN key, since a
                // key can match only one of the two names.
                if(key.equals("site." + siteId + "." + "SITEINFO" + "." + "GROUP_DSN"))
                {
                    grpDSN = (String)bundle.getObject(key);
                    continue;
                }
                if(key.equals("site." + siteId + "." + "SITEINFO" + "." + "GROUP_PREFIX"))
                    grpPrefix = (String)bundle.getObject(key);
            }

            // Values are placed into the attributes as read, without escaping.
            xml.append("<pr id='GROUP_DSN' v='" + grpDSN + "'" + "/>");
            xml.append("<pr id='GROUP_PREFIX' v='" + grpPrefix + "'" + "/>");
            xml.append("</prs></oi></mi>");
            return xml.toString();
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionEngine"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionEngine"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "getMetadataConnectionProperties", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                "getMetadataConnectionProperties", getClass().getName()
            });
        }
    }

    /**
     * Command-line entry point that restores the newest backups of the three property files;
     * failures are printed, and the returned XML is discarded.
     */
    public static void main(String args[])
    {
        try
        {
            new CAdmin().restoreBackupPropertyFiles();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Merges site settings into subscriptionPortal.properties. The parsed XML supplies OBJECT_ID,
     * OBJECT_NAME and PROPERTIES_MAP; each map entry is stored as "site.<OBJECT_NAME>.<key>".
     * Example with name "portal1": keys "DEFAULT" and "site.portal1.DEFAULT" both end up as
     * site.portal1.DEFAULT. An empty map returns error 0x131 and leaves the file unchanged.
     */
    public String saveSiteConfigurationProperties(String xmlProps)
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "saveSiteConfigurationProperites", getClass().getName()
        });
        try
        {
            Object unusedId = null;
            Object obj = null;
            Object unusedPath = null;
            ResourceBundle resourcebundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            logger.write(Level.INFO, "0x554", new String[] {
                "saveSiteConfigurationProperites", getClass().getName()
            });
            // Same parser and first-element rule as the metadata save: the request must yield at
            // least one map.
            HashMap map[] = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES).parse(xmlProps);
            HashMap propMap = (HashMap)map[0].get("PROPERTIES_MAP");
            // OBJECT_ID may be absent; it is written as SITE_ID only when present.
            String siteId = (String)map[0].get("OBJECT_ID");
            String siteName = (String)map[0].get("OBJECT_NAME");
            Properties props = new Properties();
            logger.write(Level.INFO, "0x558", new String[] {
                "saveSiteConfigurationProperites", getClass().getName()
            });
            // The file is loaded before the map is checked, so an unreadable file gives error
            // 0x007 even for a request with no properties.
            props.load(new FileInputStream(path + "subscriptionPortal.properties"));
            // The full property set is written to the INFO log both before and after the merge.
            logger.write(Level.INFO, "0xEFF", new String[] {
                props.toString()
            });
            if(propMap != null && propMap.size() > 0)
            {
                for(Iterator iter = propMap.keySet().iterator(); iter != null && iter.hasNext();)
                {
                    String key = (String)iter.next();
                    // A null value is stored as the empty string instead of failing, which differs
                    // from the metadata save where a null value throws.
                    Object val = (String)propMap.get(key);
                    if(val != null)
                        val = ((String)val).trim();
                    else
                        val = "";
                    // Strip an existing "site.<name>." prefix so it is not doubled
                    if(key.startsWith("site." + siteName + "."))
                        key = key.substring("site.".length() + siteName.length() + 1);
                    // Removing before putting leaves the same result as the put alone, because put
                    // replaces an existing key.
                    if(props.containsKey("site." + siteName + "." + key))
                        props.remove("site." + siteName + "." + key);
                    props.put("site." + siteName + "." + key, val);
                }

                // SITE_ID is written after the map entries, so it overrides a SITE_ID key that
                // came in through the map.
                if(siteId != null)
                    props.put("site." + siteName + ".SITE_ID", siteId);
                logger.write(Level.INFO, "0x559", new String[] {
                    "saveSiteConfigurationProperites", getClass().getName()
                });
                logger.write(Level.INFO, "0xEFF", new String[] {
                    props.toString()
                });
                // Overwrites the portal file with the merged set.
                props.store(new FileOutputStream(path + "subscriptionPortal.properties"), "");
            } else
            {
                logger.write(Level.SEVERE, "0x131");
                return SubscriptionException.generateXML("0x131");
            }
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionPortal.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionPortal.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "saveSiteConfigurationProperites", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "saveSiteConfigurationProperites", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Builds the configuration of one site from the subscriptionPortal bundle in two passes: the
     * first finds "site.<siteName>.SITE_ID" for the oi id attribute, and the second lists every
     * key beginning with "site.<siteName>" as a pr element keyed by the full property name. A site
     * with no SITE_ID key gets id=''.
     */
    public String getSiteConfigurationProperties(String siteName)
        throws SubscriptionException
    {
        try
        {
            StringBuffer xml = new StringBuffer(1024);
            String site = "";
            String siteId = "";
            ResourceBundle bundle = SubscriptionFactory.getResourceBundle("subscriptionPortal");
            String key;
            String val;
            // First pass exists only to learn the SITE_ID, because the oi element that holds it
            // must be written before any pr element.
            for(Enumeration enum1 = bundle.getKeys(); enum1.hasMoreElements();)
            {
                key = (String)enum1.nextElement();
                if(key.equals("site." + siteName + "." + "SITE_ID"))
                    siteId = (String)bundle.getObject(key);
            }

            // siteName and siteId are placed in the attributes as given, without escaping.
            xml.append("<mi><oi id='" + siteId + "' n='" + siteName + "'>");
            xml.append("<prs>");
            // getObject is called for every key, not just matching ones, before the prefix test.
            for(Enumeration enum2 = bundle.getKeys(); enum2.hasMoreElements();)
            {
                key = (String)enum2.nextElement();
                val = (String)bundle.getObject(key);
                if(key.startsWith("site." + siteName))
                    xml.append("<pr id='" + key + "'" + " v='" + val + "'" + "/>");
            }

            xml.append("</prs></oi></mi>");
            return xml.toString();
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionPortal"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionPortal"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "getSiteConfigurationProperties", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                "getSiteConfigurationProperties", getClass().getName()
            });
        }
    }

    /**
     * Resets the transaction engine through the admin client. The garbage collection request and
     * CTransaction.setup run before the try, so an exception thrown by setup reaches the caller
     * directly instead of becoming returned XML.
     */
    public String resetSubscriptionEngines()
        throws SubscriptionException
    {
        System.gc();
        // Runs before the admin client is created, so the local transaction setup is redone even
        // when the remote reset later fails.
        CTransaction.setup();
        try
        {
            AdminClient adminclient = null;
            try
            {
                adminclient = getAdminClient();
            }
            catch(SubscriptionException subscriptionexception)
            {
                throw subscriptionexception;
            }
            catch(Throwable throwable)
            {
                throw new SubscriptionException("0x111", new String[] {
                    SubscriptionException.getStackTrace(throwable)
                });
            }
            // The remote reset is the last step; reaching the return below means it did not throw.
            adminclient.ResetTransactionEngine();
        }
        catch(SubscriptionException subscriptionexception1)
        {
            return subscriptionexception1.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "resetSubscriptionEngines", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "resetSubscriptionEngines", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Asks CTransaction to connect strictly to the engines, converting a SubscriptionException
     * into its message and any other exception into error 0x007 XML.
     */
    public String connectToSubscriptionEngines()
        throws SubscriptionException
    {
        try
        {
            System.gc();
            // Unlike resetSubscriptionEngines, both the garbage collection request and the connect
            // sit inside the try, so every exception from them becomes a returned string.
            CTransaction.strictConnect();
        }
        catch(SubscriptionException subscriptionexception)
        {
            return subscriptionexception.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "connectToSubscriptionEngines", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "connectToSubscriptionEngines", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Sends the engine logging level through the admin client. The caller's scale is two-valued,
     * as the mapping below shows; getLoggingLevel reverses that mapping, so 255 round-trips and
     * any other input reads back as 0.
     */
    public String setLoggingLevel(int newLevel)
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "setLoggingLevel", getClass().getName()
        });
        try
        {
            AdminClient adminclient = null;
            try
            {
                adminclient = getAdminClient();
            }
            catch(SubscriptionException subscriptionexception)
            {
                throw subscriptionexception;
            }
            catch(Throwable throwable)
            {
                throw new SubscriptionException("0x111", new String[] {
                    SubscriptionException.getStackTrace(throwable)
                });
            }
            // 255 enables the engine's full logging mask (31); any other value turns it off
            int nLevel = 0;
            if(newLevel == 255)
                nLevel = 31;
            // Only the mapped value reaches the engine; the caller's number is never sent as is.
            adminclient.SetLoggingLevel(nLevel);
        }
        catch(SubscriptionException subscriptionexception1)
        {
            return subscriptionexception1.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "setLoggingLevel", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "setLoggingLevel", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Reads the engine logging level and maps it back to the caller's scale: 31 becomes 255 and
     * anything else becomes 0. Example: an engine level of 7 is reported as n='0'.
     */
    public String getLoggingLevel()
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "getLoggingLevel", getClass().getName()
        });
        String siteId = "admin";
        try
        {
            AdminClient adminclient = null;
            try
            {
                adminclient = getAdminClient();
            }
            catch(SubscriptionException subscriptionexception)
            {
                throw subscriptionexception;
            }
            catch(Throwable throwable)
            {
                throw new SubscriptionException("0x111", new String[] {
                    SubscriptionException.getStackTrace(throwable)
                });
            }
            // The engine name comes from getSubscriptionEngineName, which yields null when the
            // bundle or key is missing; that null is passed on to the client as is.
            int level = adminclient.GetLoggingLevel(getSubscriptionEngineName());
            int nonXMLLevel = 0;
            // Any level other than exactly 31, including partial masks, reports as 0.
            if(level == 31)
                nonXMLLevel = 255;
            return "<mi><in><oi tp='1007' n='" + nonXMLLevel + "'/>" + "</in>" + "</mi>";
        }
        catch(SubscriptionException subscriptionexception1)
        {
            return subscriptionexception1.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "setLoggingLevel", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "setLoggingLevel", getClass().getName()
            });
        }
    }

    /**
     * Creates or replaces a database alias. The XML's OBJECT_NAME gives the alias name and its
     * PROPERTIES_MAP the properties, with any password entry encrypted first. The result is sent
     * as "<dts><DSN NAME='...'><PROPERTY NAME='k' VALUE='v'/>...</DSN></dts>". Example: name Sales
     * with user=u gives <DSN NAME='Sales'><PROPERTY NAME='user' VALUE='u'/></DSN>.
     */
    public String createDBAlias(String createDBAliasXML)
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "createDBAlias", getClass().getName()
        });
        try
        {
            AdminClient adminclient = null;
            try
            {
                adminclient = getAdminClient();
            }
            catch(SubscriptionException subscriptionexception)
            {
                throw subscriptionexception;
            }
            catch(Throwable throwable)
            {
                throw new SubscriptionException("0x111", new String[] {
                    SubscriptionException.getStackTrace(throwable)
                });
            }
            // The admin client is created before the XML is parsed, so an unreachable engine is
            // reported even for malformed input.
            HashMap map[] = XMLParserFactory.instance(XMLParserFactory.TYPE_PROPERTIES).parse(createDBAliasXML);
            // encryptPassword changes the parsed map in place and returns it; a request without
            // PROPERTIES_MAP gives null here and fails with a NullPointerException inside
            // encryptPassword.
            HashMap props = encryptPassword((HashMap)map[0].get("PROPERTIES_MAP"));
            String aliasName = (String)map[0].get("OBJECT_NAME");
            // Alias name, keys and values all pass through XMLWriter.writeSafeValue before going
            // into attributes.
            StringBuffer dbAlias = new StringBuffer();
            dbAlias.append("<?xml version='1.0'?><dts><DSN NAME='");
            dbAlias.append(XMLWriter.writeSafeValue(aliasName));
            dbAlias.append("'>");
            // Properties are written in HashMap iteration order, which need not match the order in
            // the request.
            for(Iterator iter = props.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)iter.next();
                dbAlias.append("<PROPERTY NAME='");
                dbAlias.append(XMLWriter.writeSafeValue(key));
                dbAlias.append("' VALUE='");
                dbAlias.append(XMLWriter.writeSafeValue((String)props.get(key)));
                dbAlias.append("'/>");
            }

            dbAlias.append("</DSN></dts>");
            logger.write(Level.INFO, "0xEFF", new String[] {
                aliasName
            });
            // Deleting the alias first makes create act as replace: an existing alias of the same
            // name is removed before the new definition is set.
            adminclient.DeleteDSNAlias(aliasName);
            adminclient.SetDBAlias(dbAlias.toString());
        }
        catch(SubscriptionException subscriptionexception1)
        {
            return subscriptionexception1.getMessage();
        }
        catch(Exception exception)
        {
            // This method logs and returns the full stack trace text, where the other methods use
            // only the exception message.
            logger.write(Level.SEVERE, "0x007", new String[] {
                SubscriptionException.getStackTrace(exception), "createDBAlias", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                SubscriptionException.getStackTrace(exception), "createDBAlias", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    public String useDBAlias(String dbAlias)
        throws SubscriptionException
    {
        return "not implemented";
    }

    /**
     * Replaces an alias by calling deleteDBAlias with the old name and then createDBAlias with the
     * new XML, stopping at the first result that differs from the success string. If creation
     * fails, the old alias has already been deleted when the error is returned.
     */
    public String updateDBAlias(String originalDBAliasName, String updatedProperties)
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "deleteDBAlias", getClass().getName()
        });
        try
        {
            // Success is detected by exact string comparison with the success XML, so any change
            // to that literal in deleteDBAlias or createDBAlias breaks the check.
            String result = deleteDBAlias(originalDBAliasName);
            if(!"<mi><er id='0' des=''/></mi>".equals(result))
                return result;
            // createDBAlias also deletes the alias named in the new XML, so renaming and keeping
            // the same name both work.
            result = createDBAlias(updatedProperties);
            if(!"<mi><er id='0' des=''/></mi>".equals(result))
                return result;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "deleteDBAlias", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "deleteDBAlias", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Removes one alias through the admin client; the engine's own handling decides what happens
     * for an unknown name.
     */
    public String deleteDBAlias(String dbAliasName)
        throws SubscriptionException
    {
        logger.write(Level.INFO, "0x174", new String[] {
            "deleteDBAlias", getClass().getName()
        });
        try
        {
            AdminClient adminclient = null;
            try
            {
                adminclient = getAdminClient();
            }
            catch(SubscriptionException subscriptionexception)
            {
                throw subscriptionexception;
            }
            catch(Throwable throwable)
            {
                throw new SubscriptionException("0x111", new String[] {
                    SubscriptionException.getStackTrace(throwable)
                });
            }
            adminclient.DeleteDSNAlias(dbAliasName);
        }
        catch(SubscriptionException subscriptionexception1)
        {
            return subscriptionexception1.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "deleteDBAlias", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "deleteDBAlias", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Asks the engine, through a CAdminDriver transaction, to check an alias against a prefix and
     * repository type. Example: alias A, prefix P, type 2 and engine eng give
     * <checkDBAlias><ENGINE_NAME>eng</ENGINE_NAME><DBALIAS>A</DBALIAS><PREFIX>P</PREFIX><REPTYPE>2</REPTYPE></checkDBAlias>.
     * Values are appended without escaping, and a null argument appears as the text "null".
     */
    public String checkDBAlias(String aliasname, String prefix, int repositorytype)
        throws SubscriptionException
    {
        String engineName = getSubscriptionEngineName();
        // Unlike most methods here, a missing or empty engine name is thrown as exception 0x122
        // instead of being returned as XML.
        if(engineName == null || engineName.equals(""))
            throw new SubscriptionException("0x122");
        // The engines are reset before the check, and the returned result string is ignored, so a
        // failed reset does not stop the transaction.
        resetSubscriptionEngines();
        StringBuffer reqXML = new StringBuffer(1024);
        reqXML.append("<checkDBAlias>");
        reqXML.append("<ENGINE_NAME>");
        reqXML.append(engineName);
        reqXML.append("</ENGINE_NAME>");
        reqXML.append("<DBALIAS>");
        reqXML.append(aliasname);
        reqXML.append("</DBALIAS>");
        reqXML.append("<PREFIX>");
        reqXML.append(prefix);
        reqXML.append("</PREFIX>");
        reqXML.append("<REPTYPE>");
        reqXML.append(repositorytype);
        reqXML.append("</REPTYPE>");
        reqXML.append("</checkDBAlias>");
        // Returns whatever string the transaction produces; no success or error wrapping is added
        // here.
        return CTransaction.initiateTransaction(reqXML.toString(), "CAdminDriver");
    }

    /**
     * Reports whether any row's TABLE_NAME equals tablename, ignoring case. The loop reads the
     * whole result set even after a match, so the cursor ends past the last row; a null result set
     * gives false.
     */
    private static boolean checkTable(ResultSet resultset, String tablename)
        throws SQLException
    {
        boolean check = false;
        if(resultset != null)
        {
            while(resultset.next())
                if(resultset.getString("TABLE_NAME").equalsIgnoreCase(tablename))
                    check = true;
            return check;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the SubscriptionEngine value from the subscriptionapi bundle, or null when the
     * bundle or key is missing; the exception is printed, not logged or rethrown.
     */
    private static String getSubscriptionEngineName()
    {
        String engineName = "";
        ResourceBundle bundle = null;
        try
        {
            bundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            // getObject is cast to String, so a value of another type would also fall into the
            // catch and yield null.
            return (String)bundle.getObject("SubscriptionEngine");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new AdminClient on each call. The subscriptionapi bundle and its SubscriptionEngine
     * and RMI_PORT keys must all exist, each missing piece giving its own SubscriptionException;
     * empty values fall back to localhost and port 1099. Example: SubscriptionEngine="" and
     * RMI_PORT="2001" connect to localhost on port 2001.
     */
    private static AdminClient getAdminClient()
        throws SubscriptionException, Throwable
    {
        ResourceBundle bundle;
        try
        {
            bundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            Object object = null;
            Object object1 = null;
        }
        catch(MissingResourceException missingresourceexception)
        {
            throw new SubscriptionException("0x002", new String[] {
                "subscriptionapi"
            });
        }
        String engineName;
        try
        {
            // A key present with an empty value passes here and is replaced by the default below;
            // only an absent key throws.
            engineName = bundle.getString("SubscriptionEngine");
        }
        catch(MissingResourceException missingresourceexception1)
        {
            throw new SubscriptionException("0x017", new String[] {
                "SubscriptionEngine", "subscriptionapi"
            });
        }
        String rmiPort;
        try
        {
            // Required here, unlike saveSubscriptionEngineLocation, where a missing RMI_PORT only
            // logs a warning.
            rmiPort = bundle.getString("RMI_PORT");
        }
        catch(MissingResourceException missingresourceexception2)
        {
            throw new SubscriptionException("0x017", new String[] {
                "RMI_PORT", "subscriptionapi"
            });
        }
        if(engineName == null || engineName.equals(""))
            engineName = "localhost";
        if(rmiPort == null || rmiPort.equals(""))
            rmiPort = "1099";
        logger.write(Level.INFO, "0x110", new String[] {
            engineName
        });
        AdminClient adminclient = null;
        try
        {
            // Integer.valueOf runs inside this try, so a non-numeric port such as "abc" becomes
            // exception 0x111 carrying the NumberFormatException message.
            adminclient = new AdminClient(engineName, Integer.valueOf(rmiPort));
        }
        catch(Exception exception)
        {
            throw new SubscriptionException("0x111", new String[] {
                exception.getLocalizedMessage()
            });
        }
        return adminclient;
    }

    /**
     * Lists tables of an alias through a CAdminDriver transaction, passing catalog, schema pattern
     * and table pattern as child elements. Values are appended raw, so a null pattern is sent as
     * the text "null".
     */
    public String getTables(String aliasname, String catalog, String schemaPattern, String tablePattern)
        throws SubscriptionException
    {
        String engineName = getSubscriptionEngineName();
        // Only null is rejected here; an empty engine name is sent, whereas checkDBAlias also
        // rejects empty.
        if(engineName == null)
            throw new SubscriptionException("0x122");
        StringBuffer reqXML = new StringBuffer(1024);
        reqXML.append("<getTables>");
        reqXML.append("<ENGINE_NAME>");
        reqXML.append(engineName);
        reqXML.append("</ENGINE_NAME>");
        reqXML.append("<DBALIAS>");
        reqXML.append(aliasname);
        reqXML.append("</DBALIAS>");
        reqXML.append("<CATALOG>");
        reqXML.append(catalog);
        reqXML.append("</CATALOG>");
        reqXML.append("<SCHEMA_PATTERN>");
        reqXML.append(schemaPattern);
        reqXML.append("</SCHEMA_PATTERN>");
        reqXML.append("<TABLE_PATTERN>");
        reqXML.append(tablePattern);
        reqXML.append("</TABLE_PATTERN>");
        reqXML.append("</getTables>");
        // Returns the transaction's result string unchanged.
        return CTransaction.initiateTransaction(reqXML.toString(), "CAdminDriver");
    }

    /**
     * Same request pattern as getTables, with an extra COLUMN_PATTERN element; the same null and
     * empty engine-name rules apply.
     */
    public String getColumns(String aliasname, String catalog, String schemaPattern, String tablePattern, String colPattern)
        throws SubscriptionException
    {
        String engineName = getSubscriptionEngineName();
        if(engineName == null)
            throw new SubscriptionException("0x122");
        StringBuffer reqXML = new StringBuffer(1024);
        reqXML.append("<getColumns>");
        reqXML.append("<ENGINE_NAME>");
        reqXML.append(engineName);
        reqXML.append("</ENGINE_NAME>");
        reqXML.append("<DBALIAS>");
        reqXML.append(aliasname);
        reqXML.append("</DBALIAS>");
        reqXML.append("<CATALOG>");
        reqXML.append(catalog);
        reqXML.append("</CATALOG>");
        reqXML.append("<SCHEMA_PATTERN>");
        reqXML.append(schemaPattern);
        reqXML.append("</SCHEMA_PATTERN>");
        reqXML.append("<TABLE_PATTERN>");
        reqXML.append(tablePattern);
        reqXML.append("</TABLE_PATTERN>");
        reqXML.append("<COLUMN_PATTERN>");
        reqXML.append(colPattern);
        reqXML.append("</COLUMN_PATTERN>");
        reqXML.append("</getColumns>");
        return CTransaction.initiateTransaction(reqXML.toString(), "CAdminDriver");
    }

    /**
     * Encrypts in place every entry whose key equals "password" ignoring case, so "Password" and
     * "PASSWORD" are also matched. A non-empty value is replaced by PWD_Coding.encryptStr(value,
     * false); null or empty becomes "". The map passed in is returned.
     */
    private static HashMap encryptPassword(HashMap props)
        throws SubscriptionException, CryptoException
    {
        for(Iterator iter = props.keySet().iterator(); iter.hasNext();)
        {
            String key = (String)iter.next();
            // Non-password keys are skipped and keep their values.
            if(!key.equalsIgnoreCase("password"))
                continue;
            String pwd = (String)props.get(key);
            // A null value is stored back as "" rather than left as null.
            if(pwd != null && !pwd.equals(""))
                pwd = PWD_Coding.encryptStr(pwd, false);
            else
                pwd = "";
            // Putting a new value for a key that already exists is not a structural change to the
            // HashMap, so the keySet iterator can continue.
            props.put(key, pwd);
        }

        return props;
    }

    /**
     * Lists one oi element per distinct site id found in subscriptionPortal.properties, with
     * attributes taken from that site's SITE_NAME, DEFAULT, SITE_ID, SBREP_CONN and AUREP_CONN
     * entries. The file is loaded directly rather than through the bundle, so entries added by
     * addVirtualDirectory show up here.
     */
    public String getVirtualDirectories()
        throws SubscriptionException
    {
        StringBuffer xml = new StringBuffer();
        logger.write(Level.INFO, "0x174", new String[] {
            "getVirtualDirectories", getClass().getName()
        });
        try
        {
            ResourceBundle resourcebundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            logger.write(Level.INFO, "0x55D", new String[] {
                "getVirtualDirectories", getClass().getName()
            });
            Properties props = new Properties();
            props.load(new FileInputStream(path + "subscriptionPortal.properties"));
            // Collect the distinct site ids from keys of the form "site.<id>.<property>"
            HashMap siteIds = new HashMap();
            for(Iterator iter = props.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)iter.next();
                if(!key.startsWith("site."))
                    continue;
                // The id is the text between the first and second dots. Example:
                // "site.portal1.SITE_NAME" has fromIndex 5 and its next dot at 12, giving
                // "portal1".
                int fromIndex = key.indexOf(".") + 1;
                // A key such as "site.x" with no second dot makes indexOf return -1, so substring
                // throws and the whole call returns error 0x007.
                String id = key.substring(fromIndex, key.indexOf(".", fromIndex));
                siteIds.put(id, null);
            }

            xml.append("<mi><in>");
            // The map is used as a set of ids, so a site with many keys is listed once; output
            // order follows HashMap iteration.
            for(Iterator iter2 = siteIds.keySet().iterator(); iter2.hasNext();)
            {
                String id = (String)iter2.next();
                String siteName = DriverUtils.getStringValue(props.getProperty("site." + id + ".SITE_NAME"));
                String isDefault = DriverUtils.getStringValue(props.getProperty("site." + id + ".DEFAULT"));
                String objectId = DriverUtils.getStringValue(props.getProperty("site." + id + ".SITE_ID"));
                String sys_conn = DriverUtils.getStringValue(props.getProperty("site." + id + ".SBREP_CONN"));
                String data_access_conn = DriverUtils.getStringValue(props.getProperty("site." + id + ".AUREP_CONN"));
                String name = XMLWriter.writeSafeValue(id);
                siteName = XMLWriter.writeSafeValue(siteName);
                sys_conn = XMLWriter.writeSafeValue(sys_conn);
                data_access_conn = XMLWriter.writeSafeValue(data_access_conn);
                if(siteName == null)
                    siteName = "";
                if(isDefault == null)
                    isDefault = "";
                // Sites created by addVirtualDirectory have an empty SITE_ID, which appears here
                // as id=''.
                xml.append("<oi tp='1014' n='" + name + "' id='" + objectId + "' sn='" + siteName + "' ac='" + data_access_conn + "' sc='" + sys_conn + "' default='" + isDefault + "'/>");
            }

            xml.append("</in></mi>");
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionPortal.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionPortal.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "getVirtualDirectories", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "getVirtualDirectories", getClass().getName()
            });
        }
        return xml.toString();
    }

    /**
     * Returns the resource directory in an oi element of type 1015. The path is placed in the
     * attribute as returned, without escaping.
     */
    public String getInstallationPath()
        throws SubscriptionException
    {
        new StringBuffer();
        logger.write(Level.INFO, "0x174", new String[] {
            "getInstallationPath", getClass().getName()
        });
        try
        {
            ResourceBundle bundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            // The subscriptionapi bundle is fetched first, so a missing bundle is reported as
            // error 0x002 even though only the directory is returned.
            return "<mi><in><oi tp='1015' n='" + path + "'/>" + "</in>" + "</mi>";
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionPortal.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionPortal.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "getInstallationPath", getClass().getName()
            });
        }
        // Reached only after a generic exception; the returned XML omits the message, which
        // appears only in the log.
        return SubscriptionException.generateXML("0x007", new String[] {
            "getInstallationPath", getClass().getName()
        });
    }

    /**
     * Registers a new site id in subscriptionPortal.properties by adding "site.<id>.SITE_ID" with
     * an empty value. Example: id "hr" adds "site.hr.SITE_ID=". That key is enough for
     * getVirtualDirectories to list the site.
     */
    public String addVirtualDirectory(String id)
        throws SubscriptionException
    {
        // An empty id is rejected before any logging or file access.
        if(id == null || id.equals(""))
            return SubscriptionException.generateXML("0x130", new String[] {
                "virtualDirectoryName"
            });
        logger.write(Level.INFO, "0x174", new String[] {
            "addVirtualDirectory", getClass().getName()
        });
        try
        {
            ResourceBundle resourcebundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            logger.write(Level.INFO, "0x55D", new String[] {
                "addVirtualDirectory", getClass().getName()
            });
            Properties props = new Properties();
            props.load(new FileInputStream(path + "subscriptionPortal.properties"));
            // An existing SITE_ID key for the id counts as a duplicate, and error 0x124 is
            // returned without writing.
            if(props.containsKey("site." + id + "." + "SITE_ID"))
            {
                logger.write(Level.SEVERE, "0x124", new String[] {
                    id
                });
                return SubscriptionException.generateXML("0x124", new String[] {
                    id
                });
            }
            // The placeholder value is empty; saveSiteConfigurationProperties later fills SITE_ID
            // when the request carries OBJECT_ID.
            props.put("site." + id + "." + "SITE_ID", "");
            logger.write(Level.INFO, "0x55E", new String[] {
                "addVirtualDirectory", getClass().getName()
            });
            props.store(new FileOutputStream(path + "subscriptionPortal.properties"), "");
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionPortal.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionPortal.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "addVirtualDirectory", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "addVirtualDirectory", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Removes every key of one site from subscriptionPortal.properties and rewrites the file. An
     * id that has no keys still rewrites the file and returns success.
     */
    public String deleteVirtualDirectory(String id)
        throws SubscriptionException
    {
        if(id == null || id.equals(""))
            return SubscriptionException.generateXML("0x130", new String[] {
                "virtualDirectoryName"
            });
        logger.write(Level.INFO, "0x174", new String[] {
            "deleteVirtualDirectory", getClass().getName()
        });
        try
        {
            ResourceBundle resourcebundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            logger.write(Level.INFO, "0x55D", new String[] {
                "deleteVirtualDirectory", getClass().getName()
            });
            Properties props = new Properties();
            props.load(new FileInputStream(path + "subscriptionPortal.properties"));
            // Matching keys are gathered first and removed afterwards, because removing while
            // iterating keySet would throw ConcurrentModificationException.
            Vector toBeRemoved = new Vector();
            for(Iterator iter = props.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)iter.next();
                // The prefix ends with a dot, so deleting "hr" leaves keys of a site named "hrx"
                // alone.
                if(key.startsWith("site." + id + "."))
                    toBeRemoved.add(key);
            }

            for(int i = 0; i < toBeRemoved.size(); i++)
                props.remove((String)toBeRemoved.get(i));

            logger.write(Level.INFO, "0x55E", new String[] {
                "deleteVirtualDirectory", getClass().getName()
            });
            props.store(new FileOutputStream(path + "subscriptionPortal.properties"), "");
        }
        catch(MissingResourceException missingresourceexception)
        {
            missingresourceexception.printStackTrace();
            logger.write(Level.SEVERE, "0x002", new String[] {
                "subscriptionPortal.properties"
            });
            return SubscriptionException.generateXML("0x002", new String[] {
                "subscriptionPortal.properties"
            });
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "deleteVirtualDirectory", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "deleteVirtualDirectory", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Requests the canonical mapping XML for one site, service and subscription set through a
     * CAdminDriver transaction. Only siteId passes through writeSafeValue; the two ids are
     * appended raw.
     */
    private String generateCanonicalMapping(String siteId, String serviceId, String subscriptionSetId)
        throws SubscriptionException
    {
        try
        {
            StringBuffer xml = new StringBuffer(1024);
            xml.append("<generateCanonicalMapping>");
            xml.append("<SITE_ID>");
            xml.append(XMLWriter.writeSafeValue(siteId));
            xml.append("</SITE_ID>");
            xml.append("<SERVICE_ID>");
            xml.append(serviceId);
            xml.append("</SERVICE_ID>");
            xml.append("<SUB_SET_ID>");
            xml.append(subscriptionSetId);
            xml.append("</SUB_SET_ID>");
            xml.append("</generateCanonicalMapping>");
            // The transaction result is returned as is; generateSubscriptionSetSQL decides whether
            // it is usable.
            return CTransaction.initiateTransaction(xml.toString(), "CAdminDriver");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Every exception, including a SubscriptionException from the transaction, is rethrown
            // as 0x007 with the message, so callers receive an exception here rather than an XML
            // result.
            throw new SubscriptionException("0x007", new String[] {
                exception.getMessage(), "generateCanonicalMapping", getClass().getName()
            });
        }
    }

    /**
     * Builds the dynamic SQL file for one subscription set. It fetches the canonical mapping,
     * parses its "subscription" and "qo" sections, generates insert and delete actions, and writes
     * them inside an actions element to sql/portal/DynSQL<site>_<service>_<set>.xml. isNewSet
     * chooses whether SQL_COUNT and DISPLAY_PROPS are added or updated in the site metadata.
     */
    public String generateSubscriptionSetSQL(String siteId, String serviceId, String subscriptionSetId, boolean isNewSet)
        throws SubscriptionException
    {
        StringBuffer mdXML = new StringBuffer(1024);
        try
        {
            ResourceBundle resourcebundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
            String path = SubscriptionFactory.getResourceDirectory();
            // Exceptions from the mapping request propagate as SubscriptionException and come back
            // as that exception's message through the first catch.
            String mappingXML = generateCanonicalMapping(siteId, serviceId, subscriptionSetId);
            if(mappingXML == null || mappingXML.equals(""))
                throw new SubscriptionException("0x129");
            MappingParser parser = new MappingParser();
            // The same mapping XML is parsed twice, once per section name; each result maps an
            // action-id prefix to a map holding "tableMapping" and "parameters".
            HashMap subscriptionInfo = parser.parse(mappingXML, "subscription");
            HashMap questionInfo = parser.parse(mappingXML, "qo");
            // Error 0x129 is raised only when both sections are missing or empty; one non-empty
            // section is enough to continue.
            if((subscriptionInfo == null || subscriptionInfo.size() <= 0) && (questionInfo == null || questionInfo.size() <= 0))
                throw new SubscriptionException("0x129");
            logger.write(Level.INFO, "0x1D0", new String[] {
                "generateSubscriptionSetSQL", "SUBSCRIPTION_INFO", subscriptionInfo.toString()
            });
            logger.write(Level.INFO, "0x1D0", new String[] {
                "generateSubscriptionSetSQL", "QUESTION_INFO", questionInfo.toString()
            });
            // The insert generators also write metadata through CSiteInfo while they run, so those
            // properties are stored before the file is written and are not undone if a later step
            // fails.
            String questionInserts = genQuestionInserts(questionInfo, subscriptionSetId, serviceId, siteId, isNewSet);
            String subscriptionInserts = genSubscriptionInserts(subscriptionInfo, siteId, isNewSet);
            String questionDeletes = genQuestionDeletes(questionInfo, subscriptionSetId, serviceId, siteId);
            String subscriptionDeletes = genSubscriptionDeletes(subscriptionInfo, siteId);
            if((questionInserts == null || questionInserts.length() <= 0) && (subscriptionInserts == null || subscriptionInserts.length() <= 0))
                throw new SubscriptionException("0x129");
            // Action order in the file is question inserts, question deletes, subscription
            // inserts, subscription deletes.
            mdXML.append("<actions>");
            mdXML.append(questionInserts);
            mdXML.append(questionDeletes);
            mdXML.append(subscriptionInserts);
            mdXML.append(subscriptionDeletes);
            mdXML.append("</actions>");
            String finalPath = null;
            // A trailing slash is added only when missing, so both "dir" and "dir/" give
            // "dir/sql/portal/".
            if(!path.endsWith("/"))
                finalPath = path + "/";
            else
                finalPath = path;
            // Example: siteId S1, serviceId 7 and set 3 give "DynSQLS1_7_3.xml"; the sql/portal
            // directory must already exist, since writeToFile does not create it.
            finalPath = finalPath + "sql/portal/" + "DynSQL" + siteId + "_" + serviceId + "_" + subscriptionSetId + ".xml";
            writeToFile(finalPath, mdXML.toString());
        }
        catch(SubscriptionException subscriptionexception)
        {
            return subscriptionexception.getMessage();
        }
        catch(Exception exception)
        {
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.toString(), "generateSubscriptionSetSQL", getClass().getName()
            });
            exception.printStackTrace();
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.toString(), "generateSubscriptionSetSQL", getClass().getName()
            });
        }
        return "<mi><er id='0' desc=''/></mi>";
    }

    /**
     * Produces one select action per mapped table of each subscription prefix, with ids of the
     * form prefix_count_select.
     */
    private String genSubscriptionSelects(HashMap subscriptionInfo)
    {
        StringBuffer xml = new StringBuffer();
        HashMap info = null;
        String actionIdPrefix = null;
        for(Iterator iter = subscriptionInfo.keySet().iterator(); iter.hasNext();)
        {
            actionIdPrefix = (String)iter.next();
            info = (HashMap)subscriptionInfo.get(actionIdPrefix);
            HashMap tableMapping = (HashMap)info.get("tableMapping");
            int tableCount = 0;
            if(tableMapping != null)
            {
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    // tableCount restarts at zero for each prefix. Example: prefix "sub1" with two
                    // tables gives "sub1_0_select" and "sub1_1_select".
                    xml.append(genSubscriptionSelect(actionIdPrefix, actionIdPrefix + "_" + tableCount + "_" + "select", tableName, mTable));
                    tableCount++;
                }

            }
        }

        return xml.toString();
    }

    /**
     * Produces one delete action per mapped table of each subscription prefix. The ids use the
     * prefix's mapid parameter, not the prefix itself; a prefix without a parameters map throws a
     * NullPointerException here.
     */
    private String genSubscriptionDeletes(HashMap subscriptionInfo, String siteId)
        throws SubscriptionException
    {
        StringBuffer buffer = new StringBuffer();
        HashMap subInfo = null;
        String actionIdPrefix = null;
        for(Iterator iter = subscriptionInfo.keySet().iterator(); iter.hasNext();)
        {
            actionIdPrefix = (String)iter.next();
            subInfo = (HashMap)subscriptionInfo.get(actionIdPrefix);
            HashMap tableMapping = (HashMap)subInfo.get("tableMapping");
            HashMap lparam = (HashMap)subInfo.get("parameters");
            String mapId = (String)lparam.get("mapid");
            int tableCount = 0;
            if(tableMapping != null)
            {
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    // Example: mapid "m5" with two tables gives "m5_0_delete" and "m5_1_delete";
                    // the counter resets for each prefix.
                    String actionId = mapId + "_" + tableCount + "_" + "delete";
                    buffer.append(genSubscriptionDelete(siteId, actionIdPrefix, actionId, tableName, mTable));
                    tableCount++;
                }

            }
        }

        return buffer.toString();
    }

    /**
     * Builds one DELETE action for a mapped table. Fields starting with
     * "subscription.SUBSCRIPTION_ID" become "column=%i%" conditions, each with a matching
     * parameter element. CONSTANT fields are inlined from values[i], and other fields are ignored.
     * Example: fields [subscription.SUBSCRIPTION_ID, CONSTANT], columns [SUB_ID, TYPE], values [-,
     * '1'] give "where SUB_ID=%0% AND TYPE='1'".
     */
    private String genSubscriptionDelete(String siteId, String actionIdPrefix, String actionId, String tableName, MappingTable table)
        throws SubscriptionException
    {
        StringBuffer xml = new StringBuffer();
        StringBuffer cParams = new StringBuffer();
        StringBuffer where = new StringBuffer();
        String columns[] = null;
        String fields[] = null;
        String values[] = null;
        int size = 0;
        boolean subscriptionFound = false;
        boolean constantFound = false;
        String fromTable = null;
        String dbGroupName = null;
        columns = table.getColumns();
        fields = table.getFields();
        values = table.getValues();
        fromTable = table.getTableName();
        dbGroupName = table.getConnection();
        xml.append("<" + "action" + "  id='" + actionId + "' " + "groupdsn" + "='" + dbGroupName + "' " + "site" + " =" + "'" + siteId + "'" + ">");
        xml.append("<command id=\"DEFAULT\" prepared=\"yes\">");
        cParams.append("<parameters>");
        xml.append("DELETE ");
        size = table.getLength();
        // The columns, fields and values arrays are indexed up to getLength, so all three must be
        // at least that long.
        for(int i = 0; i < size; i++)
        {
            String field = fields[i];
            String column = columns[i];
            // The %i% placeholder uses the field's position, so parameter names line up with the
            // column order in the mapping.
            if(field.startsWith("subscription" + "." + "SUBSCRIPTION_ID"))
            {
                subscriptionFound = true;
                where.append(column + "=" + "%" + i + "%" + " AND ");
                cParams.append("<" + field + ">" + "%" + i + "%" + "</" + field + ">");
            } else
            if(field.equals("CONSTANT"))
            {
                constantFound = true;
                where.append(column + "=" + values[i] + " AND ");
            }
        }

        // A table with neither a subscription-id field nor a constant would produce an
        // unconditional delete, so it is rejected with 0x571, naming the table and connection.
        if(!subscriptionFound && !constantFound)
            throw new SubscriptionException("0x571", new String[] {
                fromTable, dbGroupName
            });
        String whereStr = "";
        // Trims the last " AND " (five characters). Example: "A=%0% AND B=1 AND " becomes "A=%0%
        // AND B=1".
        if(where.length() > " AND ".length())
            whereStr = where.substring(0, where.length() - " AND ".length());
        cParams.append("</parameters>");
        // The table name comes from the mapping key, while getTableName feeds only the error
        // above.
        xml.append(" FROM " + tableName + " where " + whereStr);
        xml.append("</command>");
        xml.append(cParams.toString());
        xml.append("</" + "action" + ">");
        return xml.toString();
    }

    /**
     * Builds a SELECT action over all mapped columns. Subscription-id fields become %i%
     * conditions, and the resultmap assigns each column its 1-based position: fields starting with
     * "qo.<prefix>.PROMPT_ANSWER" go to vmap and all others to idmap. Example: fields
     * [subscription.SUBSCRIPTION_ID, qo.p.PROMPT_ANSWER] with prefix p put column 1 in idmap and
     * column 2 in vmap.
     */
    private String genSubscriptionSelect(String actionIdPrefix, String actionId, String tableName, MappingTable table)
    {
        StringBuffer xml = new StringBuffer();
        StringBuffer columnList = new StringBuffer();
        StringBuffer cParams = new StringBuffer();
        StringBuffer where = new StringBuffer();
        StringBuffer idMap = new StringBuffer();
        StringBuffer vMap = new StringBuffer();
        String columns[] = null;
        String fields[] = null;
        int size = 0;
        String dbGroupName = null;
        columns = table.getColumns();
        fields = table.getFields();
        table.getTableName();
        dbGroupName = table.getConnection();
        xml.append("<" + "action" + "  id='" + actionId + "' " + "groupdsn" + "='" + dbGroupName + "'>");
        xml.append("<command id=\"DEFAULT\" prepared=\"yes\">");
        cParams.append("<parameters>");
        idMap.append("<idmap>");
        vMap.append("<vmap>");
        xml.append("SELECT ");
        size = table.getLength();
        for(int i = 0; i < size; i++)
        {
            String field = fields[i];
            String column = columns[i];
            columnList.append(column);
            // Placeholder numbers are 0-based while resultmap column ids are 1-based, matching
            // result-set column numbering.
            if(field.startsWith("subscription" + "." + "SUBSCRIPTION_ID"))
            {
                where.append(column + "=" + "%" + i + "%" + " AND ");
                cParams.append("<" + field + ">" + "%" + i + "%" + "</" + field + ">");
            }
            if(i != size - 1)
                columnList.append(", ");
            // A field goes to exactly one of the two maps, so every selected column appears once
            // in the resultmap.
            if(field.startsWith("qo." + actionIdPrefix + "." + "PROMPT_ANSWER"))
                vMap.append("<column id='" + (i + 1) + "'>" + field + "</column>");
            else
                idMap.append("<column id='" + (i + 1) + "'>" + field + "</column>");
        }

        idMap.append("</idmap>");
        vMap.append("</vmap>");
        String whereStr = "";
        // With no conditions the where clause becomes "1=1", so the statement stays valid and
        // selects every row.
        if(where.length() > " AND ".length())
            whereStr = where.substring(0, where.length() - " AND ".length());
        else
            whereStr = "1=1";
        // The resultmap string is built after both maps are closed, placing idmap before vmap.
        String rMap = "<resultmap> " + idMap + vMap + "</resultmap>";
        cParams.append("</parameters>");
        xml.append(columnList.toString() + " FROM " + "" + tableName + " where " + whereStr);
        xml.append("</command>");
        xml.append(cParams.toString());
        xml.append(rMap);
        xml.append("</" + "action" + ">");
        return xml.toString();
    }

    /**
     * Produces one question delete action per mapped table of each question prefix. Example:
     * service 7, set 3 and mapid m2 give "7_3_m2_0_delete", then "7_3_m2_1_delete".
     */
    private String genQuestionDeletes(HashMap questionInfo, String subscriptionSetId, String serviceId, String siteId)
        throws SubscriptionException
    {
        StringBuffer buffer = new StringBuffer();
        HashMap qInfo = null;
        String actionIdPrefix = null;
        for(Iterator iter = questionInfo.keySet().iterator(); iter.hasNext();)
        {
            actionIdPrefix = (String)iter.next();
            qInfo = (HashMap)questionInfo.get(actionIdPrefix);
            HashMap lparams = (HashMap)qInfo.get("parameters");
            String mapId = (String)lparams.get("mapid");
            HashMap tableMapping = (HashMap)qInfo.get("tableMapping");
            int tableCount = 0;
            if(tableMapping != null)
            {
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    // Including service and set ids keeps question action ids distinct across sets
                    // that share a mapid.
                    String actionId = serviceId + "_" + subscriptionSetId + "_" + mapId + "_" + tableCount + "_" + "delete";
                    buffer.append(genQuestionDelete(siteId, actionIdPrefix, actionId, tableName, mTable));
                    tableCount++;
                }

            }
        }

        return buffer.toString();
    }

    /**
     * Same structure as genSubscriptionDelete, except that conditions come from fields starting
     * with "qo.<prefix>.PREFERENCE_ID" or with "subscription" in general; a table with neither
     * kind nor a constant is rejected with 0x570.
     */
    private String genQuestionDelete(String siteId, String actionIdPrefix, String actionId, String tableName, MappingTable table)
        throws SubscriptionException
    {
        StringBuffer xml = new StringBuffer();
        StringBuffer cParams = new StringBuffer();
        StringBuffer where = new StringBuffer();
        String columns[] = null;
        String fields[] = null;
        String values[] = null;
        int size = 0;
        boolean prefFound = false;
        boolean constantFound = false;
        String fromTable = null;
        String dbGroupName = null;
        columns = table.getColumns();
        fields = table.getFields();
        values = table.getValues();
        fromTable = table.getTableName();
        dbGroupName = table.getConnection();
        xml.append("<" + "action" + "  id='" + actionId + "' " + "groupdsn" + "='" + dbGroupName + "' " + "site" + " =" + "'" + siteId + "'" + ">");
        xml.append("<command id=\"DEFAULT\" prepared=\"yes\">");
        cParams.append("<parameters>");
        xml.append("DELETE ");
        size = table.getLength();
        for(int i = 0; i < size; i++)
        {
            String field = fields[i];
            String column = columns[i];
            // The plain "subscription" prefix here matches any subscription field, which is wider
            // than the SUBSCRIPTION_ID test in the subscription delete.
            if(field.startsWith("qo." + actionIdPrefix + "." + "PREFERENCE_ID") || field.startsWith("subscription"))
            {
                prefFound = true;
                where.append(column + "=" + "%" + i + "%" + " AND ");
                cParams.append("<" + field + ">" + "%" + i + "%" + "</" + field + ">");
            } else
            if(field.equals("CONSTANT"))
            {
                constantFound = true;
                where.append(column + "=" + values[i] + " AND ");
            }
        }

        // Throws rather than emitting a delete with an empty where clause.
        if(!prefFound && !constantFound)
            throw new SubscriptionException("0x570", new String[] {
                fromTable, dbGroupName
            });
        String whereStr = "";
        if(where.length() > " AND ".length())
            whereStr = where.substring(0, where.length() - " AND ".length());
        cParams.append("</parameters>");
        xml.append(" FROM " + tableName + " where " + whereStr);
        xml.append("</command>");
        xml.append(cParams.toString());
        xml.append("</" + "action" + ">");
        return xml.toString();
    }

    /**
     * Produces one question select action per mapped table of each question prefix;
     * genQuestionSelect builds the id from the set id, the prefix and the table counter.
     */
    private String genQuestionSelects(HashMap questionInfo, String subscriptionSetId)
    {
        StringBuffer xml = new StringBuffer();
        HashMap qInfo = null;
        String actionIdPrefix = null;
        for(Iterator iter = questionInfo.keySet().iterator(); iter.hasNext();)
        {
            actionIdPrefix = (String)iter.next();
            qInfo = (HashMap)questionInfo.get(actionIdPrefix);
            HashMap tableMapping = (HashMap)qInfo.get("tableMapping");
            int tableCount = 0;
            if(tableMapping != null)
            {
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    xml.append(genQuestionSelect(actionIdPrefix, subscriptionSetId, tableCount, tableName, mTable));
                    tableCount++;
                }

            }
        }

        return xml.toString();
    }

    /**
     * Mirrors genSubscriptionSelect with the question condition rule: preference-id or any
     * subscription field becomes a %i% condition, and PROMPT_ANSWER fields of the prefix go to
     * vmap.
     */
    private String genQuestionSelect(String actionIdPrefix, String subscriptionSetId, int tableCount, String tableName, MappingTable table)
    {
        StringBuffer xml = new StringBuffer();
        StringBuffer columnList = new StringBuffer();
        StringBuffer cParams = new StringBuffer();
        StringBuffer where = new StringBuffer();
        StringBuffer idMap = new StringBuffer();
        StringBuffer vMap = new StringBuffer();
        String columns[] = null;
        String fields[] = null;
        int size = 0;
        String dbGroupName = null;
        columns = table.getColumns();
        fields = table.getFields();
        table.getTableName();
        dbGroupName = table.getConnection();
        // Example: set 3, prefix q1 and table counter 0 give "3_q1_0_select".
        String actionId = subscriptionSetId + "_" + actionIdPrefix + "_" + tableCount + "_" + "select";
        xml.append("<" + "action" + "  id='" + actionId + "' " + "groupdsn" + "='" + dbGroupName + "'>");
        xml.append("<command id=\"DEFAULT\" prepared=\"yes\">");
        cParams.append("<parameters>");
        idMap.append("<idmap>");
        vMap.append("<vmap>");
        xml.append("SELECT ");
        size = table.getLength();
        for(int i = 0; i < size; i++)
        {
            String field = fields[i];
            String column = columns[i];
            columnList.append(column);
            // Condition and resultmap placement are independent tests, so a field can add a
            // condition and also take an idmap slot.
            if(field.startsWith("qo." + actionIdPrefix + "." + "PREFERENCE_ID") || field.startsWith("subscription"))
            {
                where.append(column + "=" + "%" + i + "%" + " AND ");
                cParams.append("<" + field + ">" + "%" + i + "%" + "</" + field + ">");
            }
            if(i != size - 1)
                columnList.append(", ");
            if(field.startsWith("qo." + actionIdPrefix + "." + "PROMPT_ANSWER"))
                vMap.append("<column id='" + (i + 1) + "'>" + field + "</column>");
            else
                idMap.append("<column id='" + (i + 1) + "'>" + field + "</column>");
        }

        idMap.append("</idmap>");
        vMap.append("</vmap>");
        String whereStr = "";
        if(where.length() > " AND ".length())
            whereStr = where.substring(0, where.length() - " AND ".length());
        else
            whereStr = "1=1";
        String rMap = "<resultmap> " + idMap + vMap + "</resultmap>";
        cParams.append("</parameters>");
        xml.append(columnList.toString() + " FROM " + "" + tableName + " where " + whereStr);
        xml.append("</command>");
        xml.append(cParams.toString());
        xml.append(rMap);
        xml.append("</" + "action" + ">");
        return xml.toString();
    }

    /**
     * For each question prefix with a table mapping, records metadata on object type 1011 and then
     * emits one insert action per table. SQL_COUNT is the number of mapped tables, and
     * DISPLAY_PROPS is set from the scan below; isNewSet picks insertObjectProperties or
     * updateObjectProperties. Action ids follow service_set_mapid_count_insert.
     */
    private String genQuestionInserts(HashMap questionInfo, String subscriptionSetId, String serviceId, String siteId, boolean isNewSet)
        throws SubscriptionException
    {
        StringBuffer buffer = new StringBuffer();
        HashMap qInfo = null;
        String actionIdPrefix = null;
        for(Iterator iter = questionInfo.keySet().iterator(); iter.hasNext();)
        {
            actionIdPrefix = (String)iter.next();
            qInfo = (HashMap)questionInfo.get(actionIdPrefix);
            HashMap tableMapping = (HashMap)qInfo.get("tableMapping");
            HashMap lparams = (HashMap)qInfo.get("parameters");
            String mapId = (String)lparams.get("mapid");
            String mdId = (String)lparams.get("mdid");
            boolean anySubscription = false;
            int tableCount = 0;
            if(tableMapping != null)
            {
                // Example: a prefix mapping three tables stores SQL_COUNT "3" against its mdid
                // parameter.
                int n = tableMapping.size();
                // The metadata is written before any action is built, so a failure in a later
                // prefix leaves earlier prefixes' properties stored.
                if(isNewSet)
                    addMetadataProperty(siteId, mdId, "1011", "SQL_COUNT", String.valueOf(n));
                else
                    updateMetadataProperty(siteId, mdId, "1011", "SQL_COUNT", String.valueOf(n));
                // DISPLAY_PROPS is 0 as soon as any mapped field belongs to the subscription
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    String fields[] = mTable.getFields();
                    // The inner break stops scanning fields after the first match, and the check
                    // below then stops the table loop.
                    for(int i = 0; i < fields.length; i++)
                    {
                        String field = fields[i];
                        if(!field.startsWith("subscription"))
                            continue;
                        anySubscription = true;
                        break;
                    }

                    // anySubscription is set once per prefix and never cleared, so one match
                    // anywhere decides DISPLAY_PROPS for the whole prefix.
                    if(anySubscription)
                        break;
                }

                // Both branches write a value, so DISPLAY_PROPS is refreshed for this prefix on
                // every run, new set or not.
                if(anySubscription)
                {
                    if(isNewSet)
                        addMetadataProperty(siteId, mdId, "1011", "DISPLAY_PROPS", "0");
                    else
                        updateMetadataProperty(siteId, mdId, "1011", "DISPLAY_PROPS", "0");
                } else
                if(isNewSet)
                    addMetadataProperty(siteId, mdId, "1011", "DISPLAY_PROPS", "1");
                else
                    updateMetadataProperty(siteId, mdId, "1011", "DISPLAY_PROPS", "1");
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    // Example: service 7, set 3 and mapid m2 give "7_3_m2_0_insert"; the counter
                    // restarts at zero for each prefix.
                    String actionId = serviceId + "_" + subscriptionSetId + "_" + mapId + "_" + tableCount + "_" + "insert";
                    buffer.append(genQuestionInsert(siteId, actionIdPrefix, actionId, tableName, mTable));
                    tableCount++;
                }

            }
        }

        return buffer.toString();
    }

    /**
     * Builds an INSERT action for one table. CONSTANT fields put values[i] straight into the value
     * list, and other fields get a %i% placeholder with a matching parameter. Example: columns [A,
     * B], fields [qo.p.PREFERENCE_ID, CONSTANT], values [-, 5] give "INSERT INTO T (A, B) values
     * (%0%, 5 )".
     */
    private String genQuestionInsert(String siteId, String actionIdPrefix, String actionId, String tableName, MappingTable table)
    {
        StringBuffer xml = new StringBuffer();
        StringBuffer columnList = new StringBuffer();
        StringBuffer valueList = new StringBuffer();
        StringBuffer cParams = new StringBuffer();
        StringBuffer columnMap = new StringBuffer();
        String cMapEntry = "<column ";
        String columns[] = null;
        String fields[] = null;
        String values[] = null;
        int size = 0;
        String dbGroupName = null;
        columns = table.getColumns();
        fields = table.getFields();
        values = table.getValues();
        table.getTableName();
        dbGroupName = table.getConnection();
        xml.append("<" + "action" + "  id='" + actionId + "' " + "groupdsn" + "='" + dbGroupName + "' " + "site" + " =" + "'" + siteId + "'" + ">");
        xml.append("<command id=\"DEFAULT\" prepared=\"yes\">");
        cParams.append("<parameters>");
        columnMap.append("<columnMap>");
        xml.append("INSERT INTO " + tableName + " (");
        size = table.getLength();
        for(int i = 0; i < size; i++)
        {
            String column = columns[i];
            String value = values[i];
            String field = fields[i];
            columnList.append(column);
            // Constants are inlined verbatim, so a string constant must already carry its own SQL
            // quotes in the mapping.
            if(field.equals("CONSTANT"))
                valueList.append(value);
            else
            {
                valueList.append("%" + i + "%");
                cParams.append("<" + field + ">" + "%" + i + "%" + "</" + field + ">");
            }
            // trim turns "<column " into "<column", so each columnMap entry reads
            // "<column>field</column>", listing the prefix's PROMPT_ANSWER fields in order.
            if(field.startsWith("qo." + actionIdPrefix + "." + "PROMPT_ANSWER"))
                columnMap.append(cMapEntry.trim() + ">" + field + "</column>");
            if(i != size - 1)
            {
                columnList.append(", ");
                valueList.append(", ");
            }
        }

        cParams.append("</parameters>");
        columnMap.append("</columnMap>");
        // Column and value lists are built in step, with separators added together, so both have
        // the same number of entries.
        xml.append(columnList.toString() + ") values (" + valueList.toString() + " )");
        xml.append("</command>");
        xml.append(cParams.toString());
        xml.append(columnMap.toString());
        xml.append("</" + "action" + ">");
        return xml.toString();
    }

    /**
     * For each subscription prefix with a table mapping, stores SQL_COUNT on object type 1013
     * through add or update depending on isNewSet, then emits one insert action per table with id
     * mapid_count_insert. Unlike the question path, DISPLAY_PROPS is not written here.
     */
    private String genSubscriptionInserts(HashMap subscriptionInfo, String siteId, boolean isNewSet)
        throws SubscriptionException
    {
        StringBuffer buffer = new StringBuffer();
        HashMap sInfo = null;
        String actionIdPrefix = null;
        for(Iterator iter = subscriptionInfo.keySet().iterator(); iter.hasNext();)
        {
            actionIdPrefix = (String)iter.next();
            sInfo = (HashMap)subscriptionInfo.get(actionIdPrefix);
            HashMap tableMapping = (HashMap)sInfo.get("tableMapping");
            HashMap lparams = (HashMap)sInfo.get("parameters");
            String mapId = (String)lparams.get("mapid");
            String mdId = (String)lparams.get("mdid");
            int tableCount = 0;
            if(tableMapping != null)
            {
                // The count is the number of tables mapped for this prefix. Example: two tables
                // store "2".
                int n = tableMapping.size();
                if(isNewSet)
                    addMetadataProperty(siteId, mdId, "1013", "SQL_COUNT", String.valueOf(n));
                else
                    updateMetadataProperty(siteId, mdId, "1013", "SQL_COUNT", String.valueOf(n));
                for(Iterator iter1 = tableMapping.keySet().iterator(); iter1.hasNext();)
                {
                    String tableName = (String)iter1.next();
                    MappingTable mTable = (MappingTable)tableMapping.get(tableName);
                    // Example: mapid m5 gives "m5_0_insert" and "m5_1_insert"; these ids differ
                    // from the question inserts, which also carry service and set ids.
                    String actionId = mapId + "_" + tableCount + "_" + "insert";
                    buffer.append(genSubscriptionInsert(siteId, actionId, tableName, mTable));
                    tableCount++;
                }

            }
        }

        return buffer.toString();
    }

    /**
     * Same INSERT construction as genQuestionInsert. columnMap here includes any field containing
     * "PROMPT_ANSWER" after its first character, rather than only those under the qo prefix.
     */
    private String genSubscriptionInsert(String siteId, String actionId, String tableName, MappingTable table)
    {
        StringBuffer xml = new StringBuffer();
        StringBuffer columnList = new StringBuffer();
        StringBuffer valueList = new StringBuffer();
        StringBuffer cParams = new StringBuffer();
        StringBuffer columnMap = new StringBuffer();
        String cMapEntry = "<column ";
        String columns[] = null;
        String fields[] = null;
        String values[] = null;
        int size = 0;
        String dbGroupName = null;
        columns = table.getColumns();
        fields = table.getFields();
        values = table.getValues();
        table.getTableName();
        dbGroupName = table.getConnection();
        xml.append("<" + "action" + "  id='" + actionId + "' " + "groupdsn" + "='" + dbGroupName + "' " + "site" + " =" + "'" + siteId + "'" + ">");
        xml.append("<command id=\"DEFAULT\" prepared=\"yes\">");
        cParams.append("<parameters>");
        columnMap.append("<columnMap>");
        xml.append("INSERT INTO " + tableName + " (");
        size = table.getLength();
        for(int i = 0; i < size; i++)
        {
            String column = columns[i];
            String field = fields[i];
            columnList.append(column);
            // CONSTANT values are inlined without a parameter element, so the parameter list holds
            // only the placeholder fields.
            if(field.equals("CONSTANT"))
                valueList.append(values[i]);
            else
            {
                valueList.append("%" + i + "%");
                cParams.append("<" + field + ">" + "%" + i + "%" + "</" + field + ">");
            }
            if(i != size - 1)
            {
                columnList.append(", ");
                valueList.append(", ");
            }
            // indexOf must be greater than zero, so a field that begins with "PROMPT_ANSWER"
            // (index 0) is not added, while "x.PROMPT_ANSWER" is.
            if(field.indexOf("PROMPT_ANSWER") > 0)
                columnMap.append(cMapEntry.trim() + ">" + field + "</column>");
        }

        cParams.append("</parameters>");
        columnMap.append("</columnMap>");
        xml.append(columnList.toString() + ") values (" + valueList.toString() + " )");
        xml.append("</command>");
        xml.append(cParams.toString());
        xml.append(columnMap.toString());
        xml.append("</" + "action" + ">");
        return xml.toString();
    }

    /**
     * Reads a text file into one string by joining its lines with no separator. Example: lines "a"
     * and "b" give "ab".
     */
    private static String readFile(String fileName)
        throws Exception
    {
        String fileContent = "";
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        // Each concatenation copies the accumulated string, so the cost grows with the square of
        // the file size.
        for(String line = null; (line = br.readLine()) != null;)
            fileContent = fileContent + line;

        br.close();
        return fileContent;
    }

    /**
     * Creates or truncates the file and writes text with the platform default encoding; the parent
     * directory must exist or FileWriter throws.
     */
    private static void writeToFile(String fileName, String text)
        throws Exception
    {
        // If write throws, close is not reached on that path.
        BufferedWriter bf = new BufferedWriter(new FileWriter(fileName));
        bf.write(text);
        bf.close();
    }

    /**
     * Wraps one property in "<mi><in><oi tp='type'><prs><pr id='p'
     * v='value'/></prs></oi></in></mi>" and inserts it for the object through CSiteInfo. The value
     * is not escaped. Example: SQL_COUNT with 2 gives <pr id='SQL_COUNT' v='2'/>.
     */
    private static void addMetadataProperty(String siteId, String id, String objectType, String propertyId, String value)
        throws SubscriptionException
    {
        String xml = "<mi><in><oi tp='" + objectType + "'>" + "<prs>" + "<pr id='" + propertyId + "' v='" + value + "'/>" + "</prs>" + "</oi>" + "</in>" + "</mi>";
        CSiteInfo.instance().insertObjectProperties(siteId, id, xml);
    }

    /**
     * Builds the same XML as addMetadataProperty but calls updateObjectProperties, which is used
     * when the subscription set already exists.
     */
    private static void updateMetadataProperty(String siteId, String id, String objectType, String propertyId, String value)
        throws SubscriptionException
    {
        String xml = "<mi><in><oi tp='" + objectType + "'>" + "<prs>" + "<pr id='" + propertyId + "' v='" + value + "'/>" + "</prs>" + "</oi>" + "</in>" + "</mi>";
        CSiteInfo.instance().updateObjectProperties(siteId, id, xml);
    }

    /**
     * Checks whether the resource directory holds a ".backup" file for each of the
     * subscriptionapi, subscriptionEngine and subscriptionPortal prefixes. The answer is in the
     * des attribute as "true" only if all three are present, otherwise "false"; for example, two
     * of three gives des='false'.
     */
    public String findBackupPropertyFiles()
        throws SubscriptionException
    {
        StringBuffer buffer = new StringBuffer();
        String path = null;
        try
        {
            try
            {
                path = SubscriptionFactory.getResourceDirectory();
            }
            catch(MissingResourceException missingresourceexception)
            {
                throw new SubscriptionException(" 0x017", new String[] {
                    "InstallDir", "subscriptionapi"
                });
            }
            File file = new File(path);
            // File.list returns null when the path is not a readable directory, and the loop's
            // length check then throws into the generic catch.
            String fileList[] = file.list();
            boolean apiFound = false;
            boolean engFound = false;
            boolean porFound = false;
            for(int i = 0; i < fileList.length; i++)
            {
                String fileName = fileList[i];
                if(fileName.startsWith("subscriptionapi") && fileName.endsWith(".backup"))
                    apiFound = true;
                if(fileName.startsWith("subscriptionEngine") && fileName.endsWith(".backup"))
                    engFound = true;
                if(fileName.startsWith("subscriptionPortal") && fileName.endsWith(".backup"))
                    porFound = true;
            }

            // All three flags must be set; a single missing prefix makes the answer false.
            boolean allFound = apiFound && engFound && porFound;
            buffer.append("<mi>" + "<er id='0' des='" + allFound + "'/>" + "</mi>");
        }
        catch(SubscriptionException subscriptionexception)
        {
            return subscriptionexception.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "deleteDBAlias", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "findBackupPropertyFiles", getClass().getName()
            });
        }
        return buffer.toString();
    }

    /**
     * Restores the three property files from their backups in the resource directory, choosing the
     * newest backup for each prefix. A prefix with no backup leaves its file unchanged; the result
     * is the success XML unless a restore throws.
     */
    public String restoreBackupPropertyFiles()
        throws SubscriptionException
    {
        String path = null;
        try
        {
            try
            {
                path = SubscriptionFactory.getResourceDirectory();
            }
            catch(MissingResourceException missingresourceexception)
            {
                throw new SubscriptionException(" 0x017", new String[] {
                    "InstallDir", "subscriptionapi"
                });
            }
            File file = new File(path);
            File filesList[] = file.listFiles();
            String apiFile = null;
            String engFile = null;
            String porFile = null;
            String apiName = "subscriptionapi";
            String engName = "subscriptionEngine";
            String porName = "subscriptionPortal";
            long apiModified = 0L;
            long engModified = 0L;
            long porModified = 0L;
            // Pick the most recently modified backup of each property file
            for(int i = 0; i < filesList.length; i++)
            {
                String fileName = filesList[i].getName();
                // Example: "subscriptionapi.properties.backup" qualifies for the api prefix
                // because it starts with that prefix and ends with ".backup".
                if(fileName.startsWith(apiName) && fileName.endsWith(".backup"))
                {
                    if(filesList[i].lastModified() > apiModified)
                    {
                        apiModified = filesList[i].lastModified();
                        apiFile = fileName;
                    }
                }
                if(fileName.startsWith(engName) && fileName.endsWith(".backup"))
                {
                    if(filesList[i].lastModified() > engModified)
                    {
                        engModified = filesList[i].lastModified();
                        engFile = fileName;
                    }
                }
                if(fileName.startsWith(porName) && fileName.endsWith(".backup"))
                    if(filesList[i].lastModified() > porModified)
                    {
                        porModified = filesList[i].lastModified();
                        porFile = fileName;
                    }
            }

            // Each restore runs independently, so a failure in the engine file stops the portal
            // restore but leaves the api restore in place.
            if(apiFile != null)
                restoreFiles(apiFile, path + "subscriptionapi.properties");
            if(engFile != null)
                restoreFiles(engFile, path + "subscriptionEngine.properties");
            if(porFile != null)
                restoreFiles(porFile, path + "subscriptionPortal.properties");
        }
        catch(SubscriptionException subscriptionexception)
        {
            return subscriptionexception.getMessage();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.write(Level.SEVERE, "0x007", new String[] {
                exception.getMessage(), "deleteDBAlias", getClass().getName()
            });
            return SubscriptionException.generateXML("0x007", new String[] {
                exception.getMessage(), "restoreBackupPropertyFiles", getClass().getName()
            });
        }
        return "<mi><er id='0' des=''/></mi>";
    }

    /**
     * Replaces the contents of originalFile with the trimmed entries of backupFile. The backup is
     * read through SubscriptionFactory by name, not by full path.
     */
    private void restoreFiles(String backupFile, String originalFile)
        throws Exception
    {
        // The backup is located by its bare file name, so the factory must resolve it against the
        // same resource directory that holds the original.
        InputStream inputstream = SubscriptionFactory.getResourceInputStream(backupFile);
        ResourceBundle bundle = new PropertyResourceBundle(inputstream);
        Properties props = new Properties();
        // The original is loaded and then cleared, so the only effect of the load is that a
        // missing or unreadable original aborts the restore.
        props.load(new FileInputStream(originalFile));
        props.clear();
        Object val = null;
        // Values are trimmed on the way in, so leading and trailing whitespace in the backup is
        // not restored.
        for(Enumeration enum1 = bundle.getKeys(); enum1.hasMoreElements();)
        {
            String key = (String)enum1.nextElement();
            val = ((String)bundle.getObject(key)).trim();
            props.put(key, val);
        }

        // Overwrites the original with the backup's keys alone; keys present only in the original
        // are dropped.
        props.store(new FileOutputStream(originalFile), "");
    }

    /**
     * Delegates to the CAdminImpl shared instance with the same arguments, and its exceptions pass
     * straight to the caller.
     */
    public void initializeMetadataConnection(String driver, String connectStr)
        throws SubscriptionException
    {
        CAdminImpl.instance().initializeMetadataConnection(driver, connectStr);
    }

}
