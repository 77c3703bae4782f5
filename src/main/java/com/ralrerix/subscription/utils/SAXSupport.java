package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each instance owns its own parser and XMLReader. The handler stack lets a nested element be
 * handed to another ContentHandler and then given back.
 */
public class SAXSupport {
	
	private static SAXParserFactory defaultSAXFactory = null;
	private SAXParser parser = null;
	private XMLReader xmlReader = null;
	private ArrayList handlers = new ArrayList();
	
	/**
	 * Only getInstance calls this, and it builds a new parser every time, so instances never share
	 * reader state. The static block has already set defaultSAXFactory by the time this runs.
	 */
	private SAXSupport() throws SubscriptionException {
		
		try {
			this.parser = defaultSAXFactory.newSAXParser();
			this.xmlReader = this.parser.getXMLReader();
		}catch(ParserConfigurationException e) {
			// Configuration and SAX failures both map to "0x416", carrying the cause's message.
			throw new SubscriptionException("0x416", new String[]{e.getMessage()});
		}catch(SAXException e) {
			throw new SubscriptionException("0x416", new String[]{e.getMessage()});
		}	
	}
	
	
	public SAXParser getSAXParser() throws SAXException {
		
		return this.parser;
	}
	
	
	public static SAXSupport getInstance() throws SubscriptionException {
	
		return new SAXSupport();
	}
	
	public void parse(String xml, ContentHandler handler) throws SAXException {
		
		try{
			StringReader xmlReader = new StringReader(xml);
			BufferedReader bufferedXMLReader = new BufferedReader(xmlReader);
			parse(new InputSource(bufferedXMLReader), handler);
		}catch(IOException e) {
			
			//StringReader won't throw IO exceptions
			throw new RuntimeException("IOException for StringReader");	
		}
	}
	
	public void parse(File xmlFile, ContentHandler handler) throws SAXException, IOException{
		
		FileReader xmlReader = new FileReader(xmlFile);
		BufferedReader bufferedXMLReader = new BufferedReader(xmlReader);
		parse(new InputSource(bufferedXMLReader), handler);
	}
	
	// the most generic parse method
	public void parse(InputSource xmlInput, ContentHandler handler) throws SAXException, IOException {
		
		parse(xmlInput, null, handler);
	}
	
	// the most specific parse method
	public void parse(InputSource xmlInput,
					  org.xml.sax.ErrorHandler errorHandler,
					  ContentHandler handler) 
	throws SAXException, IOException {
		this.xmlReader.setContentHandler(handler);
		// A null errorHandler leaves the reader's current error handler in place, including one
		// set by an earlier call.
		if(errorHandler != null)
			this.xmlReader.setErrorHandler(errorHandler);
		this.xmlReader.parse(xmlInput);
	}
	
	
	static {
		SAXSupport.defaultSAXFactory = SAXParserFactory.newInstance();
		// Set on the factory, so every parser made afterwards is namespace aware.
		defaultSAXFactory.setNamespaceAware(true);
		// keep the parser from resolving external entities
		try {
			// If the first setFeature throws, the second is never tried. Either failure leaves
			// parsing with the parser's default for that feature.
			defaultSAXFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			defaultSAXFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}
	
	public void pushContentHandler(org.xml.sax.ContentHandler handler) {
		// There must already be a current handler, so parse has to run first. The current handler
		// is saved as the top of the stack before it is replaced.
		if(this.xmlReader.getContentHandler() == null) {
			
			throw new IllegalStateException("The parse method must always be " +
											"called before this one");
		}
		
		//remember the current context
		this.handlers.add(this.xmlReader.getContentHandler());
		
		//go to the new context
		this.xmlReader.setContentHandler(handler);
	}
	
	public boolean canPopHandler() {
		
		return this.handlers.size() > 0? true : false;
	}
	
	
	// Pop the current DefaultHandler. This is similar to the pop semantics of 
	// a stack. And the current handler will be returned and the current handler 
	// will be set to the prior handler before the last pushContentHandler call. 
	// Also note that this call can only be made if there has been at least 
	// one prior pushContentHandler call
	
	public ContentHandler popContentHandler(String uri, 
											String localName, 
											String qName) 
	throws SAXException, IllegalStateException {
		
		// If endElement below throws, the entry is already off the stack but the reader still
		// points at the popped handler.
		int size = this.handlers.size();
		
		if(size == 0) {
			throw new IllegalStateException("The handler stack is empty");
		}
		
		ContentHandler currentHandler = this.xmlReader.getContentHandler();
		ContentHandler previousHandler = 
			(ContentHandler)this.handlers.remove(size - 1);
		
		//pop is equivalent to a implicit end element
		previousHandler.endElement(uri, localName, qName);
		// The restored handler sees the closing element before it becomes current again. The
		// handler that was active is returned.
		this.xmlReader.setContentHandler(previousHandler);
		
		return currentHandler;
	}
}
