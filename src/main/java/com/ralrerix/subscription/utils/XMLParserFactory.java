/*
 * Static factory that maps an integer type code to a new XMLParser instance on each call; the
 * private constructor blocks instantiation.
 */
package com.ralrerix.subscription.utils;

public class XMLParserFactory {
	public static final int TYPE_INPUT = 0;
	public static final int TYPE_SERVICE = 1;
	public static final int TYPE_PROPERTIES = 2;

	private XMLParserFactory() {
	}

	public static XMLParser instance(int type) {
		switch (type) {
			case TYPE_INPUT :
				return new InputParser();
			case TYPE_SERVICE :
				return new AllServicesParser();
			case TYPE_PROPERTIES :
				return new PropertiesParser();
			// Any unknown code falls back to InputParser, so this never returns null.
			default :
				return new InputParser();
		}
	}

}
