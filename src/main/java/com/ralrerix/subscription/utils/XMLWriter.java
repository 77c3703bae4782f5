package com.ralrerix.subscription.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Rudimentary XML Writer. You must call open and give an outputstream in order
 * to write xml content. Otherwise, IOExceptions will be thrown.
 * 
 */

public class XMLWriter {

	public Writer writer = null;
	public final static String xmlHeader = "<?xml version=\"1.0\"?>";

	public XMLWriter() {
	}

	public XMLWriter(OutputStream os) throws IOException {
		open(os);
	}

	/**
	 * close() does nothing here since no writer is set yet; the header is written at once.
	 */
	public XMLWriter(Writer writer) throws IOException {
		close();
		this.writer = writer;
		writeXmlHeader();
	}

	public void open(OutputStream os) throws IOException {
		// Closes any previous writer, and with it its stream, so each open starts a new document
		// with its own header.
		close();
		this.writer = new OutputStreamWriter(os);
		writeXmlHeader();
	}

	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	public void startElement(String name) throws IOException {
		startElement(name, null);
	}

	public void startElement(String name, Vector attributes) throws IOException {
		if (writer == null) {
			choke();
		}
		write("<");
		writeEscape(name);
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				// Attributes are written verbatim, so each entry must be a complete, already
				// escaped name='value' string.
				write(" " + attributes.get(i));
			}
		}
		write(">");
	}

	public void endElement(String name) throws IOException {
		if (writer == null) {
			choke();
		}
		write("</");
		writeEscape(name);
		write(">");
	}

	public void writeXmlHeader() throws IOException {
		write(xmlHeader);
	}

	public void writeContent(String text) throws IOException {
		writeEscape(text);
	}

	public void write(String textString) throws IOException {
		if (writer == null) {
			choke();
		}
		writer.write(textString);
	}

	/**
	 * Escapes ', <, & and "; '>' and NUL pass through unchanged. A null text throws
	 * NullPointerException.
	 */
	public void writeEscape(String text) throws IOException {
		if (writer == null) {
			choke();
		}
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\'' :
					writer.write("&#39;");
					break;
				case '<' :
					writer.write("&lt;");
					break;
				case '&' :
					writer.write("&amp;");
					break;
				case '"' :
					writer.write("&quot;");
					break;
				default :
					writer.write(c);
			}
		}
	}

	public void flush() throws IOException {
		// Not guarded by choke(), so an unopened writer gives NullPointerException here.
		writer.flush();
	}

	private void choke() throws IOException {
		throw new IOException(
			"You must call 'open' on the xmlWriter object first before you can write to it.");
	}

	/**
	 * Sometimes we need to escape values so they don't mess up an XMLParser.
	 * @param value the text to escape, may be null
	 * @return the escaped text, or an empty string for null
	 */
	public static String writeSafeValue(String value) {
		if (value != null) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
					case '\'' :
						buffer.append("&#39;");
						break;
					case '<' :
						buffer.append("&lt;");
						break;
					case '&' :
						buffer.append("&amp;");
						break;
					case '"' :
						buffer.append("&quot;");
						break;
					// NUL is dropped, since XML 1.0 does not allow it.
					case '\0' :
						break;
					default :
						buffer.append(c);
						break;

				}
			}

			return buffer.toString();
		}
		return "";
	}

	/**
	 * Simple function that wraps a string in <>
	 * i.e. <String>
	 * 
	 * @param str the tag name
	 * @return the start tag
	 */
	public static String makeStartTag(String str) {
		String tag = '<' + str + '>';
		return tag;
	}

	/**
	 * Creates a tag that is aptly wrapped for XML ending tags. i.e. </String>
	 * 
	 * @param str the tag name
	 * @return the end tag
	 */
	public static String makeEndTag(String str) {
		String tag = "</" + str + '>';
		return tag;
	}

	protected static void test1(String[] args) {
		try {
			StringWriter sw = new StringWriter(1024);
			XMLWriter writer = null;

			writer = new XMLWriter(sw);

			Vector attributes = new Vector();
			attributes.add("xmlns='com.mstr.hydra'");
			attributes.add("xsd:type='String'");

			writer.startElement("newuser");
			writer.startElement("name", attributes);
			// Written as Bugs &lt;hello>Bunny&lt;/hello>.
			writer.writeContent("Bugs <hello>Bunny</hello>");
			writer.endElement("name");
			writer.startElement("login");
			writer.writeContent("Looney Tunes");
			writer.endElement("login");
			writer.endElement("newuser");

			System.out.println("Writing results: ");
			System.out.println(sw.toString());

			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static void test2(String[] args) {
		// Needs args[0]; e.g. a<b&c prints a&lt;b&amp;c.
		String value = XMLWriter.writeSafeValue(args[0]);

		System.out.println(value);
	}

	public static void main(String[] args) {
		test2(args);
	}

}
