package com.ralrerix.subscription.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *This class provides a coupling between an ANSI SQL query and the ordering
 *of attributes bound to the query
 *
 */
public class PreparedStruct implements Serializable {

	/**
	 * ANSI query
	 */
	public final String statement;
	/**
	 * Copy of the ordering of attributes substituted into the query.
	 */
	public final ArrayList ordering;

	/**
	 * Constructor.
	 * @param s input string
	 * @param o refrence to ArrayList ordering.
	 */
	public PreparedStruct(String s, ArrayList o) {
		statement = s;
		
		// This is a shallow copy. Later changes to the caller's list do not reach ordering, but
		// the elements themselves are shared.
		ordering = (o != null) ? (ArrayList) o.clone() : null;
	}
	
	/**
	 * Determines if the statement has an attribute ordering.
	 * @return a boolean.
	 */

	public boolean isPrepared() {
		// A null ordering means not prepared. An empty list still counts as prepared.
		return ordering != null;
	}

	/**
	 * returns a string representation
	 * @return a String.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(); 
		sb.append('{').append(statement).append(", ").append("ordering=[");
		// With ordering [a, b] the result is {statement, ordering=[a, b]}.
		if(ordering != null && ordering.size() > 0) {
			sb.append(ordering.get(0));
			for(int i = 1; i < ordering.size(); i++) {
				sb.append(", " + ordering.get(i));
			}
		}
		sb.append("]}");
		return sb.toString();
	}
}
