/*
 * Callback order driven by Statistics.traverse: startTable, then startEntry, values and endEntry
 * per name, then endTable.
 */
package com.ralrerix.subscription.stats;

public interface IStatisticsVisitor {
	
	public void startTable();
	public void startEntry(String name);
	public void value(long value);
	public void endEntry(long total, long average);
	public void endTable();
}
