/*
 * Sends each log entry as a row for the HYDRA_LOG table through the shared CommunicationServer,
 * with columns in Logger.HEADERS order, and falls back to ScreenLogger when sending throws.
 */
package com.ralrerix.subscription.log;

import com.ralrerix.subscription.utils.CommunicationServer;
import com.ralrerix.subscription.utils.XMLWriter;

public final class RemoteProxy implements ILogger {
	
	private static CommunicationServer communicationServer;
	private static ILogger logger;
	
	static {
		communicationServer = CommunicationServer.instance();
	}
	
	private RemoteProxy() {}
	
	//	----------------------------
	//	--- Singleton Operations ---
	//	----------------------------

	static {
		logger = new RemoteProxy();
	}
		
	public static ILogger instance() {
		return logger;
	}
	
	/**
	 * Short forms pass empty class and method names.
	 */
	public void write(Level level, String key, String[] params) { write(level, "", "", key, params); }
	public void write(Level level, String key) { write(level, "", "", key, null); }
	
	public void write(Level level, String className, String methodName, String key, String[] params) {
		String description = XMLWriter.writeSafeValue(Logger.getDescription(key, params));
		int code = Logger.getCode(level, key);
		int severity = Logger.getTransactorSeverity(level);
		
		// The row holds the time in milliseconds, the lowercase hex code, class, method, the
		// description after XMLWriter.writeSafeValue, and the 1-to-3 severity.
		String[] values = new String[] { Long.toString(System.currentTimeMillis()), Integer.toHexString(code), className, methodName, description, Integer.toString(severity)  };
		try {
			if (className == null)
				className = "";
			if (methodName == null)
				methodName = "";
			communicationServer.log(Logger.TABLE_HYDRA_LOG, Logger.HEADERS, values);
		}
		catch (Exception e) {
			// Names that are both empty, whether passed as empty or null, go back to null so
			// ScreenLogger prints its short line without a Class.method part.
			if (className.equals("") && methodName.equals(""))
				className = methodName = null;
			ScreenLogger.instance().write(level, className, methodName, key, params);
		}
	}
    
    public void write(Level level, String className, String methodName, String key) { write(level, className, methodName, key, null); }
    
}
