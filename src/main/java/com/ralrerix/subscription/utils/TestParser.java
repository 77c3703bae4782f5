/*
 * Parses a sample createChannel request, whose PROPERTIES_XML holds an escaped channel document,
 * through the input parser from XMLParserFactory, and prints each key and value of every resulting
 * map.
 */
package com.ralrerix.subscription.utils;

import java.util.HashMap;
import java.util.Iterator;

public class TestParser{
	
	public static final int TYPE_INPUT 	 = 0;	
	public static final int TYPE_SERVICES = 1;
	
	private static HashMap[] map;
	
	public static void displayMap(){
		
		String key, value;
		
		System.out.println("The parsing of the HashMap gave the following :");
		// Stops at the first null entry and casts values to String. Any exception here or during
		// parsing is swallowed by main without output.
		for(int i = 0 ; map[i] != null; i++){
			
			for(Iterator keyValues = map[i].keySet().iterator(); keyValues.hasNext();){
				key = (String) keyValues.next();
				value = (String)map[i].get(key);
				System.out.println(" key = " + key + "    value = " + value);
			}
		}
	}
	
	public static void main(String[] args){
		
		try{
			map = XMLParserFactory.instance(TestParser.TYPE_INPUT).parse("<createChannel><SESSION_ID>site1</SESSION_ID><PROPERTIES_XML>&lt;channel ID=&quot;channel1&quot;&gt;&lt;object id=&apos;100&apos;&gt;&lt;property id=&apos;1001&apos; value=&apos;channel1&apos;/&gt;&lt;property id=&apos;1002&apos; value=&apos;This is supposed to be channel1&apos;/&gt;&lt;property id=&apos;1003&apos; value=&apos;1&apos;/&gt;&lt;/object&gt;&lt;/channel&gt;</PROPERTIES_XML></createChannel>");
			displayMap();
		}catch(Exception e){
		
		}
		
	}
	
	
}
