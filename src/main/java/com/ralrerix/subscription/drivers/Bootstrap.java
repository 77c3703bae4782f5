/*
 * Exposes named driver actions: the static initializer files the class's protected static methods
 * by name in a shared table that getMethod reads, so adding such a method makes it callable.
 * Actions acknowledge connectivity, write map entries to a repository proxy, read one entry back,
 * or do nothing; reset, being public, stays out of the table.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.log.Level;
import com.mstr.transactor.driver.util.drRepositoryProxy;
import com.mstr.transactorx.dbdriver.ConnectionMgr;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Bootstrap extends CDriver
{
    protected static HashMap methods = new HashMap();

    /**
     * Connections are reset before the action info is re-initialised; a SubscriptionException is
     * dropped silently, other failures are logged as SEVERE, and either way garbage collection is
     * requested and memory figures printed.
     */
    public synchronized static void reset() {
        System.out.println("*** reset");
        
        try {
            ActionInfo info = ActionInfo.instance();
            ConnectionMgr.reset();
            info.init(false);
        }
        catch (SubscriptionException e) {
        }
        catch (Exception e){
            logger.write(Level.SEVERE, "0x177",
              new String[] { e.getLocalizedMessage() });
        }
        finally {
            Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            System.out.println("*** memory total=" + runtime.totalMemory() + " free=" + runtime.freeMemory());
        }
    }

    public Bootstrap() {
      
    }

    // Registers every protected static method as a callable handler by name.
    static {
        try {
            Method[] ms = Bootstrap.class.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                Method m = ms[i];
                int modifiers = m.getModifiers();
                if (Modifier.isProtected(modifiers) && Modifier.isStatic(modifiers)) {
                    methods.put(m.getName(), m);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Method getMethod(String name) {
        return (Method) methods.get(name);
    }

    protected static String verifyConnectivity(Map[] ms) {
        System.out.println("*** connectivity acknowledged");
        return "<verifyConnectivity>ok</verifyConnectivity>";
    } 
    
    /**
     * Evaluates to zero and is passed as the timeout to each repository read in get.
     */
    private static final int timeout = 0 * 1000;
    
    protected static void doNothing() {
    }

    /**
     * Writes every key of every map except "APIName"; the first failed write stops the loop and
     * returns an XML error naming the key, writes done before it are not undone here, and an empty
     * array returns "".
     */
    protected static String put(Map[] ms) {
        new drRepositoryProxy();

        for (int i = 0; i < ms.length; i++) {
            Iterator iterator = ms[i].keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object object = ms[i].get(key);

                if (key.equals("APIName")) {
                    continue;
                } else {
                    try {
                        drRepositoryProxy.write(key, object);
                    }
                    catch (Exception sox) {
                        return SubscriptionException.generateXML("0x1F2", new String[] { key, sox.getLocalizedMessage() });
                    }
                }
            }
        }

        return "";
    }

    protected static String get(Map[] ms) {
        new drRepositoryProxy();

        String key = "";
        try {
            // Only the first map's "KEY" entry is used; if that lookup fails, the error carries an
            // empty key, and a read result that is not a String also ends in the XML error.
            key = getValue(ms[0], "KEY");

            return (String) drRepositoryProxy.read(key, timeout);
        }
        catch (Exception sox) {
            return SubscriptionException.generateXML("0x1F3", new String[] { key, sox.getLocalizedMessage() });
        }
    }
    
}
