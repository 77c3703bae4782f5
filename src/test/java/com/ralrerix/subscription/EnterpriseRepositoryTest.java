/*
 * Drives one enterprise repository through a full document life cycle and through its error
 * replies, once in process and once through the host. The life-cycle helper writes two documents
 * with attachments for two subscriptions, and then reads them back whole and block by block. It
 * looks them up by subscription, time and document, expires them step by step, and ends with the
 * clean-up that removes them. Each step depends on the state the earlier steps left, so the order
 * of calls matters. The tag letter keeps the ids of the two modes apart.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;
import static com.ralrerix.subscription.TestSupport.*;

import com.ralrerix.subscription.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EnterpriseRepositoryTest
{
    /** a body of two chunks (1330 characters each) */
    private static String body(String name)
    {
        StringBuffer b = new StringBuffer("<report id='" + name + "'>");
        for (int i = 0; i < 100; i++)
            b.append("line " + i + " of " + name + ";");
        return b.append("</report>").toString();
    }

    /**
     * Turns a thrown SubscriptionException into its message, so the same assertError check works
     * whether the error is thrown or comes back as a reply string.
     */
    private static String attachmentType(IEnterpriseRepository repo, String session, String doc, int index)
    {
        try {
            return repo.getAttachmentType(session, doc, index);
        } catch (SubscriptionException e) {
            return e.getMessage();
        }
    }

    private void documentLifeCycle(ISubscriptionFactory factory, String tag) throws Exception
    {
        IEnterpriseRepository repo = factory.createEnterpriseRepository();
        String session = newSession(factory);
        String subA = "J" + tag + "SUBA", subB = "J" + tag + "SUBB";
        String doc1 = "J" + tag + "DOC1", doc2 = "J" + tag + "DOC2", doc3 = "J" + tag + "DOC3";
        String body1 = body(doc1), body2 = body(doc2);
        // Ten thousand bytes are filled with i * 7 cut to a byte, so the values cycle through many
        // byte values. Base64 makes the text attachment that is later read back as bytes.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        String pdf = new String(Base64.encode(bytes));
        // Times are in Unix seconds. doc2's window runs from one minute ahead of now to one hour
        // after that.
        long later = System.currentTimeMillis() / 1000 + 60;

        // write: doc1 now for both subscriptions, doc2 later for subA, each with attachments
        assertOK(repo.writeDocument(session, doc1, new String[] { subA, subB }, true, body1, true));
        // The first attachment write answers an er reply with id 0 and des 11 rather than the
        // plain OK form, and the test pins that exact reply.
        assertEquals("<mi><er id='0' des='11'/></mi>", repo.writeAttachment(session, doc1, 1, "application/pdf", pdf, true));
        assertOK(repo.writeAttachment(session, doc1, 2, "text/plain", "notes of " + doc1, true));
        assertOK(repo.writeDocument(session, doc2, new String[] { subA }, true, body2, later, later + 3600, true));
        assertOK(repo.writeAttachment(session, doc2, 1, "text/plain", "notes of " + doc2, true));

        // read whole
        assertEquals("<mi><oi tp='text/xml'>" + body1 + "</oi></mi>", repo.readDocument(session, doc1));
        assertEquals("<mi><oi tp='text/xml'>" + body2 + "</oi></mi>", repo.readSubscription(session, subA));
        // Reading subA at the start of doc2's window still gives doc2's body.
        assertEquals("<mi><oi tp='text/xml'>" + body2 + "</oi></mi>", repo.readSubscription(session, subA, later));
        assertEquals("<mi><atmt id='" + doc1 + "' tp='application/pdf'>" + pdf + "</atmt></mi>", repo.readAttachment(session, doc1, 1));
        assertEquals("<mi><atmt id='" + doc2 + "' tp='text/plain'>notes of " + doc2 + "</atmt></mi>", repo.readAttachment(session, doc2, 1));
        assertEquals("<mi><atmt id='" + doc1 + "' tp='application/pdf'/></mi>", attachmentType(repo, session, doc1, 1));

        // read block by block (one block = four chunks)
        CEnterpriseRepositoryImpl.setAttachmentBlockCount(1);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Three blocks are enough to return all 10000 bytes in order. The fourth block comes back
        // as an empty array, which marks the end.
        for (int block = 1; block <= 3; block++)
            read.write(repo.readAttachmentBlock(session, doc1, 1, block));
        assertArrayEquals(bytes, read.toByteArray());
        assertEquals(0, repo.readAttachmentBlock(session, doc1, 1, 4).length);

        // look up: ids, versions (doc1 found again by the time listed), document info and lists
        assertEquals("<mi><in tp='14' id='" + doc2 + "'/></mi>", repo.getDocumentID(session, subA));
        assertEquals("<mi><in tp='14' id='" + doc2 + "'/></mi>", repo.getDocumentID(session, subA, later));
        String versions = repo.getSubscriptionInfo(session, subA);
        // Captures doc1's listed exct time. doc2 must be the first version listed.
        Matcher m = Pattern.compile("<ver id='" + doc1 + "' exct='([^']+)' expt='[^']+'/>").matcher(versions);
        assertTrue(versions, versions.startsWith("<mi><vers><ver id='" + doc2 + "' ") && m.find());
        // The exct text is parsed with a US 12-hour pattern and turned into seconds, so that exact
        // moment can be used as a lookup time.
        long time1 = new SimpleDateFormat("MM/dd/yyyy KK:mm:ss a", Locale.US).parse(m.group(1)).getTime() / 1000;
        assertEquals("<mi><in tp='14' id='" + doc1 + "'/></mi>", repo.getDocumentID(session, subA, time1));
        assertEquals("<mi><oi tp='text/xml'>" + body1 + "</oi></mi>", repo.readSubscription(session, subB, time1));
        String atmts = "<atmts><atmt ix='0' tp='text/xml'/><atmt ix='1' tp='application/pdf'/><atmt ix='2' tp='text/plain'/></atmts>";
        String info = repo.getDocumentInfo(session, doc1);
        assertTrue(info, info.matches("<mi><subs><sub id='" + subA + "' exct='[^']+' expt='[^']+'/><sub id='" + subB + "' [^>]+/></subs>" + atmts + "</mi>"));
        assertEquals("<mi>" + atmts + "</mi>", repo.getAttachmentsList(session, doc1));
        assertTrue(repo.getSubscriptionsList(session, doc1).matches("<mi><subs><sub id='" + subA + "' [^>]+/><sub id='" + subB + "' [^>]+/></subs></mi>"));
        String available = repo.getAvailableSubscriptions(session, new String[] { subA, subB });
        // subA appears twice, once for doc2 and once for doc1, and subB once, for doc1.
        assertTrue(available, available.matches("<mi><subs><sub id='" + subA + "' docid='" + doc2 + "' [^>]+/><sub id='" + subA + "' docid='"
            + doc1 + "' [^>]+/><sub id='" + subB + "' docid='" + doc1 + "' [^>]+/></subs></mi>"));

        // expire doc2: subA falls back to doc1; doc2 keeps its (expired) subscription only in the full list
        assertOK(repo.expireDocument(session, doc2, true));
        assertEquals("<mi><oi tp='text/xml'>" + body1 + "</oi></mi>", repo.readSubscription(session, subA));
        // doc2 now has an empty subs list, but its attachments remain: index 0 is the text/xml
        // body and index 1 is its note.
        assertEquals("<mi><subs></subs><atmts><atmt ix='0' tp='text/xml'/><atmt ix='1' tp='text/plain'/></atmts></mi>", repo.getDocumentInfo(session, doc2));
        assertTrue(repo.getSubscriptionsList(session, doc2).matches("<mi><subs><sub id='" + subA + "' [^>]+/></subs></mi>"));

        // a document written without history expires the earlier versions of its subscriptions
        assertOK(repo.writeDocument(session, doc3, new String[] { subB }, false, "<report/>", true));
        assertTrue(repo.getDocumentInfo(session, doc1).startsWith("<mi><subs><sub id='" + subA + "' "));
        assertOK(repo.expireSubscriptions(session, new String[] { subB }, true));
        assertEquals("<mi><subs></subs></mi>", repo.getAvailableSubscriptions(session, new String[] { subB }));
        // The expiry time is an hour before doc2's window starts. After it, reading subA fails
        // with 0x191, the same reply an unknown subscription gets.
        assertOK(repo.expireSubscriptions(session, new String[] { subA }, later - 3600, true));
        assertError("0x191", repo.readSubscription(session, subA));

        // clean-up removes the documents whose subscriptions all expired
        assertOK(repo.cleanExpiredServices(session, true));
        assertError("0x192", repo.readDocument(session, doc1));
        assertEquals("<mi><vers></vers></mi>", repo.getSubscriptionInfo(session, subA));
    }

    private void errorReplies(ISubscriptionFactory factory, String tag) throws Exception
    {
        IEnterpriseRepository repo = factory.createEnterpriseRepository();
        String session = newSession(factory);
        String doc = "J" + tag + "ERRDOC", sub = "J" + tag + "ERRSUB";
        // The window runs from second 1000 to 2000000000, and the last flag is false, unlike the
        // life-cycle writes.
        assertOK(repo.writeDocument(session, doc, new String[] { sub }, true, "<report/>", 1000, 2000000000, false));
        assertError("0x192", repo.readDocument(session, "JNODOC"));
        assertError("0x190", repo.readAttachment(session, doc, 1));
        assertError("0x190", attachmentType(repo, session, doc, 1));
        assertError("0x191", repo.readSubscription(session, "JNOSUB"));
        assertError("0x191", repo.getDocumentID(session, "JNOSUB"));
        // At the same lookup time, getDocumentID answers 0x194 while readSubscription answers
        // 0x191.
        assertError("0x194", repo.getDocumentID(session, sub, 1001));
        assertError("0x191", repo.readSubscription(session, sub, 1001));
    }

    /**
     * Each mode gets its own tag, P or T, so the two runs write different document and
     * subscription ids.
     */
    @Test
    public void documentLifeCycleInProcess() throws Exception
    {
        documentLifeCycle(inProcess(), "P");
    }

    @Test
    public void documentLifeCycleThroughTheHost() throws Exception
    {
        documentLifeCycle(transactor(), "T");
    }

    @Test
    public void errorRepliesInBothModes() throws Exception
    {
        errorReplies(inProcess(), "P");
        errorReplies(transactor(), "T");
    }
}
