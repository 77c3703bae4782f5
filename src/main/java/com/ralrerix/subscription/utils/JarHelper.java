package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.log.Level;
import com.ralrerix.subscription.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This is a basic Helper class for manipulating JAR files
 */
public class JarHelper {

    /**
     * Returns the value of the specified key from the META-INF/MANIFEST.MF file in the jar
     * 
     * @param strJar The Jar filename (without the path - will be located on the classpath)
     * @param strPropertyKey The property (attribute) key, e.g. Specification-Vendor
     * @return String The value for the key
     */

    public static String getManifestValue(String strJar, String strPropertyKey) {
        String strValue = null;
        try {
            // The jar is matched by file name only, and the first classpath entry with that name
            // wins.
            strJar = locateFromClasspath(strJar);
            // Lookup and IO failures give an empty string, while a jar that lacks the attribute
            // gives null.
            if (strJar == null) {
                return "";
            }

            JarFile jar = new JarFile(strJar);
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return "";
            }
            Attributes attributes = manifest.getMainAttributes();
            strValue = attributes.getValue(strPropertyKey);
        } catch (IOException ioe) {
            Logger.instance().write(Level.WARNING, "0x001", new String[] { SubscriptionException.getStackTrace(ioe) });
            return "";
        }
        return strValue;
    }

    /**
     * Iterates through all jar files on the classpath, extracting the the value of the passed in attribute from the
     * MANIFEST
     * 
     * @param strAttribute The attribute that is the key for the desired property
     * @param strAttributeValue The value we are trying to match for the attribute, e.g. "Alarm Subscriptions"
     * @param strProperty The property that is requested if the specified attribute value is found
     */

    public static String getManifestValue(String strAttribute, String strAttributeValue, String strProperty) {
        // Every classpath entry is tried. Entries that cannot be opened as a jar, or that have no
        // manifest, throw and are skipped by the empty catch.
        String cps = System.getProperty("java.class.path"); // NON-NLS
        String pathSep = System.getProperty("path.separator"); // NON-NLS
        StringTokenizer st = new StringTokenizer(cps, pathSep);

        String jarFilePath = null;
        if (strAttribute != null && strAttributeValue != null) {
            strAttribute = strAttribute.trim();
            strAttributeValue = strAttributeValue.trim();

            while (st.hasMoreTokens()) {
                jarFilePath = st.nextToken().trim();
                try {
                    JarFile jar = new JarFile(jarFilePath);
                    Manifest m = jar.getManifest();
                    Attributes attributes = m.getMainAttributes();
                    String strTemp = attributes.getValue(strAttribute);
                    if (strTemp != null) {
                        strTemp = strTemp.trim();
                    }
                    // Both values are trimmed before comparing, and the comparison is
                    // case-sensitive.
                    if (strAttributeValue.equals(strTemp)) {
                        // The first matching jar decides the answer. If that jar lacks
                        // strProperty, null is returned and no later jar is tried.
                        return attributes.getValue(strProperty);
                    }
                } catch (Exception e) {
                } // ignore, most likely a system file in the class path
            }
        }
        // An empty string means no jar matched, or one of the two attribute arguments was null.
        return "";
    }

    /**
     * This utility method iterates through a a set of jars listed in the runtimes classpath until it finds one that
     * matches the passed in jar name
     * 
     * @param strJar Name of the Jar (without the path)
     * @return String The full path of the jar file or null
     */
    protected static String locateFromClasspath(String strJar) {
        String cps = System.getProperty("java.class.path"); // NON-NLS
        String pathSep = System.getProperty("path.separator"); // NON-NLS
        StringTokenizer st = new StringTokenizer(cps, pathSep);

        String jarFileTrim = null;
        String jarFilePath = null;
        // A null or empty name returns null without scanning the classpath.
        if (strJar == null || strJar.equals("")) {
            return jarFilePath;
        }
        strJar = strJar.trim();

        while (st.hasMoreTokens()) {
            jarFilePath = st.nextToken().trim();
            File file = new File(jarFilePath);
            jarFileTrim = file.getName();
            // Names must match exactly, including case and extension.
            if (jarFileTrim.equals(strJar)) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Expects a jar name and a manifest attribute key. It prints the located path and then the
     * value.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 2) {
            System.out.println(locateFromClasspath(args[0]));
            System.out.println(getManifestValue(args[0], args[1]));
        }
    }
}
