package com.ralrerix.subscription;

import com.ralrerix.subscription.factories.IDecorator;
import com.ralrerix.subscription.factories.SubscriptionFactoryDebug;
import com.ralrerix.subscription.log.ILogger;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;

import java.util.MissingResourceException;
import java.util.StringTokenizer;

/**
 * Implementation of the Subcription Factory. This class is considered to be an
 * internal class, so end users should never directly create an instance. Always
 * use the methods provided in <pre>SubscriptionFactory</pre>.
 * 
 */

public class CSubscriptionFactory {
	/**
	 * Key in the subscriptionapi bundle. Its value is a comma-separated list of factory class
	 * names.
	 */
	private static final String KEY_FACTORY = "SubscriptionFactory";
	private static ISubscriptionFactory factory = null;

	/**
	 * Private constructor. The factory can not be intantiated.
	 */
	private CSubscriptionFactory() {
	}

	/**
	 * Gets the current instance of the factory.
	 * 
	 * @return The factory instance; the first time it is called, it sets it
	 *         up for later use.
	 * @throws SubscriptionException
	 *             if unable to create a factory instance.
	 */
	public synchronized static ISubscriptionFactory instance()
			throws SubscriptionException {
		if (factory == null) {
			setup();
		}
		return factory;
	}

	/**
	 * Creates an instance of the factory.
	 * 
	 * @exception SubscriptionException
	 *                if the binding step fails, you may retrieve more
	 *                information from the exception object.
	 */
	public static void setup() throws SubscriptionException {
		String currentFactory = null;
		String temp = null;
		// Cleared first, so a repeated call builds the chain again rather than decorating the
		// previous factory.
		factory = null;
		ILogger log = Logger.instance();
		try {
			
			try {
				currentFactory = SubscriptionFactory.getResourceBundle("subscriptionapi")
					.getString(KEY_FACTORY);
			} catch (Exception e) {
				//if the key is not supplied, don't throw exception.
			}
			// The inner catch ignores any lookup failure, so a missing key also ends up with the
			// default class here.
			if( currentFactory == null || currentFactory.equals("") ) {
				//decorated factory must be first
				currentFactory = "com.ralrerix.subscription.factories.SubscriptionFactoryConcrete";
			}
			
			// Order matters. Each decorator wraps whatever was built so far, so the plain factory
			// must come first: "A, D, E", with A plain and D and E decorators, gives E around D
			// around A. A second plain factory is logged as a warning and ignored. A class that is
			// not an ISubscriptionFactory is created and then skipped.
			StringTokenizer tokenizer = new StringTokenizer(currentFactory, ",");
			while (tokenizer.hasMoreTokens()) {
				currentFactory = tokenizer.nextToken().trim();
				Class currentFactoryClass = Class.forName(currentFactory);
				Object currentFactoryObject = currentFactoryClass.newInstance();
				
				if (currentFactoryObject instanceof ISubscriptionFactory) {
					if (currentFactoryObject instanceof IDecorator) {
						log.write(Level.INFO, "0x6B3", new String[] {currentFactory});
						factory = ((IDecorator)currentFactoryClass.newInstance())
							.setDecorated(factory);
					} else if (factory == null) {
						log.write(Level.INFO, "0x6B2", new String[] {currentFactory});
						factory = (ISubscriptionFactory) (Class
							.forName(currentFactory).newInstance());
					} else {
						log.write(Level.WARNING, "0x6B4", new String[] {currentFactory});
					}
				}
			}
			// The debug wrapper is added last, so it sits outside every configured decorator.
			if( Logger.getDebug() ) {
				factory = new SubscriptionFactoryDebug().setDecorated(factory);
			}
			return;
		} catch (ClassNotFoundException e) {
			// currentFactory still holds the token being loaded, so the message names the class
			// that failed.
			throw new SubscriptionException("0x6B0",
				new String[] { currentFactory });
		} catch (MissingResourceException e) {
			throw new SubscriptionException("0x002",
				new String[] { "subscriptionapi" });
		} catch (IllegalAccessException e) {
			temp = e.getMessage() != null ? e.getMessage() : "";
			throw new SubscriptionException("0x6B1", new String[] {
				currentFactory, temp });
		} catch (InstantiationException e) {
			temp = e.getMessage() != null ? e.getMessage() : "";
			throw new SubscriptionException("0x6B1", new String[] {
				currentFactory, temp });
		}
	}

}
