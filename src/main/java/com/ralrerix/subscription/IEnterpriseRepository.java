package com.ralrerix.subscription;

/*
 * Interface
 * 
 * This interface defines the methods, which should be implemented by a Storage Service.
 */

public interface IEnterpriseRepository {
    /**
     * These KEY_ names are property ids. The writeDocument example shows DOCUMENT_ID and
     * EXPIRATION_TIME as prop i values.
     */
    public final static String KEY_DOCUMENT_ID = "DOCUMENT_ID";

    /**
     * Property id for document data.
     */
    public final static String KEY_DATA = "DATA";

    /**
     * Property id paired with the execTime arguments of the overloads below.
     */
    public final static String KEY_EXECUTION_TIME = "EXECUTION_TIME";

    /**
     * Property id paired with expireTime and with expiration handling.
     */
    public final static String KEY_EXPIRATION_TIME = "EXPIRATION_TIME";

    /**
     * Property id for an index, as used by the index arguments of the attachment methods.
     */
    public final static String KEY_INDEX = "INDEX";

    /**
     * The chunk size limit that writeDocument refers to. The unit is not stated here.
     */
    public final static int CHUNK_SIZE = 2000;

    /**
     * This method is used to save a document to SS Metadata information is optional. . This method also has the responsibility to save chunkable info
     * into SS, possibly depending on chunk size limit.
     * 
     * @param subscriptionID
     *            the subscription the document belongs to
     * @param documentID
     *            the id of the document to be saved
     * @param body_files
     *            input xhtml body files
     * @param overwritten
     *            whether an existing document is overwritten
     * @param ver
     *            the document version
     * @param isEntireChunk
     *            boolean flag indicates data transmission by chunk or not.
     * 
     * @throws SubscriptionException
     * 
     * @return <metainfo xmlns="urn:RalreRixSubscription"> <si ri="DEV" oi="Document1" /> <propmap>
     *         <prop i="DOCUMENT_ID" c1="Sales Report" n="The Sales Report by Year" /> <prop i="EXPIRATION_TIME" c2="12" /> <prop i="MW_WIDTH" c1="desktop" />
     *         </propmap> </metainfo>
     */
    public String writeDocument(String subscriptionID, String documentID, String[] body_files, boolean overwritten, String ver, boolean isEntireChunk) throws SubscriptionException;

    /**
     * Same as the overload above, with execTime and expireTime given explicitly as longs.
     */
    public String writeDocument(String subscriptionID, String documentID, String[] body_files, boolean overwritten, String ver, long execTime, long expireTime, boolean isEntireChunk) throws SubscriptionException;

    /**
     * This method is used to get an Enterprise Repository-based document for a given document id.
     * 
     * @param metainfo
     *            metainfo string
     * @param documentID
     *            the id of the document to be saved
     * 
     * @throws SubscriptionException
     * 
     * @return <metainfo xmlns="urn:RalreRixSubscription"> <si ri="DEV" oi="Document1" /> <propmap> <prop i="EXPIRATION_TIME" c2="12" /> <prop
     *         i="MW_WIDTH" c1="desktop" /> </propmap> <body>....XML Document Body containing EJB metainfo in text format... </body> </metainfo>
     */
    public String readDocument(String metainfo, String documentID) throws SubscriptionException;

    /**
     * Reads a subscription without an execution time.
     */
    public String readSubscription(String metainfo, String subscriptionID) throws SubscriptionException;

    /**
     * Overload that selects by execTime as well as subscription ID.
     */
    public String readSubscription(String metainfo, String subscriptionID, long execTime) throws SubscriptionException;

    /**
     * isEntireChunk has the same meaning as in writeDocument: whether the data is sent in one
     * piece.
     */
    public String writeAttachment(String metainfo, String subscriptionID, int attachID, String mime_type, String attachFile, boolean isEntireChunk) throws SubscriptionException;

    /**
     * attachID matches the id given to writeAttachment.
     */
    public String readAttachment(String metainfo, String subscriptionID, int attachID) throws SubscriptionException;

    /**
     * Returns raw bytes rather than an XML string. index selects the block.
     */
    public byte[] readAttachmentBlock(String metainfo, String subscriptionID, int index, int kByte) throws SubscriptionException;

    /**
     * index selects the attachment whose MIME type is returned.
     */
    public String getAttachmentType(String metaInfo, String subscriptionID, int index) throws SubscriptionException;

    /**
     * This method is used to get documentID for given subscription ID, it directly uses SQL to retrieve the information.
     * 
     * @param subscriptionID
     *            the id of the subscription to be retrieved
     * 
     * @throws SubscriptionException
     * 
     * @return documentID
     */
    public String getDocumentID(String subscriptionID, String metainfo) throws SubscriptionException;

    /**
     * Overload of getDocumentID that also takes execTime.
     */
    public String getDocumentID(String subscriptionID, String metainfo, long execTime) throws SubscriptionException;

    /**
     * This method is used to get document info for a given document ID.
     * 
     * @param docId
     *            the id of the document to be retrieved
     * 
     * @return document info in XML format
     * 
     * @throws SubscriptionException
     */
    public String getDocumentInfo(String docId, String metadataXML) throws SubscriptionException;

    /**
     * This method is used to get subscription info for a given subscription ID.
     * 
     * @param subscriptionID
     *            the id of the subscription to be retrieved
     * 
     * @return subscription info in XML format
     * 
     * @throws SubscriptionException
     */
    public String getSubscriptionInfo(String subscriptionID, String metadataXML) throws SubscriptionException;

    /**
     * Retrieve attachments by Document ID.
     * 
     * @param docId
     *            docId
     * @param metadataXML
     *            metadataXML
     * 
     * @return attachments list in XML format
     * 
     * @throws SubscriptionException
     */
    public String getAttachmentsList(String docId, String metadataXML) throws SubscriptionException;

    /**
     * Retrieve subscriptions by Document ID
     * 
     * @param docId
     * @param metadataXML
     * 
     * @return subscription list in XML format
     * 
     * @throws SubscriptionException
     */
    public String getSubscriptionsList(String docId, String metadataXML) throws SubscriptionException;

    /**
     * Retrieve subscriptions by Document ID.
     * 
     * @param metadataXML
     * @param docIds
     * @return subscription list in XML format
     * @throws SubscriptionException
     */
    public String getAvailableSubscriptions(String metadataXML, String[] docIds) throws SubscriptionException;

    /**
     * This method is used to expire all or any documents that conform to exActional criteria.
     * 
     * @param metadataXML
     *            metadataXML
     * @param docVersions
     *            the versions.
     * @param onlyIfExpired
     *            onlyIfExpired
     * @return expire all or any documents that conform to exActional criteria.
     * @throws SubscriptionException
     */
    public String expireSubscriptions(String metadataXML, String[] docVersions, boolean onlyIfExpired) throws SubscriptionException;

    /**
     * Same as the overload above, with execTime inserted before onlyIfExpired.
     */
    public String expireSubscriptions(String metadata, String[] docVersions, long execTime, boolean onlyIfExpired) throws SubscriptionException;

    /**
     * This method is used to expire given document version.
     * 
     * @param docId
     *            docId
     * @param metadataXML
     *            metadataXML
     * @param cleanExecFlag
     *            cleanExecFlag
     * @return the result of the expiration.
     * 
     * @throws SubscriptionException
     */
    public String expireDocument(String docId, String metadataXML, boolean cleanExecFlag) throws SubscriptionException;

    /**
     * isCompleted is passed through to the cleanup.
     */
    public String cleanExpiredServices(String metadataXML, boolean isCompleted) throws SubscriptionException;

}
