/*
 * Dynamic-proxy handler that forwards each call to the wrapped object and measures its wall-clock
 * time in milliseconds. It adds that time to one Statistics shared by all decorators under the
 * name class.method, and logs message 0x180 with the name and duration.
 */
package com.ralrerix.subscription.stats;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TimingDecorator implements InvocationHandler {
	static ILogger logger;
	static Statistics stats;
	Object obj;
	
	public TimingDecorator(Object o) throws SubscriptionException {
		obj = o;
		init();
	}
	
	/**
	 * Creates the shared logger and statistics on first use; getStatistics returns null until a
	 * decorator has been constructed.
	 */
	public synchronized void init() throws SubscriptionException {
		if( logger == null ) {
			logger = Logger.instance();
		}
		if( stats == null ) {
			stats = new Statistics();
		}
	}
	
	static public Statistics getStatistics(){
		return stats;
	}
	
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Object result;
		StringBuffer sb = new StringBuffer();
		String name = m.getDeclaringClass().getName() + '.' + m.getName();
		try {
			long start = System.currentTimeMillis();
			result = m.invoke(obj, args);
			long end = System.currentTimeMillis();
			stats.add(name,end-start);
			logger.write(Level.INFO, "0x180", new String[]{name,Long.toString(end-start)});
		}
		catch(InvocationTargetException e) {
			throw e.getTargetException();
		}
		return result;
	}
}
