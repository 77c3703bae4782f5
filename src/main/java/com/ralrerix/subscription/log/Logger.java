/*
 * Holds the shared configuration and message table for the logging classes. Initialisation reads
 * the Debug, LoggingLevel and optional Logger entries from a resource bundle, picks the active
 * ILogger, then fills a map from hexadecimal key strings to message formats. The concrete loggers
 * call back into getDescription and getCode, so init must set up the logger and map before any
 * write.
 */
package com.ralrerix.subscription.log;

import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.utils.SmartProperties;
import com.ralrerix.subscription.utils.XMLWriter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Logger {
    
    public static final int SEVERITY_INFORMATION = 0x40000000;
    public static final int SEVERITY_WARNING    = 0x80000000;
    public static final int SEVERITY_ERROR      = 0xC0000000;
    public static final int SEVERITY_NONE       = 0xC1000000;

    private static final int OFFSET = 0x45000;
    private static final int MASK_CODE = 0x0FFF;

    public static final String KEY_DEBUG = "Debug";
    public static final String KEY_LOGLEVEL = "LoggingLevel";
    public static final String PF_LOGCODES = "logcodes";
    public static final String TABLE_HYDRA_LOG = "HYDRA_LOG";
    public static final String[] HEADERS = {"TIME", "CODE", "CLASS", "METHOD", "DESCRIPTION", "SEVERITY"};

    private static String loggerClassName = null;
    /**
     * Maps keys such as "0x016" to formats in which each '?' is replaced by the next parameter.
     */
    private static Map codes = new HashMap();
    private static ILogger logger;
    
    static boolean isDebug = false;

    /**
     * Global threshold read by Filter and FileLogger; a level passes when its value is at least
     * this one, and ALL (0) passes everything.
     */
    static Level loggingLevel = Level.ALL;
    
    private Logger() {}
    
    public static void init() {
		ResourceBundle bundle = SubscriptionFactory.getResourceBundle("subscriptionapi");
		init(bundle);
    }
    
    /**
     * The logger is configured first because loading codes may already write warnings; built-in
     * codes go in before the bundle's so those warnings find their text.
     */
    public static void init(ResourceBundle properties) {
		configureLogger(properties);
		loadBootstrapLogCodes();
		loadLogCodes();
		logger.write(Level.CONFIG, "0x016", new String[] { loggerClassName, getLoggingLevel().toString() });
    }
    
	/**
	 * Synchronized lazy start: the first caller runs init with the "subscriptionapi" bundle, and
	 * later callers get the same logger.
	 */
	public static synchronized ILogger instance() {
		if (logger == null)
			init();
        
        return logger;
    }

	/**
	 * The flag changes in memory first; writing it back through SmartProperties is only attempted,
	 * and any exception there is ignored.
	 */
	public static void setDebug(boolean debug) {
        Logger.isDebug = debug;
        try {
			SmartProperties properties = new SmartProperties("subscriptionapi");
			properties.setProperty(KEY_DEBUG, new Boolean(debug).toString());
	        properties.updateFile();
        } catch (Exception e) {
            // File isn't writable for optional persistence,
            //but it doesn't really matter
        }
    }

    public static boolean getDebug() {
        return isDebug;
    }

    public static void setLoggingLevel(Level loggingLevel) {
        Logger.loggingLevel = loggingLevel;
        try {
			SmartProperties properties = new SmartProperties("subscriptionapi");
			properties.setProperty(KEY_LOGLEVEL, loggingLevel.toString());
	        properties.updateFile();
        } catch (Exception e) {
            // File isn't writable for optional persistence, 
        	// but it doesn't really matter.
        }
    }
   
    public static Level getLoggingLevel() {
        return loggingLevel;
    }
    
    /**
     * Unknown keys log warning 0x013 and return the parameters as tab-indented lines; a null
     * params array returns the format unchanged. For "File '?' not found - ..." with {"logcodes"}
     * the result is "File 'logcodes' not found - ...".
     */
    public static String getDescription(String key, String[] params) {
        StringBuffer out = new StringBuffer();
        String format = (String) codes.get(key);

        if (format == null) {
        	logger.write(Level.WARNING, "0x013", new String[] {key});
        	
        	return params2String(params);
        }
        
        if (params == null)
            return format;
        
        for (int i = 0, cnt = 0; i < format.length(); i++) {
            char cur = format.charAt(i);
            if (cur == '?') {
                // Running out of parameters stops the copy at that '?', dropping the rest of the
                // format.
                if (cnt >= params.length){
                    // -- Format Error
                	logger.write(Level.WARNING, "0x014", new String[] { key });
                    break;
                }
                out.append(params[cnt++]);
            }
            else {
                out.append(cur);
            }
        }
        
        if (params.length > format.length()) {
        	// Write out log entry in case extra parameters were passed.
        	String[] warnParams = new String[params.length - format.length() + 1];
        	
        	// First argument is the code
        	warnParams[0] = key; 

        	// Fill in remaining parameters
        	for (int i = 1; i < warnParams.length; i++) {
        		warnParams[i] = params[i - 1 + format.length()];	// The remaining elements are the extra parameters passed in 
        	}
        	
        	logger.write(Level.WARNING, "0x015", warnParams);
        }

        return out.toString();
    }
    
    /**
     * Maps to a three-step scale: SEVERE and OFF give 3, WARNING gives 2, everything lower gives
     * 1.
     */
    public static int getTransactorSeverity(Level level) {
    	if (level.intValue() >= Level.SEVERE.intValue())
    		return 3;
    	if (level.intValue() >= Level.WARNING.intValue())
    		return 2;
    	return 1;
    }
    
    /**
     * For INFO and "0x016": 0x40000000 | 0x45000 = 0x40045000, plus 0x16 gives 0x40045016; SEVERE
     * sets both top bits, so that int is negative.
     */
    public static int getCode(Level level, String key) {
    	int severity = 0;
    	if (level.intValue() >= Level.SEVERE.intValue())
    		severity = SEVERITY_ERROR;
    	else if (level.intValue() >= Level.WARNING.intValue())
    		severity = SEVERITY_WARNING;
    	else
    		severity = SEVERITY_INFORMATION;
    	
    	return (severity | OFFSET) + Integer.decode(key).intValue();
    }
    
    /**
     * The id is the code in signed decimal, e.g. 1074024470 for INFO and "0x016".
     */
    public static String generateXML(Level level, String key, String[] params) {
    	return "<er id='" + getCode(level, key)+ "' des='" + XMLWriter.writeSafeValue(getDescription(key, params)) + "'/>";
    }

    /**
     * A null array yields an empty string; otherwise a line break, then one tab-indented line per
     * parameter.
     */
    private static String params2String(String[] params) {
    	String nl = System.getProperty("line.separator");
    	
    	StringBuffer out = new StringBuffer();
    	if (params == null) 
    		return out.toString();

        // No string format specified in logcodes,
    	// write out all parameters passed in
    	out.append(nl);
    	
    	for (int i = 0; i < params.length; i++) {
    		out.append("\t"+params[i]+nl);
    	}
		
		return out.toString();
    }
    
    /**
     * A missing Debug or LoggingLevel entry selects LocalProxy without a Filter; any other
     * failure, such as an unknown level name or an unloadable logger class, selects a filtered
     * ScreenLogger. Both reset debug off and level ALL.
     */
    private static void configureLogger(ResourceBundle properties) {
        try {
        	try {
    				// Attempt to use user-specified variables
    		        String debugStr = properties.getString(KEY_DEBUG);
    		        String loggingLevelStr = properties.getString(KEY_LOGLEVEL);
    		        isDebug = new Boolean(debugStr).booleanValue();
    		        loggingLevel = Level.parse(loggingLevelStr);
    		        
    				// Logging off uses DoNothing; otherwise use the configured logger
    				// class, or the ScreenLogger if none is named
    				if (getLoggingLevel().equals(Level.OFF)) {
    	        		logger = DoNothing.instance();
    				}
    				else {
    					loggerClassName = properties.containsKey("Logger") ? properties.getString("Logger") : "";
    					if (loggerClassName == null || loggerClassName.equals("")) {
    			        	logger = Filter.instance(ScreenLogger.instance());
    					}
    					else {
    						// The named class needs a public static no-argument instance() method
    						// returning an ILogger; it is invoked reflectively and wrapped in a
    						// Filter.
    						logger = Filter.instance( (ILogger) Class.forName(loggerClassName).getMethod("instance", null).invoke(null, null) );
    					}
    				}
        	} catch (MissingResourceException e) {
        		// No logger specified, attempt to use default logger
        		logger = LocalProxy.instance();
        		loggerClassName = logger.getClass().getName();
        		isDebug = false;
        		loggingLevel = Level.ALL;
        	} 
        }
        catch (Exception e) {
        	// An Exception occurred, attempt to use default logger
        	logger = Filter.instance(ScreenLogger.instance());
    		loggerClassName = logger.getClass().getName();
    		isDebug = false;
    		loggingLevel = Level.ALL;
        }
	}
        
    private static void loadBootstrapLogCodes() {
        codes.put("0x000", "Illegal key '?' - please ensure it is between 0x000 and 0xFFF");
        codes.put("0x002", "File '?' not found - please ensure it is in the classpath");
        codes.put("0x013", "Code '?' not defined.");
    }

    private static void loadLogCodes() {
        // Initialize logErrorCodes 
    	try {
	        ResourceBundle logErrorCodes = SubscriptionFactory.getResourceBundle(PF_LOGCODES);
	        for (Enumeration theKeys = logErrorCodes.getKeys(); theKeys.hasMoreElements(); ) {
	            String key = (String) theKeys.nextElement();
	            // Keys must be numbers Integer.decode accepts; otherwise NumberFormatException
	            // leaves init, since only MissingResourceException is caught.
	            int code = Integer.decode(key).intValue();
	            if ((code & MASK_CODE) < 0x0 || (code & MASK_CODE) > 0x0FFF) {
	            	logger.write(Level.SEVERE, "0x000", new String[] {key});
	            }
	            else {
	            	codes.put(key, logErrorCodes.getString(key));
	            }
	        }
    	} catch (MissingResourceException e) {
    		logger.write(Level.SEVERE, "0x002", new String[] { PF_LOGCODES });
    	}
    }
    
}
