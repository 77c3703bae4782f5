/*
 * Sub-handler for pt 1 to 5 answers. The forwarded start opens a fresh buffer, and characters
 * append to it. The end stores the trimmed text under prefix plus answer count, then pops back to
 * PAHandler.
 */
package com.ralrerix.subscription.processor;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class VHandler extends DefaultHandler implements ErrorHandler {
	StringBuffer value;
	PAHandler parent;
	public VHandler(PAHandler parent){this.parent=parent;}
	public void startElement(String ns,String o,String qn,Attributes attrs)throws SAXException {
		value=new StringBuffer();
	}
	public void endElement(String ns, String o, String qn)throws SAXException {
		// The first end event received, whether the pt element's or a nested child's, stores the
		// value and pops.
		parent.sharedMemory.put(parent.prefix+parent.paCount,value.toString().trim());
		parent.parser.popContentHandler(ns,o,qn);
		value=null;
	}
	public void characters(char[] ch,int start,int len)throws SAXException{
		value.append(ch,start,len);
	}
}
