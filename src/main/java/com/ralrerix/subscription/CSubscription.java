package com.ralrerix.subscription;

import com.ralrerix.subscription.utils.XMLWriter;

/**
 * Implementation of the ISubscription interface. This class is considered to be 
 * an internal class and so end users should never create direct references to
 * this class but should rather get instance from factory classes.
 * 
 * @see				SubscriptionFactory
 */

public class
CSubscription
    implements ISubscription
{
	private static ISubscription singleton	 = null;

	/**
	 * Private constructor. This class is a singleton, so we must ensure that
	 * only one instance is created.
	 */
	private CSubscription() {
	}

	/**
	 * Gets the singleton instance of this class.
	 */
	public static ISubscription instance( ) {
		if( singleton == null ) {
			singleton = new CSubscription();
		}

		return singleton;
	}

	public String addSubscription( String subscriptionXMLCollection )
                                        throws SubscriptionException {
		
		return CTransaction.initiateTransaction(
			subscriptionXMLCollection, "CSubscription2Driver");
	}

	public String deleteSubscriptions( String deleteSubscriptionsXMLCollection )
                                        throws SubscriptionException {
		
		return CTransaction.initiateTransaction(
			deleteSubscriptionsXMLCollection, "CSubscription2Driver");
	}

	public String editSubscription( String editSubscriptionXML )
                                        throws SubscriptionException {
		
		return CTransaction.initiateTransaction(
			editSubscriptionXML, "CSubscription2Driver");
	}

    // getUserSubscriptions gets the xml collection of (stateless) 
    // subscriptions maintained for the subscriber for the given
    // subscription device.

	public String getUserSubscriptions( String sessionID, 
		 String deviceObjectID )
                                        throws SubscriptionException {
			
		StringBuffer xml = new StringBuffer();
		xml.append("<getUserSubscriptions>");
		xml.append("<SESSION_ID>").append(XMLWriter.writeSafeValue(sessionID)).append("</SESSION_ID>");
		xml.append("<CHANNEL_ID>").append(deviceObjectID)
										.append("</CHANNEL_ID>");
		xml.append("</getUserSubscriptions>");

		return CTransaction.initiateTransaction(
			xml.toString(), "CSubscriptionDriver");
	}


    // getUserSubscriptionSets gets the xml collection of (stateful) 
    // subscription sets maintained for the subscriber for the given
    // subscription device. However these sets do not contain 
    // any subscription elements.

	public String getUserSubscriptionSets( String sessionID,
                          String deviceObjectID, boolean flagValid) 
                                        throws SubscriptionException {

		StringBuffer xml = new StringBuffer();
		xml.append("<getUserSubscriptionSets>");
		xml.append("<SESSION_ID>").append(XMLWriter.writeSafeValue(sessionID)).append("</SESSION_ID>");
		xml.append("<CHANNEL_ID>").append(deviceObjectID)
										.append("</CHANNEL_ID>");
		xml.append("<FLAG_VALID>").append(flagValid).append("</FLAG_VALID>");
		xml.append("</getUserSubscriptionSets>");

		return CTransaction.initiateTransaction(
			xml.toString(), "CSubscriptionDriver");
	}

	public String getSubscription( String sessionID, 
                          String subscriptionId ) 
                                        throws SubscriptionException {

		StringBuffer xml = new StringBuffer();
		xml.append("<getSubscription>");
		xml.append("<SESSION_ID>").append(XMLWriter.writeSafeValue(sessionID)).append("</SESSION_ID>");
		xml.append("<GUID>").append(subscriptionId).append("</GUID>");
		xml.append("</getSubscription>");
		return CTransaction.initiateTransaction(
			xml.toString(), "CSubscriptionDriver");
	}

	public String getDeliveryOptions( String sessionID, String deviceObjectID,
                          String caller ) 
                                        throws SubscriptionException {
		StringBuffer xml = new StringBuffer();
		xml.append("<getDeliveryOptions>");
		xml.append("<SERVICE_ID>").append(deviceObjectID)
										.append("</SERVICE_ID>");
		xml.append("<SITE_ID>").append(XMLWriter.writeSafeValue(caller)).append("</SITE_ID>");
		xml.append("<Session_ID>").append(XMLWriter.writeSafeValue(sessionID)).append("</Session_ID>");
		xml.append("</getDeliveryOptions>");
		
		String result = CTransaction.initiateTransaction(
			xml.toString(), "CSubscription2Driver");
		
		// on this server error, fall back to the default e-mail delivery options
		if (result.startsWith("<mi><er id='C0045172'")) {
			result = "<ITMS><ITM progID='MSTRITMGUI.SMTPITM'><name>E-mail (SMTP)</name><id></id><formats><value Zip='8' PDF='No' ViewMode='3' DocType='HTML'>4</value></formats></ITM></ITMS>";
		}
		
		return result;
	}

}
