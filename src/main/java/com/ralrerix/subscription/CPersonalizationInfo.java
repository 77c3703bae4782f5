/*
 * Builds one XML request per personalization operation (profiles, questions, preference objects
 * and subscription personalization) and sends it through CTransaction.initiateTransaction,
 * returning that call's response string unchanged. Every method follows the same pattern: open a
 * root element named after the operation, add child elements for the arguments, optionally echo
 * the request when CTransaction.isDebug() is true, then hand the text to a named driver. Session
 * ids, names, descriptions and preference-object bodies go through XMLWriter.writeSafeValue, while
 * identifier arguments are appended as given. Array arguments become either a comma-separated list
 * of single-quoted ids or one PROPERTIES block per entry. The only shared state is the lazily
 * created singleton.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.utils.XMLWriter;

/**
 * Subscription personalization info implementation. This is considered to by an
 * internal class. End users should never create objects of this class directly
 * but rather use the methods of <pre>SubscriptionFactory</pre> to get
 * instances of this class.
 * 
 */

public class CPersonalizationInfo
implements IPersonalization
{
	/**
	 * Initial capacity given to most request buffers; it only presizes the buffer, because
	 * StringBuffer grows past 1024 characters when a request is longer.
	 */
	private static final int BUFFER_LEN = 1024;
	/**
	 * Holds the single instance once instance() has been called; it stays null until then.
	 */
	private static IPersonalization singleton = null;

	/**
	 * Private constructor. This class is a singleton, so we must ensure that
	 * only one instance is created.
	 */
	private CPersonalizationInfo( ) {
	}

	/**
	 * Gets the singleton instance of this class.
	 */
	public static IPersonalization instance( ) {
		// Creates the instance on the first call only, so later calls return the same object.
		if (singleton == null) {
			singleton = new CPersonalizationInfo();
		}

		return singleton;
	}

	/**
	 * Sends a createProfile request built from the seven arguments. The name and description are
	 * the free-text fields passed through writeSafeValue; the three ids are inserted verbatim.
	 */
	public String createProfile(String sessionId, String preferenceObjectId,
			String questionObjectId, String informationSourceId,
			String preferenceName, String preferenceDescription,
			boolean defaultPreference) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<createProfile>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<PREFERENCE_OBJECT_ID>");
		xml.append(preferenceObjectId);
		xml.append("</PREFERENCE_OBJECT_ID>");
		xml.append("<QUESTION_OBJECT_ID>");
		xml.append(questionObjectId);
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("<INFORMATION_SOURCE_ID>");
		xml.append(informationSourceId);
		xml.append("</INFORMATION_SOURCE_ID>");
		xml.append("<PREFERENCE_NAME>");
		xml.append(XMLWriter.writeSafeValue(preferenceName));
		xml.append("</PREFERENCE_NAME>");
		xml.append("<PREFERENCE_DESCRIPTION>");
		xml.append(XMLWriter.writeSafeValue(preferenceDescription));
		xml.append("</PREFERENCE_DESCRIPTION>");
		xml.append("<IS_DEFAULT>");
		// StringBuffer.append(boolean) writes the literal text true or false, so IS_DEFAULT
		// carries one of those two words.
		xml.append(defaultPreference);
		xml.append("</IS_DEFAULT>");
		xml.append("</createProfile>");

		// The request is printed to standard output only when CTransaction reports debug mode,
		// just before the send.
		if (CTransaction.isDebug()) {
			System.out.println("createProfile : xml is \n" + xml.toString());
		}
		// Routes the request to the CPersonalizationDriver driver, which every method in this
		// class uses except updatePreferenceObjects.
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Builds a deleteProfile request. Here INFORMATION_SOURCE_ID comes before QUESTION_OBJECT_ID,
	 * the reverse of createProfile's order. FORCE_DELETE is written as true or false.
	 */
	public String deleteProfile(String sessionId, String preferenceObjectId,
			String questionObjectId, String informationSourceId,
			boolean forceDeletion) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<deleteProfile>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<PREFERENCE_OBJECT_ID>");
		xml.append(preferenceObjectId);
		xml.append("</PREFERENCE_OBJECT_ID>");
		xml.append("<INFORMATION_SOURCE_ID>");
		xml.append(informationSourceId);
		xml.append("</INFORMATION_SOURCE_ID>");
		xml.append("<QUESTION_OBJECT_ID>");
		xml.append(questionObjectId);
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("<FORCE_DELETE>");
		xml.append(forceDeletion);
		xml.append("</FORCE_DELETE>");
		xml.append("</deleteProfile>");

		if (CTransaction.isDebug()) {
			System.out.println("deleteProfile : xml is \n" + xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Requests removal of the personalization attached to one subscription, identified by its
	 * GUID, for the session's user.
	 */
	public String deleteSubscriptionPersonalization(String sessionId,
			String subscriptionGUID) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<deleteSubscriptionPersonalization>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<SUBSCRIPTION_GUID>");
		xml.append(subscriptionGUID);
		xml.append("</SUBSCRIPTION_GUID>");
		xml.append("</deleteSubscriptionPersonalization>");

		if (CTransaction.isDebug()) {
			System.out.println("deleteSubscriptionPersonalization : xml is \n"
					+ xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Requests one profile, identified by the pair of preference-object id and question-object id.
	 */
	public String getProfile(String sessionId, String preferenceObjectId,
			String questionObjectId) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getProfile>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<PREFERENCE_OBJECT_ID>");
		xml.append(preferenceObjectId);
		xml.append("</PREFERENCE_OBJECT_ID>");
		xml.append("<QUESTION_OBJECT_ID>");
		xml.append(questionObjectId);
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("</getProfile>");

		if (CTransaction.isDebug()) {
			System.out.println("getProfile : xml is \n" + xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Sends every question id in a single QUESTION_OBJECT_ID element as a quoted, comma-separated
	 * list rather than as repeated elements.
	 */
	public String getProfileNamesForQuestions(String sessionId,
			String[] questionObjectIds) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getProfileNamesForQuestions>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<QUESTION_OBJECT_ID>");

		// A comma is added before every entry except the first, so {"Q1","Q2"} becomes 'Q1','Q2'.
		// An empty array leaves the element empty, and a null array throws NullPointerException on
		// length.
		for (int i = 0; i < questionObjectIds.length; i++) {
			if (i != 0) {
				xml.append(",");
			}
			// Each id is wrapped in single quotes as given. A quote inside an id is not escaped,
			// because the value bypasses writeSafeValue.
			String quesId = "'" + questionObjectIds[i] + "'";
			xml.append(quesId);
		}
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("</getProfileNamesForQuestions>");

		if (CTransaction.isDebug()) {
			System.out.println("getProfileNamesForQuestions : xml is \n"
					+ xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * The domainId argument is written as SERVICE_ID and subsetId as ADDRESS_ID. Callers must pass
	 * them in that order because both are plain strings.
	 */
	public String getPromptForSubscription(String sessionId, String domainId,
			String subsetId) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getPromptForSubscription>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<SERVICE_ID>");
		xml.append(domainId);
		xml.append("</SERVICE_ID>");
		xml.append("<ADDRESS_ID>");
		xml.append(subsetId);
		xml.append("</ADDRESS_ID>");
		xml.append("</getPromptForSubscription>");

		if (CTransaction.isDebug()) {
			System.out.println("getPromptForSubscription : xml is \n"
					+ xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Requests the definition of one question. The session element is built with string
	 * concatenation, which produces the same text as separate appends.
	 */
	public String getQuestionDefinition(String sessionId, String questionObjectId)
			throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getQuestionDefinition>");
		xml.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
		xml.append("<QUESTION_OBJECT_ID>");
		xml.append(questionObjectId);
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("</getQuestionDefinition>");

		if (CTransaction.isDebug()) {
			System.out.println("getQuestionDefinition : xml is \n"
					+ xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Uses the same quoted, comma-separated list format as getProfileNamesForQuestions, so {"Q1"}
	 * yields 'Q1' inside QUESTION_OBJECT_ID.
	 */
	public String getDetailsForQuestions(String sessionId,
			String[] questionObjectIds) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getDetailsForQuestions>");
		xml.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
		xml.append("<QUESTION_OBJECT_ID>");

		// The quotes and separators are appended piece by piece instead of through a temporary
		// string, but the output matches the other list builders.
		for (int i = 0; i < questionObjectIds.length; i++) {
			if (i != 0) {
				xml.append(",");
			}
			xml.append("'");
			xml.append(questionObjectIds[i]);
			xml.append("'");
		}
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("</getDetailsForQuestions>");

		if (CTransaction.isDebug()) {
			System.out.println("getDetailsForQuestions : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Lists the requested preference-object ids in one PREFERENCE_OBJECT_ID element, for example
	 * 'P1','P2' for two ids.
	 */
	public String getPreferenceObjects(String sessionId,
			String[] preferenceObjectIds) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getPreferenceObjects>");
		xml.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
		xml.append("<PREFERENCE_OBJECT_ID>");

		for (int i = 0; i < preferenceObjectIds.length; i++) {
			if (i != 0) {
				xml.append(",");
			}
			xml.append("'");
			xml.append(preferenceObjectIds[i]);
			xml.append("'");
		}
		xml.append("</PREFERENCE_OBJECT_ID>");
		xml.append("</getPreferenceObjects>");

		if (CTransaction.isDebug()) {
			System.out.println("getPreferenceObjects : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * A single request carries only the session and the publication id. The server side is
	 * expected to return both the questions and their profiles in that one reply.
	 */
	public String getQuestionsAndProfilesForPublication(String sessionId,
			String publicationId) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		//get all questions and profiles in one query
		xml.append("<getQuestionsAndProfilesForPublication>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<PUBLICATION_ID>");
		xml.append(publicationId);
		xml.append("</PUBLICATION_ID>");
		xml.append("</getQuestionsAndProfilesForPublication>");

		if (CTransaction.isDebug()) {
			System.out
					.println("getQuestionsAndProfilesForPublication : xml is \n"
							+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Builds the same two-field request as the method above under a different root element, so the
	 * root name alone selects the operation.
	 */
	public String getQuestionsForPublication(String sessionId,
			String publicationId) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getQuestionsForPublication>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<PUBLICATION_ID>");
		xml.append(publicationId);
		xml.append("</PUBLICATION_ID>");
		xml.append("</getQuestionsForPublication>");

		if (CTransaction.isDebug()) {
			System.out.println("getQuestionsForPublication : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Uses the plural GUID array to form SUBSCRIPTION_ID as a quoted, comma-separated list, for
	 * example 'G1','G2'.
	 */
	public String getSubscriptionPersonalization(String sessionId,
			String[] subscriptionGUIDs) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getSubscriptionPersonalization>");
		xml.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
		xml.append("<SUBSCRIPTION_ID>");

		for (int i = 0; i < subscriptionGUIDs.length; i++) {
			if (i != 0) {
				xml.append(",");
			}
			xml.append("'");
			xml.append(subscriptionGUIDs[i]);
			xml.append("'");
		}
		xml.append("</SUBSCRIPTION_ID>");
		xml.append("</getSubscriptionPersonalization>");

		if (CTransaction.isDebug()) {
			System.out.println("getSubscriptionPersonalization : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * The subscription type comes first in the parameter list and is sent as CHANNEL_ID, which is
	 * the opposite of the session-first order used elsewhere.
	 */
	public String getUserPersonalization(String subscriptionType,
			String sessionId) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getUserPersonalization>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<CHANNEL_ID>");
		xml.append(subscriptionType);
		xml.append("</CHANNEL_ID>");
		xml.append("</getUserPersonalization>");

		if (CTransaction.isDebug()) {
			System.out.println("getUserPersonalization : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * gets default user personalization info of the session's user
	 * @param sessionId the session id of the caller
	 * @return user default personalization info
	 */
	public String getUserDefaultPersonalization(String sessionId)
			throws SubscriptionException {
		// Only the session id is sent, so the user is identified solely by the session.
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<getUserDefaultPersonalization>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("</getUserDefaultPersonalization>");

		if (CTransaction.isDebug()) {
			System.out.println("getUserDefaultPersonalization : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Builds a request with the same session and subscription GUID shape as
	 * deleteSubscriptionPersonalization, under its own root element.
	 */
	public String saveDefaultSubscriptionPersonalization(String sessionId,
			String subscriptionGUID) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<saveDefaultSubscriptionPersonalization>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<SUBSCRIPTION_GUID>");
		xml.append(subscriptionGUID);
		xml.append("</SUBSCRIPTION_GUID>");
		xml.append("</saveDefaultSubscriptionPersonalization>");

		if (CTransaction.isDebug()) {
			System.out
					.println("saveDefaultSubscriptionPersonalization : xml is \n"
							+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Sends a request to the server to save a preference object in the save
	 * manner that it would be persisted (the storage format is determined by
	 * the preference implementation itself). The preference object is passed in
	 * as a string array.
	 * 
	 * @param sessionId
	 *            The identifier for the session.
	 * @param preferenceObjectId
	 *            The object identifier.
	 * @param preferenceObject
	 *            The preference object XML.
	 * @return A string that contains the response.
	 * @exception SubscriptionException
	 *                if any provided parameters are invalid or another error
	 *                condition occurs.
	 */
	public String savePreferenceObjects(String sessionId,
			String[] preferenceObjectId, String[] preferenceObject)
			throws SubscriptionException {
		// Delegates to the four-argument overload, so both entry points produce identical request
		// text for the same ids and objects.
		return savePreferenceObjects(sessionId, "", preferenceObjectId, preferenceObject);
	}

	/**
	 * Sends a request to the server to save a preference object in the save
	 * manner that it would be persisted (the storage format is determined by
	 * the preference implementation itself). The preference object is passed in
	 * as a string array.
	 * 
	 * @param sessionId
	 *            The identifier for the session.
	 * @param projectId
	 *            The ProjectID where the preference is stored.
	 * @param preferenceObjectId
	 *            The object identifier.
	 * @param preferenceObject
	 *            The preference object XML.
	 * @return A string that contains the response.
	 * @exception SubscriptionException
	 *                if any provided parameters are invalid or another error
	 *                condition occurs.
	 */
	public String savePreferenceObjects(String sessionId, String projectId,
			String[] preferenceObjectId, String[] preferenceObject)
			throws SubscriptionException {
		// No initial capacity is given, because each preference body can be long and the buffer
		// grows as needed.
		StringBuffer xml = new StringBuffer();

		// The root element is always written, so an empty id array still produces a well-formed
		// request with an empty container.
		xml.append("<savePreferenceObjects>"); // big container

		// The two arrays are parallel. Index i of preferenceObjectId pairs with index i of
		// preferenceObject, so preferenceObject needs at least as many entries as
		// preferenceObjectId, or an ArrayIndexOutOfBoundsException is thrown.
		if (preferenceObjectId.length > 0) {
			// Only the first PROPERTIES block carries SESSION_ID, so that block is written out
			// separately before the loop.
			xml.append("<PROPERTIES>"); //1st parameter has an additional SessionId
			xml.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
			xml.append("<PREFERENCE_OBJECT_ID>");
			xml.append(preferenceObjectId[0]);
			xml.append("</PREFERENCE_OBJECT_ID>");
			xml.append("<PREFERENCE_OBJECT>");
			// The preference body is passed through writeSafeValue so it can be embedded in the
			// request, whereas the id beside it is inserted verbatim.
			xml.append(XMLWriter.writeSafeValue(preferenceObject[0]));
			xml.append("</PREFERENCE_OBJECT>");
			xml.append("</PROPERTIES>");

			// The loop starts at 1 because entry 0 has already been written. For ids {"A","B"},
			// this gives a first block with session, A and its object, then a second block with
			// only B and its object.
			for (int i = 1; i < preferenceObjectId.length; i++) {
				xml.append("<PROPERTIES>");
				xml.append("<PREFERENCE_OBJECT_ID>");
				xml.append(preferenceObjectId[i]);
				xml.append("</PREFERENCE_OBJECT_ID>");
				xml.append("<PREFERENCE_OBJECT>");
				xml.append(XMLWriter.writeSafeValue(preferenceObject[i]));
				xml.append("</PREFERENCE_OBJECT>");
				xml.append("</PROPERTIES>");
			}
		}

		xml.append("</savePreferenceObjects>");

		// The request is sent without a debug echo, and the driver's response is returned
		// directly.
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Sends one PROPERTIES block per destination. Each block combines the same session and
	 * subscription GUID with the i-th user-preference flag, information source, question and
	 * preference object.
	 */
	public String saveSubscriptionPersonalization(String sessionId,
			String subscriptionGuid, String[] userPrefDefined,
			String[] destinationID, String[] reportCubeQuestion,
			String[] preferenceObjectID) throws SubscriptionException {
		StringBuffer xml = new StringBuffer(BUFFER_LEN);

		xml.append("<saveSubscriptionPersonalization>");

		// The loop count comes from destinationID alone. The other three arrays must have at least
		// that many entries, and any extra entries are ignored. For example, 2 destinations with 3
		// flags sends 2 blocks.
		int count = destinationID.length;

		for (int i = 0; i < count; i++) {
			xml.append("<PROPERTIES>");
			// Unlike savePreferenceObjects, every block repeats SESSION_ID and SUBSCRIPTION_GUID.
			xml.append("<SESSION_ID>" + XMLWriter.writeSafeValue(sessionId) + "</SESSION_ID>");
			xml.append("<SUBSCRIPTION_GUID>");
			xml.append(subscriptionGuid);
			xml.append("</SUBSCRIPTION_GUID>");
			xml.append("<USER_PREF_FLAG>");
			xml.append(userPrefDefined[i]);
			xml.append("</USER_PREF_FLAG>");
			xml.append("<INFORMATION_SOURCE_ID>");
			xml.append(destinationID[i]);
			xml.append("</INFORMATION_SOURCE_ID>");
			xml.append("<QUESTION_OBJECT_ID>");
			xml.append(reportCubeQuestion[i]);
			xml.append("</QUESTION_OBJECT_ID>");
			xml.append("<PREFERENCE_OBJECT_ID>");
			xml.append(preferenceObjectID[i]);
			xml.append("</PREFERENCE_OBJECT_ID>");
			xml.append("</PROPERTIES>");
		}
		// With an empty destinationID array the request contains only the empty root element.
		xml.append("</saveSubscriptionPersonalization>");

		if (CTransaction.isDebug()) {
			System.out.println("saveSubscriptionPersonalization : xml is \n"
					+ xml.toString());
		}

		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/**
	 * Does no XML building. The caller's already-formed request is forwarded unchanged, and it
	 * goes to CSubscription2Driver instead of CPersonalizationDriver.
	 */
	public String updatePreferenceObjects(String parsedArg)
			throws SubscriptionException {
		return CTransaction.initiateTransaction(parsedArg, "CSubscription2Driver");
	}

	/**
	 * Builds a profile update using PROFILE_NAME and PROFILE_DESCRIPTION, not the PREFERENCE_NAME
	 * and PREFERENCE_DESCRIPTION tags used by createProfile. QUESTION_OBJECT_ID is placed before
	 * PREFERENCE_OBJECT_ID.
	 */
	public String updateProfile(String sessionId, String preferenceObjectId,
			String questionObjectId, String informationSourceId,
			String preferenceName, String preferenceDescription,
			boolean defaultPreference) throws SubscriptionException {
		StringBuffer xml = new StringBuffer();

		xml.append("<updateProfile>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<QUESTION_OBJECT_ID>");
		xml.append(questionObjectId);
		xml.append("</QUESTION_OBJECT_ID>");
		xml.append("<PREFERENCE_OBJECT_ID>");
		xml.append(preferenceObjectId);
		xml.append("</PREFERENCE_OBJECT_ID>");
		xml.append("<INFORMATION_SOURCE_ID>");
		xml.append(informationSourceId);
		xml.append("</INFORMATION_SOURCE_ID>");
		xml.append("<PROFILE_NAME>");
		xml.append(XMLWriter.writeSafeValue(preferenceName));
		xml.append("</PROFILE_NAME>");
		xml.append("<PROFILE_DESCRIPTION>");
		xml.append(XMLWriter.writeSafeValue(preferenceDescription));
		xml.append("</PROFILE_DESCRIPTION>");
		// As in createProfile, the flag is written as the text true or false.
		xml.append("<IS_DEFAULT>");
		xml.append(defaultPreference);
		xml.append("</IS_DEFAULT>");
		xml.append("</updateProfile>");

		if (CTransaction.isDebug()) {
			System.out.println("udpateProfile : xml is \n" + xml.toString());
		}
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

	/*
	 * Returns a list of reports and their profiles for a given subscription set
	 */
	public String getQuestionsAndProfilesForSubscriptionSet(String sessionId,
			String deviceObjectID, String objectId)
			throws SubscriptionException {
		// Uses a StringBuilder, because the buffer never leaves this method. deviceObjectID is
		// sent as SERVICE_ID and objectId as SUB_SET_ID.
		StringBuilder xml = new StringBuilder();
		xml.append("<getQuestionsAndProfilesForSubscriptionSet>");
		xml.append("<SESSION_ID>");
		xml.append(XMLWriter.writeSafeValue(sessionId));
		xml.append("</SESSION_ID>");
		xml.append("<SERVICE_ID>");
		xml.append(deviceObjectID);
		xml.append("</SERVICE_ID>");
		xml.append("<SUB_SET_ID>");
		xml.append(objectId);
		xml.append("</SUB_SET_ID>");
		xml.append("</getQuestionsAndProfilesForSubscriptionSet>");

		// The request is sent without a debug echo, and the reports-and-profiles response string
		// is returned as received.
		return CTransaction.initiateTransaction(xml.toString(),
				"CPersonalizationDriver");
	}

}
