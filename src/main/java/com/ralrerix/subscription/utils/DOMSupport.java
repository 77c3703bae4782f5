/*
 * Parses XML into a DOM Document using a DocumentBuilder made from one shared, namespace-aware
 * factory. getInstance creates a new builder on every call, so a builder is never shared between
 * instances.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The DOM counterpart of SAXSupport.
 */
public class DOMSupport {

	private static DocumentBuilderFactory defaultDOMFactory = null;
	private DocumentBuilder builder = null;

	static {
		// The factory is created and configured once, when the class loads; a configuration
		// failure shows up only later, at construction, as error 0x416.
		defaultDOMFactory = DocumentBuilderFactory.newInstance();
		defaultDOMFactory.setNamespaceAware(true);
	}

	private DOMSupport() throws SubscriptionException {
		try {
			this.builder = defaultDOMFactory.newDocumentBuilder();
		}catch(ParserConfigurationException e) {
			throw new SubscriptionException("0x416", new String[]{e.getMessage()});
		}
	}

	/**
	 * Nothing is cached: each call makes a new DOMSupport with its own builder.
	 */
	public static DOMSupport getInstance() throws SubscriptionException {
		return new DOMSupport();
	}

	/**
	 * Parse and read errors propagate to the caller as SAXException or IOException.
	 */
	public Document parse(InputSource in) throws SAXException, IOException {
		return this.builder.parse(in);
	}
}
