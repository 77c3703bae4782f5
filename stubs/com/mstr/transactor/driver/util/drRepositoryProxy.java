// Stand-in for the Transactor host's shared repository (com.mstr.transactor, not available):
// one map for the whole JVM, shared by the host and every driver.
package com.mstr.transactor.driver.util;

import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class drRepositoryProxy
{
    private static ConcurrentHashMap repository = new ConcurrentHashMap();

    public drRepositoryProxy()
    {
    }

    public void init(ResourceBundle bundle)
    {
    }

    public static void write(String key, Object value)
    {
        repository.put(key, value);
    }

    // waits up to timeout milliseconds for the key to appear
    public static Object read(String key, int timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        Object value = repository.get(key);
        while(value == null && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
                break;
            }
            value = repository.get(key);
        }
        return value;
    }

    public static Object remove(String key)
    {
        return repository.remove(key);
    }
}
