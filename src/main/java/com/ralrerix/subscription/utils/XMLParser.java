/*
 * Contract for turning an XML string into an array of HashMaps.
 */
package com.ralrerix.subscription.utils;

import com.ralrerix.subscription.SubscriptionException;

import java.util.HashMap;

public interface XMLParser {
	public HashMap[] parse(String xml) throws SubscriptionException;

}
