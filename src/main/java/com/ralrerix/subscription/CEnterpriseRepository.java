/*
 * Builds small XML request strings for repository reads, writes, expirations and attachments, and
 * hands each one to CTransaction.initiateTransaction under the driver name
 * "CEnterpriseRepositoryDriver". The caller gets back whatever string that call returns. Every
 * value placed between tags goes through escapeXml first, apart from numbers and the literal true
 * or false flags. readAttachmentBlock and getAttachmentType skip the XML path and delegate to the
 * CEnterpriseRepositoryImpl singleton. Times taken in seconds are multiplied by 1000 so that the
 * request carries milliseconds. Callers get the shared object through instance(), and the only
 * per-object state is the debug flag.
 */
package com.ralrerix.subscription;

/** This class manages reading and writing operations of the Repository
 *
 */

public class CEnterpriseRepository implements IEnterpriseRepository {

    private final int BUFFER_LEN = 1024;
    /**
     * Boolean.getBoolean reads the system property named DEBUG and is true only when that property
     * equals "true", ignoring case. When true, every request that goes through the XML path is
     * printed to standard output before it is sent, session id included.
     */
    private final boolean debug = Boolean.getBoolean("DEBUG");
    private final int DOCUMENT_BODY = 0;
    private final String DATE_FORMAT = "MM-dd-yyyy hh:mm:ss a";


    /**
     * Holds the one object that instance() hands out; it stays null until the first call.
     */
    private static IEnterpriseRepository obj = null;


    /**
     * Being protected, the constructor keeps code outside the package and subclasses from creating
     * instances, so they go through instance().
     */
    protected CEnterpriseRepository() {
    }

    /**
     * Creates the object on the first call that finds obj null and returns that same reference on
     * later calls.
     */
    public static IEnterpriseRepository instance() {
        if (obj == null) {
            obj = new CEnterpriseRepository();
        }
        return obj;
    }

    /**
     * The subscriptionID argument fills the documentID parameter of writeDocumentToRepository, so
     * it is sent in the DOCUMENT_ID element. The execution time is the current time cut down to
     * whole seconds but kept in milliseconds, for example 1700000000123 becomes 1700000000000.
     * Both times are already in milliseconds here, so no further scaling is applied.
     */
    public String writeDocument(String sess, String subscriptionID,
                                String[] repositoryIDs, boolean keepHistory, String documentBody,
                                boolean bUseCallback) throws SubscriptionException {
        // expiration time in milliseconds, effectively never
        return writeDocumentToRepository(sess, repositoryIDs, keepHistory,
                subscriptionID, documentBody, System.currentTimeMillis() / 1000 * 1000,
                253402300800000L, bUseCallback);
    }


    /**
     * Both times arrive in seconds and are multiplied by 1000, for example an executionTime of
     * 1700000000 is sent as 1700000000000. Values large enough to overflow a long after the
     * multiply would wrap silently.
     */
    public String writeDocument(String sess, String subscriptionID,
                                String[] repositoryIDs, boolean keepHistory,
                                String documentBody, long executionTime, long expirationTime,
                                boolean bUseCallback) throws SubscriptionException {
        // times are passed in seconds and sent in milliseconds
        return writeDocumentToRepository(sess, repositoryIDs, keepHistory,
                subscriptionID, documentBody, executionTime * 1000,
                expirationTime * 1000, bUseCallback);
    }

    /**
     * Sends a readDocument element holding SESSION_ID and DOCUMENT_ID.
     */
    public String readDocument(String sess, String docID)
            throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<readDocument>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(docID));
        xml.append("</DOCUMENT_ID>");
        xml.append("</readDocument>");
        if (debug)
            System.out.println("readDocument : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Uses the readLatestSubscription root with no time element, while the three-argument overload
     * below uses readSubscription with an EXECUTION_TIME. The repositoryID value goes into the
     * SUBSCRIPTION_ID element.
     */
    public String readSubscription(String sess, String repositoryID) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<readLatestSubscription>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<SUBSCRIPTION_ID>");
        xml.append(escapeXml(repositoryID));
        xml.append("</SUBSCRIPTION_ID>");
        xml.append("</readLatestSubscription>");
        if (debug)
            System.out.println("readLatestSubscription : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * executionTime is in seconds and is sent as milliseconds, for example 60 becomes 60000.
     */
    public String readSubscription(String sess, String subscriptionID, long executionTime) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<readSubscription>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<SUBSCRIPTION_ID>");
        xml.append(escapeXml(subscriptionID));
        xml.append("</SUBSCRIPTION_ID>");
        xml.append("<EXECUTION_TIME>");
        xml.append(executionTime * 1000);
        xml.append("</EXECUTION_TIME>");
        xml.append("</readSubscription>");
        if (debug)
            System.out.println("readSubscription : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Forwards to writeDocumentContent, which puts filename into the DATA element and type into
     * the TYPE element.
     */
    public String writeAttachment(String sess, String documentID, int index,
                                  String type, String filename, boolean isFile)
            throws SubscriptionException {

        return writeDocumentContent(sess, documentID, index, type, filename,
                isFile);
    }

    /**
     * The index is written as a plain decimal int and needs no escaping, since its text holds only
     * digits and a possible minus sign.
     */
    public String readAttachment(String sess, String documentID, int index)
            throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<readAttachment>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(documentID));
        xml.append("</DOCUMENT_ID>");
        xml.append("<INDEX>");
        xml.append(index);
        xml.append("</INDEX>");
        xml.append("</readAttachment>");
        if (debug)
            System.out.println("readAttachment : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");

    }

    /**
     * Returns raw bytes straight from CEnterpriseRepositoryImpl instead of building a request; no
     * debug output is printed on this path.
     */
    public byte[] readAttachmentBlock(String sess, String documentID,
                                      int index, int blockNum)
            throws SubscriptionException {

        return CEnterpriseRepositoryImpl.instance().readAttachmentBlock(sess,
                documentID, index, blockNum);
    }

    /**
     * Like readAttachmentBlock, this delegates to CEnterpriseRepositoryImpl rather than sending
     * XML through CTransaction.
     */
    public String getAttachmentType(String sess, String documentID, int index)
            throws SubscriptionException {
        return CEnterpriseRepositoryImpl.instance().getAttachmentType(sess,
                documentID, index);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralrerix.subscription.IEnterpriseRepository#getDocumentID(java.lang.String,
     *      java.lang.String)
     */
    public String getDocumentID(String sess, String repositoryID) throws SubscriptionException {
        // Asks for the latest document through the getLatestDocumentID root; the overload below
        // adds an execution time and uses the getDocumentID root instead.
        StringBuffer xml = new StringBuffer();
        xml.append("<getLatestDocumentID>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<SUBSCRIPTION_ID>");
        xml.append(escapeXml(repositoryID));
        xml.append("</SUBSCRIPTION_ID>");

        xml.append("</getLatestDocumentID>");
        if (debug)
            System.out.println("getDocumentId : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * executionTime is given in seconds and sent in milliseconds, the same scaling
     * readSubscription uses.
     */
    public String getDocumentID(String sess, String repositoryID, long executionTime) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<getDocumentID>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<SUBSCRIPTION_ID>");
        xml.append(escapeXml(repositoryID));
        xml.append("</SUBSCRIPTION_ID>");
        xml.append("<EXECUTION_TIME>");
        xml.append(executionTime * 1000);
        xml.append("</EXECUTION_TIME>");
        xml.append("</getDocumentID>");
        if (debug)
            System.out.println("getDocumentId : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralrerix.subscription.IEnterpriseRepository#getDocumentInfo(java.lang.String,
     *      java.lang.String)
     */
    public String getDocumentInfo(String sess, String docID) throws SubscriptionException {
        // Sends the session and document id under a getDocumentInfo root.
        StringBuffer xml = new StringBuffer();
        xml.append("<getDocumentInfo>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(docID));
        xml.append("</DOCUMENT_ID>");

        xml.append("</getDocumentInfo>");
        if (debug)
            System.out.println("getDocumentInfo : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Despite its name, repositoryID is sent as SUBSCRIPTION_ID under a getSubscriptionInfo root.
     */
    public String getSubscriptionInfo(String sess, String repositoryID) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<getSubscriptionInfo>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<SUBSCRIPTION_ID>");
        xml.append(escapeXml(repositoryID));
        xml.append("</SUBSCRIPTION_ID>");

        xml.append("</getSubscriptionInfo>");
        if (debug)
            System.out.println("getSubscriptionInfo : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Sends the session and document id under a getAttachmentsList root.
     */
    public String getAttachmentsList(String sess, String docID) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<getAttachmentsList>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(docID));
        xml.append("</DOCUMENT_ID>");

        xml.append("</getAttachmentsList>");
        if (debug)
            System.out.println("getAttachmentsList : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * docID is sent in a DOCUMENT_ID element under a getSubscriptionsList root.
     */
    public String getSubscriptionsList(String sess, String docID) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<getSubscriptionsList>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(docID));
        xml.append("</DOCUMENT_ID>");

        xml.append("</getSubscriptionsList>");
        if (debug)
            System.out.println("getSubscriptionsList : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Writes one PROPERTIES block per array entry and repeats the session id inside each block. An
     * empty array yields only the opening and closing root tags. A null array throws
     * NullPointerException at docID.length before anything is sent.
     */
    public String getAvailableSubscriptions(String sess, String[] docID)
            throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<getAvailableSubscriptions>");
        for (int i = 0; i < docID.length; i++) {

            // START of SUBSCRIPTION
            xml.append("<PROPERTIES>");
            xml.append("<SESSION_ID>");
            xml.append(escapeXml(sess));
            xml.append("</SESSION_ID>");
            xml.append("<SUBSCRIPTION_ID>");
            xml.append(escapeXml(docID[i]));
            xml.append("</SUBSCRIPTION_ID>");
            xml.append("</PROPERTIES>");
        }

        xml.append("</getAvailableSubscriptions>");
        if (debug)
            System.out.println("getAvailableSubscriptions : xml is \n"
                    + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Uses the expireAnySubscription root and carries no expiration time, one PROPERTIES block per
     * id. The bUseCallback flag is not placed in the request.
     */
    public String expireSubscriptions(String sess, String[] repositoryIDs,
                                      boolean bUseCallback) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<expireAnySubscription>");

        for (int i = 0; i < repositoryIDs.length; i++) {

            // START of SUBSCRIPTION
            xml.append("<PROPERTIES>");
            xml.append("<SESSION_ID>");
            xml.append(escapeXml(sess));
            xml.append("</SESSION_ID>");
            xml.append("<SUBSCRIPTION_ID>");
            xml.append(escapeXml(repositoryIDs[i]));
            xml.append("</SUBSCRIPTION_ID>");
            xml.append("</PROPERTIES>");
        }
        xml.append("</expireAnySubscription>");
        if (debug)
            System.out.println("expireSubscription : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Every PROPERTIES block gets the same EXPIRATION_TIME, which is expiryDate converted from
     * seconds to milliseconds. For example, 100 is sent as 100000.
     */
    public String expireSubscriptions(String sess, String[] repositoryIDs,
                                      long expiryDate, boolean bUseCallback) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<expireSubscriptions>");

        for (int i = 0; i < repositoryIDs.length; i++) {

            // START of SUBSCRIPTION
            xml.append("<PROPERTIES>");
            xml.append("<SESSION_ID>");
            xml.append(escapeXml(sess));
            xml.append("</SESSION_ID>");
            xml.append("<SUBSCRIPTION_ID>");
            xml.append(escapeXml(repositoryIDs[i]));
            xml.append("</SUBSCRIPTION_ID>");

            xml.append("<EXPIRATION_TIME>");
            // The multiply happens inside the loop, so it is recomputed for each id, but the
            // result is identical each time.
            xml.append(expiryDate * 1000);
            xml.append("</EXPIRATION_TIME>");
            xml.append("</PROPERTIES>");
        }
        xml.append("</expireSubscriptions>");
        if (debug)
            System.out.println("expireSubscriptions : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Sends the session and document id under an expireDocument root.
     */
    public String expireDocument(String sess, String documentID,
                                 boolean bUseCallback) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<expireDocument>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(documentID));
        xml.append("</DOCUMENT_ID>");
        xml.append("</expireDocument>");
        if (debug)
            System.out.println("expireDocument : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * The request carries only the session id; nothing in it limits which expired entries are
     * affected.
     */
    public String cleanExpiredServices(String sess, boolean bUseCallback)
            throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<cleanExpiredServices>");
        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");
        xml.append("</cleanExpiredServices>");
        if (debug)
            System.out.println("cleanExpiredServices : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Both public writeDocument overloads end here, and times must already be in milliseconds
     * because nothing is scaled in this method. One PROPERTIES block is built per repository id.
     * The same escaped documentID and documentBody are repeated in each block, so the request
     * grows with the body length times the number of ids.
     */
    private String writeDocumentToRepository(String sess,
                                             String[] repositoryIDs, boolean keepHistory, String documentID,
                                             String documentBody, long executionTime, long expiryTime,
                                             boolean bUseCallback) throws SubscriptionException {
        StringBuffer xml = new StringBuffer();
        xml.append("<writeDocumentToRepository>");
        for (int i = 0; i < repositoryIDs.length; i++) {

            // START of SUBSCRIPTION
            xml.append("<PROPERTIES>");

            // The flag becomes the literal text true or false inside KEEP_SUBSCRIPTIONS_VERSIONS,
            // and the element is written in either case.
            if (keepHistory) {
                xml.append("<KEEP_SUBSCRIPTIONS_VERSIONS>");
                xml.append("true");
                xml.append("</KEEP_SUBSCRIPTIONS_VERSIONS>");

            } else {
                xml.append("<KEEP_SUBSCRIPTIONS_VERSIONS>");
                xml.append("false");
                xml.append("</KEEP_SUBSCRIPTIONS_VERSIONS>");

            }
            xml.append("<SESSION_ID>");
            xml.append(escapeXml(sess));
            xml.append("</SESSION_ID>");
            xml.append("<SUBSCRIPTION_ID>");
            xml.append(escapeXml(repositoryIDs[i]));
            xml.append("</SUBSCRIPTION_ID>");
            xml.append("<DOCUMENT_ID>");
            xml.append(escapeXml(documentID));
            xml.append("</DOCUMENT_ID>");
            xml.append("<DATA>");
            // The body is escaped like every other text value, so markup inside it travels as
            // character data rather than as nested elements.
            xml.append(escapeXml(documentBody));
            xml.append("</DATA>");
            xml.append("<EXECUTION_TIME>");
            xml.append(executionTime);
            xml.append("</EXECUTION_TIME>");
            xml.append("<EXPIRATION_TIME>");
            xml.append(expiryTime);
            xml.append("</EXPIRATION_TIME>");
            xml.append("</PROPERTIES>");
        }
        xml.append("</writeDocumentToRepository>");
        if (debug)
            System.out.println("writeDocument : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Builds a single writeDocumentContent request in the order SESSION_ID, DOCUMENT_ID, INDEX,
     * DATA, TYPE, where DATA holds the pathOfDocument text. The final boolean parameter is not
     * written into the request.
     */
    private String writeDocumentContent(String sess, String docID, int index,
                                        String attachmentType, String pathOfDocument, boolean filename)
            throws SubscriptionException {

        StringBuffer xml = new StringBuffer();
        xml.append("<writeDocumentContent>");

        xml.append("<SESSION_ID>");
        xml.append(escapeXml(sess));
        xml.append("</SESSION_ID>");

        xml.append("<DOCUMENT_ID>");
        xml.append(escapeXml(docID));
        xml.append("</DOCUMENT_ID>");

        xml.append("<INDEX>");
        xml.append(index);
        xml.append("</INDEX>");

        xml.append("<DATA>");
        xml.append(escapeXml(pathOfDocument));
        xml.append("</DATA>");

        xml.append("<TYPE>");
        xml.append(escapeXml(attachmentType));
        xml.append("</TYPE>");

        xml.append("</writeDocumentContent>");
        if (debug)
            System.out.println("writeDocumentContent : xml is \n" + xml.toString());
        return CTransaction.initiateTransaction(xml.toString(),
                "CEnterpriseRepositoryDriver");
    }

    /**
     * Replaces the five characters that are special in XML with their standard entity references
     * and copies every other character unchanged. For example, the input a&b<"c" becomes
     * a&amp;b&lt;&quot;c&quot;. A null input returns null, and StringBuffer.append writes a null
     * String as the text "null", so a null id is sent as that word. The initial capacity is only a
     * starting size; the buffer grows as entities lengthen the output.
     */
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Ampersand is handled in the same single pass as the others, so entities produced
                // here are never escaped a second time.
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
