/*
 * Stand-in for the IBM logging toolkit's Level: the trace levels that
 * any.common.Logger names. Not IBM's code.
 */
package com.ibm.log;

public class Level {
	public static final Level DEBUG_MIN = new Level("DEBUG_MIN");
	public static final Level DEBUG_MAX = new Level("DEBUG_MAX");
	public static final Level INFO = new Level("INFO");
	public static final Level WARN = new Level("WARN");
	public static final Level ERROR = new Level("ERROR");
	public static final Level FATAL = new Level("FATAL");

	private final String name;

	private Level(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
