/*
 * Stand-in for the IBM Java collector framework (the host program that loads
 * collectors). Not IBM's code: written from what the collectors call, with only
 * those members, so that they build and run outside the host.
 */
package com.ibm.jac;

import com.ibm.jac.utils.FixMessageFormat;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public abstract class CollectorV2 {
	private final Hashtable parameterValues = new Hashtable();

	public abstract Message[] executeV2();

	public abstract Vector getParameters();

	public abstract int getReleaseNumber();

	public abstract String[] getCompatibleOS();

	/** Host side: gives the collector one more value of the named parameter. */
	public void addParameterValue(String name, String value) {
		Vector values = (Vector) parameterValues.get(name);
		if (values == null) {
			values = new Vector();
			parameterValues.put(name, values);
		}
		values.add(value);
	}

	/** The values the host gave under this name, an empty Vector when none. */
	public Vector getParameterValues(String name) {
		Vector values = (Vector) parameterValues.get(name);
		return values == null ? new Vector() : new Vector(values);
	}

	public Message errorMessage(String text) {
		return errorMessage(null, null, text, new Object[0]);
	}

	/**
	 * An ERROR_LOG message: row 0 the header, row 1
	 * {formatted text, collector class, catalog, key, params...}.
	 */
	public Message errorMessage(String key, String catalog, String text, Object[] params) {
		Object[] args = params == null ? new Object[0] : params;
		String[] header = new String[4 + args.length];
		header[0] = "MESSAGE";
		header[1] = "COLLECTOR";
		header[2] = "CATALOG";
		header[3] = "KEY";
		Object[] row = new Object[header.length];
		row[0] = key == null ? text : new FixMessageFormat(text, Locale.getDefault()).format(args);
		row[1] = getClass().getName();
		row[2] = catalog;
		row[3] = key;
		for (int i = 0; i < args.length; i++) {
			header[4 + i] = "PARAM" + i;
			row[4 + i] = args[i];
		}
		Message m = new Message("ERROR_LOG");
		m.getDataVector().addElement(header);
		m.getDataVector().addElement(row);
		return m;
	}

	public void logMessage(String key, String catalog, String text, Object[] params) {
		String line = params == null ? text : new FixMessageFormat(text, Locale.getDefault()).format(params);
		System.err.println("LOG " + key + " " + line);
	}

	public void traceMessage(Object type, String text, String location, String className, String methodName) {
		System.err.println("TRACE " + text);
	}

	public void stackTrace(Exception e, Object source, String method) {
		System.err.println("STACK " + source.getClass().getName() + "." + method);
		e.printStackTrace();
	}

	public void entry(Object source, String method) {
		System.err.println("ENTRY " + source.getClass().getName() + "." + method);
	}

	public void exit(Object source, String method) {
		System.err.println("EXIT " + source.getClass().getName() + "." + method);
	}

	public static class CollectorTable {
		private final Vector columns = new Vector();

		public CollectorTable(String name) {
		}

		public void addColumn(Column column) {
			columns.add(column);
		}

		public Vector getColumns() {
			return columns;
		}

		public static class Column {
			private final String name;

			public Column(String name, int sqlType, int length) {
				this.name = name;
			}

			public Column(String name, int sqlType, int length, String constraint) {
				this.name = name;
			}

			public String getName() {
				return name;
			}
		}
	}
}
