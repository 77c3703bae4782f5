package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.SubscriptionFactory;
import com.mstr.transactor.communication.clientCommunication;
import com.mstr.transactor.driver.util.drRepositoryProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class implements various methods on top of the Device Repository base to
 * do useful things like put/get Serializable object data using String keys
 */
public class SharedRepository {

	/* default timeout to synchronize reading/writing */
	public static int timeout = 2000;

	/**
	 * Bundle name used when "subscriptionapi" is missing.
	 */
	public static final String PF_COMM_SERVER = "TE";

	/**
	 * Places the given object into the shared repository, using the specified
	 * key. The object must be Serializable so that it may be copied into the
	 * repository.
	 *
	 * @param key
	 * @param serializableObject
	 * @throws SubscriptionException
	 */
	public static void put(String key, Object serializableObject)
			throws SubscriptionException {

		// make sure that the object is serializable, otherwise throw an
		// exception
		if (!(serializableObject instanceof java.io.Serializable)) {

			// Non-Serializable values are rejected before any repository contact, with an empty
			// detail.
			throw new SubscriptionException(
					"0x00A",
					new String[] { key, "" });
		}

		// The static proxy is tried first. Any exception there falls back to a clientCommunication
		// set up from a resource bundle.
		try {
			// attempt to connect to name server by creating a drRepositoryProxy
			drRepositoryProxy repository = new drRepositoryProxy();
			drRepositoryProxy.write(key, serializableObject);

		} catch (Exception e1) {
			try {
				ResourceBundle nameServerBundle;

				try {
					nameServerBundle = SubscriptionFactory
							.getResourceBundle("subscriptionapi");
				} catch (MissingResourceException mre) {

					// the bundle may have been called "TE", so try that instead
					try {
						nameServerBundle = SubscriptionFactory
								.getResourceBundle(PF_COMM_SERVER);
					} catch (MissingResourceException mre2) {
						String detail = mre2.getLocalizedMessage();
						// getLocalizedMessage may return null. Using "" keeps null out of the
						// message arguments.
						if (detail == null)
							detail = "";
						throw new SubscriptionException(
								"0x00B",
								new String[] { key, detail });
					}
				}

				clientCommunication comm = new clientCommunication();
				// The communication object and its repository proxy are both set up from the same
				// bundle before the write.
				comm.init(nameServerBundle);
				comm.drRepositoryProxy.init(nameServerBundle);
				comm.drRepositoryProxy.write(key, serializableObject);

			} catch (Exception e2) {
				String detail = e2.getLocalizedMessage();
				if (detail == null)
					detail = "";
				throw new SubscriptionException(
						"0x00B",
						new String[] { key, detail });
			}
		}
		return;
	}

	/**
	 * gets an object from the shared repository using the given key
	 *
	 * @param key
	 * @throws SubscriptionException
	 */
	public static Object get(String key) throws SubscriptionException {

		Object object = null;

		try {
			// attempt to connect to name server by creating a
			// drRepositoryProxy
			drRepositoryProxy repository = new drRepositoryProxy();
			// The read waits up to the shared static timeout (2000 by default). Changing timeout
			// affects every caller.
			object = drRepositoryProxy.read(key, timeout);

		} catch (Exception e1) {
			try {
				ResourceBundle nameServerBundle;

				try {
					nameServerBundle = SubscriptionFactory
							.getResourceBundle("subscriptionapi");
				} catch (MissingResourceException mre) {

					// the bundle may have been called "TE", so try that
					// instead
					try {
						nameServerBundle = SubscriptionFactory
								.getResourceBundle(PF_COMM_SERVER);
					} catch (MissingResourceException mre2) {
						String detail = mre2.getLocalizedMessage();
						if (detail == null)
							detail = "";
						throw new SubscriptionException(
								"0x00B",
								new String[] { key, detail });
					}
				}

				clientCommunication comm = new clientCommunication();
				comm.init(nameServerBundle);
				comm.drRepositoryProxy.init(nameServerBundle);
				object = comm.drRepositoryProxy.read(key, timeout);

			} catch (Exception e2) {
				String detail = e2.getLocalizedMessage();
				if (detail == null)
					detail = "";
				throw new SubscriptionException(
						"0x00B",
						new String[] { key, detail });
			}
		}
		return object;

	}

	/**
	 * This method converts any serializable object into a String. The string
	 * that is returned is a Base64 encoded representation of the given object.
	 *
	 * @param serializableObject
	 */
	public static String stringify(Object serializableObject) {
		// Starts empty, so any failure below prints the trace and returns "" instead of throwing.
		char[] encodedChars = {};

		try {

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					byteArrayOutputStream);

			// Serialize
			objectOutputStream.writeObject(serializableObject);
			// Pushes buffered serialized data into the byte array before toByteArray reads it.
			objectOutputStream.flush();

			// serialization complete, now create a string from the byte array
			byte[] b = byteArrayOutputStream.toByteArray();

			encodedChars = com.mstr.transactor.util.Base64.encode(b);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new String(encodedChars);
	}

	public static Object unstringify(String stringRepresentation) {

		// Stays null on any failure, including a null input or an unknown class. A serialized null
		// gives the same result, so callers cannot tell the two apart.
		Object object = null;

		try {
			byte[] bytes = com.mstr.transactor.util.Base64.decode(stringRepresentation.toCharArray());
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					bytes);

			object = new ObjectInputStream(byteArrayInputStream).readObject();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (Exception ex) {
			// There's nothing we can do about this one, so just log the
			// exception
			// and continue
			ex.printStackTrace();
		}

		return object;
	}

	/**
	 * Round trip: serialize a map to Base64 text and read it back.
	 */
	public static void main(String[] args) {

		java.util.HashMap hashMap = new java.util.HashMap();
		hashMap.put("1", "one");
		hashMap.put("2", "two");

		String test;
		System.out.println(test = stringify(hashMap));

		System.out.println(unstringify(test));

	}

}
