package com.ralrerix.subscription.utils;

import java.util.Vector;

/**
 * Parallel vectors: index i of fields, columns, dataTypes and values together describes one
 * column.
 */
public final class MappingTable {
	private String			tableID;
	private String			connectionAlias;
	/**
	 * The getters size their arrays from this count. As a short it holds at most 32767.
	 */
	private short			columnCount = 0;
	private Vector			fields = new Vector();
	private Vector			columns = new Vector();
	private Vector 			dataTypes = new Vector();
	private Vector			values = new Vector();
	/**
	 * This is the data type used by the two-argument addColumn.
	 */
	private final String 	DEFAULT_DATA_TYPE = "Char";
	
	// default constructor
	public MappingTable() {}
	
	/** This constructor initializes this class with the table id and connection alias.  
	 * The table id is the RalreRix id of the table.  This value is not modifiable
	 * once it is set.
	*/
	public MappingTable(String tableID, String connectionAlias) {
		// The no-arg constructor leaves tableID and connectionAlias null.
		this();
		this.tableID = tableID;
		this.connectionAlias = connectionAlias;
	}
	
	/** Adds a column to the table mapping.  It assumes that all add operations happen
	 *	one after the other, so that we can keep messing with vectors without going
	 *	crazy. This method allows for a value to be set for the column segment as well.
	 *
	 * @param field the internal id that this field is mapped to
	 * @param column the name of the column in the database
	 * @param dataType the default data type that the column is to be stored as
	 * @param value the default data content for this segment
	*/
	public boolean addColumn(String field, String column, String dataType, String value) {
		// All four vectors grow together on every add, which keeps their indexes aligned. This
		// always returns true.
		this.fields.add(field);
		this.columns.add(column);
		this.dataTypes.add(dataType);
		this.values.add(value);
		columnCount++;
		return true;
	}
	
	/** Adds a column to the table mapping.  It assumes that all add operations happen
	 *	one after the other, so that we can keep messing with vectors without going
	 *	crazy.
	 *
	 * @param field the internal id that this field is mapped to
	 * @param column the name of the column in the database
	 * @param dataType the default data type that the column is to be stored as
	*/
	public boolean addColumn(String field, String column, String dataType) {
		// The value defaults to an empty string, matching what MappingParser stores for a missing
		// value attribute.
		String value = "";
		return addColumn(field, column, dataType, value);		
	}
	
	/** Adds a column to the table mapping.  It assumes that all add operations happen
	 *	one after the other, so that we can keep messing with vectors without going
	 *	crazy.  This method sets a default value for data type to <i>Char</i>.
	 *
	 * @param field the internal id that this field is mapped to
	 * @param column the name of the column in the database
	*/	
	public boolean addColumn(String field, String column) {
		return addColumn(field, column, DEFAULT_DATA_TYPE);
	}
	
	/** This method returns the list of fields for this mapping table
	*/
	public String[] getFields() {
		return extractStringArray(this.fields);
	}
	
	/** This method returns the list of values that was set in for this table mapping table
	*/
	public String[] getValues() {
		return extractStringArray(this.values);		
	}
	
	/** This method returns the list of columns for this mapping table
	*/
	public String[] getColumns() {
		return extractStringArray(this.columns);
	}
	
	/** This method returns the list of types for this mapping table
	*/
	public String[] getTypes() {
		return extractStringArray(this.dataTypes);		
	}
	
	/** This method returns the name of the table (RalreRix type). 
	*/
	public String getTableName() {
		return tableID;
	}
	
	/** This method returns the connection alias for the mapping table
	*/
	public String getConnection() {
		return connectionAlias;
	}
	
	// here's where we do our conversions between arrays and vectors	
	private String[] extractStringArray(Vector v) {
		// Each call builds a new array, so changing a returned array does not change the table.
		// Null entries pass through as null.
		String[] result = new String[columnCount];
		for (int i=0;i<columnCount;i++) {
			result[i] = (String) v.get(i);
		}
		return result;
	}
	
	/** This method sends back a String representation of this class
	*/
	public String toString() {
		String s;
		// Values and the table id are not included.
		s = fields.toString();
		s += columns.toString();
		s += dataTypes.toString();
		
		return s;
	}
	
	public int getLength() {
		return columnCount;
	}

}
