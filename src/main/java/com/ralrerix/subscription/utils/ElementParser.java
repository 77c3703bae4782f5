/*
 * Pulls the elements with a given tag name out of an XML string using SAX. parse stores the tag
 * name and the multi-match flag in instance fields, and a fresh inner handler reads them as events
 * arrive. For each match, the handler builds a map of the element's attributes and its trimmed
 * text, and appends it to a shared list. At document end, that list becomes the returned array.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ElementParser {
	HashMap[] map;
	ArrayList parameters = new ArrayList();
	String key = new String();
	boolean searchMultiple = false;

	public HashMap[] parse(String s, String key, boolean searchMultiple)
			throws SubscriptionException {
		this.key = key;
		this.searchMultiple = searchMultiple;
		// The list lives on the instance and each handler appends to it, so it must be emptied
		// before every parse.
		parameters.clear();
		try {
			SAXSupport.getInstance().parse(new InputSource(new StringReader(s)),
					new Parser());
		} catch (IOException e) {
			throw new SubscriptionException("0x410",
					new String[] { "ElementParser" });
		} catch (SAXException e) {
			throw new SubscriptionException("0x411",
					new String[] { "ElementParser" });

		} catch (Exception e) {
			e.printStackTrace();
			throw new SubscriptionException("0x412",
					new String[] { "ElementParser" });
		}
		return map;

	}

	public static void main(String[] args) throws Exception {
		if (args.length == 1) {
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new FileReader(args[0]));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			HashMap[] result = new ElementParser().parse(sb.toString(),
					"ism_definition", false);
			Iterator it = result[0].keySet().iterator();
			while (it.hasNext()) {
				Object t = it.next();
				System.out.println(t + "=" + result[0].get(t));
			}
		} else {
			System.out.println("java ElementParser <key> <filename>");
		}

	}

	private class Parser extends DefaultHandler {
		@SuppressWarnings("rawtypes")
		HashMap fields;
		private boolean store = false;
		private boolean firstTime = true;
		private StringBuffer value = new StringBuffer();

		@SuppressWarnings("unchecked")
		Parser() {
			fields = new HashMap();
		}

		public void startDocument() {
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {

			if (qName.equals(key)) {
				// The first match is always stored, because firstTime flips to false after it;
				// later matches are stored only when searchMultiple is set.
				store = firstTime || searchMultiple;
				if (firstTime)
					firstTime = !firstTime;
				// Each match gets a new map, so maps already added to parameters are never
				// overwritten.
				fields = new HashMap();
				for (int i = 0; i < attributes.getLength(); i++) {
					fields.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		}

		public void characters(char[] chars, int start, int length) {
			// Text of nested child elements is collected too, because store resets only at the
			// key's end tag.
			if (store) {
				value.append(chars, start, length);
			}
		}

		public void endElement(String uri, String localName, String qName) {

			if (qName.equals(key) && store) {
				String val = value.toString().trim();
				// Text is kept under the element's own name, and only when it is non-blank after
				// trimming; for example, <k a='1'> x </k> gives {a=1, k=x}.
				if (val.length() > 0)
					fields.put(qName, val);
				parameters.add(fields);
				store = !store;
				value.setLength(0);
			}
		}

		public void endDocument() {
			int size = parameters.size();
			// With no matching element, parse returns an empty array rather than null.
			map = new HashMap[size];
			for (int i = 0; i < size; i++) {
				map[i] = new HashMap((HashMap) parameters.get(i));
			}
		}
	}
}
