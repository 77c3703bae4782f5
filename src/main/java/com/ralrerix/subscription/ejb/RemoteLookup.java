/*
 * Base for client-side lookups. The constructor collects JNDI settings, finds the remote object
 * bound under the subclass's class name and passes it to the subclass through setRemote(). The
 * steps run in a fixed order: logger, resource bundle, property copy, InitialContext, lookup. A
 * failure at any step ends construction with a SubscriptionException carrying that step's own code
 * and details.
 */
package com.ralrerix.subscription.ejb;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** RemoteLookup is an abstract base class that performs a JNDI lookup
 * using the "jndi." properties of the subscriptionapi resource bundle.
 * The lookup path is the subclass's class name with dots replaced by
 * slashes; the looked-up object is handed to setRemote().
 */
public abstract class RemoteLookup
{
    private static final String PREFIX_JNDI = "jndi.";
    
    /**
     * The field is static, so all instances share one logger, and each constructor call reassigns
     * it before its first write.
     */
    static ILogger logger;
    
    public RemoteLookup()
    throws SubscriptionException
    {
      Properties props = new Properties();
      logger = Logger.instance();
      
      // populate the JNDI client properties with configured JNDI properties
      //
      ResourceBundle properties;
      try {
        properties = SubscriptionFactory.getResourceBundle( "subscriptionapi" );
      }
      catch( MissingResourceException e ) {
        throw new SubscriptionException( "0x002", new String[]{ "subscriptionapi" } );
      }
      
      try {
        // load JNDI properties into a local collection to be passed to
        // the initial context constructor.
        Enumeration key = properties.getKeys();
        while( key.hasMoreElements() ) {
          String token = (String) key.nextElement();
          
          if( token.startsWith( PREFIX_JNDI ) ) {
            // Keys lose their prefix, so jndi.java.naming.provider.url becomes
            // java.naming.provider.url; keys without the prefix are ignored.
            String prop = token.substring( PREFIX_JNDI.length() );
            String value = properties.getString( token );
            props.setProperty( prop, value );
            logger.write( Level.INFO, "0xED0", new String[]{ "jndi", prop, value } );
          }
        }
      } catch( Exception e ) {
        // Any failure while reading the bundle is reported against subscriptionapi.properties,
        // with the stack trace rendered as text.
        throw new SubscriptionException( "0x008", 
          new String[]{ "subscriptionapi.properties", 
                        SubscriptionException.getStackTrace( e ) } );
      }
    
      // It starts empty so that a failure in the InitialContext constructor reports an empty path.
      String path = "";
      try
      {
        InitialContext ctx = new InitialContext( props );
        
        // Uses the runtime class, so each subclass looks up its own name; com.x.AccountLookup is
        // looked up at com/x/AccountLookup.
        path = dot2dirPath( this.getClass().getName() );
        logger.write( Level.INFO, "0x750", new String[]{ path } );
        // setRemote runs inside the try so that its RemoteException and CreateException map to
        // their own codes. It runs before the subclass constructor body.
        setRemote( ctx.lookup( path ) );
        logger.write( Level.INFO, "0x751", new String[]{ path } );
      }
      catch( NamingException e )
      {
        throw new SubscriptionException( "0x752", 
          new String[]{ path, SubscriptionException.getStackTrace( e ) } );
      }
      catch( RemoteException e )
      {
        throw new SubscriptionException( "0x753", 
          new String[]{ path, SubscriptionException.getStackTrace( e ) } );
      }
      catch( CreateException e )
      {
        throw new SubscriptionException( "0x754", 
          new String[]{ path, SubscriptionException.getStackTrace( e ) } );
      }
    }
    
    public abstract void setRemote( Object homeRef )
    throws RemoteException, CreateException;
        
    /**
     * Replaces each dot with a slash and keeps every other character, so a.b.C becomes a/b/C.
     */
    private static String dot2dirPath( String name )
    {
      StringBuffer path = new StringBuffer();
      
      for( int idx = 0; idx < name.length(); idx++ )
      {
        char ch = name.charAt( idx );
        if( ch == '.' )
          path.append( '/' );
        else
          path.append( ch );
      }
      return path.toString();
    }
}
