/*
 * Adapts IPersonalization calls onto the static methods of CPersonalizationDriver, which take an
 * array of HashMaps keyed by upper-case field names and return a String that is passed back
 * unchanged. Most calls fill a one-element array, while the two save methods that receive parallel
 * arrays build one map per element. String-array arguments holding ID lists are collapsed into a
 * single map value by DriverUtils.getCSVQ. updatePreferenceObjects takes a different path, handing
 * raw XML in a Properties object to CSubscriptionImpl.sub2. Callers reach the class through the
 * lazily built shared object held in the static instance field.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.CPersonalizationDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.utils.DriverUtils;

import java.util.HashMap;
import java.util.Properties;

/**
 * A wrapper class for CPersonalizationDriver that exposes its calls through IPersonalization.
 */
public class CPersonalizationImpl extends CBaseImpl implements IPersonalization, IEnv
{
    /**
     * Shared object returned by instance(); it stays null until a construction succeeds.
     */
    private static IPersonalization instance = null;
    private static int BUFFER_LEN = 256;

    /**
     * Exists to reduce instantiation.
     */
    protected CPersonalizationImpl() throws SubscriptionException
    {
        super();
    }

    /**
     * Builds the object on the first call and returns that same object on later calls; if the
     * constructor throws SubscriptionException the field stays null, so the next call tries again.
     */
    public static IPersonalization instance() throws SubscriptionException
    {
        if(instance == null)
            instance = new CPersonalizationImpl();

        return instance;
    }

    public String createProfile(String sessionID, String preferenceObjectID, String questionObjectID,
                                String informationSourceGUID, String profileName, String profileDesc, boolean isDefaultProfile)
        throws SubscriptionException
    {
        // Single-record calls still wrap their fields in a one-element array, because every driver
        // method takes a HashMap array, the same shape the multi-record save methods fill with
        // several maps.
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PREFERENCE_OBJECT_ID", preferenceObjectID);
        params[0].put("QUESTION_OBJECT_ID", questionObjectID);
        params[0].put("INFORMATION_SOURCE_ID", informationSourceGUID);
        params[0].put("PREFERENCE_NAME", profileName);
        params[0].put("PREFERENCE_DESCRIPTION", profileDesc);
        // the driver takes the flag as a string
        params[0].put("IS_DEFAULT", new Boolean(isDefaultProfile).toString());

        return CPersonalizationDriver.createProfile(params);
    }

    /**
     * Identifies the profile with the same PREFERENCE_OBJECT_ID, QUESTION_OBJECT_ID and
     * INFORMATION_SOURCE_ID keys that createProfile sends.
     */
    public String deleteProfile(String sessionID, String preferenceObjectID, String questionObjectID, String informationSourceGUID, boolean forceDelete)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PREFERENCE_OBJECT_ID", preferenceObjectID);
        params[0].put("QUESTION_OBJECT_ID", questionObjectID);
        params[0].put("INFORMATION_SOURCE_ID", informationSourceGUID);
        // the driver takes the flag as a string
        params[0].put("FORCE_DELETE", new Boolean(forceDelete).toString());

        return CPersonalizationDriver.deleteProfile(params);
    }

    public String deleteSubscriptionPersonalization(String sessionID, String subscriptionID) throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        // The subscription ID goes under SUBSCRIPTION_GUID, as in
        // saveDefaultSubscriptionPersonalization, while getSubscriptionPersonalization sends its
        // IDs under SUBSCRIPTION_ID.
        params[0].put("SUBSCRIPTION_GUID", subscriptionID);

        return CPersonalizationDriver.deleteSubscriptionPersonalization(params);
    }

    public String getProfile(String sessionID, String preferenceObjectID, String questionObjectID)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PREFERENCE_OBJECT_ID", preferenceObjectID);
        params[0].put("QUESTION_OBJECT_ID", questionObjectID);

        return CPersonalizationDriver.getProfile(params);
    }

    public String getProfileNamesForQuestions(String sessionID, String[] questionSet) throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        // The question IDs are collapsed into the one string DriverUtils.getCSVQ returns, so the
        // driver receives a single QUESTION_OBJECT_ID value rather than one map per ID.
        params[0].put("QUESTION_OBJECT_ID", DriverUtils.getCSVQ(questionSet));

        return CPersonalizationDriver.getProfileNamesForQuestions(params);
    }

    public String getPromptForSubscription(String sessionID, String serviceID, String subscriptionGUID)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("SERVICE_ID", serviceID);
        // The subscription GUID argument is stored under the ADDRESS_ID key, not under a
        // subscription key.
        params[0].put("ADDRESS_ID", subscriptionGUID);

        return CPersonalizationDriver.getPromptForSubscription(params);
    }

    public String getDetailsForQuestions(String sessionID, String[] questionObjectIDs) throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        // As in getProfileNamesForQuestions, the whole ID array becomes one QUESTION_OBJECT_ID
        // value in a single map.
        params[0].put("QUESTION_OBJECT_ID", DriverUtils.getCSVQ(questionObjectIDs));

        return CPersonalizationDriver.getDetailsForQuestions(params);
    }

    public String getPreferenceObjects(String sessionID, String[] preferenceObjectIDs) throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PREFERENCE_OBJECT_ID", DriverUtils.getCSVQ(preferenceObjectIDs));

        return CPersonalizationDriver.getPreferenceObjects(params);
    }

    /**
     * Builds the same map as getQuestionsForPublication; only the driver method that receives it
     * differs.
     */
    public String getQuestionsAndProfilesForPublication(String sessionID, String publicationID)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PUBLICATION_ID", publicationID);

        return CPersonalizationDriver.getQuestionsAndProfilesForPublication(params);
    }

    public String getQuestionsForPublication(String sessionID, String publicationID)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PUBLICATION_ID", publicationID);

        return CPersonalizationDriver.getQuestionsForPublication(params);
    }

    public String getSubscriptionPersonalization(String sessionID, String[] subscriptionIDs)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        // All subscription IDs pass through getCSVQ into one SUBSCRIPTION_ID value, so a single
        // driver call covers them all.
        params[0].put("SUBSCRIPTION_ID", DriverUtils.getCSVQ(subscriptionIDs));

        return CPersonalizationDriver.getSubscriptionPersonalization(params);
    }

    public String getUserDefaultPersonalization(String sessionID) throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);

        return CPersonalizationDriver.getUserDefaultPersonalization(params);
    }

    public String saveDefaultSubscriptionPersonalization(String sessionID, String subscriptionID)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("SUBSCRIPTION_GUID", subscriptionID);

        return CPersonalizationDriver.saveDefaultSubscriptionPersonalization(params);
    }

    public String savePreferenceObjects(String sessionID, String taskID, String[] preferenceIDs, String[] preferenceObjects)
        throws SubscriptionException
    {
        HashMap[] params;
        // Builds one map per preference ID when preferenceObjects is non-null and preferenceIDs
        // has entries; the loop reads preferenceObjects[i] for each index of preferenceIDs, so
        // preferenceObjects must be at least as long. Otherwise one empty map is made, which ends
        // up carrying only SESSION_ID.
        if( preferenceObjects != null && preferenceIDs.length > 0)
        {
            // populate params as two dimensional map
            params = new HashMap[preferenceIDs.length];
            for (int i=0; i<preferenceIDs.length; i++)
            {
                params[i] = new HashMap();
                params[i].put("PREFERENCE_OBJECT_ID", preferenceIDs[i]);
                params[i].put("PREFERENCE_OBJECT", (preferenceObjects[i]));
            }
        }
        else
        {
            params = new HashMap[1];
            params[0] = new HashMap();
        }
        // the session is only carried by the first entry
        params[0].put("SESSION_ID", sessionID);

        // For IDs {"A","B"} and objects {"x","y"} the driver receives params[0] =
        // {PREFERENCE_OBJECT_ID=A, PREFERENCE_OBJECT=x, SESSION_ID=...} and params[1] =
        // {PREFERENCE_OBJECT_ID=B, PREFERENCE_OBJECT=y}.
        return CPersonalizationDriver.savePreferenceObjects(params);
    }

    public String savePreferenceObjects(String sessionID, String[] preferenceIDs, String[] preferenceObjects)
        throws SubscriptionException
    {
        // Delegates to the four-argument overload with an empty string as the task ID.
        return savePreferenceObjects(sessionID, "", preferenceIDs, preferenceObjects);
    }

    public String saveSubscriptionPersonalization(String sessionID, String subscriptionID,
                                                  String[] userPreferenceFlags, String[] sourceGUIDs,
                                                  String[] questionObjectIDs, String[] preferenceObjectIDs)
        throws SubscriptionException
    {
        HashMap[] params;

        // Takes the per-row path only when all four arrays have the same non-zero length, each
        // compared with preferenceObjectIDs; lengths 3, 3, 3, 3 give three maps, but lengths 3 and
        // 2 fall to the else branch, which sends one map with no keys at all, not even SESSION_ID.
        if(preferenceObjectIDs != null && preferenceObjectIDs.length > 0 && (preferenceObjectIDs.length == questionObjectIDs.length) &&
           (preferenceObjectIDs.length == sourceGUIDs.length) && (preferenceObjectIDs.length == userPreferenceFlags.length))
        {
            // populate params as two dimensional map
            params = new HashMap[preferenceObjectIDs.length];
            for( int i=0; i<preferenceObjectIDs.length; i++ )
            {
                params[i] = new HashMap();
                // Unlike savePreferenceObjects, every row repeats the session and subscription
                // IDs, so each map is complete on its own.
                params[i].put("SESSION_ID", sessionID);
                params[i].put("SUBSCRIPTION_GUID", subscriptionID);
                params[i].put("USER_PREF_FLAG", userPreferenceFlags[i]);
                params[i].put("INFORMATION_SOURCE_ID", sourceGUIDs[i]);
                params[i].put("QUESTION_OBJECT_ID", questionObjectIDs[i]);
                params[i].put("PREFERENCE_OBJECT_ID", preferenceObjectIDs[i]);
            }
        }
        else
        {
            // default case: a single empty map
            params = new HashMap[1];
            params[0] = new HashMap();
        }

        return CPersonalizationDriver.saveSubscriptionPersonalization(params);
    }

    /**
     * Passes the given XML as the TS_XML property to the subscription executor.
     *
     * @param tsXml The XML describing the preference objects to update.
     * @return The output XML as a string.
     */
    public String updatePreferenceObjects(String tsXml) throws SubscriptionException
    {
        // Uses a Properties object rather than the HashMap array the other methods build, because
        // the call goes to CSubscriptionImpl.sub2.Execute instead of CPersonalizationDriver.
        Properties params = new Properties();
        params.put("TS_XML", tsXml);

        return CSubscriptionImpl.sub2.Execute(params);
    }

    public String updateProfile(String sessionID, String preferenceObjectID, String questionObjectID, String informationSourceGUID, String profileName, String profileDesc, boolean isDefaultProfile)
        throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionID);
        params[0].put("PREFERENCE_OBJECT_ID", preferenceObjectID);
        params[0].put("QUESTION_OBJECT_ID", questionObjectID);
        params[0].put("INFORMATION_SOURCE_ID", informationSourceGUID);
        // Name and description go under PROFILE_NAME and PROFILE_DESCRIPTION here, whereas
        // createProfile sends the same arguments as PREFERENCE_NAME and PREFERENCE_DESCRIPTION.
        params[0].put("PROFILE_NAME", profileName);
        params[0].put("PROFILE_DESCRIPTION", profileDesc);
        // the driver takes the flag as a string
        params[0].put("IS_DEFAULT", new Boolean(isDefaultProfile).toString());

        return CPersonalizationDriver.updateProfile(params);
    }

    /**
     * Combines the session and service IDs with the subscription-set ID, which travels under
     * SUB_SET_ID.
     */
    public String getQuestionsAndProfilesForSubscriptionSet(String sessionId, String serviceID, String subSetID) throws SubscriptionException
    {
        HashMap[] params = new HashMap[1];

        params[0] = new HashMap();
        params[0].put("SESSION_ID", sessionId);
        params[0].put("SERVICE_ID", serviceID);
        params[0].put("SUB_SET_ID", subSetID);

        return CPersonalizationDriver.getQuestionsAndProfilesForSubscriptionSet(params);
    }

    /**
     * Runs updatePreferenceObjects once with a fixed request through the shared instance, printing
     * nothing and discarding the returned string.
     */
    public static void main(String[] args) throws Exception
    {
        // The PROMPT_ANSWER element holds a second XML document written with entities such as &lt;
        // and &quot;, so it stays one text value inside the outer request.
        String sampleRequest = "<updatePreferenceObjects><subsetID>E8ED1CB9B5F74417BE5FE6776D1DDE24</subsetID><serviceID>B267703CC16F47B6A0A32AD5A3FB57B9</serviceID><sessionID>SESSION_ID_PLACEHOLDER</sessionID><channelID>AB3B0A4A3782411F9C872588B7EAC5CE</channelID><personalization><qo id='356AD132E1D04114BD7370C3EF27364D'><INFO_SOURCE_ID>84443CCE259111D6898A0010A4E6C3EB</INFO_SOURCE_ID><PREFERENCE_ID>3AF283FCE257404B90F446700482C8FA</PREFERENCE_ID><PROMPT_ANSWER>&lt;rsl lcl=&quot;1033&quot;&gt;&lt;pa pin=&quot;0&quot; pt=&quot;7&quot; did=&quot;15E030D0498747E358944299C8261F4F&quot; tp=&quot;10&quot;&gt;&lt;mi&gt;&lt;es&gt;&lt;at did=&quot;8D679D3A11D3E4981000E787EC6DE8A4&quot; tp=&quot;12&quot; disp_n=&quot;Customer City&quot;/&gt;&lt;e ei=&quot;8D679D3A11D3E4981000E787EC6DE8A4:5&quot; emt=&quot;1&quot; art=&quot;1&quot; disp_n=&quot;Alexandria&quot;/&gt;&lt;/es&gt;&lt;/mi&gt;&lt;/pa&gt;&lt;pa pin=&quot;0&quot; pt=&quot;7&quot; did=&quot;1FED823A41E8C7241B085DA465DECC64&quot; tp=&quot;10&quot;&gt;&lt;mi&gt;&lt;es&gt;&lt;at did=&quot;8D679D4B11D3E4981000E787EC6DE8A4&quot; tp=&quot;12&quot; disp_n=&quot;Region&quot;/&gt;&lt;e ei=&quot;8D679D4B11D3E4981000E787EC6DE8A4:1&quot; emt=&quot;1&quot; art=&quot;1&quot; disp_n=&quot;Northeast&quot;/&gt;&lt;e ei=&quot;8D679D4B11D3E4981000E787EC6DE8A4:2&quot; emt=&quot;1&quot; art=&quot;1&quot; disp_n=&quot;Mid-Atlantic&quot;/&gt;&lt;e ei=&quot;8D679D4B11D3E4981000E787EC6DE8A4:3&quot; emt=&quot;1&quot; art=&quot;1&quot; disp_n=&quot;Southeast&quot;/&gt;&lt;e ei=&quot;8D679D4B11D3E4981000E787EC6DE8A4:4&quot; emt=&quot;1&quot; art=&quot;1&quot; disp_n=&quot;Central&quot;/&gt;&lt;e ei=&quot;8D679D4B11D3E4981000E787EC6DE8A4:5&quot; emt=&quot;1&quot; art=&quot;1&quot; disp_n=&quot;South&quot;/&gt;&lt;/es&gt;&lt;/mi&gt;&lt;/pa&gt;&lt;/rsl&gt;</PROMPT_ANSWER></qo></personalization></updatePreferenceObjects>";
        instance().updatePreferenceObjects(sampleRequest);
    }
}
