// Stand-in for the Transactor host's connection registry (com.mstr.transactorx, not available).
// The registry itself is db.TransactorWrapper; this keeps the generation that reset and init
// move on, so that the wrapper reloads DBDriver.properties on its next use.
package com.mstr.transactorx.dbdriver;

import java.util.ResourceBundle;

public class ConnectionMgr
{
    private static volatile int generation = 0;

    public static void reset()
    {
        generation++;
    }

    public static void init()
    {
        flushResourceBundleCache();
        generation++;
    }

    public static int getGeneration()
    {
        return generation;
    }

    public static void flushResourceBundleCache()
    {
        ResourceBundle.clearCache();
        ResourceBundle.clearCache(Thread.currentThread().getContextClassLoader());
        ResourceBundle.clearCache(ConnectionMgr.class.getClassLoader());
    }
}
