/*
 * HashMap that prints every get and put to the debugger's writer, so a debug run logs each memory
 * access with its value. When no previous value existed, put returns an empty string rather than
 * null.
 */
package com.ralrerix.subscription.processor;

import java.util.HashMap;

 public class DebugMemory extends HashMap {
		public Object get(Object key){
			Object res=super.get(key);
			Debugger.out.println("*** [processor] memory get "+key+"='"+res+"'");
			return res;
		}
		public Object put(Object key,Object newValue){
			Object old=super.put(key,newValue);
			if(old==null)old="";
			Debugger.out.println("*** [processor] memory put "+key+"='"+newValue+"' old='"+old+"'");
			return old;
		}
	}
