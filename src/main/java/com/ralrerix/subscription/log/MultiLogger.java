/*
 * Fans one write out to each logger of an array in array order, passing the call through
 * unchanged.
 */
package com.ralrerix.subscription.log;

public class MultiLogger implements ILogger {
    
    ILogger[] loggers;
    
    private MultiLogger() {}

	/**
	 * A null or empty array gives the DoNothing singleton instead; otherwise the caller's array
	 * itself is kept, not a copy, so later changes to its elements change where entries go.
	 */
	public static ILogger instance(ILogger[] newLoggers) {
        if (newLoggers != null && newLoggers.length != 0) {
            MultiLogger logger = new MultiLogger();
            logger.loggers = newLoggers;
            return logger;
        }
        return DoNothing.instance();
    }
    
    /**
     * A null element throws NullPointerException at its turn, after the earlier loggers have
     * already written.
     */
    public void write(Level level, String key, String[] params) {
        for (int i = 0; i < loggers.length; i++) {
            // Skip this logger to avoid recursion
            if (loggers[i] != this)
                loggers[i].write(level, key, params);
        }
    }
    
    public void write(Level level, String key) {
        for (int i = 0; i < loggers.length; i++) {
            // Skip this logger to avoid recursion
            if (loggers[i] != this)
                loggers[i].write(level, key);
        }
    }
    
    public void write(Level level, String className, String methodName, String key, String[] params) {
        for (int i = 0; i < loggers.length; i++)
            // Skip this logger to avoid recursion
            if (loggers[i] != this)
                loggers[i].write(level, className, methodName, key, params);
    }
    
    public void write(Level level, String className, String methodName, String key) {
        for (int i = 0; i < loggers.length; i++)
            // Skip this logger to avoid recursion
            if (loggers[i] != this)
                loggers[i].write(level, className, methodName, key);
    }

}
