/*
 * Top-level SAX handler for an answer document. For each element carrying a pt attribute, it
 * pushes a sub-handler: EHandler for 7 and VHandler for 1 to 5. The sub-handler stores its result
 * in shared memory under prefix plus paCount, then pops itself. It also registers itself as the
 * reader's error handler.
 */
package com.ralrerix.subscription.processor;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.SAXSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class PAHandler extends DefaultHandler implements ErrorHandler {
	public final static String ATT_PT="pt";
	public final static String ATT_EI="ei";
	
	SAXSupport parser;
	List result=new ArrayList();
	Map sharedMemory;
	String prefix;
	VHandler vhandler;
	EHandler ehandler;
	int paCount=0;

	public PAHandler(SAXSupport parser,Map sharedMemory,String prefix) {
		vhandler=new VHandler(this);
		ehandler=new EHandler(this);
		this.parser=parser;
		try {
			// A SAXException here is swallowed, so construction still completes without this error
			// handler.
			parser.getSAXParser().getXMLReader().setErrorHandler(this);
		}catch(SAXException exp){}
		this.sharedMemory=sharedMemory;
		this.prefix=prefix;
	}
	public void startElement(String ns,String o,String qn,Attributes attrs)throws SAXException {
		
		String pt=attrs.getValue(ATT_PT);
		if(pt !=null){
			try{
				int ptVal=Integer.parseInt(pt);
				if(ptVal==7){
					parser.pushContentHandler(ehandler);
					// The sub-handler is pushed only while this start event is being handled, so
					// it receives the event by this direct call.
					ehandler.startElement(ns,o,qn,attrs);
				}else if(ptVal>=1 && ptVal <=5){
					parser.pushContentHandler(vhandler);
					vhandler.startElement(ns,o,qn,attrs);
				}else{
					// Zero, 6, negative values and values above 7 fail with code 0x630 and the raw
					// value; non-numeric text takes the same path below.
					throw new SAXException("",new SubscriptionException("0x630",new String[]{pt}));
				}
			}catch(NumberFormatException nfx){
				throw new SAXException("",new SubscriptionException("0x630",new String[]{pt}));
			}
			// Counted after the sub-handler has started, so the key it stores under uses the new
			// count; the first answer is prefix+1.
			paCount++;
		}
	}
	private boolean contains(String value,String[] nodes){
		for(int i=0;i<nodes.length;i++){
			if(value.equals(nodes[i]))return true;
		}
		return false;
	}
	/**
	 * Each of these three only prints the problem and does not rethrow it.
	 */
	public void error(SAXParseException exception) throws org.xml.sax.SAXException {exception.printStackTrace();}
	public void fatalError(SAXParseException exception) throws org.xml.sax.SAXException {exception.printStackTrace();}
	public void warning(SAXParseException exception) throws org.xml.sax.SAXException {exception.printStackTrace();}

}
