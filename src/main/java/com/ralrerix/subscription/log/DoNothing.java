/*
 * Logger singleton whose four write methods discard everything. Logger selects it when the
 * configured level is OFF, Filter substitutes it for a null target, and MultiLogger returns it for
 * a null or empty array.
 */
package com.ralrerix.subscription.log;

public final class DoNothing implements ILogger {
	
	private static ILogger logger;
	
	private DoNothing() {}
	
	//	----------------------------
	//	--- Singleton Operations ---
	//	----------------------------

	static {
		logger = new DoNothing();
	}
		
	public static ILogger instance() {
		return logger;
	}
	
	public void write(Level level, String key, String[] params) {}
	public void write(Level level, String key) {}
	public void write(Level level, String className, String methodName, String key, String[] params) {}
    public void write(Level level, String className, String methodName, String key) {}

}
