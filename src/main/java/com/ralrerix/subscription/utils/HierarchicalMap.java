package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * A hierarchical map implementation built on top of the standard HashMap
 */
public class HierarchicalMap {

    /**
     * Add a node into the hierarchical map
     * 
     * @param hmSource The hierarchical map to add into
     * @param strKey The key to add
     * @param strValue The value for the key
     */
    public static void insert(Map hmSource, String strKey, String strValue) throws SubscriptionException {
        // Dots separate the levels: "a.b.c" walks or creates maps a and b and stores the value
        // under c. StringTokenizer skips empty segments, so "a..b" acts as "a.b".
        StringTokenizer st = new StringTokenizer(strKey, ".");
        Map hmTemp = hmSource;
        // All but the last token name intermediate maps. A key with no tokens, such as "" or ".",
        // makes nextToken below throw NoSuchElementException.
        int nTokenNum = st.countTokens() - 1;
        for (int i = 0; i < nTokenNum; i++) {
            String strToken = st.nextToken();

            if (!hmTemp.containsKey(strToken)) {
                Map hmNew = new HashMap();
                hmTemp.put(strToken, hmNew);
                hmTemp = hmNew;
            } else {
                /*
                 * If there is already an element with the same key then casting this element to the Map interface would
                 * throw the ClassCastException. We catch it and rethrow our own exception.
                 */
                try {
                    hmTemp = (Map) hmTemp.get(strToken);
                } catch (ClassCastException e) {
                    throw new SubscriptionException("0x3F0", new String[] { strValue, strKey });
                }
            }
        }
        // If the last token already holds a sub-map, that whole subtree is replaced by the string.
        String strToken = st.nextToken();
        /*
         * An existing value for the last token is replaced without raising an error.
         */
        if (hmTemp.put(strToken, strValue) != null) {
        }
    }

    /**
     * Insert a value into the hierarchical map using an array of keys
     * 
     * @param hmSource The hierarchical map to add into
     * @param strKeys The key array to add, e.g. {k1, k2:hello, k3:world, k4}
     * @param strValue The value for the key
     */
    public static void insert(Map hmSource, String[] strKeys, String strValue) throws SubscriptionException {
        // A null array does nothing. An empty array fails with ArrayIndexOutOfBoundsException at
        // strKeys[0].
        if (strKeys != null) {
            Map hmTemp = hmSource;
            int i;
            for (i = 0; i < strKeys.length - 1; i++) {
                // Each array element is one level, dots included, so {"a.b"} is one key and not
                // two.
                String strToken = strKeys[i];

                if (!hmTemp.containsKey(strToken)) {
                    Map hmNew = new HashMap();
                    hmTemp.put(strToken, hmNew);
                    hmTemp = hmNew;
                } else {
                    /*
                     * If there is already an element with the same key then casting this element to the Map interface
                     * would throw the ClassCastException. We catch it and rethrow our own exception.
                     */
                    try {
                        hmTemp = (Map) hmTemp.get(strToken);
                    } catch (ClassCastException e) {
                        throw new SubscriptionException("0x3F0", new String[] { strValue, toString(strKeys) });
                    }
                }
            }
            String strToken = strKeys[i];
            // Unlike the dotted insert, an existing last key raises 0x3F1 instead of being
            // replaced, whether it holds a value or a sub-map.
            if (hmTemp.containsKey(strToken)) {
                throw new SubscriptionException("0x3F1", new String[] { toString(strKeys), strValue });
            } else {
                hmTemp.put(strToken, strValue);
            }
        }
    }

    /**
     * To retrieve a particular value from a hierarchical map
     * 
     * @param hmSource The hierarchical map
     * @param strPath The path of the key to be retrieved
     * @return Object The value
     */
    private static Object get(Map hmSource, String strPath) {
        if (hmSource != null && strPath != null) {
            Object oTemp = hmSource;
            StringTokenizer st = new StringTokenizer(strPath, ".");
            while (st.hasMoreElements()) {
                Object oKey = st.nextElement();
                // A null result can mean a missing key, a stored null, or a path that runs through
                // a string value.
                if (oTemp instanceof Map && ((Map) oTemp).containsKey(oKey)) {
                    oTemp = ((Map) oTemp).get(oKey);
                } else {
                    return null;
                }
            }
            return oTemp;
        } else {
            return null;
        }
    }

    /**
     * Gets the value from the map associated to the path
     * 
     * @param hmSource
     * @param arrPath
     * @return Object the value
     */
    public static Object get(Map hmSource, String[] arrPath) {
        if (hmSource != null && arrPath != null) {
            Object oTemp = hmSource;
            int i = 0;
            for (i = 0; i < arrPath.length; i++) {
                Object oKey = arrPath[i];
                if (oTemp instanceof Map && ((Map) oTemp).containsKey(oKey)) {
                    oTemp = ((Map) oTemp).get(oKey);
                } else {
                    return null;
                }
            }
            return oTemp;
        } else {
            return null;
        }
    }

    /**
     * Retrieve the name from the path provided, e.g. "x.y.z" > "z"
     * 
     * @param strPath The full path
     * @return String The name
     */
    public static String getName(String strPath) {
        // A path that is empty or made only of dots returns an empty string.
        StringTokenizer st = new StringTokenizer(strPath, ".");
        String strTempName = "";
        while (st.hasMoreElements()) {
            strTempName = (String) st.nextElement();
        }
        return strTempName;
    }

    /**
     * Convert a bundle to a map
     * 
     * @param bundle The ResourceBundle
     * @throws SubscriptionException
     */
    public static Map bundle2Map(ResourceBundle bundle) throws SubscriptionException {
        HashMap hmTemp = new HashMap();
        Enumeration en = bundle.getKeys();
        try {
            while (en.hasMoreElements()) {
                String strKey = (String) en.nextElement();
                // Bundle keys come in no fixed order. With keys "a" and "a.b", inserting "a" first
                // makes "a.b" fail with 0x3F0. Inserting "a.b" first lets "a" replace the sub-map.
                insert(hmTemp, strKey, bundle.getString(strKey));
            }
        } catch (SubscriptionException e) {
            throw e;
        }
        return (hmTemp);
    }

    /**
     * A concatenated string of the array
     * 
     * @param strKeys The array
     * @return String The concatenated String
     */
    protected static String toString(String[] strKeys) {
        // Output looks like {k1, k2}. An empty array gives {} and a null array gives null.
        if (strKeys != null) {
            StringBuffer strBuff = new StringBuffer();
            strBuff.append('{');
            if (strKeys.length > 0) {
                strBuff.append(strKeys[0]);
                int i = 1;
                for (i = 1; i < strKeys.length; i++)
                    strBuff.append(", " + strKeys[i]);
            }
            strBuff.append('}');
            return strBuff.toString();
        }
        return null;
    }

    public static void main(String[] args) throws SubscriptionException {
        new HierarchicalMap();
        HashMap hmDic = new HashMap();
        insert(hmDic, "x", "X");
        insert(hmDic, "y", "Y");
        insert(hmDic, "z", "Z");
        insert(hmDic, "base.one.x", "111");
        insert(hmDic, "base.one.y", "11");
        insert(hmDic, "base.two.x", "222");
        insert(hmDic, "base.two.y", "22");
        insert(hmDic, "base.two.z", "2");
        insert(hmDic, new String[] { "koon" }, "boon");
        insert(hmDic, new String[] { "moon", "toon", "soon" }, "noon");
        insert(hmDic, new String[] { "moon", "one" }, "1");
        insert(hmDic, new String[] { "moon", "two" }, "2");
        insert(hmDic, new String[] { "moon", "three" }, "3");
        insert(hmDic, new String[] { "moon", "four" }, "4");
        insert(hmDic, new String[] { "moon", "five" }, "5");
        System.out.println(hmDic);

        try {
            // Inserting koon again raises 0x3F1 and its message is printed. The dotted re-insert
            // below replaces the value quietly and prints nothing.
            insert(hmDic, new String[] { "koon" }, "boon");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        try {
            insert(hmDic, "base.one.x", "111");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
