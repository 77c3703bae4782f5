package com.ralrerix.subscription;

/**
 * A Subscription object in the DSS Subscription Data model represents accounts tied to specific subscription sets. An Account serves as a placeholder that connects particular subscription sets with schedules. Inserting (Add) a new Subscription creates an Account element in the schema. Updating (Edit) a Subscription updates the Subscription element in the Subscription Data model. The Account element remains unchanged.
 */
public interface ISubscription
{

    /** Subscription Ids array size **/
    public static final int ARRAY_SIZE = 14;

    /** Positions of the different Ids within the SubscriptionIds array **/
    public static final int POS_SUBSCRIPTION_ID = 0;
    /**
     * The POS_ values index one String array of length ARRAY_SIZE. They run 0 to 13 with no gaps
     * or repeats, so each index holds exactly one field.
     */
    public static final int POS_SUBSCRIPTION_GUID = 1;
    public static final int POS_SUBSCRIPTION_SET_ID = 2;
    public static final int POS_ADDRESS_ID = 3;
    /**
     * Account id sits at 4 here but at 7 in IUser's array, and status at 7 here but 8 there. The
     * two arrays have different layouts, so never read one with the other's positions.
     */
    public static final int POS_ACCOUNT_ID = 4;
    public static final int POS_TRANS_PROPS_ID = 5;
    public static final int POS_ADD_TRANS_PROPS = 6;
    public static final int POS_STATUS = 7;
    public static final int POS_EXPIRATION_DATE = 8;
    public static final int POS_CREATED_DATE = 9;
    public static final int POS_CREATED_BY = 10;
    public static final int POS_LAST_MOD_DATE = 11;
    public static final int POS_LAST_MOD_BY = 12;
    /**
     * This is the highest index, so ARRAY_SIZE must stay 13 + 1 = 14. A new slot needs the next
     * index and a larger ARRAY_SIZE, or writing to it throws ArrayIndexOutOfBoundsException.
     */
    public static final int POS_CHANNEL_ID = 13;
    
     /** Constants used in methods defined here or by others **/
    public static final String KEY_GUID = "GUID";



     /**
     * Inserts a new subscription into the Narrowcast Server's repository of subscriptions.
     *
     * @param subscription
     * @return the XML representing the IDs of the subscription object, subscription set object and account object.
     */
    public String addSubscription(String subscription) throws SubscriptionException;

    /**
     * Retrieves an exsiting subscription to communicate the trigger of a subscription set object.
     *
     * @param sessionId
     * @param subscriptionId
     * @return The XML representing the subscription object from the datamodel.
     */
    public String getSubscription(String sessionId, String subscriptionId) throws SubscriptionException;

    /**
     * Deletes subscription objects from the data model given the ID of each subscription.
     *
     * @param subscriptionIds - The IDs of the subscriptions to be deleted.
     * @return Success or failure
     */
    public String deleteSubscriptions(String subscriptionIds) throws SubscriptionException;

    /**
     * Updates an exsiting subscription.
     *
     * @param subscription
     * @returns The XML representing the subscription object that was edited.
     */
    public String editSubscription(String subscription) throws SubscriptionException;
    
    /**
     * Retrieves all account subscriptions for a given (web) user in a project.
     *
     * @param sessionId
     * @param userId
     * @return XML representing all subscriptions for the user within a project.
     */
    public String getUserSubscriptions(String sessionId, String userId) throws SubscriptionException;

    /**
     * Retrieves all subscription sets an user can subscribe to.
     *
     * sessionId
     * userId
     * includeInactive - When true, include inactive subscription sets.
     * @return The XML representing all subscription sets associated with the user.<br>
     *   <code>
     *   <mi>
     *     <sl>
     *       <ss sn="subSetName1" vf="true" in="false" ct="port"/>
     *         ...
     *       <ss sn="subSetName2" vf="true" in="false" ct="port"/>
     *     </sl>
     *   </mi>
     *   </code>
     * where,<br>
     *    sn=Subscription set name,<br>
     *    in=Inactive subscription set,<br>
     *    vf=Valid/Active subscription set<br>
     *    ct=Content type (port=portlet,doc=document,rep=report,kpi=KPI list)
     */
    public String getUserSubscriptionSets(String sessionId,
                                          String userId,
                                          boolean includeInactive) throws SubscriptionException;
     
    /** 
     * Retrieves delivery options (bursting and swatched cache options)
     * supported by the device associated with the user X-Daas session
     * 
     * @param sessionId
     * @param subscriptionSetId - the GUID of the subscription set
     * @param deviceId
     * @return XML representing the supported bursting options
     */

    public String getDeliveryOptions(String sessionId,
                                     String subscriptionSetId,
                                     String deviceId) throws SubscriptionException;
}
