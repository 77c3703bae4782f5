/*
 * Builds an HTML table from a Statistics traversal. Each entry becomes one row holding the name,
 * the average and then every recorded value in order; the total passed to endEntry is not shown.
 */
package com.ralrerix.subscription.stats;

import java.util.ArrayList;
import java.util.List;

public class HTMLVisitor implements IStatisticsVisitor {
	
	StringBuffer table = new StringBuffer();
	List values = new ArrayList();
	String name;
	
	public void startTable() {
		table.append("<table bgcolor='#b0b0b0'><tr><th bgcolor='#9a9a9a' align='left'>Method name</th><th bgcolor='#9a9a9a'>avg</th></tr>");
	}

	/**
	 * Clears the buffered values so each row carries only its own samples.
	 */
	public void startEntry(String name) {
		this.name = name;
		values.clear();
	}

	public void value(long value) {
		values.add(Long.toString(value));
	}

	public void endEntry(long total, long average) {
		table.append("<tr><td bgcolor='#acacac'>" + name + "</td>");
		table.append("<td bgcolor='#9c9c9c'>" + Long.toString(average) + "</td>");
		for(int i=0; i<values.size(); i++) {
			table.append("<td bgcolor='#acacac'>" + (String)values.get(i) + "</td>");
		}
		table.append("</tr>");
	}

	public void endTable() {
		table.append("</table>");
	}
	
	public String getTable() {
		return table.toString();
	}

}
