/*
 * Sends each log entry as a row for the HYDRA_LOG table through a drLoggerProxy, with columns in
 * Logger.HEADERS order; if that write throws, the entry goes to ScreenLogger instead, without
 * class and method.
 */
package com.ralrerix.subscription.log;

import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.driver.util.drLoggerProxy;

public final class LocalProxy implements ILogger {
	
	static drLoggerProxy proxy;
	static ILogger logger;
	
	static {
		// Static blocks run in textual order, so the proxy exists before the singleton is created.
		proxy = new drLoggerProxy();
	}
	
	private LocalProxy() {}
	
	//	----------------------------
	//	--- Singleton Operations ---
	//	----------------------------

	static {
		logger = new LocalProxy();
	}
		
	public static ILogger instance() {
		return logger;
	}
	
	/**
	 * Short forms pass empty class and method names rather than null.
	 */
	public void write(Level level, String key, String[] params) { write(level, "", "", key, params); }
	public void write(Level level, String key) { write(level, "", "", key, null); }
	
	public void write(Level level, String className, String methodName, String key, String[] params) {
		String description = XMLWriter.writeSafeValue(Logger.getDescription(key, params));
		int code = Logger.getCode(level, key);
		int severity = Logger.getTransactorSeverity(level);
		
		// The code is lowercase hex here, and the severity is Logger's 1-to-3 scale, repeated as
		// the last column.
		String[] values = new String[] { Long.toString(System.currentTimeMillis()), Integer.toHexString(code), className, methodName, description, Integer.toString(severity)  };
		try {
			proxy.write(Logger.TABLE_HYDRA_LOG, severity, Logger.HEADERS, values);
		}
		catch (Exception e) {
			ScreenLogger.instance().write(level, key, params);
		}
	}
    
    public void write(Level level, String className, String methodName, String key) { write(level, className, methodName, key, null); }
    
}
