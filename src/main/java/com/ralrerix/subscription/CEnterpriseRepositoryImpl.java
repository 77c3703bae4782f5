/*
 * Serves as a single shared entry point for reading and writing subscription documents,
 * attachments and expiry. Most operations put the session and item identifiers into string-valued
 * parameter maps and pass them to a static method of CEnterpriseRepositoryDriver, which does the
 * work and returns a string. Caller times in seconds are converted to milliseconds before they are
 * stored. Two operations run their own query through retriever instead: one reads a Base64
 * attachment block, the other an attachment type. Both first call remapSession and turn SQL and
 * other failures into SubscriptionException codes. Blocks are read as ranges of sequence rows
 * whose width, ATTACHMENT_CHUNK_SIZE, is set once when the class loads.
 */
package com.ralrerix.subscription;

import com.ralrerix.subscription.drivers.CEnterpriseRepositoryDriver;
import com.ralrerix.subscription.drivers.IEnv;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.session.SessionInfo;
import com.ralrerix.subscription.utils.Base64;
import com.ralrerix.subscription.utils.ChunkHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CEnterpriseRepositoryImpl extends CBaseImpl implements IEnterpriseRepository, IEnv {

    /**
     * Holds the one instance that instance() creates on its first call; it is null until then.
     */
    private static IEnterpriseRepository obj = null;
    private final static String CLASSNAME = "com.ralrerix.subscription.CEnterpriseRepositoryImpl";
    private final int BUFFER_LEN = 1024;
    private final int DOCUMENT_BODY = 0;
    private final String DATE_FORMAT = "MM-dd-yyyy hh:mm:ss a";
    /**
     * Number of sequence rows in one attachment block. It starts at 32, and the static initializer
     * replaces it with four times the configured block count.
     */
    private static int ATTACHMENT_CHUNK_SIZE = 32; // default chunk size
    static {
        // Any failure lands in the catch and restores 32: a missing bundle or key, text that is
        // not a number, or a value below 1 that setAttachmentBlockCount rejects. So the class
        // always loads with a positive chunk size.
        try {
            // read chunk size from properties and update chunk size
            setAttachmentBlockCount(Integer.parseInt(SubscriptionFactory
                    .getResourceBundle("subscriptionapi")
                    .getString("AttachmentBlockSize")));
        } catch (Throwable t) {
            // fall back to the default chunk size
            ATTACHMENT_CHUNK_SIZE = 32;
        }

        // Logs the chunk size once at class load, whether it came from the configuration or from
        // the fallback.
        logger.write(Level.INFO, CLASSNAME, "<init>", "0x196",
                new String[] { String.valueOf(ATTACHMENT_CHUNK_SIZE) });

    }

    /**
     * Instances are obtained through <code>instance()</code>.
     */
    protected CEnterpriseRepositoryImpl() throws SubscriptionException {
    }

    /**
     * Synchronized so that two threads making the first call cannot build two instances. Every
     * later call returns the same object.
     */
    public static synchronized IEnterpriseRepository instance() throws SubscriptionException {
        if (obj == null) {
            obj = new CEnterpriseRepositoryImpl();
        }
        return obj;
    }

    public String writeDocument(String sessionID, String documentID, String[] subscriptionIDs,
            boolean transactional, String attsList, boolean diagnostics)
            throws SubscriptionException {
        // Dividing and then multiplying by 1000 drops the milliseconds, so 1234567 becomes
        // 1234000. The fixed expiration is passed unscaled, while the overload below multiplies
        // its arguments by 1000.
        return writeDocumentToRepository(sessionID, subscriptionIDs, 
                transactional, documentID, attsList, System.currentTimeMillis() / 1000 * 1000,
                253402300800000L, diagnostics);
    }

    public String writeDocument(String sessionID, String documentID, String[] subscriptionIDs,
            boolean transactional, String attsList, long timeStamp, long expiration, boolean diagnostics)
            throws SubscriptionException {
        // The caller passes seconds, and both values are scaled to milliseconds here, so 1700
        // becomes 1700000.
        return writeDocumentToRepository(sessionID, subscriptionIDs, transactional,
                documentID, attsList, timeStamp * 1000L, expiration * 1000L, diagnostics);
    }

    public String readDocument(String sessionID, String documentID)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "readDocument", "0x01A", new String[] { sessionID });

        // Each driver method takes an array of parameter maps, one per row it acts on. Operations
        // on a single item use a one-element array, and every value put here is a string.
        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);

        return CEnterpriseRepositoryDriver.readDocument(sql);
    }

    public String readSubscription(String sessionID, String subscriptionId)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "readSubscription", "0x01A",
                new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("SUBSCRIPTION_ID", subscriptionId);

        // Without a timestamp the driver's latest-subscription lookup is used. The overload below
        // selects by execution time instead.
        return CEnterpriseRepositoryDriver.readLatestSubscription(sql);
    }

    public String readSubscription(String sessionID, String subscriptionID, long timestamp)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "readSubscription", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("SUBSCRIPTION_ID", subscriptionID);
        // Converts seconds to milliseconds as decimal text, the same unit
        // writeDocumentToRepository stores under EXECUTION_TIME.
        sql[0].put("EXECUTION_TIME", "" + timestamp * 1000L);

        return CEnterpriseRepositoryDriver.readSubscription(sql);
    }

    public String writeAttachment(String sessionID, String documentID, int order_index,
            String attachment_type, String attachment_data, boolean diagnostics)
            throws SubscriptionException {
        return writeDocumentContent(sessionID, documentID, order_index, attachment_type,
                attachment_data, diagnostics);
    }

    public String readAttachment(String sessionID, String documentID, int order_index)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "readAttachment", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);
        // INDEX goes to the driver as text here. readAttachmentBlock and getAttachmentType put it
        // into their query maps as an Integer.
        sql[0].put("INDEX", order_index + "");

        return CEnterpriseRepositoryDriver.readAttachment(sql);
    }

    public byte[] readAttachmentBlock(String sessionID, String documentID, int order_index,
            int blockIndex) throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "readAttachmentBlock", "0x01A",
                new String[] { sessionID });

        // Collects the DATA text of every matching row, so a Base64 payload spread over several
        // rows is decoded as one string.
        ChunkHandler retBuf = new ChunkHandler();

        Map pmap = new HashMap();

        try {

            // remapSession receives pmap and returns the session whose siteID chooses where the
            // query runs. The keys added below go into the same map.
            SessionInfo sessionInfo = remapSession(sessionID, pmap);

            pmap.put("DOCUMENT_ID", documentID);
            pmap.put("INDEX", new Integer(order_index));
            // Block numbers start at 1. With a chunk size of 32, block 2 asks for sequence rows 33
            // through 64.
            pmap.put("START", String.valueOf(getStartSequence(blockIndex)));
            pmap.put("END", String.valueOf(getEndSequence(blockIndex)));

            ResultSet result = retriever.executeQuery("readAttachmentBlock", pmap, sessionInfo.siteID);
            // No rows, or a null DATA in the first row, returns an empty array rather than
            // throwing.
            if (result.next()) {
                String atmntData = result.getString("DATA");
                if(atmntData == null) {
                    return new byte[0];
                }
                retBuf.appendTrimMIME(atmntData);
                atmntData = null;

                while (result.next()) {
                    retBuf.appendTrimMIME(result.getString("DATA"));
                }
                // Decoding waits until every row has been appended, so the bytes come from the
                // whole concatenated text of the block.
                return Base64.decode(retBuf.toString().toCharArray());
            } else {
                return new byte[0];
            }
        } catch (SQLException ex) {
            // The driver's SQL error code and message are passed on as message arguments.
            throw new SubscriptionException("0x006",  new String [] { "readAttachment" , Integer
                    .toString(ex.getErrorCode()), ex.getMessage() });
        } catch (SubscriptionException ex) {
            // A SubscriptionException, for example from remapSession, is rethrown unchanged. This
            // catch must stay above the Throwable catch, or the exception would be wrapped again
            // as 0x007.
            throw ex;
        } catch (OutOfMemoryError ex) {
            // Running out of memory while collecting or decoding a large block gets its own code
            // instead of the generic wrapper below.
            throw new SubscriptionException("0xED2", new String[] { getClass().getName() + ".readAttachment" });
        } catch (Throwable t) {
            throw new SubscriptionException("0x007", new String [] {
                    SubscriptionException.getStackTrace(t), "readAttachment", this
                            .getClass().getName() });
        } finally {
            // The exit log runs on every path, including the early empty returns and every thrown
            // exception.
            logger.write(Level.FINE, CLASSNAME, "readAttachmentBlock", "0x01B",
                    new String[] { sessionID });  
        }
    }

    private int getStartSequence(int blockIdx) {
        // Start of a 1-based inclusive range: with size 32, blockIdx 1 gives 1 and blockIdx 3
        // gives 65.
        int start = 1 + ((blockIdx - 1) * ATTACHMENT_CHUNK_SIZE);
        return start;
    }

    private int getEndSequence(int blockIdx) {
        // Inclusive end: with size 32, blockIdx 3 gives 96, so consecutive blocks neither overlap
        // nor leave gaps.
        int end = (blockIdx * ATTACHMENT_CHUNK_SIZE);
        return end;
    }

    public String getAttachmentType(String sessionID, String ref_ID, int attach_number)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getAttachmentType", "0x01A", new String[] { sessionID });

        Map pmap = new HashMap();

        try {	      

            SessionInfo sessionInfo = remapSession(sessionID, pmap);

            pmap.put("DOCUMENT_ID", ref_ID);
            pmap.put("INDEX", new Integer(attach_number));

            // Only the first row is read, and any further rows are ignored.
            ResultSet result = retriever.executeQuery("getAttachmentType", pmap, sessionInfo.siteID);
            if (result.next()) {
                // A row whose DOCTYPE is null is reported as 0x195 with the document id. No row at
                // all is reported as 0x190 with the index and the id. Otherwise the method returns
                // an XML fragment whose attributes carry the id and the type, trimmed of padding.
                if (result.getString("DOCTYPE") != null) {

                    // trim the padding spaces from the type column
                    String resultData = "<mi><atmt id='" + ref_ID + "' tp='" + result.getString("DOCTYPE").trim() + "'/></mi>";
                    return resultData;
                } else {
                    throw new SubscriptionException("0x195", new String [] { ref_ID });
                }
            } else {
                throw new SubscriptionException("0x190", new String [] { Integer.toString(attach_number), ref_ID });
            }
        } catch (SQLException ex) {
            throw new SubscriptionException("0x006",
                    new String [] { "getAttachmentType" , Integer
                            .toString(ex.getErrorCode()), ex.getMessage() });
        } catch (SubscriptionException ex) {
            // Same ordering reason as in readAttachmentBlock: codes raised above pass through
            // without being wrapped.
            throw ex;
        } catch (OutOfMemoryError ex) {
            throw new SubscriptionException("0xED2", new String[] { getClass().getName() + ".getAttachmentType" });
        } catch (Throwable t) {
            throw new SubscriptionException("0x007", new String [] {
                    SubscriptionException.getStackTrace(t), "getAttachmentType", this
                            .getClass().getName() });
        } finally {
            logger.write(Level.FINE, CLASSNAME, "getAttachmentType", "0x01B", new String[] { sessionID }); 
        }
    }

    public String getDocumentID(String sessionID, String subscriptionId)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getDocumentID", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("SUBSCRIPTION_ID", subscriptionId);

        // Asks the driver for the latest document of the subscription. The overload below picks
        // one by execution time.
        return CEnterpriseRepositoryDriver.getLatestDocumentID(sql);
    }

    public String getDocumentID(String sessionID, String subscriptionId, long timestamp)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getDocumentID", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("SUBSCRIPTION_ID", subscriptionId);
        // Converts seconds to milliseconds as text, to match how EXECUTION_TIME is written.
        sql[0].put("EXECUTION_TIME", "" + timestamp * 1000L);

        return CEnterpriseRepositoryDriver.getDocumentID(sql);
    }


    public String getDocumentInfo(String sessionID, String documentID)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getDocumentInfo", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);

        return CEnterpriseRepositoryDriver.getDocumentInfo(sql);
    }


    public String getSubscriptionInfo(String sessionID, String subscriptionId)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getSubscriptionInfo", "0x01A",
                new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("SUBSCRIPTION_ID", subscriptionId);

        return CEnterpriseRepositoryDriver.getSubscriptionInfo(sql);
    }


    public String getAttachmentsList(String sessionID, String documentID)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getAttachmentsList", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);

        return CEnterpriseRepositoryDriver.getAttachmentsList(sql);
    }


    public String getSubscriptionsList(String sessionID, String documentID)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getSubscriptionsList", "0x01A",
                new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);

        return CEnterpriseRepositoryDriver.getSubscriptionsList(sql);
    }


    public String getAvailableSubscriptions(String sessionID, String[] subscriptionIDs)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "getAvailableSubscriptions", "0x01A",
                new String[] { sessionID });

        // Builds one map per requested ID, all sharing the session. An empty ID array gives the
        // driver an empty batch.
        HashMap[] sql = new HashMap[subscriptionIDs.length];
        for (int ii = 0; ii < subscriptionIDs.length; ii++) {
            sql[ii] = new HashMap();		
            sql[ii].put("SESSION_ID", sessionID);
            sql[ii].put("SUBSCRIPTION_ID", subscriptionIDs[ii]);
        }

        return CEnterpriseRepositoryDriver.getAvailableSubscriptions(sql);
    }

    public String expireSubscriptions(String sessionID, String[] subscriptionIDs, boolean diagnostics)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "expireSubscriptions", "0x01A",
                new String[] { sessionID });

        HashMap[] sql = new HashMap[subscriptionIDs.length];
        for (int ii = 0; ii < subscriptionIDs.length; ii++) {
            sql[ii] = new HashMap();		
            sql[ii].put("SESSION_ID", sessionID);
            sql[ii].put("SUBSCRIPTION_ID", subscriptionIDs[ii]);
        }

        // Without a timestamp the maps carry no EXPIRATION_TIME and go to expireAnySubscription.
        // The overload below supplies the time in milliseconds and calls expireSubscriptions.
        return CEnterpriseRepositoryDriver.expireAnySubscription(sql);
    }

    public String expireSubscriptions(String sessionID, String[] subscriptionIDs, long timestamp, boolean diagnostics)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "expireSubscriptions", "0x01A",
                new String[] { sessionID });

        HashMap[] sql = new HashMap[subscriptionIDs.length];
        for (int ii = 0; ii < subscriptionIDs.length; ii++) {
            sql[ii] = new HashMap();		
            sql[ii].put("SESSION_ID", sessionID);
            sql[ii].put("SUBSCRIPTION_ID", subscriptionIDs[ii]);
            // Every map gets the same expiration, converted from seconds to milliseconds.
            sql[ii].put("EXPIRATION_TIME", "" + timestamp * 1000L);
        }

        return CEnterpriseRepositoryDriver.expireSubscriptions(sql);
    }

    public String expireDocument(String sessionID, String documentID, boolean diagnostics)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "expireDocument", "0x01A", new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);

        return CEnterpriseRepositoryDriver.expireDocument(sql);
    }

    public String cleanExpiredServices(String sessionID, boolean diagnostics)
            throws SubscriptionException {

        logger.write(Level.FINE, CLASSNAME, "cleanExpiredServices", "0x01A",
                new String[] { sessionID });

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();		
        sql[0].put("SESSION_ID", sessionID);

        // Only the session is sent, so the driver decides which entries count as expired.
        return CEnterpriseRepositoryDriver.cleanExpiredServices(sql);
    }

    private String writeDocumentToRepository(String sessionID, String[] subscriptionIDs,
            boolean transactional, String documentID, String attsList, long timeStamp, long expiration,
            boolean diagnostics) throws SubscriptionException {

        // Builds one map per subscription, each repeating the document id, attachment list and
        // times. A document written to three subscriptions therefore produces three maps.
        HashMap[] sql = new HashMap[subscriptionIDs.length];
        for (int ii = 0; ii < subscriptionIDs.length; ii++) {
            sql[ii] = new HashMap();		
            sql[ii].put("SESSION_ID", sessionID);
            sql[ii].put("SUBSCRIPTION_ID", subscriptionIDs[ii]);
            // The flag is stored as the text "true" or "false".
            sql[ii].put("KEEP_SUBSCRIPTIONS_VERSIONS", new Boolean(transactional).toString());
            sql[ii].put("DATA", attsList);
            sql[ii].put("DOCUMENT_ID", documentID);            
            // Both times arrive in milliseconds from the public overloads and are stored as
            // decimal text.
            sql[ii].put("EXECUTION_TIME", "" + timeStamp);
            sql[ii].put("EXPIRATION_TIME", "" + expiration);
        }

        return CEnterpriseRepositoryDriver.writeDocumentToRepository(sql);
    }

    /**
     * Takes a block count, not a chunk size. The stored value is four times larger, so 10 gives a
     * chunk size of 40 rows, and values below 1 are rejected before anything changes.
     */
    public static void setAttachmentBlockCount(int blockSize) throws IllegalArgumentException {
        if(blockSize < 1) {
            throw new IllegalArgumentException("Attachment block count must be > 0");
        }
        // each block spans four chunks
        ATTACHMENT_CHUNK_SIZE = blockSize * 4;
    }
    
    public static int getAttachmentBlockCount() {
        // Reverses the setter: a chunk size of 40 reports 10, and the default of 32 reports 8.
        return ATTACHMENT_CHUNK_SIZE / 4;
    }

    private String writeDocumentContent(String sessionID, String documentID, int order_index,
            String attachment_type, String attachment_data, boolean diagnostics)
            throws SubscriptionException {

        HashMap[] sql = new HashMap[1];
        sql[0] = new HashMap();	        
        sql[0].put("SESSION_ID", sessionID);
        sql[0].put("DOCUMENT_ID", documentID);
        // INDEX is sent as text, and the type and data pass through unchanged to the driver.
        sql[0].put("INDEX", "" + order_index);
        sql[0].put("TYPE", attachment_type);
        sql[0].put("DATA", attachment_data);
               
        return CEnterpriseRepositoryDriver.writeDocumentContent(sql);
    }
}
