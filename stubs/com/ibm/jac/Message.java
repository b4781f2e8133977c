/*
 * Stand-in for the IBM Java collector framework's Message: one result table,
 * row 0 the header (String[]), then the data rows (Object[]). Not IBM's code.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
	private final String table;
	private final Vector dataVector = new Vector();

	public Message(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public Vector getDataVector() {
		return dataVector;
	}

	/** The table name, then the header and each row, one a line, columns split by " | ". */
	public String toString() {
		StringBuilder buf = new StringBuilder(table);
		for (int i = 0; i < dataVector.size(); i++) {
			Object[] row = (Object[]) dataVector.elementAt(i);
			buf.append(System.lineSeparator());
			for (int j = 0; j < row.length; j++) {
				buf.append(j == 0 ? "  " : " | ").append(row[j]);
			}
		}
		return buf.toString();
	}
}
