package com.ralrerix.subscription;

import com.ralrerix.subscription.utils.DriverUtils;
import com.ralrerix.subscription.utils.XMLWriter;

/**
 * CAddress
 * 
 * Entry point for all Address related services
 */
public class CAddress implements IAddress {
  /**
   * This is only the starting capacity. The StringBuffer grows if a request is longer.
   */
  private static final int BUFFER_LEN = 1024;
  
  /* Use the properties called DEBUG to log debugging statements. If	*/
  /* it is set to true, debugging statements are logged.          	*/
  private static final boolean debug = Boolean.getBoolean("DEBUG");
  //------------------------------------------------------------------//
  // Instance Data
  //------------------------------------------------------------------//
  private static IAddress instance;

  /**
   * Callers obtain the object through instance().
   */
  private CAddress() {}

  /**
   * Creates the single instance on first call. The class keeps only static fields.
   */
  public static IAddress instance() {
    if (instance == null)
      instance = new CAddress();
    return instance;
  }

  /**
   * Return all addresses associated with the given device. 
   *
   * @return String XML response
   * @throws SubscriptionException
   */
  public String getUserAddressesForDevice(String sessionID, String deviceID) 
	throws SubscriptionException {

	StringBuffer xml = new StringBuffer(BUFFER_LEN);
	xml.append("<getUserAddressesForDevice>");
	xml.append("<SESSION_ID>");
	// Every caller-supplied value goes through XMLWriter.writeSafeValue before it is embedded in
	// the request.
	xml.append(XMLWriter.writeSafeValue(sessionID));
	xml.append("</SESSION_ID>");
	xml.append("<DEVICE_ID>");
	xml.append(XMLWriter.writeSafeValue(deviceID));
	xml.append("</DEVICE_ID>");
	xml.append("</getUserAddressesForDevice>");

	// DEBUG is read once at class load. When it is on, the full request, session ID included, goes
	// to standard output.
	if(debug)
	  System.out.println("getUserAddressesForDevice : xml is \n"
			 +xml.toString());
	// All address requests go through CTransaction to the driver named CAddressesDriver.
	return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");

  }

  /**
   * Retrieve user address info for a single service.
   *
   * @param sessionID, the session ID
   * @param serviceID, the service ID
   * @return String, XML response
   * @throws SubscriptionException
   */
  public String getUserAddressesForService(String sessionID, 
										   String serviceID) 		throws SubscriptionException {

	StringBuffer xml = new StringBuffer(BUFFER_LEN);

	// The root element is the plural getUserAddressesForServices. A single service is sent in
	// exactly the same shape as a list.
	xml.append("<getUserAddressesForServices>");
	xml.append("<SESSION_ID>"+XMLWriter.writeSafeValue(sessionID)+"</SESSION_ID>");
	// The single ID is wrapped in a one-element array so getCSVQ formats it the same way as the
	// list form.
	xml.append("<SERVICES>"+XMLWriter.writeSafeValue(DriverUtils.getCSVQ(new String[] { serviceID }))+"</SERVICES>");
	xml.append("</getUserAddressesForServices>");

	return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");

  }

  /**
   * Retrieve address info for a list of services.
   *
   * @param sessionID, the session ID
   * @param serviceID, a list of service IDs string
   * @return String, XML response
   * @throws SubscriptionException
   */
  public String getUserAddressesForServices(String sessionID,String[] serviceID) 
	throws SubscriptionException {

	StringBuffer xml = new StringBuffer(BUFFER_LEN);

	xml.append("<getUserAddressesForServices>");
	xml.append("<SESSION_ID>"+XMLWriter.writeSafeValue(sessionID)+"</SESSION_ID>");
	// The service IDs are joined into one SERVICES value by DriverUtils.getCSVQ.
	xml.append("<SERVICES>"+XMLWriter.writeSafeValue(DriverUtils.getCSVQ(serviceID))+"</SERVICES>");
	xml.append("</getUserAddressesForServices>");

	return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");

  }




  /**
   * Delete addresses
   *
   * @param sessionID, the session ID
   * @param addressID, an array of address IDs
   * @return String, XML response
   * @throws SubscriptionException
   */
  public String deleteAddresses(String sessionID,String[] addressID)
	throws SubscriptionException {
	// Any exception, including a SubscriptionException from the transaction, comes back as error
	// XML rather than being thrown.
	try {
	  // Only a null array is rejected here. An empty array is still sent to the driver.
	  if (addressID != null) {
		String xml = "<deleteAddresses><SESSION_ID>"+XMLWriter.writeSafeValue(sessionID)+"</SESSION_ID><ADDRESS_ID>"+XMLWriter.writeSafeValue(DriverUtils.getCSVQ(addressID))+"</ADDRESS_ID></deleteAddresses>";
		return CTransaction.initiateTransaction(xml, "CAddressesDriver");
	  }  else {
		/* An input parameter was not specified. */
		return SubscriptionException.generateXML("0x0B0", new String[]{"addressID"});
	  }
	} catch (ArrayIndexOutOfBoundsException aioobe) {
	  // An index error raised while building the request is reported as 0x0B1 for the addressID
	  // parameter.
	  return SubscriptionException.generateXML("0x0B1", new String[]{"addressID"});
	} catch (Exception e) {
	  // The error parameters are the exception message, the operation name and the class name.
	  return SubscriptionException.generateXML("0x007",new String[]{ e.getMessage(), "deleteAddresses", this.getClass().getName()});
	}
  }

  /**
   * Edit properties of an address
   *
   * @param sessionID, the session ID
   * @param addressProperties, the address properties array:
   * @return String, XML response
   * @throws SubscriptionException
   */
  public String editAddress(String sessionID, String[] addressProperties)
	throws SubscriptionException {
	try {
	  // Fields are read at the POS_ indexes from IAddress. An array too short for any of them ends
	  // in the 0x0B1 error below.
	  if (addressProperties != null) {
				StringBuffer xml =new StringBuffer(BUFFER_LEN);
				xml.append("<editAddress>");
				xml.append("<SESSION_ID>"+XMLWriter.writeSafeValue(sessionID)+"</SESSION_ID>");
				xml.append("<ADDRESS_ID>");
				// Only the address ID, name, physical address, display, device, delivery window
				// and PIN are sent on edit.
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_ADDRESS_ID]));
				xml.append("</ADDRESS_ID>");	
				xml.append("<ADDRESS_NAME>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_ADDRESS_NAME]));
				xml.append("</ADDRESS_NAME>");	
				xml.append("<PHYSICAL_ADD>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_PHYSICAL_ADD]));
				xml.append("</PHYSICAL_ADD>");	
				xml.append("<ADD_DISPLAY>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_ADD_DISPLAY]));
				xml.append("</ADD_DISPLAY>");	
				xml.append("<DEVICE_ID>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_DEVICE_ID]));
				xml.append("</DEVICE_ID>");	
				xml.append("<DELIVERY_WINDOW>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_DELIVERY_WINDOW]));
				xml.append("</DELIVERY_WINDOW>");
				xml.append("<PIN>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_PIN]));
				xml.append("</PIN>");
				xml.append("</editAddress>");

				if(debug)
				  System.out.println("editAddress : xml is \n"+xml.toString());

				return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");

	  }  else {
		/* An input parameter was not specified. */
		return SubscriptionException.generateXML("0x0B0", new String[]{"addressProperties"});
	  }
	} catch (ArrayIndexOutOfBoundsException aioobe) {
	  return SubscriptionException.generateXML("0x0B1", new String[]{"addressProperties"});
	} catch (Exception e) {
	  return SubscriptionException.generateXML("0x007",new String[]{ e.getMessage(), "createAddress", this.getClass().getName()});
	}
  }

  /**
   * add an address 
   *
   * @param sessionID, the session ID
   * @param addressProperties, the address properties array:
   * @return String, XML response
   * @throws SubscriptionException
   */
  public String addAddress(String sessionID, String[] addressProperties)
	throws SubscriptionException {
	try {
	  if (addressProperties != null) {
				StringBuffer xml =new StringBuffer(BUFFER_LEN);
				xml.append("<addAddress>");
				xml.append("<SESSION_ID>"+XMLWriter.writeSafeValue(sessionID)+"</SESSION_ID>");
				xml.append("<ADDRESS_ID>");
				// Every POS_ index read below must exist in addressProperties, or the request
				// becomes a 0x0B1 error.
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_ADDRESS_ID]));
				xml.append("</ADDRESS_ID>");	
				xml.append("<ADDRESS_NAME>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_ADDRESS_NAME]));
				xml.append("</ADDRESS_NAME>");	
				xml.append("<PHYSICAL_ADD>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_PHYSICAL_ADD]));
				xml.append("</PHYSICAL_ADD>");	
				xml.append("<ADD_DISPLAY>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_ADD_DISPLAY]));
				xml.append("</ADD_DISPLAY>");	
				xml.append("<DEVICE_ID>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_DEVICE_ID]));
				xml.append("</DEVICE_ID>");	
				xml.append("<TRANSPROPS_ID>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_TRANSPROPS_ID]));
				xml.append("</TRANSPROPS_ID>");	
				xml.append("<TIMEZONE_ID>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_TIMEZONE_ID]));
				xml.append("</TIMEZONE_ID>");	
				xml.append("<STATUS>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_STATUS]));
				xml.append("</STATUS>");	
				xml.append("<CREATED_BY>");	
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_CREATED_BY]));
				xml.append("</CREATED_BY>");
				xml.append("<LAST_MOD_BY>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_LAST_MOD_BY]));
				xml.append("</LAST_MOD_BY>");	
				xml.append("<DELIVERY_WINDOW>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_DELIVERY_WINDOW]));
				xml.append("</DELIVERY_WINDOW>");
				xml.append("<CREATION_DATE>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_CREATION_DATE]));
				xml.append("</CREATION_DATE>");
				xml.append("<LAST_MOD_DATE>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_LAST_MOD_DATE]));
				xml.append("</LAST_MOD_DATE>");
				xml.append("<PIN>");
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_PIN]));
				xml.append("</PIN>");
				xml.append("<EXPIRATION_DATE>");
				// A date-only value gets midnight appended, so "D" is sent as "D 00:00:00". A null
				// entry becomes the text "null 00:00:00".
				xml.append(XMLWriter.writeSafeValue(addressProperties[POS_EXPIRATION_DATE]+" 00:00:00"));
				xml.append("</EXPIRATION_DATE>");
				xml.append("</addAddress>");

				if(debug)
				  System.out.println("addAddress : xml is \n"+xml.toString());

				return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");

	  }  else {
		/* An input parameter was not specified. */
		return SubscriptionException.generateXML("0x0B0", new String[]{"addressProperties"});
	  }
	} catch (ArrayIndexOutOfBoundsException aioobe) {
	  return SubscriptionException.generateXML("0x0B1", new String[]{"addressProperties"});
	} catch (Exception e) {
	  return SubscriptionException.generateXML("0x007",new String[]{ e.getMessage(), "createAddress", this.getClass().getName()});
	}
  }



  /**
   * Return all addresses associated with a user.  
   *
   * @param sessionID the session ID
   * @return String XML response
   * @throws SubscriptionException
   */
  public String getUserAddresses(String sessionID)
	throws SubscriptionException {

	StringBuffer xml = new StringBuffer(BUFFER_LEN);
	xml.append("<getUserAddresses>");
	xml.append("<SESSION_ID>");
	xml.append(XMLWriter.writeSafeValue(sessionID));
	xml.append("</SESSION_ID>");
	xml.append("</getUserAddresses>");

	if(debug)
	  System.out.println("getUserAddresses : xml is \n"+xml.toString());

	return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");
  }

  /**
   * Return information about a single address.  
   *
   * @param sessionID the session ID
   * @param addressID the address ID
   * @return String XML response
   * @throws SubscriptionException
   */
  public String getAddressInfo(String sessionID, String addressID)
	throws SubscriptionException {

	StringBuffer xml = new StringBuffer(BUFFER_LEN);
	// The root element is getUserAddresses, not a separate one. An address lookup is the
	// user-address request narrowed by ADDRESS_ID.
	xml.append("<getUserAddresses>");
	xml.append("<SESSION_ID>");
	xml.append(XMLWriter.writeSafeValue(sessionID));
	xml.append("</SESSION_ID>");
	xml.append("<ADDRESS_ID>");
	xml.append(XMLWriter.writeSafeValue(addressID));
	xml.append("</ADDRESS_ID>");
	xml.append("</getUserAddresses>");

	if(debug)
	  System.out.println("getAddressInfo : xml is \n"+xml.toString());

	return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");
  }

  /**
   * Same shape as the services lookup, under its own root element.
   */
  public String getUserAddressInfoForServices(String sessionID,
											  String[] services)
	throws SubscriptionException {
	StringBuffer xml = new StringBuffer(BUFFER_LEN);
	xml.append("<getUserAddressInfoForServices>");
	xml.append("<SESSION_ID>"+XMLWriter.writeSafeValue(sessionID)+"</SESSION_ID>");
	xml.append("<SERVICES>"+XMLWriter.writeSafeValue(DriverUtils.getCSVQ(services))+"</SERVICES>");
	xml.append("</getUserAddressInfoForServices>");
	return CTransaction.initiateTransaction(xml.toString(), "CAddressesDriver");
  }

}
