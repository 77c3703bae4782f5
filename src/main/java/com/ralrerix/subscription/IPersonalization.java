package com.ralrerix.subscription;

/*
 * Interface
 * 
 * This interface defines the personalization methods.
 */
public interface IPersonalization {
    /**
     * EDIT_PROFILE_NAME and EDIT_PROFILE_DESC are distinct single bits, so a combination such as
     * 0x03 still identifies each one.
     */
    public static final int EDIT_PROFILE_NAME = 0x01;

    /**
     * Second bit, kept apart from EDIT_PROFILE_NAME (0x01).
     */
    public static final int EDIT_PROFILE_DESC = 0x02;

    /**
     * Key names for preference and profile name and description values.
     */
    public static final String KEY_PREFERENCE_NAME = "PREFERENCE_NAME";

    public static final String KEY_PREFERENCE_DESCRIPTION = "PREFERENCE_DESCRIPTION";

    /**
     * Profile keys, matching the profileName and profileDescription arguments of createProfile and
     * updateProfile.
     */
    public static final String KEY_PROFILE_NAME = "PROFILE_NAME";

    public static final String KEY_PROFILE_DESCRIPTION = "PROFILE_DESCRIPTION";

    /**
     * Key for a publication ID, as taken by several methods below.
     */
    public static final String KEY_PUBLICATION_ID = "PUBLICATION_ID";
    
    /**
     * This method creates a new Profile.
     * 
     * @param userID
     * @param profileName
     * @param profileDescription
     * @param profileId
     * @param profileDescId
     * @param object_id
     * @param onlyAddProfile
     * @throws SubscriptionException
     */
    public String createProfile(String userID, String profileName, String profileDescription, String profileId, String profileDescId,
            String object_id, boolean onlyAddProfile) throws SubscriptionException;

    /**
     * This method deletes the profile.
     * 
     * @param projectId
     * @param profileID
     * @param processingRootFlag
     *            : a flag to indicate the level of processing, either root or non-root. It will provide a logic shortcut for major update.
     * @param cancelID
     * @param force
     * @throws SubscriptionException
     */
    public String deleteProfile(String projectId, String profileID, String processingRootFlag, String cancelID, boolean force) throws SubscriptionException;

    /**
     * This method deletes a Profile subscription personalization.
     * 
     * @param sessionID
     * @param subscriptionID
     * @throws SubscriptionException
     */
    public String deleteSubscriptionPersonalization(String sessionID, String subscriptionID) throws SubscriptionException;

    /**
     * This method retrieves a profile.
     * 
     * @param projectId
     * @param profileId
     * @param questionId
     * @throws SubscriptionException
     */
    public String getProfile(String projectId, String profileId, String questionId) throws SubscriptionException;

    /**
     * This method retrieves profile names for a given set of question IDs.
     * 
     * @param metadataXML
     * @param questionIDs
     * 
     * @throws SubscriptionException
     */
    public String getProfileNamesForQuestions(String metadataXML, String[] questionIDs) throws SubscriptionException;

    /**
     * This method retrieves all personalization question for a given set of question IDs.
     * 
     * @param metadataXML
     * @param questionIDs
     * @throws SubscriptionException
     */
    public String getDetailsForQuestions(String metadataXML, String[] questionIDs) throws SubscriptionException;

    /**
     * This method takes object ids and returns the corresponding details.
     * 
     * @param metainfo
     * @param objectIDs
     * @throws SubscriptionException
     */
    public String getPreferenceObjects(String metainfo, String[] objectIDs) throws SubscriptionException;

    /**
     * This method retrieves combined personalization questions and profiles for publication.
     * 
     * @param publication
     * @param metadataXML
     * @throws SubscriptionException
     */
    public String getQuestionsAndProfilesForPublication(String publication, String metadataXML) throws SubscriptionException;

    /**
     * This method retrieves combined personalization questions and profiles for subscription set.
     * 
     * @param subscriptionSetID
     * @param processingRootFlag
     * @param metadataXML
     * @throws SubscriptionException
     */
    public String getQuestionsAndProfilesForSubscriptionSet(String subscriptionSetID, String processingRootFlag, String metadataXML) throws SubscriptionException;

    /**
     * This method retrieves all personalization questions by publication ID.
     * 
     * @param publicationID
     * @param metadataXML
     * @throws SubscriptionException
     */
    public String getQuestionsForPublication(String publicationID, String metadataXML) throws SubscriptionException;

    /**
     * This method retrieves subscription preferences for subscription list.
     * 
     * @param metadataXML
     * @param subscriptionIDs
     * @throws SubscriptionException
     */
    public String getSubscriptionPersonalization(String metadataXML, String[] subscriptionIDs) throws SubscriptionException;

    /**
     * This method is used to retrieve default subscription preferences for user .
     * 
     * @param metadataXML
     * @throws SubscriptionException
     */
    public String getUserDefaultPersonalization(String metadataXML) throws SubscriptionException;

    /**
     * This method is used to save default subscription preferences for user .
     * 
     * @param personalizationXml
     * @param metadataXML
     * @return successful if successful, or error description if unsuccessful.
     * @throws SubscriptionException
     */
    public String saveDefaultSubscriptionPersonalization(String personalizationXml, String metadataXML) throws SubscriptionException;

    /**
     * This method will save or update preference objects, given as preference ids and preference names.
     * 
     * @param userID
     * @param publicationID
     * @param preferenceIDs
     * @param preferenceNames
     * @throws SubscriptionException
     */
    public String savePreferenceObjects(String userID, String publicationID, String[] preferenceIDs, String[] preferenceNames) throws SubscriptionException;

    /**
     * Overload without userID. The ID and name arrays are passed in parallel, as in the form
     * above.
     */
    public String savePreferenceObjects(String publicationID, String[] preferenceIDs, String[] preferenceNames) throws SubscriptionException;

    /**
     * This method updates preference objects with values attributes faster (objects were previously inserted without values).
     * 
     * @param metainfo
     * @throws SubscriptionException
     */
    public String updatePreferenceObjects(String metainfo) throws SubscriptionException;

    /**
     * This method updates profile name and description for a given profile ID.
     * 
     * @param userID
     * @param profileID
     * @param profileName
     * @param profileDescription
     * @param profileDescId
     * @param object_id
     * @param onlyUpdateProfile
     * @throws SubscriptionException
     */
    public String updateProfile(String userID, String profileID, String profileName, String profileDescription, String profileDescId, String object_id, boolean onlyUpdateProfile) throws SubscriptionException;

    /**
     * This method will save or update subscription preferences for a user.
     * 
     * @param userID
     * @param publicationID
     * @param subscriptionIDs
     * @param questionIDs
     * @param profileIDs
     * @param preferences
     * @throws SubscriptionException
     */
    public String saveSubscriptionPersonalization(String userID, String publicationID, String[] subscriptionIDs, String[] questionIDs, String[] profileIDs, String[] preferences) throws SubscriptionException;
}
