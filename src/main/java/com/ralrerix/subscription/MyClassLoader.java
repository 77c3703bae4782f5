/*
 * Empty ClassLoader subclass whose no-argument constructor makes the system class loader its
 * parent.
 */
package com.ralrerix.subscription;

class MyClassLoader extends ClassLoader
{
}
