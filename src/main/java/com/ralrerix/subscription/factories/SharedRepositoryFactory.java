/*
 * Loads the shared repository implementation that configuration names. create() reads a class name
 * from the subscriptionapi resource bundle, or uses a built-in class name when the entry cannot be
 * read or is blank. It then calls that class's static no-argument instance() method through
 * reflection and casts the result. Each failure becomes a SubscriptionException carrying a code
 * and the class name.
 */
package com.ralrerix.subscription.factories;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.ralrerix.subscription.utils.ISharedRepository;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedRepositoryFactory {

	private static String PROPS="subscriptionapi";
	private static String KEY_REP="SharedRepository";

	private SharedRepositoryFactory() { }

    public static ISharedRepository create() throws SubscriptionException
    {
    	// Declared before the outer try so each catch block can report which class name was being
    	// loaded.
    	String repositoryClassName=null;
        try {
        	try {
        		repositoryClassName=SubscriptionFactory.getResourceBundle(PROPS).getString(KEY_REP);
        	}//end try
        	catch (Exception e) {
        		repositoryClassName = "com.ralrerix.subscription.utils.TransactorSharedRepositoryRemote";
        	}//end catch
        	
        	if ((repositoryClassName == null) || (repositoryClassName.trim().equals("")))
        		repositoryClassName = "com.ralrerix.subscription.utils.TransactorSharedRepositoryRemote";
        	
            // A null parameter-type array selects the no-argument instance method, and invoke with
            // a null target and null arguments calls it statically.
            Method method = Class.forName(repositoryClassName).getMethod("instance",null);
            return (ISharedRepository)method.invoke(null,null);
        }//end try
    	catch(ClassNotFoundException cne)
    	{
            throw new SubscriptionException("0x6B0", new String[]{repositoryClassName});
        }
    	catch(java.lang.NoSuchMethodException nsme)
    	{
            throw new SubscriptionException("0x6B5", new String[]{"instance",repositoryClassName});
        } 
        catch(InvocationTargetException ite)
        {
        	throw new SubscriptionException("0x6B1", 
                                            new String[]{repositoryClassName, SubscriptionException.getStackTrace(ite.getTargetException())});
        }
    	catch (Exception e)
    	{
            // Covers everything else, such as an IllegalAccessException or a ClassCastException
            // when the returned object is not an ISharedRepository, under the same code as a
            // failure inside instance().
            throw new SubscriptionException("0x6B1",
                                            new String[]{repositoryClassName, SubscriptionException.getStackTrace(e)});
    	}//end catch
    }//end create()
}//end class
