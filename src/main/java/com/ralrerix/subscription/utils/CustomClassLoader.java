package com.ralrerix.subscription.utils;

/**
 * The class loader through which the configuration files and templates are found.
 */
public class CustomClassLoader
{
    public static ClassLoader getClassLoader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if(loader == null)
            loader = CustomClassLoader.class.getClassLoader();
        return loader;
    }
}
