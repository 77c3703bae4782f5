/*
 * Appends formatted log lines to a per-day file whose directory comes from the "logger" resource
 * bundle and whose name carries a date stamp. Each write first applies the global level from
 * Logger, then recomputes the path for the current date so that a new day starts a new file. It
 * makes sure the file exists and is writable, opens it in append mode, writes one line and closes
 * it. Message text and numeric code come from Logger.getDescription and Logger.getCode, so
 * Logger's code table must be loaded first.
 */
package com.ralrerix.subscription.log;

import com.ralrerix.subscription.SubscriptionFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.ResourceBundle;

public final class FileLogger implements ILogger {

	private static final String FILE_PREFIX = "ncsportal";
	private static final String FILE_SUFFIX = ".log";	
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	private static final String NL = System.getProperty("line.separator");

	private static FileLogger logger;
	
	private FileLogger() {
	}
	
	//	----------------------------
	//	--- Singleton Operations ---
	//	----------------------------

	static {
		logger = new FileLogger();
	    // Test File Checking
		try {
		 	// Creating the singleton also probes today's file; a failure is only printed, so the
		 	// class still loads.
		 	checkFile( getFilePath( Calendar.getInstance() ) );
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
		
	public static ILogger instance() {
		return logger;
	}

	public void write(Level level, String key, String[] params) {
		out(level, null, null, key, params);
	}
	
	public void write(Level level, String key) {
		out(level, null, null, key, null);
	}
	
    public void write(Level level, String className, String methodName, String key, String[] params) {
    	out(level, className, methodName, key, params);
    }
    
    public void write(Level level, String className, String methodName, String key) {
    	out(level, className, methodName, key, null);
    }

	protected static void out(Level level, String className, String methodName, String key, String[] params) {
		// Same rule as Filter: a write passes only when its level value is at least the configured
		// one, so with INFO (5) configured a FINE (3) entry returns here.
		if (Logger.getLoggingLevel().intValue() > level.intValue())
			return;

		Calendar cal = Calendar.getInstance();
		
	    // Get the file path for the current date
        String filePath = getFilePath( cal );
        
		if ( checkFile(filePath) ) {
			// If here then write to the file
			FileWriter out = null;
			try {			
				out = new FileWriter(filePath, true);

				String message = Logger.getDescription(key, params);
				int code = Logger.getCode(level, key);
			    // The bracketed Class.method part is filled only when both names are given;
			    // otherwise the line carries empty brackets.
			    if (className != null && methodName != null)	{
				    out.write("[" + cal.getTime() + "] [" + Integer.toHexString(code).toUpperCase() +  "] [" + level.toString() + "] [" + className + '.' + methodName + "] " + message + NL); 
			    }
			    else {
				    out.write("[" + cal.getTime() + "] [" + Integer.toHexString(code).toUpperCase() +  "] [" + level.toString() + "] [] " + message + NL);
			    }
			} catch (IOException e) {
				// Do Nothing
			} finally {
			    try {
                    out.close();
                } catch (NullPointerException e) {}		   
				catch (IOException e) {}
			}
		}
	}
		
	static String getFilePath(Calendar cal) {
        StringBuffer filePath = new StringBuffer();
        try {
        	// Any failure to read the LoggerDirectory entry falls back to the current directory
        	// ".".
        	ResourceBundle bundle = SubscriptionFactory.getResourceBundle("logger");
        	filePath.append(bundle.getString("LoggerDirectory"));
        } catch (Exception e) {
            filePath.append(".");
        }
        filePath.append(FILE_SEPARATOR);
        filePath.append(FILE_PREFIX + getDateStamp(cal) + FILE_SUFFIX);
        return filePath.toString();
	}
	
	/**
	 * Creates the file if it doesn't exist and checks that it is writable
	 * @param filePath Path of log file
	 * @return true if the file exists and is writable
	 */
	static boolean checkFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				return false;
			}
		}
		
		if (!file.canWrite())
			return false;
		
        return true;
	}

	/**
	 * Builds the year, then the month and day, each zero-padded to two digits; Calendar months
	 * start at 0, so a MONTH of 2 and a DATE of 5 give the year followed by "0305".
	 */
	static String getDateStamp(Calendar cal) {
		StringBuffer date = new StringBuffer();
		int dayBuffer = cal.get(Calendar.DATE);
		int monthBuffer = cal.get(Calendar.MONTH) + 1;
		date.append(cal.get(Calendar.YEAR));
		if (monthBuffer >= 10)
			date.append(monthBuffer);
		else
			date.append("0" + monthBuffer);
		if (dayBuffer >= 10)
			date.append(dayBuffer);
		else
			date.append("0" + dayBuffer);
		return date.toString();
	}
	
}
