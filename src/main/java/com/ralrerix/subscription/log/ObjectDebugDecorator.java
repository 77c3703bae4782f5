/*
 * Invocation handler for a java.lang.reflect.Proxy that forwards each call to the wrapped object
 * and logs at INFO: arguments under 0x178 before the call, the return value under 0x179 after it,
 * and the target's stack trace under 0xEFF when it throws.
 */
package com.ralrerix.subscription.log;

import com.ralrerix.subscription.SubscriptionException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invocation handler that logs the calls, arguments, return values and
 * exceptions of the wrapped object.
 */
public class ObjectDebugDecorator implements InvocationHandler {

	static ILogger logger;

	Object obj;

	public ObjectDebugDecorator(Object obj) throws SubscriptionException {
		// The logger is static, so every construction reassigns the one shared by all decorators.
		logger = Logger.instance();
		this.obj = obj;
	}
	
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		StringBuffer buff = new StringBuffer();
		Object result = null;

		String className = m.getDeclaringClass().getName();
		String methodName = m.getName();
		
		if (args != null && args.length > 0) {
			// Two arguments "x" and null become "arg0=x, arg1=<null>"; no arguments give an empty
			// string.
			buff.append("arg0=" + getString(args[0]));
			for (int i = 1; i < args.length; i++) {
				buff.append(", arg" + i + "=" + getString(args[i]));
			}
		}
		logger.write(Level.INFO, className, methodName, "0x178", new String[] { buff.toString() });
		
		try {
			result = m.invoke(obj, args);
		}
		catch (InvocationTargetException e) {
			// The cause is rethrown instead of the reflection wrapper, so callers of the proxy see
			// the original exception.
			logger.write(Level.INFO, className, methodName, "0xEFF", new String[] { SubscriptionException.getStackTrace(e.getTargetException()) });
			throw e.getTargetException();
		}
		// Don't write the return value for void methods.
		if (!Void.TYPE.equals(m.getReturnType()) ) {
			logger.write(Level.INFO, className, methodName, "0x179", result != null ? new String[] { result.toString() } : null );
		}
		
		return result;
	}

	public String getString(Object arg) {
		if (arg == null) {
			return "<null>";
		}
		// String arrays print their elements, e.g. {"a", null} becomes "{a, <null>}"; other
		// objects use toString.
		if (arg instanceof String[]) {
			String[] data = (String[]) arg;
			StringBuffer buff = new StringBuffer();
			buff.append('{');
			if (data.length > 0) {
				buff.append(data[0] != null ? data[0] : "<null>");
				for (int i = 1; i < data.length; i++) {
					buff.append(", " + (data[i] != null ? data[i] : "<null>"));
				}
			}
			buff.append('}');
			return buff.toString();
		}
		return arg.toString(); 
	}

}
