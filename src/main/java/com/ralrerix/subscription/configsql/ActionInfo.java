package com.ralrerix.subscription.configsql;

import com.ralrerix.subscription.CSubscriptionFactory;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.db.IConnectionManager;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.factories.ConnectionManagerFactory;
import com.ralrerix.subscription.factories.SharedRepositoryFactory;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.utils.CustomClassLoader;
import com.ralrerix.subscription.utils.HierarchicalMap;
import com.ralrerix.subscription.utils.Mutex;
import com.ralrerix.subscription.utils.PreparedStruct;
import com.ralrerix.subscription.utils.Replacer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.sql.RowSet;

import org.xml.sax.SAXException;

/**
 * Holds the action specs built from the templates and the configured sites.
 * 
 */
public final class ActionInfo {
    public final static String KEY_META_GROUPS = "__META"; //$NON-NLS-1$
    public final static String KEY_TEMPLATES = "__TEMPLATES"; //$NON-NLS-1$
    public final static String KEY_PLATFORMS = "__PLATFORMS"; //$NON-NLS-1$
    public final static String KEY_META_PLATFORMS = "__META_PLATFORMS"; //$NON-NLS-1$
    public final static String PROPERTY_TEMPLATES_SQL = "SQLTemplates"; //$NON-NLS-1$
    public final static String PROPERTY_TEMPLATES_META = "MetaTemplates"; //$NON-NLS-1$
    public final static String PROPERTY_PLATFORMS = "platforms"; //$NON-NLS-1$
    public final static String TOKEN_PREFIX = "%PREFIX%"; //$NON-NLS-1$
    public final static String SITE_DELIMITER = "site."; //$NON-NLS-1$
    public final static String FILE_TEMPLATES_SQL = "sql.xml"; //$NON-NLS-1$
    public final static String FILE_TEMPLATES_META = "init.xml"; //$NON-NLS-1$
    static final String CONFIG_PROPERTIES = "configsql"; // property file for defaults //$NON-NLS-1$
    static Map sites = new HashMap(); // {[site][entry][key]=value,...}
    // Number of init retries performed.
    static int retries = 0;
    // Number of allowed init retries.
    static int maxRetries = 3;
    static boolean bTemplateLoaded = false;
    /**
     * Suffix for the next portal repository site name; see addPRConnection.
     */
    static int PRindex = 0;
    static Map portalReps = new HashMap(); // Portal Repositories
    static Map metaSites = new HashMap(); // metadatas for each Sites
    private static Map actions = new HashMap(); // map to store DB interfaces
    private static ILogger logger = Logger.instance();
    private static Set platforms = new HashSet(); // available/supported platforms
    /**
     * Filled only by guessPlatform, and nothing in this class removes entries.
     */
    private static Map productPlatforms = new HashMap(); // cache of <productDescription, platform> pairs
    private static ActionInfo info = new ActionInfo(); // static instance
    private static ConfigHandler handler;
    private static Map sqlTemplates = new HashMap();

    /**
     * Last initialization failure; cleared at the start of init and set by importSites and
     * configurePlatforms.
     */
    private static SubscriptionException problem = null;
    /**
     * Time in milliseconds of the last refresh that completed; refreshes closer together than
     * stopgap are skipped.
     */
    static long lastRefresh = 0;
    static long stopgap = 1000;
    static Mutex mutex = new Mutex();
    
    private ActionInfo() {
        // clients need to access via instance
    }
    
    public static ActionInfo instance() {
        return info;
    }
    
    private synchronized void loadTemplate() throws SubscriptionException {
        // generate required tasks
        if (!bTemplateLoaded){
            // build platforms Set
            CSubscriptionFactory.instance(); /* ensure that all the static variables are initialized */
            platforms = getPlatforms();
            logger.write(Level.INFO, "0x367", new String[] { platforms.toString() }); //$NON-NLS-1$
    
            // read templates
            sqlTemplates = new HashMap();
            
            // A templates file found on disk takes precedence; otherwise the copy bundled as a
            // class-path resource is read. init.xml is read before sql.xml, both into the same
            // map.
            String path = locateMetaTemplates();
            File file = path != null ? new File(path) : null;
            if (file != null && file.exists())
            	readTemplates(file, sqlTemplates);
            else
            	readTemplates(getTemplateReader(FILE_TEMPLATES_META), sqlTemplates, FILE_TEMPLATES_META);
            
            path = locateSQLTemplates();
            file = path != null ? new File(path) : null;
            if (file != null && file.exists())
            	readTemplates(file, sqlTemplates);
            else
            	readTemplates(getTemplateReader(FILE_TEMPLATES_SQL), sqlTemplates, FILE_TEMPLATES_SQL);
            
            bTemplateLoaded = true;
        }
    }
    
    /**
     * Reads the action information from the templates and the configured sites.
     * 
     * @param isBootstrap -
     *            flag indicating class is initialized for bootstrapping, i.e.,
     *            the templates are reloaded and only the metadata site is imported
     * @throws SubscriptionException -
     *             wrapper class for all subscription exceptions
     */
    public synchronized void init(boolean isBootstrap) throws SubscriptionException {
        problem = null;
        
        try {
            // valid SubscriptionAPI data source?
            SubscriptionFactory.getResourceBundle("subscriptionapi"); //$NON-NLS-1$
            SubscriptionFactory.getResourceBundle("DBDriver"); //$NON-NLS-1$
            logger.write(Level.CONFIG, "0x37D"); //$NON-NLS-1$
        } catch (MissingResourceException e) {
            // internal properties are not found; nothing is initialized
            logger.write(Level.CONFIG, "0x379"); //$NON-NLS-1$
            // Without both bundles this returns without touching the templates, sites or actions.
            return;
        }
        
        try {
            // generate the list of parameters for hierarchical storage of sites
            if (isBootstrap) bTemplateLoaded = false;
            // Order matters: templates first, then the metadata site from properties and its
            // platforms, then the actions built from them. The database sites are read only after
            // that, because their import runs through those actions.
            loadTemplate();
            importMetaSite();
            instantiateSQL(sqlTemplates);
        
            if (!isBootstrap){
                importSites("admin"); //$NON-NLS-1$
                // Rebuilt a second time so that the groups read from the database also get
                // actions.
                instantiateSQL(sqlTemplates);
            }
        } finally {
            // Logged in finally so the sites known so far are recorded even when a step throws.
            logger.write(Level.INFO, "0x366", new String[] { isBootstrap ? "bootstrap" : "metadata", sites != null ? sites.toString() : "{}" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    protected synchronized void refresh() throws SubscriptionException {
        // Only one thread runs the refresh; the others wait below until it finishes.
        if (mutex.acquireWithoutBlocking()) {
            try {
                // At most maxRetries refreshes run, and no two run within stopgap milliseconds of
                // each other. retries is reset only when getAction finds its key after a refresh.
                if (retries < maxRetries) {
                    if((System.currentTimeMillis()-lastRefresh) > stopgap) {
                        retries++;
                        init(false);
                        // Updated only when init returns normally, so a failed init does not start
                        // the stopgap interval.
                        lastRefresh = System.currentTimeMillis();
                    }
                }
            } finally {
                mutex.release();
                notifyAll(); // notify any threads currently waiting, that this thread is done.
            }
        } else { // somebody else is refreshing.
            try {
                // wait releases this object's monitor until the refreshing thread calls notifyAll;
                // an interrupt just returns without the refresh having completed.
                wait(); // wait until that thread is done.
            } catch (InterruptedException e) {
                ;
            }
        }
    }


    /**
     * <div class="en">Returns a set of all predefined platforms. The set is obtained by checking for a resource bundle entry of the given name on given base bundle name</div> <div
     * class="jp">定義済みなすべてのプラットフォームを設定し直します。指定した名前のリソース バンドル エントリがないかどうかを確認して、セットが取得されます。</div>
     * 
     * @return Set of platforms
     */
    public static Set getPlatforms() throws SubscriptionException {
        Set ret = extractPlatforms("subscriptionEngine"); //$NON-NLS-1$
        SharedRepositoryFactory.create().put(KEY_PLATFORMS, ret);
        return ret;
    }

    public SubscriptionException getProblem() {
        return problem;
    }
    
    public void setProblem(SubscriptionException e) {
        problem = e;
    }
    
    public String getActionPlatform(String site, String action) throws SubscriptionException {
        ActionEntry entry = info.getAction(action);
        Map siteSet = (Map) sites.get(site);
        if (siteSet != null) {
            // Returns null when the site or the action's group is unknown. getAction may refresh
            // or throw first.
            Map m = (Map) siteSet.get(entry.groupdsn);
            if (m != null)
                return (String) m.get("GROUP_PLATFORM"); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * <div class="en">Reads in the contents of specified xml template file containing predefined actions.</div> <div class="jp">内容を読み込み、指定した xml テンプレートの事前定義されたアクシ ョンを含むファイル。</div>
     * 
     * @param templateFile -
     *            the xml file containing the action templates
     * @param map -
     *            empty map to be filled with action templates from the contents of templateFile
     * @throws SubscriptionException -
     *             if the specified template file does not exist or if it fails to be read or parsed.
     */
    public static synchronized void readTemplates(File templateFile, Map map) throws SubscriptionException {
        String file = templateFile.getName();
        String suffix;
        
        // A null map is replaced by a local one, so the parsed templates are not visible to the
        // caller.
        if (map == null) map = new HashMap();
        
        try {
            if (!templateFile.exists()) {
                throw new SubscriptionException("0x37C", new String[] { templateFile.getAbsolutePath() }); //$NON-NLS-1$
            }
            
            // Files directly in a directory are read before its subdirectories; within each level,
            // the order is whatever listFiles returns.
            if (templateFile.isDirectory()){
                // descend through each of the directories and files
                ArrayList folders = new ArrayList();
                File files[] = templateFile.listFiles();
                
                // first add all the xml files; queue directories for double-descent
                for(int i=0; i<files.length; i++){
                    if (files[i].isDirectory()) {
                        folders.add(files[i]);
                    } else {
                        readTemplates(files[i], map); 
                    }
                }
                
                // descend into each directory
                for(int i=0; i<folders.size(); i++){
                    readTemplates((File)folders.get(i), map);
                }                
            } else {
                suffix = file.length() > 4 ? file.substring(file.length()-4) : ""; //$NON-NLS-1$
                logger.write(Level.INFO, "0x360", new String[] { templateFile.getAbsolutePath() }); //$NON-NLS-1$
                // Only names longer than four characters ending in .xml, in any case, are parsed;
                // other files are logged and skipped.
                if (file.length() > 4 && (suffix.equalsIgnoreCase(".XML"))) { //$NON-NLS-1$
                    // parse the template file
                    handler = new ConfigHandler(map);
                    handler.parse(templateFile);
                } // if
            } // if
        } catch (java.io.IOException e) {
            // couldn't access file
            throw new SubscriptionException("0x005", new String[] { file }); //$NON-NLS-1$
        } catch (SAXException e) {
            Exception ee = e.getException();
            // A SubscriptionException raised inside the parser is passed on unchanged rather than
            // wrapped again.
            if (ee instanceof SubscriptionException)
                throw (SubscriptionException) ee;
            if(ee == null)
                ee = e;
            String msg = ee.getMessage();
            
            if (msg == null) msg = ""; //$NON-NLS-1$
            throw new SubscriptionException("0x353", new String[] { file, msg }); //$NON-NLS-1$
        }
    }
    /**
     * <div class="en">Reads contents of string into a map of templates.</div>
     * <div class="jp">テンプレート マップに文字列の内容を読み込みます。</div>
     * @param r - templates
     * @param map - empty map to be filled with action templates from the contents of template
     * @param displayName - name displayed for these templates
     * @throws SubscriptionException - error
     */
    public static synchronized void readTemplates(Reader r, Map map, String displayName) throws SubscriptionException {
        try {
            if (map == null) map = new HashMap();
            handler = new ConfigHandler(map);
            handler.parse(r);            
        } catch (java.io.IOException e) {
            // couldn't access file
            throw new SubscriptionException("0x005", new String[] { displayName }); //$NON-NLS-1$
        } catch (SAXException e) {
            // couldn't parse
            Exception ee = e.getException();
            String msg = "";
            
            if(ee != null) {
                if (ee instanceof SubscriptionException)
                    throw (SubscriptionException) ee;
                msg = ee.getMessage();
            } else
                msg = e.getMessage();
                
            if (msg == null) msg = "";
            throw new SubscriptionException("0x353", new String[] { displayName, msg }); //$NON-NLS-1$
        }
    }
    /**
     * <div class="en">Reads contents of strings into a map of templates.</div>
     * <div class="jp">テンプレートのマップに文字列を読み込みます。</div>
     * @param list - list of of String objects which are templates
     * @param map - map to be filled with action templates
     * @throws SubscriptionException - error
     */
    public static synchronized void readTemplates(List list, Map map) throws SubscriptionException {
        String template;
        
        if (map == null) map = new HashMap();
        // Every string is parsed into the same map. The first failure stops the loop, and
        // templates parsed before it stay in the map.
        for(Iterator iter = list.iterator(); iter.hasNext();){
            template = (String)iter.next();
            handler = new ConfigHandler(map);
            try {
                handler.parse(new StringReader(template));
            } catch (java.io.IOException e) {
                // couldn't access file
                String msg = e.getLocalizedMessage();
                if(msg == null) msg = "";
                throw new SubscriptionException("0x369", new String[] { msg }); //$NON-NLS-1$
            } catch (SAXException e) {
                Exception ee = e.getException();
                String msg = "";
                if(ee != null) {
                    if (ee instanceof SubscriptionException)
                        throw (SubscriptionException) ee;
                    msg = ee.getMessage();
                } else
                    msg = e.getLocalizedMessage();
                if(msg == null) msg = "";
                throw new SubscriptionException("0x369", new String[] { msg}); //$NON-NLS-1$
            }
        }
    }
    
    public static synchronized void readTemplates(File templateFile, List list) throws SubscriptionException {
        
        String file = templateFile.getAbsolutePath();
        String suffix;
        
        if (list == null) list = new ArrayList();
        
        // Unlike the map variant, a missing file only logs a warning.
        if (!templateFile.exists()) {
            if(file != null && !file.equals(""))
                logger.write(Level.WARNING, "0x37C", new String[] { file }); //$NON-NLS-1$
            return;
        }

        if (templateFile.isDirectory()){
            // descend through each of the directories and files
            ArrayList folders = new ArrayList();
            File files[] = templateFile.listFiles();
            
            // first add all the xml files; queue directories for double-descent
            for(int i=0; i<files.length; i++){
                if (files[i].isDirectory()) {
                    folders.add(files[i]);
                } else {
                    readTemplates(files[i], list); 
                }
            }
            
            // descend into each directory
            for(int i=0; i<folders.size(); i++){
                readTemplates((File)folders.get(i), list);
            }
        } else {
            suffix = file.substring(file.length()-4);
            if (file.length() > 4 && (suffix.equalsIgnoreCase(".XML"))) { //$NON-NLS-1$
                // Each matching file's whole text becomes one list element, ready for
                // readTemplates(List, Map).
                list.add(getFileContents(file));
            }
        }
    }
    
    public static Set extractPlatforms(String props) throws SubscriptionException {
        try {
            ResourceBundle bundle = SubscriptionFactory.getResourceBundle(props);
            // initialize platforms
            String tmp;
            try {
                tmp = bundle.getString(PROPERTY_PLATFORMS);
            } catch (MissingResourceException e) {
                // A bundle without the platforms key fails with 0x004; a missing bundle is
                // reported as 0x002 below.
                throw new SubscriptionException("0x004", new String[] { PROPERTY_PLATFORMS, props }); //$NON-NLS-1$
            }
            // parse each platform
            Set set = new HashSet();
            // Example: "db2, oracle" gives {DB2, ORACLE, DEFAULT}. Names are trimmed and
            // uppercased to match the uppercased product names in guessPlatform.
            StringTokenizer tok = new StringTokenizer(tmp, ","); //$NON-NLS-1$
            String s;
            @SuppressWarnings("unused")
            int i = 0;
            while (tok.hasMoreElements()) {
                s = (String) tok.nextElement();
                set.add(s.trim().toUpperCase());
                ++i;
            } // while
            // add "DEFAULT" platform
            set.add("DEFAULT"); //$NON-NLS-1$
            return set;
        } catch (MissingResourceException e) {
            throw new SubscriptionException("0x002", new String[] { props }); //$NON-NLS-1$
        } // catch
    }

    /**
     * Inserts every "site."-prefixed entry of the given resource bundle into the sites map,
     * keyed by the rest of the entry name.
     * 
     * @param props -
     *            name of the resource bundle
     * @throws SubscriptionException -
     *             if the resource bundle is missing
     */
    private static void extractSites(String props) throws SubscriptionException {
        
        try {
            ResourceBundle bundle = SubscriptionFactory.getResourceBundle(props);
            String key, label;
            
            Enumeration e = bundle.getKeys();
            while (e.hasMoreElements()) {
                label = (String) e.nextElement();
                // Keys without the "site." prefix are ignored; "site.a.b" is inserted under "a.b".
                if (label.startsWith(SITE_DELIMITER)) {
                    key = label.substring(SITE_DELIMITER.length(), label.length());
                    HierarchicalMap.insert(sites, key, bundle.getString(label));
                }
            } // while
        } catch (MissingResourceException e) {
            throw new SubscriptionException("0x002", new String[] { props }); //$NON-NLS-1$
        }
    }
    
    private void importMetaSite() throws SubscriptionException {
        extractSites("subscriptionEngine"); // initialize Metadata //$NON-NLS-1$
                                            // information from
                                            // properties
        configurePlatforms();
    }

    /**
     * Rows of the getGroups query are read in order. A row whose column 2 is "GROUP", or the very
     * first row, starts a group: column 1 names the table, column 3 the label. Every other row
     * adds table.label.entryname = column 3 to the sites map. Null columns count as empty strings.
     */
    private void importSites(String site) throws SubscriptionException {
    	
        try {
            RowSet rs = RetrieveFactory.instance(0)
                                       .executeQuery("getGroups", null, site); //$NON-NLS-1$

            String table, entryname, entryvalue;
            String label = ""; //$NON-NLS-1$
            if (rs.next()) {
            	
                table = rs.getString(1); if (table != null) table = table.trim(); else table = "";
                label = rs.getString(3); if (label != null) label = label.trim(); else label = "";
            	// The first site that reports a table keeps it; later sites do not overwrite the
            	// entry.
            	if (table.length() > 0 && !metaSites.containsKey(table)){
                    metaSites.put(table, site);
                }
                while (rs.next()) {
                    entryname = rs.getString(2); if (entryname != null) entryname = entryname.trim(); else entryname = "";                    
                    if(entryname.equals("GROUP")) { // a new group info starts
                        table = rs.getString(1); if (table != null) table = table.trim(); else table = "";
                        label = rs.getString(3); if (label != null) label = label.trim(); else label = "";
                        if (table.length() > 0 && !metaSites.containsKey(table)){
                            metaSites.put(table, site);
                        }
                    } else { // not a GROUP entry
                        entryvalue = rs.getString(3); if (entryvalue != null) entryvalue = entryvalue.trim(); else entryvalue = "";
                        HierarchicalMap.insert(sites, table+"."+label+"."+entryname, entryvalue);
                    }
                } // while
            } // table sub-group
                
            rs.close();
        } catch (SubscriptionException e) {
            // The failure is kept in problem so that getAction and getCommand can report it later.
            problem = e;
            throw problem;
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            if(msg == null) msg = "";
            problem = new SubscriptionException("0x376", new String[] { msg }); //$NON-NLS-1$
            throw problem;
        }
        // Platforms are guessed again only after a successful import.
        configurePlatforms();
    }

    /**
     * Scores how well a platform name matches an uppercased product name, from 0 to 100. Example:
     * "ORACLE" in "ORACLE" is a substring, rank 6, giving (3*100 + 100)/4 = 100. "SQLSERVER" in
     * "MICROSOFT SQL SERVER" is not a substring, but the character walk skips the spaces and
     * reaches rank 9, giving (3*9/9*100 + 9/20*100)/4 = (300 + 45)/4 = 86.
     */
    private static int makeGuess(String actual, String guess) {
        // Ranks how well the platform name matches the product description; 0 for no match.
        int actualLen = actual.length();
        int guessLen = guess.length();
        // A run of exactly two matching characters leaves the rank at 2, which scores 0 below, so
        // at least three characters must line up unless the name is a substring.
        int guessRank = 2; // we use '2' here because we don't want a match for less than 2 chunks.
        
        if (actual.indexOf(guess) >= 0){
            guessRank = guessLen; // guessed correct product description
        } else {
            // step through each char
            int matchIndex = 0;
            for (int i=0; i<actualLen && matchIndex<guessLen; i++){
                if (actual.charAt(i) == guess.charAt(matchIndex)) {
                    if (++matchIndex > guessRank) guessRank = matchIndex;
                } else {
                	char c = actual.charAt(i);
                    switch(c){
                        // A delimiter in the product name that does not match keeps the current
                        // run alive, so "SQL SERVER" still matches the name "SQLSERVER".
                        case '\\': case '/': case '-': case ' ': case '\t': case '_':
                            // skip a delimiter
                            break;
                        default: // reset matchIndex
                            matchIndex = 0;
                    }
                }
            }
        }
        
        // An empty platform name divides 0 by 0; the NaN result casts to 0, so it cannot win.
        if (guessRank > 2 || actual.indexOf(guess) >= 0){
            // weighted mix of the matched share of the platform name and of the product description
            return (int) ( (3*((double)guessRank/guessLen*100.0) +
                            ((double)guessRank / (double) actualLen*100.0) ) / 4.0);
        }
        
        return 0;
    }

    public static String guessPlatform(String dsn) {
        String product = ""; //$NON-NLS-1$
        String bestPlatform = "DEFAULT"; //$NON-NLS-1$
        dsn = dsn != null ? dsn.trim() : ""; //$NON-NLS-1$
        if (dsn.equals("")) { //$NON-NLS-1$
            return bestPlatform;
        } else {
            Connection conn=null;
            try {
                // getting for the platform names
                Object o = SharedRepositoryFactory.create().get(KEY_PLATFORMS);
                // The platform set comes from the shared repository that getPlatforms fills;
                // before getPlatforms has run, every guess is DEFAULT without opening a
                // connection.
                if (o != null && (o instanceof Set)) {
                    platforms = (Set) o;
                } else {
                    return bestPlatform;
                }
                
                int bestScore = 0;
                int bestIndex = 0;
                int scores[];
                String names[]; // platform names
                IConnectionManager sdm = ConnectionManagerFactory.create();

                scores = new int[platforms.size()];
                conn = sdm.getConnection(dsn);
                DatabaseMetaData meta = conn.getMetaData();
                // Uppercased because extractPlatforms uppercases the configured names and
                // makeGuess compares characters case-sensitively.
                product = meta.getDatabaseProductName().toUpperCase();
                
                // get the platform name and map it to the product description
                names = new String[platforms.size()];

                // Check the cache
                if (productPlatforms.containsKey(product)) {
                    // Cache hits are keyed by product name, so the connection is still opened to
                    // read the product name, but scoring is skipped.
                    bestPlatform = (String) productPlatforms.get(product);
                    return bestPlatform;
                } else {
                    int i = 0;
                    // check against all possible platform names
                    for (Iterator iter = platforms.iterator(); iter.hasNext();) {
                        names[i] = (String) iter.next();
                        // Ranking is 0 for no match; 1-100 otherwise
                        scores[i] = makeGuess(product, names[i]);
                        
                        // Strictly greater, so on a tie the platform seen first in the set's
                        // iteration order wins.
                        if (scores[i] > bestScore)
                        {
                            bestScore = scores[i];
                            bestIndex = i;
                        }
                        ++i;
                    } // for
                } // else

                // Only a score above 50 picks a named platform. Example: "SQLSERVER" against
                // "MICROSOFT SQL SERVER" scores 86 and is chosen; anything at 50 or below falls
                // back to DEFAULT.
                if (bestScore <= 50) {
                    bestPlatform = "DEFAULT"; //$NON-NLS-1$
                } else {
                    bestPlatform = names[bestIndex];
                }
                productPlatforms.put(product, bestPlatform);
                logger.write(Level.INFO, "0x372", new String[] { bestPlatform, product, Integer.toString(bestScore), dsn }); //$NON-NLS-1$
            } catch (SubscriptionException e) {
                // Tried to guess platform
            } catch (Exception e) {
            	logger.write(Level.SEVERE, "0x378", new String[] {dsn, e.getLocalizedMessage() });
            } finally {
                try {
                    conn.commit();
                } catch (Exception e) {}
                try {
                    conn.close();
                } catch (Exception e) {}
            } // try
            return bestPlatform;
        }
    }
    
    /**
     * For each site.table group with a GROUP_DSN, stores the guessed platform as GROUP_PLATFORM. A
     * group without a DSN only logs a warning, and instantiateSQL later treats it as DEFAULT.
     */
    public void configurePlatforms() throws SubscriptionException {
        for (Iterator siteIter = sites.keySet().iterator(); siteIter.hasNext();) {
            String site = (String) siteIter.next();
            Object o = HierarchicalMap.get(sites, new String[] { site });
            if (o instanceof Map) {
                Map table = (Map) o;
                for (Iterator tableIter = table.keySet().iterator(); tableIter.hasNext();) {
                    String tableName = (String) tableIter.next();
                    o = HierarchicalMap.get(table, new String[] { tableName });
                    if (o instanceof Map){
                        String dsn = (String) ((Map) o).get("GROUP_DSN"); //$NON-NLS-1$
                        dsn = dsn != null ? dsn.trim() : ""; //$NON-NLS-1$
                        if (dsn.equals("")) { //$NON-NLS-1$
                            logger.write(Level.WARNING, "0x364", new String[] { site + '.' + tableName }); //$NON-NLS-1$
                            continue;
                        } else {
                            try {
                                String platform = guessPlatform(dsn);
                                HierarchicalMap.insert(sites, site + '.' + tableName + '.' + "GROUP_PLATFORM", platform); //$NON-NLS-1$
                            } catch(SubscriptionException e) {
                                // The failure is recorded and the remaining groups are still
                                // processed.
                                problem = e;
                            }
                        }
                    } else {
                        logger.write(Level.WARNING, "0x362", new String[] { site }); //$NON-NLS-1$
                        continue;
                    }
                }
            } else {
                logger.write(Level.WARNING, "0x362", new String[] { site }); //$NON-NLS-1$
                continue;
            }
        }
    }
    
    private void instantiateSQL(Map templates) throws SubscriptionException {
        ActionEntryTemplate ai;
        Map sitesData;
        Map platformOpts = new HashMap();
        Map sp = new HashMap();
        String table, actionType, siteName, localPrefix;
        String platform;

        // With no sites the existing actions are kept as they are, rather than being cleared.
        if(sites.isEmpty()) // no sites to work with
            return;
            
        // All actions are rebuilt from the templates; entries added through addAction are lost
        // here.
        actions.clear();

        for (Iterator iter = templates.keySet().iterator(); iter.hasNext();) {
            table = (String) iter.next();     
            ai = (ActionEntryTemplate) templates.get(table);
            // A template without a group becomes one action bound to the template's own dsn, with
            // its platform guessed from that dsn.
            if (ai.group == null) {
                // create site-specific command
                if (actions.containsKey(table)) throw new SubscriptionException("0x358", new String[] { ai.id }); //$NON-NLS-1$
                
                // act on platforms specified: if invalid, return the default
                platform = ActionInfo.guessPlatform(ai.dsn);
                
                // see if the sql template contains it
                PreparedStruct ps = ai.getTemplate(platform);
                
                // No statement for the guessed platform or DEFAULT means no action is created for
                // this template.
                if (ps == null) continue;
                
                if (ps.ordering != null)
                    ps = Replacer.makePrepared(ps.statement, getTokenMap(ai.parameters));
                else
                    ps = new PreparedStruct(ps.statement, null);
                
                sp.put(ai.site, ps);
                actions.put(table, new DsnActionEntry(table, ai.dsn, sp, ai.type, ai.parameters, ai.properties));
            } else {
                // create table sub-group command
                if (actions.containsKey(table)) throw new SubscriptionException("0x358", new String[] { ai.id }); //$NON-NLS-1$
                
                for (Iterator siteIter = sites.keySet().iterator(); siteIter.hasNext();) {
                    siteName = (String) siteIter.next();                               
                    sitesData = (Map) sites.get(siteName);
                   
                    // for each entry, if there are more than one dsn, build the
                    // action for each dsn in the table group
                    if (sitesData.containsKey(ai.group)) {
                        Map actionDetails = (Map) sitesData.get(ai.group);
                        // GROUP_PREFIX replaces %PREFIX% in the statement before parameter tokens
                        // are processed; a missing prefix substitutes an empty string.
                        platform = (String) actionDetails.get("GROUP_PREFIX"); //$NON-NLS-1$                    
                        
                        localPrefix = (platform != null) ? platform : ""; //$NON-NLS-1$
                        
                        platform = (String) actionDetails.get("GROUP_PLATFORM"); //$NON-NLS-1$
                        
                        // A missing GROUP_PLATFORM, as left by a group without a DSN, means
                        // DEFAULT. An empty one means no compatible platform, and the site is
                        // skipped.
                        if(platform == null) 
                            platform = "DEFAULT";
                        else if(platform.equals("")) // no compatible platform -- just skip
                            continue;
                        
                        // get the best fit otherwise; use this to specialize commands on
                        // server/table/platform
                        PreparedStruct ps = ai.getTemplate(platform);
                        if(ps == null) // no compatible platform -- just skip
                            continue;
                            
                        // got platform; substitute the table prefix
                        platformOpts.put(TOKEN_PREFIX, localPrefix);
                        
                        actionType = Replacer.subst(ps.statement, platformOpts); // not a true
                                                                                   // Prepared
                                                                                   // Statement
                        
                        if (ps.ordering != null)
                            ps = Replacer.makePrepared(actionType, getTokenMap(ai.parameters));
                        else
                            ps = new PreparedStruct(actionType, null);
                            
                        sp.put(siteName, ps);
                    } // if
                } // for
                // The group action is stored even when no site provided the group.
                actions.put(table, new GroupActionEntry(table, ai.group, sp, ai.type, ai.parameters, ai.properties));
            } // else
            // sp is reused for every template and emptied after each one.
            sp.clear();
        } // for
    }
    
    /*! <p>
         returns the command for a group specific table
         </p> */
    public String getCommand(String table, Map data, String group) throws SubscriptionException {
        // getAction may refresh and throws if the action is still missing after that.
        ActionEntry ae = getAction(table);
        if (actions.containsKey(table))
            return getCommand(ae, data, group);
        else {
            if(problem != null)
                throw problem;
            else
                throw new SubscriptionException("0x351", new String[] { table });
        }
    }
    
    /*! <p>
         returns the command for a specific table
         </p> */
    public String getCommand(ActionEntry entry, Map data, String group) throws SubscriptionException {
        HashMap valueSet = new HashMap();

        PreparedStruct ps;
        
        // A NullPointerException raised while looking up the group's command yields null instead
        // of an exception.
        try { ps = entry.getCommand(group); } catch (NullPointerException e) { return null; }
        
        if (data != null && entry.parameters != null) {
            String key;
            ParameterEntry param;
            Object val;
            
            for (Iterator iter = entry.parameters.keySet().iterator(); iter.hasNext();) {
                key = (String) iter.next();

                param = entry.parameters.get(key);
                val = data.get(key);
                // A missing value becomes the literal NULL for Integer parameters and an empty
                // string for every other type. Every declared parameter is substituted, whether or
                // not data holds it.
                if (val == null)
                	if(param.type.equalsIgnoreCase("Integer"))
                    	val = "NULL"; // TODO: handle all data types
                    else
                    	val = "";
                valueSet.put(param.token, val);
            }
            return Replacer.subst(ps.statement, valueSet);
        } else
            return ps.statement;
    }
    
    /*! <p>
         add a new action.
         </p> */
    public void addAction(String key, ActionEntry ae) {
        actions.put(key, ae);
    }
    
    public ActionEntry getAction(String key) throws SubscriptionException {
        ActionEntry node = (ActionEntry) actions.get(key);
        
        if (node != null)
            return node;
        else {
            // A miss triggers a refresh, which may rerun init, before the lookup is tried again.
            refresh();
            node = (ActionEntry) actions.get(key);
            if (node != null){
                retries = 0;
                return node;
            }
            
            // A recorded init problem is reported in preference to the plain missing-action error.
            if(problem != null){
                throw problem;
            } else
                throw new SubscriptionException("0x351", new String[] { key });
        }
    }
    
    public boolean containsAction(String key) {
        return actions.containsKey(key);
    }
    
    public ActionEntry remove(String key) {
        return (ActionEntry) actions.remove(key);
    }
    
    public Set keySet() {
        return actions.keySet();
    }
    
    public void clear() {
        actions.clear();
    }
    
    public Map getSiteDetails(String billingGroup) {
        return (Map) sites.get(billingGroup);
    }
    
    // maps each parameter's token to the parameter name
    protected static Map getTokenMap(Map parameters) throws SubscriptionException {
        HashMap output = new HashMap();
        String key;
        for (Iterator iter = parameters.keySet().iterator(); iter.hasNext();) {
            key = (String) iter.next();
            
            // Keyed by token. If two parameters share a token, the one iterated last wins.
            output.put(((ParameterEntry) parameters.get(key)).token, key);
        }
        return output;
    }

    protected static void printActions() throws Exception {
        System.out.println(actions);
    }
    
    private static String getFileContents(String path) throws SubscriptionException {
        try {
            File f = new File(path);
            StringWriter sw = new StringWriter();
            BufferedReader sr = new BufferedReader(new FileReader(f));
            PrintWriter br = new PrintWriter(sw);
            String input;
            // Lines are rejoined with the platform line separator, and a separator follows the
            // last line too.
            while ((input = sr.readLine()) != null)
                br.println(input);
            return sw.toString();
        } catch (java.io.FileNotFoundException e) {
            throw new SubscriptionException("0x001", new String[] { path });
        } catch (Exception e) {
            throw new SubscriptionException("0x005", new String[] { path });
        }
    }

    /**
     * The path from the MetaTemplates property is tried first, then the default file name. A
     * missing property returns null without trying the default name, and loadTemplate then uses
     * the bundled resource.
     */
    private String locateMetaTemplates(){
        String name = null;
        
        try {           
            name = FileFinder.findPath(SubscriptionFactory.getResourceBundle("subscriptionEngine").getString(PROPERTY_TEMPLATES_META)); //$NON-NLS-1$
        } catch (java.io.FileNotFoundException e){
            try {
                name = FileFinder.findPath(FILE_TEMPLATES_META);
            } catch (java.io.IOException ee){
                // ignore -- the bundled templates are read instead
            }
        } catch (MissingResourceException e){
            // ignore -- no property for templates
        }

        return name;
    }
    
    /**
     * Same lookup order as locateMetaTemplates, using the SQLTemplates property and sql.xml.
     */
    private String locateSQLTemplates(){
        String name = null;
        
        try {           
            name = FileFinder.findPath(SubscriptionFactory.getResourceBundle("subscriptionEngine").getString(PROPERTY_TEMPLATES_SQL)); //$NON-NLS-1$
        } catch (java.io.FileNotFoundException e){
            try {
                name = FileFinder.findPath(FILE_TEMPLATES_SQL);
            } catch (java.io.IOException ee){
                // ignore -- the bundled templates are read instead
            }
        } catch (MissingResourceException e){
            // ignore -- no property for templates
        }

        return name;        
    }
    
    // add a new portal repository
    public void addPRConnection(String dsn, String user) throws SubscriptionException {
        PortalRepository pr = new PortalRepository(dsn, user);  
        if(!portalReps.containsKey(pr)){    
            // New repositories get the site names admin0, admin1 and so on, in the order they are
            // added.
            String site = "admin" + PRindex++;
            portalReps.put(pr, site);
            loadTemplate();
            
            // The DSN and prefix are seeded first so that configurePlatforms can guess this
            // repository's platform.
            HierarchicalMap.insert(sites, site + ".SITEINFO" + ".GROUP_DSN", dsn);
            HierarchicalMap.insert(sites, site + ".SITEINFO" + ".GROUP_PREFIX", user);
            configurePlatforms();
            // SQL is instantiated before importSites, which runs the getGroups query for this
            // site, and again afterwards so that the imported groups get their own actions.
            instantiateSQL(sqlTemplates);
            
            importSites(site);
            instantiateSQL(sqlTemplates);
        }
    }    
    
    public static String getMetaSite(String table){
        // Only tables recorded by importSites are expected here; for any other table the null
        // lookup makes toString throw a NullPointerException.
        return metaSites.get(table).toString();
    }
    
    public static void main(String[] args) throws Exception {
        ActionInfo info = ActionInfo.instance();
        info.init(false);
        guessPlatform("BBGEBBFDBBGDBBGQBBFIBBGEBBEBBBEI");
    }
    
    private Reader getTemplateReader(String name){
        // The resource is read with the platform default charset.
        InputStream is = CustomClassLoader.getClassLoader().getResourceAsStream(name);
        return new BufferedReader(new InputStreamReader(is));
    }
}
