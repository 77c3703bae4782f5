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

    // the map answers at once: there is nothing to wait for
    public static Object read(String key, int timeout)
    {
        return repository.get(key);
    }

    public static Object remove(String key)
    {
        return repository.remove(key);
    }
}
