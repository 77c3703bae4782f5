/*
 * Holds one shared connection object to the transaction host, created on first use from the
 * subscriptionapi bundle and dropped by reconnect or disconnect. execute sends a request and waits
 * for the answer. executeAsync runs execute on a daemon thread and parks the answer in a map under
 * a generated id; callers poll it with getAsyncStatus and collect it once with getAsyncResults.
 * execute and the repository methods call connect themselves, so no separate connect call is
 * needed.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.mstr.transactor.communication.clientCommunication;
import com.mstr.transactor.driver.util.drLoggerProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * The client side of the transaction host: sends a driver name and the request XML
 * (TS_XML) to the host and hands back the driver's answer, and reaches the host's
 * shared repository and log.
 */
public class CommunicationServer
{
    private static CommunicationServer server = new CommunicationServer();
    /**
     * Counts the async requests; it is changed only under the asyncResults lock.
     */
    private static int asyncCounter = 0;

    private clientCommunication comm = null;
    private Map asyncResults = new HashMap();

    private CommunicationServer()
    {
    }

    public static CommunicationServer instance()
    {
        return server;
    }

    public static void setSocketTimeout()
    {
    }

    public synchronized void connect(boolean strict) throws SubscriptionException
    {
        if(comm == null)
        {
            comm = new clientCommunication();
            try
            {
                comm.init(java.util.ResourceBundle.getBundle("subscriptionapi"));
            }
            catch(Exception e)
            {
                // Cleared on failure so that the next call tries to connect again rather than use
                // an object whose init failed.
                comm = null;
                throw new SubscriptionException("0x007", new String[] {
                    e.toString(), "connect", getClass().getName()
                });
            }
        }
    }

    public void connect() throws SubscriptionException
    {
        connect(false);
    }

    public synchronized void reconnect() throws SubscriptionException
    {
        // Dropping the old object makes connect build and init a new one.
        comm = null;
        connect(false);
    }

    public synchronized void disconnect() throws SubscriptionException
    {
        comm = null;
    }

    public void loadConfig() throws SubscriptionException
    {
    }

    public String execute(String xml, String driverName) throws SubscriptionException
    {
        connect(false);
        try
        {
            // clientCommunication takes the driver name first. Any failure becomes 0x007 naming
            // the driver.
            return comm.execute(driverName, xml);
        }
        catch(Exception e)
        {
            throw new SubscriptionException("0x007", new String[] {
                e.toString(), "execute", driverName
            });
        }
    }

    // runs the request in the background; the answer is kept under the returned id
    public String executeAsync(final String xml, final String driverName) throws SubscriptionException
    {
        final String id;
        synchronized(asyncResults)
        {
            // The id is T, the current milliseconds, an underscore and the counter, so the third
            // request ends in _3. The counter keeps ids apart within the same millisecond, and the
            // null entry marks the request as pending.
            id = "T" + System.currentTimeMillis() + "_" + (++asyncCounter);
            asyncResults.put(id, null);
        }
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                String answer;
                try
                {
                    answer = execute(xml, driverName);
                }
                catch(SubscriptionException e)
                {
                    // An error becomes the stored answer, so the caller collects it like any other
                    // reply.
                    answer = e.getMessage();
                }
                synchronized(asyncResults)
                {
                    asyncResults.put(id, answer);
                }
            }
        });
        // A daemon thread, so pending requests do not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return id;
    }

    public boolean getAsyncStatus(String id) throws SubscriptionException
    {
        synchronized(asyncResults)
        {
            // False both while the request is pending and for an id that was never issued or was
            // already collected.
            return asyncResults.get(id) != null;
        }
    }

    public String getAsyncResults(String id) throws SubscriptionException
    {
        synchronized(asyncResults)
        {
            // Removing the entry lets each answer be collected once. A second call, or a call
            // before the answer arrives, returns null and forgets the id.
            return (String)asyncResults.remove(id);
        }
    }

    // the host's log table; values[5] is the severity
    public void log(String table, String[] headers, String[] values)
    {
        // values[5] must parse as an integer, or a NumberFormatException is thrown.
        new drLoggerProxy().write(table, Integer.parseInt(values[5]), headers, values);
    }

    public void repositorySet(String key, Object value) throws SubscriptionException
    {
        connect(false);
        comm.drRepositoryProxy.write(key, value);
    }

    public Object repositoryGet(String key) throws SubscriptionException
    {
        connect(false);
        return comm.drRepositoryProxy.read(key, 0);
    }

    public Object repositoryRemove(String key) throws SubscriptionException
    {
        connect(false);
        return comm.drRepositoryProxy.remove(key);
    }
}
