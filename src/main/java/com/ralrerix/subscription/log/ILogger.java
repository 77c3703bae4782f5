/*
 * Contract for every logger here: write a message key at a level, with optional parameters and the
 * calling class and method.
 */
package com.ralrerix.subscription.log;

public interface ILogger {
	
	public void write(Level level, String key, String[] params);
	public void write(Level level, String key);
	
    public void write(Level level, String className, String methodName, String key, String[] params);
    public void write(Level level, String className, String methodName, String key);
    
}
