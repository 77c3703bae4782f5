package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.CAddressesDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.utils.DriverUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * CAddressImpl
 * 
 * Entry point for all Address related services
 */
public class CAddressImpl extends CBaseImpl implements IAddress, IEnv {
  //------------------------------------------------------------------//
  // Instance Data
  //------------------------------------------------------------------//
  private static IAddress instance;

  /**
   * super() performs the shared one-time setup of the connection manager and retriever.
   */
  protected CAddressImpl() throws SubscriptionException { super(); }

  /**
   * Synchronized so that concurrent first calls build a single instance. If the constructor
   * throws, instance stays null and the next call tries again.
   */
  public static synchronized IAddress instance() throws SubscriptionException {
    if (instance == null)
      instance = new CAddressImpl();
    return instance;
  }

  /**
   * 
   * @param   args[] the array of command-line arguments passed to the program.
   */
  public static void main(String[] args) {
    String[] addresses = new String[14];
    try {
      // Prints the XML from a single-service lookup. Any failure, including during initialisation,
      // is printed as a stack trace.
      IAddress addr = instance();
      System.out.println (addr.getUserAddressesForService("sessionID","serviceID"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * add an address to the subscription server
   *
   * @param sessionID, the session ID
   * @param addressProperties, the address properties array:
   * @return String the XML serialization of the resultSet or Back status.
   * @throws SubscriptionException
   */
  public String addAddress(String sessionID, String[] addressProperties)
	throws SubscriptionException {
    // There is no null or length check. A null array throws NullPointerException, and a short one
    // throws ArrayIndexOutOfBoundsException to the caller.
    Map map = new HashMap();
    map.put("SESSION_ID", sessionID);
    // The map keys match the element names CAddress sends. CREATED_BY, LAST_MOD_BY, the creation,
    // modification and expiration dates are not passed here.
    map.put("ADDRESS_ID", addressProperties[POS_ADDRESS_ID]);
    map.put("ADDRESS_NAME", addressProperties[POS_ADDRESS_NAME]);
    map.put("PHYSICAL_ADD", addressProperties[POS_PHYSICAL_ADD]);
    map.put("ADD_DISPLAY", addressProperties[POS_ADD_DISPLAY]);
    map.put("DEVICE_ID", addressProperties[POS_DEVICE_ID]);
    map.put("TIMEZONE_ID", addressProperties[POS_TIMEZONE_ID]);
    map.put("STATUS", addressProperties[POS_STATUS]);
    //addresses[8] is not set.
    //addresses[9] is not set.
    map.put("TRANSPROPS_ID", addressProperties[POS_TRANSPROPS_ID]);
    map.put("PIN", addressProperties[POS_PIN]);
    map.put("DELIVERY_WINDOW", addressProperties[POS_DELIVERY_WINDOW]);
    //addresses[13] is not set.
    //addresses[14] is not set.
    Map[] maps = {map};
    // The driver takes an array of maps, and each call here sends exactly one.
    return CAddressesDriver.addAddress( maps);
  }

  /**
   * edit properties of an address
   *
   * @param sessionID, the session ID
   * @param addressProperties, the address properties array:
   * @return String the XML serialization of the resultSet or Back status.
   * @throws SubscriptionException
   */
  public String editAddress(String sessionID, String[] addressProperties)
	throws SubscriptionException {
    // The same subset of fields as CAddress.editAddress.
    Map map = new HashMap();
    map.put("SESSION_ID", sessionID);
    map.put("ADDRESS_ID", addressProperties[POS_ADDRESS_ID]);
    map.put("ADDRESS_NAME", addressProperties[POS_ADDRESS_NAME]);
    map.put("PHYSICAL_ADD", addressProperties[POS_PHYSICAL_ADD]);
    map.put("ADD_DISPLAY", addressProperties[POS_ADD_DISPLAY]);
    map.put("DEVICE_ID", addressProperties[POS_DEVICE_ID]);
	map.put("PIN", addressProperties[POS_PIN]);
	
    map.put("DELIVERY_WINDOW", addressProperties[POS_DELIVERY_WINDOW]);
    Map[] maps = {map};
    return CAddressesDriver.editAddress( maps);
  }

  /**
   * Deletes the given addresses
   *
   * @param sessionID, the session ID
   * @param addressID, an array of address IDs
   * @return General XML globalStatus
   * @throws SubscriptionException
   */
  public String deleteAddresses(String sessionID, String[] addressID)
	throws SubscriptionException {
    Map[] maps;
    Map map = new HashMap();
    // Both null and empty arrays are rejected here, with error 0x0B0.
    if (addressID != null && addressID.length > 0) {
      map.put("SESSION_ID", sessionID);
      map.put("ADDRESS_ID", DriverUtils.getCSVQ(addressID));
      maps = new Map[] { map };
      return CAddressesDriver.deleteAddresses( maps);
    } else {
      return SubscriptionException.generateXML("0x0B0", new String[]{"addressID"});
    }
  }

  /**
   * Get address information
   *
   * @param sessionID, the session ID
   * @param addressID ID of the address whose info is to be retrieved
   * @return Address Info XML and General XML globalStatus
   * 
   * @throws SubscriptionException
   */
  public String getAddressInfo(String sessionID, String addressID)
	throws SubscriptionException {
    Map map = new HashMap();
    map.put("SESSION_ID", sessionID);
    map.put("ADDRESS_ID", addressID);
    Map[] maps = { map };
    // An address lookup reuses the getUserAddresses driver call, narrowed by ADDRESS_ID in the
    // map.
    return CAddressesDriver.getUserAddresses( maps);
  }

  /**
   * Get all user address info
   *
   * @param sessionID, the session ID
   * @return Address Info XML and General XML globalStatus
   * 
   * @throws SubscriptionException
   */
  public String getUserAddresses(String sessionID)
	throws SubscriptionException {
    Map map = new HashMap();
    map.put("SESSION_ID", sessionID);
    Map[] maps = { map };
    return CAddressesDriver.getUserAddresses( maps);
  }

  /**
   * get user addresses for a single service
   *
   * @param sessionID, the session ID
   * @param serviceID, ID of the service for which the addresses are to be gotten
   * @return General XML globalStatus
   * @throws SubscriptionException
   */
  public String getUserAddressesForService(
										   String sessionID,
										   String serviceID)
	throws SubscriptionException {
    // The single service is routed through the list form, so both paths produce the same SERVICES
    // value.
    return getUserAddressesForServices(
									   sessionID,
									   new String[] { serviceID });
  }

  /**
   * get user addresses info for all subsribed services
   * 
   * @param sessionID, the session ID.
   * @param services, the services subsribed.
   * @return Address information.
   */
  public String getUserAddressInfoForServices(String sessionID,
											  String[] services)
	throws SubscriptionException {
    Map map = new HashMap();
    map.put("SESSION_ID", sessionID);
    map.put("SERVICES", DriverUtils.getCSVQ(services));
    Map[] maps = { map };
    return CAddressesDriver.getUserAddressInfoForServices( maps);
  }

    /**
   * get user addresses for a list of services
   * 
   * @param sessionID, the session ID.
   * @param servicesID, the service IDs.
   * @return General XML globalStatus
   */
  public String getUserAddressesForServices(
												   String sessionID,
													   String[] servicesID)
	throws SubscriptionException {
    Map map = new HashMap();
    map.put("SESSION_ID", sessionID);
    map.put("SERVICES", DriverUtils.getCSVQ(servicesID));
    Map[] maps = { map };
    return CAddressesDriver.getUserAddressesForServices( maps);
  }

    /**
   * get user addresses for a device
   * 
   * @param sessionID, the session ID.
   * @param deviceID, the device ID.
   * @return General XML globalStatus
   */
  public String getUserAddressesForDevice(
												   String sessionID,
													   String deviceID)
	throws SubscriptionException {
	Map map = new HashMap();
	map.put("SESSION_ID", sessionID);
	map.put("DEVICE_ID", deviceID);
	Map[] maps = { map };
	return CAddressesDriver.getUserAddressesForDevice( maps);
  }


  /**
   * Reads the fixed positions 0–4, 7, 10 and 11, so s needs at least 12 entries.
   */
  private static void array2Map(String[] s, Map m) {
    m.put("ADDRESS_ID", s[0]);
    m.put("ADDRESS_NAME", s[1]);
    m.put("PHYSICAL_ADD", s[2]);
    m.put("ADD_DISPLAY", s[3]);
    m.put("DEVICE_ID", s[4]);
    //addresses[5] is not set.
    //addresses[6] is not set.
    m.put("STATUS", s[7]);
    //addresses[8] is not set.
    //addresses[9] is not set.
    m.put("TRANSPROPS_ID", s[10]);
    m.put("PIN", s[11]);
    //addresses[13] is not set.
    //addresses[14] is not set.
  }

}
