/*
 * Declares the address service: each call takes a session ID, returns its result as a String and
 * reports failure as SubscriptionException. The constants pair a POS_ number with a NODE_ element
 * name for each address field. CREATED_BY, LAST_MOD_BY, EXPIRATION_DATE, CREATION_DATE and
 * LAST_MOD_DATE have a number but no node name.
 */
package com.ralrerix.subscription;

public interface IAddress {
	public final static int
		POS_ADDRESS_ID 			= 0;
	public final static String
		NODE_ADDRESS_ID 		="ADDRESS_ID";


	public final static int
		POS_ADDRESS_NAME		= 1;
	public final static String
		NODE_ADDRESS_NAME		= "ADDRESS_NAME";
			
	public final static int 
		POS_PHYSICAL_ADD 		= 2;
	public final static String 
		NODE_PHYSICAL_ADD 		= "PHYSICAL_ADD";

	public final static int 
		POS_ADD_DISPLAY 		= 3;
	public final static String 
		NODE_ADD_DISPLAY 		= "ADD_DISPLAY";

	public final static int
		POS_DEVICE_ID			= 4;
	public final static String
		NODE_DEVICE_ID			= "DEVICE_ID";
	
	public final static int
		POS_DELIVERY_WINDOW		= 5;
	public final static String
		NODE_DELIVERY_WINDOW	= "DELIVERY_WINDOW";
	
	public final static int 
		POS_TIMEZONE_ID 		= 6;
	public final static String 
		NODE_TIMEZONE_ID 		= "TIMEZONE_ID";
	
	public final static int 
		POS_STATUS 				= 7;
	public final static String 
		NODE_STATUS 			= "STATUS";
	
	public final static int 
		POS_CREATED_BY 			= 8;

	public final static int 
		POS_LAST_MOD_BY 		= 9;

	public final static int 
		POS_TRANSPROPS_ID 		= 10;
	public final static String
		NODE_TRANSPROPS_ID		= "TRANSPROPS_ID";
	
	public final static int
		POS_PIN 				= 11;
	public final static String
		NODE_PIN 				= "PIN";
	
	public final static int
		POS_EXPIRATION_DATE 	= 12;

	public final static int 
		POS_CREATION_DATE 		= 13;

	public final static int 
		POS_LAST_MOD_DATE 		= 14;
	
	/**
	 * The POS_ values run from 0 to 14 without gaps, so this count of 15 is one more than the
	 * highest position, and an array of this length has one slot per field.
	 */
	public final static int SIZE_ADDRESS_PROPS = 15;


	/**
	 * add and edit take the address fields as one String array, while delete takes an array of
	 * address identifiers.
	 */
	public String addAddress(String sessionID, String[] properties) throws SubscriptionException;

	public String editAddress(String sessionID, String[] properties) throws SubscriptionException;
	
	public String deleteAddresses(String sessionID, String[] addresses) throws SubscriptionException;
	
	public String getUserAddressesForDevice(String sessionID, String deviceID) throws SubscriptionException;
	
	public String getUserAddresses(String sessionID) throws SubscriptionException;
	
	public String getAddressInfo(String sessionID, String addressID) throws SubscriptionException;
	
	public String getUserAddressesForService(String sessionID, String serviceID) throws SubscriptionException;
	
	public String getUserAddressesForServices(String sessionID, String[] serviceIDs) throws SubscriptionException;
	
	public String getUserAddressInfoForServices(String sessionID, String[] services) throws SubscriptionException;
	
}
