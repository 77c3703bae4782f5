package com.ralrerix.subscription;

/**
 * Unlike the other methods, isSessionValid returns a boolean and declares no
 * SubscriptionException. An invalid session there shows up as false rather than as an exception.
 */
public interface IUser
{
    /** User Ids array size **/
    static final int USER_ARRAY_SIZE = 14;

    /** Positions of the different Ids within the UserIds array **/
    static final int POS_USER_ID = 0;
    /**
     * Fields without the public modifier are still public, static and final, as all interface
     * fields are. The POS_ values index one String array of length USER_ARRAY_SIZE, and each index
     * from 0 to 13 is used once.
     */
    static final int POS_USER_NAME = 1;
    static final int POS_USER_PASSWORD = 2;
    static final int POS_HINT = 3;
    static final int POS_LOCALE_ID = 4;
    static final int POS_DEF_ADD_ID = 5;
    static final int POS_AGREEMENT_ID = 6;
    /**
     * The positions differ from ISubscription's array (there account id is 4 and status 7). Never
     * mix the two layouts.
     */
    static final int POS_ACCOUNT_ID = 7;
    static final int POS_STATUS = 8;
    static final int POS_EXPIRATION_DATE = 9;
    static final int POS_CREATED_DATE = 10;
    static final int POS_CREATED_BY = 11;
    static final int POS_LAST_MOD_DATE = 12;
    /**
     * This is the highest index, so USER_ARRAY_SIZE must stay 13 + 1 = 14. A new slot needs the
     * next index and a larger size constant.
     */
    static final int POS_LAST_MOD_BY = 13;

    /** Constants used in methods defined here or by others **/
    static final public String KEY_USER_NAME = "USER_NAME";
    /**
     * KEY_USER_UPNAME has no matching POS_ entry, so it does not map onto the user array.
     */
    static final public String KEY_USER_UPNAME = "USER_UPNAME";
    static final public String KEY_USER_PASSWORD = "USER_PASSWORD";
    static final public String KEY_HINT = "HINT";
    static final public String KEY_DEF_ADD_ID = "DEF_ADD_ID";
    /**
     * There are KEY_ constants only for some fields. Locale, account, status and the date fields
     * have no key here.
     */
    static final public String KEY_AGREEMENT_ID = "AGREEMENT_ID";

    /**
     * Creates a new session if the given login ID and password are correct.
     * 
     * @param siteId - The site of the user.
     * @param userName - Can be a user name or email address
     * @param password - The password for the corresponding user.
     * @param isEncrypted - Whether the password is sent encrypted.
     * @return The XML representing the session.
     */
    public String createSession(String siteId, String userName, String password, boolean isEncrypted)
                                                                                                                     throws SubscriptionException;

    /**
     * Creates a new session if the given login ID and password are correct.
     * 
     * @param sessionId - The session ID chosen by the caller.
     * @param siteId - The site of the user.
     * @param userName - Can be a user name or email address
     * @param password - The password for the corresponding user.
     * @param isEncrypted - Whether the password is sent encrypted.
     * @return The XML representing the session.
     */
    public String createSession(String sessionId,
                                String siteId,
                                String userName,
                                String password,
                                boolean isEncrypted) throws SubscriptionException;

    /**
     * Validates that an existing session is still active.
     * 
     * @param sessionId - ID of the session to be validated.
     * @return true if the session is active, false otherwise
     */
    public boolean isSessionValid(String sessionId);

    /**
     * Creates a new user with the attributes passed in.
     * 
     * @param sessionId
     * @param userInfo: NAME, AGREEMENT_ID, HINT, DEF_ADD_ID, EMAIL, LOCALE_ID
     * @return
     */
    public String createUser(String sessionId, String[] userInfo) throws SubscriptionException;

    /**
     * Change the status of system property exec_status for an user from Active to Inactive. All the grants where the
     * user name
     * appears will be removed, so if his name is added back later, the only privileges the user will have will be those
     * granted since then.
     */
    public String deactivateUser(String sessionId, String password) throws SubscriptionException;

    /**
     * Attempt to delete user.
     * 
     * @param sessionId
     * @return
     */
    public String deleteUser(String sessionId) throws SubscriptionException;

    /**
     * Closes an existing session. Any objects that belong to the session and require a syncSDK call should be set as
     * appropriate.
     * 
     * @param sessionId - The sessionId of the existing session.
     * @return
     */
    public String closeSession(String sessionId) throws SubscriptionException;

    /**
     * Retrieves the properties of the user that belongs to the session.
     * 
     * @param sessionId
     * @return
     */
    public String getUserProperties(String sessionId) throws SubscriptionException;

    /**
     * Get the hint question from an user
     * 
     * @param siteId
     * @param userName
     * @return
     */
    public String getUserHint(String siteId, String userName) throws SubscriptionException;

    /**
     * Update the password for a User object that belongs to the session.
     * <p>
     * A check should be performed that the user has the correct old password, if not a ErrorCodes.INCORRECT_PASSWORD
     * should be returned to the client.
     * If there is no old password specified, an old password of " " should be assumed.
     * 
     * @param sessionId - The session that belongs to the User.
     * @param oldPassword
     * @param newPassword
     * @return
     */
    public String updateUserPassword(String sessionId,
                                     String oldPassword,
                                     String newPassword) throws SubscriptionException;

    /**
     * Update User properties
     * 
     * @param sessionId - The sessionId of the existing session.
     * @param userInfo: NAME, AGREEMENT_ID, HINT, DEF_ADD_ID, EMAIL, LOCALE_ID
     * @return
     */
    public String updateUserProperties(String sessionId, String[] userInfo) throws SubscriptionException;

    /**
     * Update User Locale
     * 
     * @param sessionId - The sessionId of the existing session.
     * @param localeId
     * @return
     */
    public String updateUserLocale(String sessionId, String localeId) throws SubscriptionException;

    /**
     * Update User Hint
     * 
     * @param sessionId - The sessionId of the existing session.
     * @param hintText
     * @return
     */
    public String updateUserHint(String sessionId, String hintText) throws SubscriptionException;

    /**
     * Update User default address
     * 
     * @param sessionId - The sessionId of the existing session.
     * @param addressId
     * @return
     */
    public String updateUserDefaultAddress(String sessionId, String addressId) throws SubscriptionException;

 /**
  * Saves the authentication objects for the logged user
  * 
  * @param sessionId
  * @param objectIds
  * @param objectValues
  * @return
  */
  public String saveUserAuthenticationObjects(String sessionId,
                                              String[] objectIds,
                                              String[] objectValues) throws SubscriptionException;
  
 /**
  * Saves the security objects for the logged user
  * 
  * @param sessionId
  * @param objectIds
  * @param objectValues
  * @return
  */
  public String saveUserSecurityObjects(String sessionId,
                                        String[] objectIds,
                                        String[] objectValues) throws SubscriptionException;

 /**
  * Update security objects for the logged user
  * 
  * @param sessionId
  * @param objectPropertyIds
  * @param objectPropertyValues
  * @return
  */
  public String updateUserSecurityObjects(String sessionId,
                                          String[] objectPropertyIds,
                                          String[] objectPropertyValues) throws SubscriptionException;

   /**
   * Get the authentication objects for the logged user
   * 
   * @param sessionId
   * @return
   */
   public String getUserAuthenticationObjects(String sessionId) throws SubscriptionException;
      
   /**
   * Update authentication objects for the logged user
   * 
   * @param sessionId
   * @param objectPropertyIds
   * @param objectPropertyValues
   * @return
   */
   public String updateUserAuthenticationObjects(String sessionId,
                                                 String[] objectPropertyIds,
                                                 String[] objectPropertyValues) throws SubscriptionException;

   /**
    * Get the security objects for the logged user
    * 
    * @param sessionId
    * @return
    */
    public String getUserSecurityObjects(String sessionId) throws SubscriptionException;
          
}
