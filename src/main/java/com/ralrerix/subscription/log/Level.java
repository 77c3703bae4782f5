/*
 * Ordered logging levels, each a name with an integer from ALL (0) to OFF (8); the logging code
 * compares levels only through intValue, so a higher value means more severe.
 */
package com.ralrerix.subscription.log;

import java.io.Serializable;

public class Level implements Serializable {

    public static final Level OFF = new Level("OFF",8);
    public static final Level SEVERE = new Level("SEVERE",7);
    public static final Level WARNING = new Level("WARNING",6);
    public static final Level INFO = new Level("INFO",5);
    public static final Level CONFIG = new Level("CONFIG",4);
    public static final Level FINE = new Level("FINE",3);
    public static final Level FINER = new Level("FINER",2);
    public static final Level FINEST = new Level("FINEST",1);
    public static final Level ALL = new Level("ALL",0);

    final String name;
    final int value;
    

    /**
     * Protected, so subclasses can add levels; their value decides where they sort against these.
     */
    protected Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Equality uses the numeric value only, so two levels with different names but the same value
     * are equal.
     */
    public boolean equals(Object aObj) {
        if (aObj instanceof Level) {
            Level level = (Level) aObj;
            return this.value == level.value;
        }
        return false;
    }
    
	/**
	 * Matches names case-insensitively, so "warning" yields WARNING; any other text raises
	 * IllegalArgumentException, and a null argument raises NullPointerException at the first
	 * comparison.
	 */
	public static Level parse(String level) throws IllegalArgumentException {
		if (level.equalsIgnoreCase("ALL")) return ALL;
		if (level.equalsIgnoreCase("SEVERE")) return SEVERE;
		if (level.equalsIgnoreCase("WARNING")) return WARNING;
		if (level.equalsIgnoreCase("INFO")) return INFO;
		if (level.equalsIgnoreCase("CONFIG")) return CONFIG;
		if (level.equalsIgnoreCase("FINE")) return FINE;
		if (level.equalsIgnoreCase("FINER")) return FINER;
		if (level.equalsIgnoreCase("FINEST")) return FINEST;
		if (level.equalsIgnoreCase("OFF")) return OFF;
		throw new IllegalArgumentException("'" + level + "' is not a recognized logging level");
	}

	public String toString() {
        return name;
    }

    public final int intValue() {
        return value;
    }

}
