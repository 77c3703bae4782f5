/*
 * Prints log lines to a static PrintWriter that starts out wrapping standard output with
 * autoflush. All instances share that writer, so setPrintWriter redirects every later line from
 * any of them.
 */
package com.ralrerix.subscription.log;

import java.io.PrintWriter;

public final class ScreenLogger implements ILogger {

	static PrintWriter out;
	/**
	 * Creating the singleton here runs the constructor, which calls init, so the writer is set
	 * before any write.
	 */
	static ILogger logger = new ScreenLogger();
	
	protected ScreenLogger() {
		ScreenLogger.init();
	}

	protected void finalize() throws Throwable {
		try {
			out.close();
		} catch (Exception e) {
			// Closing resources in finalization is non-deterministic
		}
	}

	/**
	 * This method is the only necessary item to comply with Singleton
	 * Pattern to work with Logger
	 * @return ScreenLogger instance
	 */
	public static ILogger instance() {
		return logger;
	}

	/**
	 * Initialize PrintWriter on standard output
	 */
	public static void init() {
		// Calling init again replaces any writer set through setPrintWriter.
		out = new PrintWriter(System.out, true);
	}

	public void  write(Level level, String key, String[] params) {
		out(out, level, null, null, key, params);
	}
	
	public void  write(Level level, String key) {
		out(out, level, null, null, key, null);
	}
	
    public void  write(Level level, String className, String methodName, String key, String[] params) {
    	out(out, level, className, methodName, key, params);
    }
    
    public void  write(Level level, String className, String methodName, String key) {
    	out(out, level, className, methodName, key, null);
    }

	/**
	 * Lines read "[HEXCODE] [Class.method] message", with the code in uppercase hex from
	 * Logger.getCode; when className is null the bracketed name part is left out.
	 */
	protected static void out(PrintWriter out, Level level, String className, String methodName, String key, String[] params) {
		String message = Logger.getDescription(key, params);
		int code = Logger.getCode(level, key);
	    if (className != null)	{
		    out.println("[" + Integer.toHexString(code).toUpperCase() +  "] [" + className + '.' + methodName + "] " + message); 
	    }
	    else {
		    out.println("[" + Integer.toHexString(code).toUpperCase() +  "] " + message); 
	    }
	    out.flush();
	}
	
	public void setPrintWriter(PrintWriter out) {
		ScreenLogger.out = out;
	}
	
}
