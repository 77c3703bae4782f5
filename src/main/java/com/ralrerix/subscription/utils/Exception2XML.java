package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A helper class used to convert exception from a method of an interface to its XML counterpart and returns the
 * message to the user. This is done for all methods in the interface via the dynamic proxy class. The internal
 * exception caught could really be anything but ideally only SubscriptionExceptions are caught here.
 * 
 */
public class Exception2XML implements InvocationHandler {

    /**
     * The target object; every call made through the proxy is forwarded to it with the same method
     * and arguments.
     */
    Object obj;
    ILogger logger = Logger.instance();

    /**
     * Exception2XML constructor
     * 
     * @param _obj the target object whose method call will be intercepted and caught
     */
    public Exception2XML(Object _obj) throws SubscriptionException {
        obj = _obj;
    }

    /**
     * The method where all the interception happen
     */
    public Object invoke(Object proxy, Method m, Object[] args) {
        // This method never throws. A failure of the target call becomes a message string, and
        // that string is returned in place of the method's own result.
        Object result = null;
        try {
            // Executes the method
            result = m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable te = e.getTargetException();
            if (te instanceof SubscriptionException) {
                // If all goes well, we should always catch SubscriptionExceptions only
                result = te.getMessage();
            } else {
                // Other exceptions are wrapped into a SubscriptionException carrying the old message (or the
                // stack trace) of the exception that caused the invoked method to fail, and its message is returned
                try {
                    // The exception is thrown and caught here only to get its formatted 0x007
                    // message. The arguments are the cause's text, the method name and the
                    // declaring class name.
                    throw new SubscriptionException("0x007",
                        new String[] { getMessage(te), m.getName(), m.getDeclaringClass().getName() });
                } catch (SubscriptionException e1) {
                    result = e1.getMessage();
                }
            }

        } catch (IllegalAccessException e) {
            // Just to be safe, wrap the access failure the same way and return its message
            try {
                throw new SubscriptionException("0x007",
                    new String[] { getMessage(e), m.getName(), m.getDeclaringClass().getName() });
            } catch (SubscriptionException e1) {
                result = e1.getMessage();
            }
        }
        return result;
    }

    /**
     * Helper method to retrieve error message
     * 
     * @param e The throwable object
     * @return String The message, or the stack trace if there is no message
     */
    public String getMessage(Throwable e) {
        String ret = "";
        // A null or empty message falls back to the printed stack trace, so the caller always gets
        // some text.
        if (e.getMessage() == null || e.getMessage().equals("")) {
            StringWriter str = new StringWriter();
            PrintWriter prt = new PrintWriter(str);
            e.printStackTrace(prt);
            ret = str.toString();
        } else {
            ret = e.getMessage();
        }
        return ret;
    }

}
