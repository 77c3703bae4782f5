/*
 * Turns user and session operations into XML request strings and passes most of them to
 * CTransaction.initiateTransaction under the "CUserDriver" name, returning whatever string that
 * call produces. Each method builds one root element named after its operation and fills it with
 * child elements taken from its arguments, most of them passed through XMLWriter.writeSafeValue.
 * Session checks and removal go instead to the object returned by SessionManagerFactory.create().
 * closeSession and a deleteUser call without a session id return a fixed reply and start no
 * transaction. The only shared state is the single instance kept in a static field and handed out
 * by instance().
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.factories.SessionManagerFactory;
import com.ralrerix.subscription.utils.XMLWriter;

/***
	This class implements the IUser Interface, packages properties as xml and passes them
	to CTransaction for the "CUserDriver"

*/
public class CUser implements IUser
{
	//Singleton instance
	private static IUser obj = null;
	
	//Constructor
	private CUser()
	{
		
	}
	
	public static IUser instance()
	{
		// Only the first call finds the field null and creates the object; later calls skip
		// straight to the return.
		if(obj == null)
		{
			obj = new CUser();
		}
		return obj;
	}

	/**
		Creates a session for a user
	*/
	public String createSession(String siteId, String userName, String password, boolean isEncrypted)
		throws SubscriptionException
	{
		// Child elements are written in the order SITE_ID, IS_ENCRYPTED, USER_NAME, USER_PASSWORD
		// inside a createSession root.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<createSession><SITE_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(siteId));
		requestBuffer.append("</SITE_ID><IS_ENCRYPTED>");
		// Appending the Boolean writes its text form, so the element holds either true or false.
		requestBuffer.append(new Boolean(isEncrypted));
		requestBuffer.append("</IS_ENCRYPTED><USER_NAME>");
		requestBuffer.append(XMLWriter.writeSafeValue(userName));
		requestBuffer.append("</USER_NAME><USER_PASSWORD>");
		requestBuffer.append(XMLWriter.writeSafeValue(password));
		requestBuffer.append("</USER_PASSWORD></createSession>");
		
		
		// The result is whatever CTransaction returns; a SubscriptionException raised there is not
		// caught and reaches the caller.
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
		Creates a session for a user. This
		API allows the session ID to be specified by the caller
	*/
	public String createSession(String sessionId, String siteId, String userName, String password, boolean isEncrypted)
		throws SubscriptionException
	{
		// Builds the same layout as the three-argument overload, then adds a SESSION_ID element
		// after the password so the caller's chosen id travels with the request.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<createSession><SITE_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(siteId));
		requestBuffer.append("</SITE_ID><IS_ENCRYPTED>");
		requestBuffer.append(new Boolean(isEncrypted));
		requestBuffer.append("</IS_ENCRYPTED><USER_NAME>");
		requestBuffer.append(XMLWriter.writeSafeValue(userName));
		requestBuffer.append("</USER_NAME><USER_PASSWORD>");
		requestBuffer.append(XMLWriter.writeSafeValue(password));
		requestBuffer.append("</USER_PASSWORD><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID></createSession>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}

	/**
		Checks if a session is valid or not
	*/
	public boolean isSessionValid(String sessionId)
	{
		
		try
		{
			// A session counts as valid when the session manager returns a non-null entry for the
			// id.
			return (SessionManagerFactory.create().get(sessionId) != null);
		}
		catch(SubscriptionException se)
		{
			// A SubscriptionException, whether from creating the manager or from the lookup, is
			// reported as an invalid session instead of being thrown.
			return false;
		}
	}
	
	/**
		Removes the session from the shared repository
	*/
	public String closeSession(String sessionId)
		throws SubscriptionException
	{
		try
		{
			// Removal goes straight to the session manager; no request is sent through
			// CTransaction for closing a session.
			SessionManagerFactory.create().remove(sessionId);
		}
		catch(SubscriptionException se)
		{
			//A failed removal is ignored; success is reported anyway
		}
			
		// Because the id is the constant 0 and the description is empty, the reply is always
		// <mi><er id='0' des=''/></mi>, whatever the removal did.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<mi><er id='");
		requestBuffer.append(0);
		requestBuffer.append("' des='");
		requestBuffer.append("");
		requestBuffer.append("'/></mi>");
		
		return requestBuffer.toString();
	}
	
	/**
		Creates a user from the given properties.
	*/
	public String createUser(String siteId, String[] userProperties)
		throws SubscriptionException
	{
		try
		{
			// A null array does not throw; it yields the XML from
			// SubscriptionException.generateXML with code 0x0B0 and the parameter name
			// "userProperties".
			if(userProperties != null)
			{
				StringBuffer requestBuffer = new StringBuffer();
				
				requestBuffer.append("<createUser><SITE_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(siteId));
				requestBuffer.append("</SITE_ID>");
				
				requestBuffer.append("<USER_ID>");
				// Each field is read from the array at the index given by its POS_ constant, so
				// the array must reach the highest index used; a shorter array throws
				// ArrayIndexOutOfBoundsException, which the first catch below turns into an XML
				// reply.
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_ID]));
				requestBuffer.append("</USER_ID>");
				
				requestBuffer.append("<USER_NAME>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_NAME]));
				requestBuffer.append("</USER_NAME>");
				
				requestBuffer.append("<USER_UPNAME>");
				// Sends an uppercased copy of the user name next to the original, for example
				// "jsmith" also goes out as "JSMITH"; getUserHint applies the same uppercasing to
				// its userName. A null user name throws NullPointerException here, which the
				// generic catch handles.
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_NAME].toUpperCase()));
				requestBuffer.append("</USER_UPNAME>");
				
				requestBuffer.append("<USER_PASSWORD>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_PASSWORD]));
				requestBuffer.append("</USER_PASSWORD>");
				
				requestBuffer.append("<HINT>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_HINT]));
				requestBuffer.append("</HINT>");
				
				requestBuffer.append("<LOCALE_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_LOCALE_ID]));
				requestBuffer.append("</LOCALE_ID>");
				
				requestBuffer.append("<DEF_ADD_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_DEF_ADD_ID]));
				requestBuffer.append("</DEF_ADD_ID>");
				
				requestBuffer.append("<AGREEMENT_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_AGREEMENT_ID]));
				requestBuffer.append("</AGREEMENT_ID>");
				
				requestBuffer.append("<ACCOUNT_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_ACCOUNT_ID]));
				requestBuffer.append("</ACCOUNT_ID>");
				
				requestBuffer.append("<STATUS>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_STATUS]));
				requestBuffer.append("</STATUS>");
				
				requestBuffer.append("<EXPIRATION_DATE>");
				// Only a non-null value is passed through writeSafeValue, and the literal "
				// 00:00:00" is always appended after it, so an input X is sent as "X 00:00:00".
				requestBuffer.append(userProperties[POS_EXPIRATION_DATE] != null ? XMLWriter.writeSafeValue(userProperties[POS_EXPIRATION_DATE]) : userProperties[POS_EXPIRATION_DATE]);
				requestBuffer.append(" 00:00:00");
				requestBuffer.append("</EXPIRATION_DATE>");
				
				requestBuffer.append("<CREATED_DATE>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_CREATED_DATE]));
				requestBuffer.append("</CREATED_DATE>");
				
				requestBuffer.append("<CREATED_BY>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_CREATED_BY]));
				requestBuffer.append("</CREATED_BY>");
				
				requestBuffer.append("<LAST_MOD_DATE>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_LAST_MOD_DATE]));
				requestBuffer.append("</LAST_MOD_DATE>");
				
				requestBuffer.append("<LAST_MOD_BY>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_LAST_MOD_BY]));
				requestBuffer.append("</LAST_MOD_BY>");
			
				requestBuffer.append("</createUser>");
				
				// Reached only when every index was in range and no element raised an exception;
				// the transaction's result is returned unchanged.
				return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
			}
			else
			{
			
				return SubscriptionException.generateXML("0x0B0",
								new String[] {"userProperties"});
			}
		}
		catch(ArrayIndexOutOfBoundsException ai)
		{
			// A too-short array is reported as XML with code 0x0B1 and the parameter name, not as
			// an exception.
			return SubscriptionException.generateXML("0x0B1",
							new String[] {"userProperties"});
		}
		catch(Exception e)
		{
			// Any other exception becomes XML with code 0x007, carrying the exception message, the
			// method label and this class's name.
			return SubscriptionException.generateXML("0x007",
							new String[] {e.getMessage(), "createUser", getClass().getName()});
		}
	}
	
	/**
		Updates user information on password change
	*/
	public String updateUserPassword(String sessionId, String password, String newPassword)
		throws SubscriptionException
	{
			// Sends the session id with the current and new passwords in that order; neither
			// password is checked here before sending.
			StringBuffer requestBuffer = new StringBuffer();
			
			requestBuffer.append("<updateUserPassword><SESSION_ID>");
			requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
			requestBuffer.append("</SESSION_ID><USER_PASSWORD>");
			requestBuffer.append(XMLWriter.writeSafeValue(password));
			requestBuffer.append("</USER_PASSWORD><USER_NEW_PASSWORD>");
			requestBuffer.append(XMLWriter.writeSafeValue(newPassword));
			requestBuffer.append("</USER_NEW_PASSWORD></updateUserPassword>");
			
			return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");

	}
	
	/**
		Updates the properties of a user, except for the user ID
	*/
	public String updateUserProperties(String sessionId, String[] userProperties)
		throws SubscriptionException
	{
		try
		{
			// Null handling and error conversion follow the same pattern as createUser, returning
			// error XML instead of throwing.
			if(userProperties != null)
			{
				int length = userProperties.length;
				StringBuffer requestBuffer = new StringBuffer();
				requestBuffer.append("<updateUserProperties><SESSION_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
				requestBuffer.append("</SESSION_ID>");
				
				// Unlike createUser there is no USER_ID or SITE_ID element; the request carries
				// SESSION_ID instead, and LOCALE_ID is written first.
				requestBuffer.append("<LOCALE_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_LOCALE_ID]));
				requestBuffer.append("</LOCALE_ID>");
				
				requestBuffer.append("<USER_NAME>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_NAME]));
				requestBuffer.append("</USER_NAME>");
				
				requestBuffer.append("<USER_UPNAME>");
				// Same uppercased copy as in createUser, with the same NullPointerException path
				// for a missing user name.
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_NAME].toUpperCase()));
				requestBuffer.append("</USER_UPNAME>");
				
				requestBuffer.append("<USER_PASSWORD>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_USER_PASSWORD]));
				requestBuffer.append("</USER_PASSWORD>");
				
				requestBuffer.append("<HINT>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_HINT]));
				requestBuffer.append("</HINT>");
				
				requestBuffer.append("<DEF_ADD_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_DEF_ADD_ID]));
				requestBuffer.append("</DEF_ADD_ID>");
				
				requestBuffer.append("<AGREEMENT_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_AGREEMENT_ID]));
				requestBuffer.append("</AGREEMENT_ID>");
				
				requestBuffer.append("<ACCOUNT_ID>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_ACCOUNT_ID]));
				requestBuffer.append("</ACCOUNT_ID>");
				
				requestBuffer.append("<STATUS>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_STATUS]));
				requestBuffer.append("</STATUS>");
				
				requestBuffer.append("<EXPIRATION_DATE>");
				// Same handling as in createUser: a non-null date goes through writeSafeValue and
				// is followed by " 00:00:00".
				requestBuffer.append(userProperties[POS_EXPIRATION_DATE] != null ? XMLWriter.writeSafeValue(userProperties[POS_EXPIRATION_DATE]) : userProperties[POS_EXPIRATION_DATE]);
				requestBuffer.append(" 00:00:00");
				requestBuffer.append("</EXPIRATION_DATE>");
				
				requestBuffer.append("<CREATED_DATE>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_CREATED_DATE]));
				requestBuffer.append("</CREATED_DATE>");
				
				requestBuffer.append("<CREATED_BY>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_CREATED_BY]));
				requestBuffer.append("</CREATED_BY>");
				
				requestBuffer.append("<LAST_MOD_DATE>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_LAST_MOD_DATE]));
				requestBuffer.append("</LAST_MOD_DATE>");
				
				requestBuffer.append("<LAST_MOD_BY>");
				requestBuffer.append(XMLWriter.writeSafeValue(userProperties[POS_LAST_MOD_BY]));
				requestBuffer.append("</LAST_MOD_BY>");
				
				requestBuffer.append("</updateUserProperties>");
				
				return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
			}
			else
			{
				return SubscriptionException.generateXML("0x0B0",
										new String[] {"userProperties"});
			}
		}
		catch(ArrayIndexOutOfBoundsException ai)
		{
			// A too-short array is reported with code 0x0B1, as in createUser.
			return SubscriptionException.generateXML("0x0B1",
							new String[] {"userProperties"});
		}
		catch(Exception e)
		{
			// Other exceptions are turned into code 0x007 XML with the message, a method label and
			// the class name.
			return SubscriptionException.generateXML("0x007",
							new String[] {e.getMessage(), "createUser", getClass().getName()});
		}
	}
	
	/**
		Update only the locale of a user
	*/
	public String updateUserLocale(String sessionId, String localeId)
		throws SubscriptionException
	{
		// Sends just the session id and the new locale id inside an updateUserLocale root.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<updateUserLocale><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID>");
		
		requestBuffer.append("<LOCALE_ID>");
		// The locale id is appended exactly as passed in.
		requestBuffer.append(localeId);
		requestBuffer.append("</LOCALE_ID>");
		
		requestBuffer.append("</updateUserLocale>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
		Update only the hint of a user
	*/
	public String updateUserHint(String sessionId, String hint)
		throws SubscriptionException
	{
		// Sends just the session id and the new hint inside an updateUserHint root.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<updateUserHint><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID>");
		
		requestBuffer.append("<HINT>");
		// Only a non-null hint is passed through writeSafeValue; otherwise the value is appended
		// as is.
		requestBuffer.append(hint != null ? XMLWriter.writeSafeValue(hint) : hint);
		requestBuffer.append("</HINT>");
		
		requestBuffer.append("</updateUserHint>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * Sends the session id and the new default address, the latter in a DEF_ADD element, and
	 * returns the transaction's result.
	 */
	public String updateUserDefaultAddress(String sessionId, String defaultAddress)
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<updateUserDefaultAddress><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID><DEF_ADD>");
		requestBuffer.append(XMLWriter.writeSafeValue(defaultAddress));
		requestBuffer.append("</DEF_ADD></updateUserDefaultAddress>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * The request carries only the session id, so the user whose properties are returned is
	 * selected by the session alone.
	 */
	public String getUserProperties(String sessionId)
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<getUserProperties><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID>");
		requestBuffer.append("</getUserProperties>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
		Returns only the hint for a user
	*/
	public String getUserHint(String siteId, String userName)
		throws SubscriptionException
	{
		// The site id and the user name select the user here, so no session is needed to read a
		// hint.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("<getUserHint><SITE_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(siteId));
		requestBuffer.append("</SITE_ID><USER_NAME>");
		// The user name is uppercased before sending, matching the USER_UPNAME form written by
		// createUser; a null name throws NullPointerException, which is not caught here.
		requestBuffer.append(XMLWriter.writeSafeValue(userName.toUpperCase()));
		requestBuffer.append("</USER_NAME></getUserHint>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");

	}
	
	/**
		Deactivates a user given the password
	*/
	public String deactivateUser(String sessionId, String password)
		throws SubscriptionException
	{
			StringBuffer requestBuffer = new StringBuffer();
			
			requestBuffer.append("<deactivateUser><SESSION_ID>");
			requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
			requestBuffer.append("</SESSION_ID>");
			
			requestBuffer.append("<USER_PASSWORD>");
			// Only a non-null password is passed through writeSafeValue; otherwise the value is
			// appended as is.
			requestBuffer.append(password != null ? XMLWriter.writeSafeValue(password) : password);
			requestBuffer.append("</USER_PASSWORD>");
			
			requestBuffer.append("</deactivateUser>");
			
			return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
		
	}
	
	/**
		Deletes a user
	*/
	public String deleteUser(String sessionId)
		throws SubscriptionException
	{
		// A null or empty session id sends nothing and returns a bare er element with id 0 and an
		// empty description, without the mi wrapper that closeSession uses.
		if(sessionId != null && !sessionId.equals(""))
		{
			StringBuffer requestBuffer = new StringBuffer();
			requestBuffer.append("<deleteUser><SESSION_ID>");
			requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
			requestBuffer.append("</SESSION_ID></deleteUser>");
			
			return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
		}
		else
		{
			//no SESSION_ID param supplied
			return "<er id='0' des=''/>";
		}
	}
	
	/**
	 * Pairs infoSourceIds[i] with authStrings[i] by index, so authStrings must be at least as long
	 * as infoSourceIds, and infoSourceIds must not be null; neither case is caught here.
	 */
	public String saveUserAuthenticationObjects(String sessionId, String infoSourceIds[],
		String authStrings[])
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<saveUserAuthenticationObjects>");
		
		// With an empty array the request is just the empty root element, and it is still sent.
		if(infoSourceIds.length > 0)
		{
			requestBuffer.append("<PROPERTIES>");
				// SESSION_ID is written only inside the first PROPERTIES element; for ids {a, b}
				// the request holds two PROPERTIES elements, and the session id appears only in
				// the one for a.
				requestBuffer.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
				requestBuffer.append("<AUTH_STR>" + XMLWriter.writeSafeValue(authStrings[0])
					+ "</AUTH_STR>");
				requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[0]
					+ "</INFOSOURCE_ID>");
			requestBuffer.append("</PROPERTIES>");
			
			// The loop starts at 1 because index 0 was already written above together with the
			// session id.
			for(int i = 1; i < infoSourceIds.length; i++)
			{
				requestBuffer.append("<PROPERTIES>");
					requestBuffer.append("<AUTH_STR>" + XMLWriter.writeSafeValue(authStrings[i])
						+ "</AUTH_STR>");
					requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[i]
						+ "</INFOSOURCE_ID>");
				requestBuffer.append("</PROPERTIES>");
			}
		}
			
		requestBuffer.append("</saveUserAuthenticationObjects>");
		
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * Builds the same layout as saveUserAuthenticationObjects, but pairs each id with
	 * securityObjects[i] in a SECU_OBJ element; the same length and null preconditions apply.
	 */
	public String saveUserSecurityObjects(String sessionId, String infoSourceIds[],
		String securityObjects[])
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<saveUserSecurityObjects>");
		
		if(infoSourceIds.length > 0)
		{
			requestBuffer.append("<PROPERTIES>");
				// As before, only the first PROPERTIES element carries the session id.
				requestBuffer.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
				requestBuffer.append("<SECU_OBJ>" + XMLWriter.writeSafeValue(securityObjects[0])
					+ "</SECU_OBJ>");
				requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[0]
					+ "</INFOSOURCE_ID>");
			requestBuffer.append("</PROPERTIES>");
			
			// Entries from index 1 onward carry only SECU_OBJ and INFOSOURCE_ID.
			for(int i = 1; i < infoSourceIds.length; i++)
			{
				requestBuffer.append("<PROPERTIES>");
					requestBuffer.append("<SECU_OBJ>" + XMLWriter.writeSafeValue(securityObjects[i])
						+ "</SECU_OBJ>");
					requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[i]
						+ "</INFOSOURCE_ID>");
				requestBuffer.append("</PROPERTIES>");
			}
		}
			
		requestBuffer.append("</saveUserSecurityObjects>");
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * Reads authentication objects for the session given by its id; the request holds no other
	 * fields.
	 */
	public String getUserAuthenticationObjects(String sessionId)
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<getUserAuthenticationObjects><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID>");
		
		requestBuffer.append("</getUserAuthenticationObjects>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * Same per-index layout and preconditions as saveUserAuthenticationObjects, sent under an
	 * updateUserAuthenticationObjects root instead.
	 */
	public String updateUserAuthenticationObjects(String sessionId, String[] infoSourceIds,
		String[] authStrings)
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<updateUserAuthenticationObjects>");
				
		// An empty id array still sends a request that contains only the empty root element.
		if(infoSourceIds.length > 0)
		{
			requestBuffer.append("<PROPERTIES>");
				requestBuffer.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
				requestBuffer.append("<AUTH_STR>" + XMLWriter.writeSafeValue(authStrings[0])
					+ "</AUTH_STR>");
				requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[0]
					+ "</INFOSOURCE_ID>");
			requestBuffer.append("</PROPERTIES>");
			
			// The remaining pairs are written without a session id, starting from index 1.
			for(int i = 1; i < infoSourceIds.length; i++)
			{
				requestBuffer.append("<PROPERTIES>");
					requestBuffer.append("<AUTH_STR>" + XMLWriter.writeSafeValue(authStrings[i])
						+ "</AUTH_STR>");
					requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[i]
						+ "</INFOSOURCE_ID>");
				requestBuffer.append("</PROPERTIES>");
			}
		}
		
		requestBuffer.append("</updateUserAuthenticationObjects>");
		
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * Same per-index layout and preconditions as saveUserSecurityObjects, sent under an
	 * updateUserSecurityObjects root.
	 */
	public String updateUserSecurityObjects(String sessionId, String[] infoSourceIds,
		String[] securityObjects)
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<updateUserSecurityObjects>");
				
		// An empty id array sends only the empty root element.
		if(infoSourceIds.length > 0)
		{
			requestBuffer.append("<PROPERTIES>");
				requestBuffer.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
				requestBuffer.append("<SECU_OBJ>" + XMLWriter.writeSafeValue(securityObjects[0])
					+ "</SECU_OBJ>");
				requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[0]
					+ "</INFOSOURCE_ID>");
			requestBuffer.append("</PROPERTIES>");
			
			// Index 0 was handled with the session id, so this loop covers the rest.
			for(int i = 1; i < infoSourceIds.length; i++)
			{
				requestBuffer.append("<PROPERTIES>");
					requestBuffer.append("<SECU_OBJ>" + XMLWriter.writeSafeValue(securityObjects[i])
						+ "</SECU_OBJ>");
					requestBuffer.append("<INFOSOURCE_ID>" + infoSourceIds[i]
						+ "</INFOSOURCE_ID>");
				requestBuffer.append("</PROPERTIES>");
			}
		}
		
		requestBuffer.append("</updateUserSecurityObjects>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
	
	/**
	 * Reads security objects for the session given by its id, in the same way
	 * getUserAuthenticationObjects reads authentication objects.
	 */
	public String getUserSecurityObjects(String sessionId)
		throws SubscriptionException
	{
		StringBuffer requestBuffer = new StringBuffer();
		
		requestBuffer.append("<getUserSecurityObjects><SESSION_ID>");
		requestBuffer.append(XMLWriter.writeSafeValue(sessionId));
		requestBuffer.append("</SESSION_ID>");
		requestBuffer.append("</getUserSecurityObjects>");
		
		return CTransaction.initiateTransaction(requestBuffer.toString(), "CUserDriver");
	}
}
