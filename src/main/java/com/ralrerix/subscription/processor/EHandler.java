/*
 * Sub-handler for pt 7 answers, collecting the ei attribute values of elements three levels below
 * the pt element. When the pt element closes, it stores them in shared memory and hands parsing
 * back to PAHandler.
 */
package com.ralrerix.subscription.processor;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class EHandler extends DefaultHandler implements ErrorHandler {
	PAHandler parent;
	int depth;
	String prefix;
	List result=new ArrayList();

	public EHandler(PAHandler parent) {this.parent=parent;}

	public void startElement(String ns,String o,String qn,Attributes attrs)throws SAXException {
		// The forwarded start of the pt element itself makes depth 1, so the pt element's close
		// brings it back to 0.
		depth++;
		if(depth==4){
			String ei=attrs.getValue(PAHandler.ATT_EI);
			if(ei!=null){
				// Keeps only the text after the last colon. A value with no colon stays whole,
				// because lastIndexOf returns -1 and the substring then starts at 0.
				ei=ei.substring(ei.lastIndexOf(":")+1);
				result.add(ei);
			}
		}
		
	}
	public void endElement(String ns, String o, String qn)throws SAXException {
		depth--;
		if (depth==0){
			// Exactly one value is stored as a plain string; zero or several values are stored as
			// the list. The key uses the already incremented count, so the first answer goes under
			// prefix+1.
			if(result.size()==1){
				parent.sharedMemory.put(parent.prefix+parent.paCount,result.get(0));
			}else{
				parent.sharedMemory.put(parent.prefix+parent.paCount,result);
			}
			result=new ArrayList();
			parent.parser.popContentHandler(ns,o,qn);
		}
	}
}
