package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.utils.CommunicationServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The Communication Server interface. All communication with this is assumed to
 * be a transaction, with no state maintained on either end.
 */
public final class CTransaction 
{
	/* property fragments */
	public static final String PF_COMM_SERVER = "subscriptionapi";
	/* Subscription Server related */
	public static final String PF_SUB_ENGINE = "subscriptionEngine";
	/* Transaction Engine related */
	public static final String PF_TRAN_ENGINE = "TE";
	/* Instance of the Client */
	private static CommunicationServer client =
		CommunicationServer.instance();

	/** class name */
	private static final String CLASSNAME =
		"com.ralrerix.subscription.CTransaction";


	/**
	 * Synchronized so two setup calls cannot reconnect at once. The other methods here take no
	 * lock and keep using the same client meanwhile.
	 */
	public synchronized static void setup() 
		throws SubscriptionException 
	{
		client.reconnect();
	}

	/*
	 * setup the strict client connection to the transaction engine
	 */
	public static 	void strictConnect() 
		throws SubscriptionException 
	{
		client.connect(false);
	}	
	/**
	 * set up the connection.
	 */
	private static void connect()
		throws SubscriptionException 
	{
		client.connect();
	}

	public static void loadConfig() 
		throws SubscriptionException 
	{
		client.loadConfig();
	}

	/** Reads the whole file into a string. */
	private static String getFileContents(String pFileName) throws SubscriptionException {
		// FileNotFoundException is caught before Exception because it is a subclass; reversing the
		// order does not compile. Each line is rewritten with the platform separator, so "a\r\nb"
		// on Unix becomes "a\nb\n".
		try {
			File file = new File(pFileName);
			StringWriter contents = new StringWriter();
			BufferedReader reader = new BufferedReader(new FileReader(file));
			PrintWriter out = new PrintWriter(contents);
			String line;
			while ((line = reader.readLine()) != null) {
				out.println(line);
			}
			return contents.toString();
		} catch (FileNotFoundException xcpn) {
			throw new SubscriptionException("0x001", new String[] { pFileName });
		} catch (Exception xcpn) {
			throw new SubscriptionException("0x005", new String[] { pFileName });
		}
	}


	public static boolean isDebug()
	{
		// Always false, whatever the configuration.
		return false;
	}
	
	/**
	 * Pass the driver XML to the transaction engine. The driver name and calling XML
	 * vary based on the calling methods. Once the transaction is out for processing, this class
	 * acts as a blind relay.
	 * 
	 * All Errors to be returned as XML, so the string returned could be either a SubscriptionException
	 * XML, which the caller can use to generate an SubscriptionException instance using the protected
	 * constructor taking in the XML.
	 */
	public static String initiateTransaction(String input, String DriverName) {
		// Driver name and input are joined with no separator, for example
		// "CSystemInfoDriver<getAllLocales>...". The same array is logged at the start and at the
		// end.
		String[] argsArr = { DriverName + input };
		IEnv.logger.write(Level.FINE, "0x01A", argsArr);

		try {
			String returnObj = client.execute(input,DriverName);
			// A null reply is turned into error text carrying the input and the driver name, so
			// callers never receive null.
			if(returnObj != null ) return returnObj;

			Exception xcpn = new SubscriptionException(
							"0xED1",
							new String[] { input, DriverName }); 

			return xcpn.getMessage();
		} catch (SubscriptionException xcpn) {
			// Exceptions never leave this method. Callers get the error as a string and must
			// inspect it themselves.
			return xcpn.getMessage();
		} finally {
			// The end entry is written on every path, including returns from the catch.
			IEnv.logger.write(Level.FINE, "0x01B", argsArr);
		}
	}


	public static String initiateTransaction(
			String input,
			String DriverName,
			boolean async) {
		try {
			// The async path writes no log entries; only the synchronous overload logs.
			if(async) {
				String returnObj = client.executeAsync(input,DriverName);
				if (returnObj != null) {
					return returnObj;
				}
				return new SubscriptionException(
					"0xED1",
					new String[] { input, DriverName }).getMessage();
			}
			// Any value other than true for async falls through to the logging synchronous call.
			return initiateTransaction(input,DriverName);
		} catch (SubscriptionException xcpn) {
			return xcpn.getMessage();
		}
	}

	/**
	 * Returns true/false based on the status of the asynchronous transaction.
	 * Returns true if the status cannot be retrieved.
	 */
	public static boolean checkTransactionStatus(String id) {
		try {
			return client.getAsyncStatus(id);
		} catch (SubscriptionException xcpn) {
			// A failed status query reports true. A poller then calls retrieveTransactionResults,
			// which returns the error message.
			return true;
		}
	}

	/**
	 * Returns the results of the asynchronous transaction.  Expects that
	 * checkTransactionStatus() returns true.
	 */
	public static String retrieveTransactionResults(String id) {
		try {
			return client.getAsyncResults(id);
		} catch (SubscriptionException xcpn) {
			// Errors come back as message text, not as an exception.
			return xcpn.getMessage();
		}
	}
}
