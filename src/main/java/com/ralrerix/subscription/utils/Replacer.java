/*
 * Rewrites a string by replacing occurrences of map keys, scanning left to right and trying every
 * key at each position in the map's iteration order. Both subst variants put each mapped value
 * into the output, and the three-argument one also reports how many replacements it made.
 * makePrepared instead emits '?' for each match and collects the mapped values in order, for a
 * parameterised query. Unmatched characters are copied one at a time.
 */
package com.ralrerix.subscription.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides various String replacement functionalities 
 */
public final class Replacer {
	/**
	 * After the scan, the replacement count is appended as one Integer to rc when rc is non-null,
	 * so a caller passing a fresh list reads it at index 0. For "%name% and Jill" with the map in
	 * main, the result is "Jack and Jill" and rc becomes [1].
	 */
	public static String subst (String source, Map substitutesWith, ArrayList rc) {
		StringBuffer dest = new StringBuffer();
		int sub = 0, len = source.length();
		for (int i = 0; i < len; i++) {
			boolean justCopy = true;
			for (Iterator it = substitutesWith.keySet().iterator(); it.hasNext();) {
				String matchWith = (String) it.next();
				if (source.startsWith(matchWith, i)) {
					justCopy = false;
					dest.append(substitutesWith.get(matchWith));
					// Moves i to the match's last character so the loop's i++ resumes right after
					// it; for "%name%" at position 0, i becomes 5 and scanning continues at 6.
					i += (matchWith.length() - 1);
					sub++;
					// After replacement, we are at the end of string
					if (i >= len) {
						if (rc != null) {
							rc.add(new Integer(sub));
						}						
						return dest.toString();
					}					
				}
			}
			if (justCopy) {
				dest.append(source.charAt(i));
			}
		}
		if (rc != null) {
			rc.add(new Integer(sub));
		}			
		return dest.toString();
	}
	
	public static String subst (String source, Map substitutesWith) {
		StringBuffer dest = new StringBuffer();
		Set keys = substitutesWith.keySet();
		int len = source.length();
		for (int i = 0; i < len; i++) {
			boolean justCopy = true;
			for (Iterator it = keys.iterator(); it.hasNext();) {
				String matchWith = (String) it.next();
				if (source.startsWith(matchWith, i)) {
					justCopy = false;
					dest.append(substitutesWith.get(matchWith));
					i += (matchWith.length() - 1);
					// After replacement, we are at the end of string
					if (i >= len)
						return dest.toString();
				}
			}
			if (justCopy)
				dest.append(source.charAt(i));
		}
		return dest.toString();
	}
	
	public static PreparedStruct makePrepared (String source, Map substitutesWith) {
		StringBuffer dest = new StringBuffer();
		Set keys = substitutesWith.keySet();
		ArrayList argument = new ArrayList();
		int len = source.length();
		for (int i = 0; i < len; i++) {
			boolean justCopy = true;
			for (Iterator it = keys.iterator(); it.hasNext();) {
				String matchWith = (String) it.next();
				if (source.startsWith(matchWith, i)) {
					justCopy = false;
					// Arguments line up with the '?' marks from left to right; main's string
					// becomes "do this: ? ? ? ?" with arguments hi, Jack, DEF, ABC.
					argument.add(substitutesWith.get(matchWith));
					dest.append('?');
					i += (matchWith.length() - 1);
					// After replacement, we are at the end of string
					if (i >= len)
						return new PreparedStruct(dest.toString(), argument);
				}
			}
			if (justCopy)
				dest.append(source.charAt(i));
		}
		return new PreparedStruct(dest.toString(), argument);
	}
	
	public static void main(String[] args) {
		Hashtable sub = new Hashtable();
		ArrayList rc = null;
		
		String str = "do this: %greeting% %name% %test2% %test1%";

		sub.put("%greeting%", "hi");
		sub.put("%name%", "Jack");
		sub.put("%test2%", "DEF");
		sub.put("%test1%", "ABC");
		System.out.println(sub);
		System.out.println(makePrepared(str, sub));
		
		String str2 = subst("%name% and Jill", sub, (rc = new ArrayList()));
		System.out.println(str2);
		System.out.println(rc);
	}	
}
