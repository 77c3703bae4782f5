package com.ralrerix.subscription.log;

/**
 * Applies a filter to the logger, but relies on another logger to actually
 * output.  One particular need is so that data doesn't have to be converted
 * into strings unnecessarily.  The code value must get passed regardless
 * of the level, but the Filter can be used to filter based on the level first.
 */
public class Filter implements ILogger {

	ILogger logger;
	
	/**
	 * Wraps another logger and forwards only entries at or above the current Logger level.
	 */
	private Filter(ILogger logger) {
		this.logger = logger;
	}
	
	/**
	 * 
	 * @param logger ILogger really should never be null.  If it is, then 
	 * a DoNothing logger is used.
	 * @return a new Filter wrapping the given logger
	 */
	public static ILogger instance(ILogger logger) {
		// A null logger becomes DoNothing. A Filter is still returned, so callers always get a
		// non-null ILogger.
		if (logger == null || logger == DoNothing.instance())
			logger = DoNothing.instance();
			
		return new Filter(logger);
	}
	
	public void write(Level level, String key, String[] params) {
		// The level is read on every write, so Logger.setLoggingLevel takes effect immediately for
		// existing filters.
		if (level.intValue() >= Logger.getLoggingLevel().intValue())
			logger.write(level, key, params);
	}
	public void write(Level level, String key) {
		if (level.intValue() >= Logger.getLoggingLevel().intValue())
			logger.write(level, key, null);
	}
	public void write(Level level, String className, String methodName, String key, String[] params) {
		if (level.intValue() >= Logger.getLoggingLevel().intValue())
			logger.write(level, className, methodName, key, params);
	}
	public void write(Level level, String className, String methodName, String key) {
		if (level.intValue() >= Logger.getLoggingLevel().intValue())
			logger.write(level, className, methodName, key,  null);
	}

}
