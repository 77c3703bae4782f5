package com.ralrerix.subscription;

import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;
import com.ralrerix.subscription.utils.DOMSupport;
import com.ralrerix.subscription.utils.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance carries a numeric code. Through toString and getMessage it renders as the XML
 * error fragment that rethrow reads back.
 */
public class SubscriptionException extends Exception
{
    private int code;

    /**
     * Created once when the class loads. The public constructors write a SEVERE entry on every
     * construction.
     */
    private static ILogger logger = Logger.instance();

    /**
     * Default constructor.
     * 
     */
    private SubscriptionException()
    {
    }

    /**
     * Public constructor - used as communication return object.<br>
     * <br>
     * 
     * @param errorMessageId
     * @param args
     */
    public SubscriptionException(String errorMessageId, String[] args)
    {
        super(Logger.getDescription(errorMessageId, args));
        this.code = Logger.getCode(Level.SEVERE, errorMessageId);
        // Construction itself logs, so each new instance produces a log entry even if it is never
        // thrown.
        logger.write(Level.SEVERE, errorMessageId, args);
    }
    
    /**
     * Public constructor - used as communication return object.<br>
     * <br>
     * 
     * @param errorMessageId
     */
     public SubscriptionException(String errorMessageId)
    {
        super(Logger.getDescription(errorMessageId, null));
        this.code = Logger.getCode(Level.SEVERE, errorMessageId);
        logger.write(Level.SEVERE, errorMessageId);
    }
     

    /**
     * Internal constructor - used in client side to parse the XML fragment sent by the web xml api (see rethrow(String
     * strXML))
     * 
     * @param errorCode
     * @param description
     */
    private SubscriptionException(String errorCode, String description)
    {
        super(description);
        int iTemp = errorCode.length();
        // Only the last three characters of errorCode are used, with "0x" in front. For example,
        // "4A2F" becomes "0xA2F". errorCode must have at least three characters or substring
        // throws.
        this.code = Logger.getCode(Level.SEVERE, "0x" + errorCode.substring(iTemp - 3, iTemp));
    }

    /**
     * Used by API functions to return XML exception when parameters are missing or incorrect.
     * 
     * @param errorMessageId
     * @param args
     * @return
     */
    public static String generateXML(String errorMessageId, String[] args)
    {
        // Builds an instance only to render it. This still writes a SEVERE log entry.
        return new SubscriptionException(errorMessageId, args).toString();

    }

    /**
     * Used by API functions to return XML exception when parameters are missing or incorrect.
     * 
     * @param errorMessageId
     * @return
     */
    public static String generateXML(String errorMessageId)
    {
        return new SubscriptionException(errorMessageId).toString();
    }

    /**
     * Returns this exception as an XML fragment that can be sent to the client and parsed accordingly (see
     * rethrow(String strXML))
     */
    public String toString()
    {
        // We want to have an escaped value of our exception description message for the use in XML
        String description = super.getMessage();
        // An absent or empty message is replaced by the description for "0x00F", so des is never
        // empty.
        if (description == null || "".equals(description))
        {
            description = Logger.getDescription("0x00F", null);
        }
        // The code is written as upper-case hex, and the description is escaped because it sits
        // inside a single-quoted attribute. The output has the <mi><er id des/></mi> shape that
        // rethrow expects.
        return "<mi><er id='" + Integer.toHexString(code).toUpperCase() + "' des='"
               + XMLWriter.writeSafeValue(description) + "'/></mi>";
    }

    /**
     * Returns the XML fragment, not the plain description. toString reads super.getMessage();
     * calling this override there would recurse without end.
     */
    public String getMessage()
    {
        // calling toString will force using the encoded description message if none was provided by the caller
        return toString();
    }

    public int getCode()
    {
        return this.code;
    }

    /**
     * Reads a given XML document and instantiates a SubscriptionException with the error label that has a non-null or
     * non-empty 'id' attribute
     * and throws the SubscriptionException.
     */
    public static void rethrow(String strXML) throws SubscriptionException
    {
        try
        {
            // Parse the xml
            Node mi = DOMSupport.getInstance().parse(new InputSource(new StringReader(strXML))).getFirstChild();
            if (mi.getNodeName().equals("mi"))
            {
                // Takes the first child node of mi. Whitespace before <er> makes it a text node,
                // and nothing is thrown.
                Node er = mi.getFirstChild();
                if (er.getNodeName().equals("er"))
                {
                    NamedNodeMap erAtt = er.getAttributes();
                    // The er element must carry both id and des attributes. An id of "0" or ""
                    // counts as no error, and the method returns normally.
                    String temp = erAtt.getNamedItem("id").getNodeValue();
                    if (!temp.equals("0") && !temp.equals(""))
                    {
                        temp = erAtt.getNamedItem("des").getNodeValue();
                        // Passes the full id. The private constructor keeps only its last three
                        // characters.
                        throw new SubscriptionException(erAtt.getNamedItem("id").getNodeValue(), temp);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Parse and read failures are printed and swallowed, so rethrow returns as if no error
            // were present.
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
    }
    
    public static String getStackTrace(Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (e instanceof InvocationTargetException)
        {
            // Unwraps one level so the trace shows the exception thrown inside the reflected call.
            e = ((InvocationTargetException)e).getTargetException();
        }
        e.printStackTrace(pw);
        pw.flush();
        return sw.getBuffer().toString();
    }

    public static void main(String[] args) throws Exception
    {
        // Needs the XML as the first argument. An empty args array throws
        // ArrayIndexOutOfBoundsException.
        rethrow(args[0]);
    }
}
