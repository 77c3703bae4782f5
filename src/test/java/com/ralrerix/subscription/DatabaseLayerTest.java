/*
 * Checks the database layer on H2. After ActionInfo is initialized, the retriever from
 * RetrieveFactory runs named actions for a given site id, and a duplicate-key insert must surface
 * as a SubscriptionException carrying C0045006. A third test covers SemaphoreHandler.acquire over
 * Mutex objects: a failed acquire must leave a semaphore other threads can still take.
 */
package com.ralrerix.subscription;

import static org.junit.Assert.*;

import com.ralrerix.subscription.configsql.ActionInfo;
import com.ralrerix.subscription.db.IRetrieve;
import com.ralrerix.subscription.db.RetrieveFactory;
import com.ralrerix.subscription.utils.ISemaphore;
import com.ralrerix.subscription.utils.Mutex;
import com.ralrerix.subscription.utils.SemaphoreHandler;

import java.util.HashMap;

import javax.sql.RowSet;

import org.junit.Test;

public class DatabaseLayerTest
{
    @Test
    public void runsTextAndPreparedActionsOnH2() throws Exception
    {
        // Both init variants run before the first action is looked up.
        ActionInfo.instance().init(true);
        ActionInfo.instance().init(false);
        IRetrieve retriever = RetrieveFactory.instance(0);

        // text action: the site list of the metadata repository
        RowSet rs = retriever.executeQuery("getGroups", null, "admin");
        assertTrue(rs.next());
        assertEquals("SITE0000000000000000000000000001", rs.getString(1));
        assertEquals("SITEINFO", rs.getString("ENTRY_VALUE"));

        // prepared actions, on the imported site
        HashMap m = new HashMap();
        // SESSION_ID is the parameter putSession binds. getSession must then find exactly one row
        // for it.
        m.put("SESSION_ID", "abc");
        assertEquals(1, retriever.executeUpdate("putSession", m, "SITE0000000000000000000000000001"));
        rs = retriever.executeQuery("getSession", m, "SITE0000000000000000000000000001");
        assertTrue(rs.next());
        assertEquals("abc", rs.getString("session_id"));
        assertFalse(rs.next());
    }

    @Test
    public void wrapsSQLErrorsAs0x006() throws Exception
    {
        HashMap m = new HashMap();
        m.put("SESSION_ID", "dup");
        IRetrieve retriever = RetrieveFactory.instance(0);
        // The first insert creates the row, so the same key a second time has to throw.
        retriever.executeUpdate("putSession", m, "admin");
        try
        {
            retriever.executeUpdate("putSession", m, "admin");
            fail("duplicate key accepted");
        }
        catch(SubscriptionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("C0045006") >= 0);
        }
    }

    @Test
    public void semaphoresTakenBeforeOneThatTimesOutAreGivenBack() throws Exception
    {
        final Mutex first = new Mutex(), second = new Mutex();
        final boolean[] taken = new boolean[1];
        // Another thread takes second, and join makes sure it holds second before acquire runs
        // here.
        Thread other = new Thread() { public void run() { second.acquireWithoutBlocking(); } };
        other.start();
        other.join();
        try
        {
            // With second held by that thread, acquiring both within the limit of 50 must fail
            // with C00457D0.
            SemaphoreHandler.acquire(new ISemaphore[] { second, first }, 50);
            fail("a mutex held by another thread was taken");
        }
        catch(SubscriptionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("C00457D0") >= 0);
        }
        // A fresh thread can still take first without blocking, which shows the failed acquire
        // left first free.
        other = new Thread() { public void run() { taken[0] = first.acquireWithoutBlocking(); } };
        other.start();
        other.join();
        assertTrue(taken[0]);
    }
}
