/*
 * Routes an incoming request to a static handler method chosen by name, and turns parse, lookup
 * and handler failures into error XML strings instead of throwing them. Execute parses the TS_XML
 * property into an array of maps and reads APIName from the first map. It then asks the subclass's
 * getMethod for the handler and invokes it reflectively, passing the whole array as the one
 * argument. The static helpers give handlers a common way to resolve the session and to read
 * request values, logging and raising a coded SubscriptionException when a required key is
 * missing.
 */
package com.ralrerix.subscription.drivers;

import com.ralrerix.subscription.CBaseImpl;
import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.XMLParser;
import com.ralrerix.subscription.utils.XMLParserFactory;
import com.ralrerix.subscription.utils.XMLWriter;
import com.mstr.transactor.driver.tDriver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class CDriver implements tDriver, IEnv
{
    static
    {
        // Calling a static method forces Bootstrap's class initialization to run before any driver
        // code executes.
        Bootstrap.doNothing();
    }

    protected CDriver()
    {
    }

    /**
     * Maps an APIName to the static handler to invoke, or returns null when there is none; Execute
     * answers null with error 0x172.
     */
    protected abstract Method getMethod(String s);

    public String Execute(Properties props)
    {
        XMLParser parser = XMLParserFactory.instance(XMLParserFactory.TYPE_INPUT);
        String xmlIn = props.getProperty("TS_XML");
        HashMap in[];
        try
        {
            in = parser.parse(xmlIn);
        }
        catch(SubscriptionException e)
        {
            // A parse failure is answered with the exception's message, which becomes the whole
            // response.
            return e.getMessage();
        }
        // An empty parse result has no first map to read APIName from, so it is reported as 0x171
        // naming the driver class.
        if(in == null || in.length <= 0)
        {
            logger.write(Level.SEVERE, "0x171", new String[] {
                getClass().getName()
            });
            return SubscriptionException.generateXML("0x171", new String[] {
                getClass().getName()
            });
        }
        String name = (String)in[0].get("APIName");
        // The handler must be static, because invoke is given a null target, and must take the
        // parsed array as its single parameter.
        Method core = getMethod(name);
        if(core == null)
        {
            logger.write(Level.SEVERE, "0x172", new String[] {
                (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString()
            });
            return SubscriptionException.generateXML("0x172", new String[] {
                (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString()
            });
        }
        try
        {
            // The result is cast to String inside the try, so a handler returning another type
            // ends in the Throwable branch as 0x181.
            return (String)core.invoke(null, new Object[] {
                in
            });
        }
        catch(InvocationTargetException e)
        {
            // Exceptions thrown inside the handler arrive wrapped, so the cause is unwrapped to
            // tell memory exhaustion (0xED2, no stack trace) from any other failure (0x181 with
            // the cause's stack trace).
            Throwable t = e.getTargetException();
            if(t instanceof OutOfMemoryError)
            {
                logger.write(Level.SEVERE, "0xED2", new String[] {
                    (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString()
                });
                return SubscriptionException.generateXML("0xED2", new String[] {
                    (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString()
                });
            } else
            {
                logger.write(Level.SEVERE, "0x181", new String[] {
                    (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString(), SubscriptionException.getStackTrace(t)
                });
                return SubscriptionException.generateXML("0x181", new String[] {
                    (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString(), SubscriptionException.getStackTrace(t)
                });
            }
        }
        catch(OutOfMemoryError t)
        {
            // An OutOfMemoryError raised by the reflective call itself, outside the handler, is
            // reported the same way as one from inside it.
            logger.write(Level.SEVERE, "0xED2", new String[] {
                (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString()
            });
            return SubscriptionException.generateXML("0xED2", new String[] {
                (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString()
            });
        }
        catch(Throwable t)
        {
            // Any remaining throwable, such as an access or argument error from invoke, becomes
            // 0x181 with its stack trace.
            logger.write(Level.SEVERE, "0x181", new String[] {
                (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString(), SubscriptionException.getStackTrace(t)
            });
            return SubscriptionException.generateXML("0x181", new String[] {
                (new StringBuilder()).append(getClass().getName()).append(".").append(name).toString(), SubscriptionException.getStackTrace(t)
            });
        }
    }

    /**
     * Delegates session resolution unchanged to CBaseImpl; handlers use the returned SessionInfo,
     * whose siteID scopes their queries.
     */
    public static SessionInfo remapSession(Map in)
        throws SubscriptionException
    {
        return CBaseImpl.remapSession(in);
    }

    public static SessionInfo remapSession(String sessionID, Map in)
        throws SubscriptionException
    {
        return CBaseImpl.remapSession(sessionID, in);
    }

    /**
     * Accessor for a required value. A present value is cast to String, and a missing or null
     * value is logged and thrown as 0x176 naming the key.
     */
    public static String getValue(Map in, String key)
        throws SubscriptionException
    {
        Object o = in.get(key);
        if(o != null)
        {
            return (String)o;
        } else
        {
            logger.write(Level.SEVERE, "0x176", new String[] {
                key
            });
            throw new SubscriptionException("0x176", new String[] {
                key
            });
        }
    }

    /**
     * Accessor for an optional value. It does not throw for a missing key but returns an empty
     * string; otherwise it trims surrounding whitespace, so "  abc " becomes "abc".
     */
    public static String getStringValue(Map in, String key)
    {
        String value = (String)in.get(key);
        if(value == null)
            value = "";
        else
            value = value.trim();
        return value;
    }

    public static String getStringValue(String s)
    {
        if(s == null)
            s = "";
        else
            s = s.trim();
        return s;
    }

    /**
     * Same rule as getValue, with the result passed through XMLWriter.writeSafeValue so it can be
     * placed inside XML output.
     */
    public static String getEscapedValue(Map in, String key)
        throws SubscriptionException
    {
        return XMLWriter.writeSafeValue(getValue(in, key));
    }
}
