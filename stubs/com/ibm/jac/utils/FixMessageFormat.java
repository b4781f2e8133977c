/*
 * Stand-in for the IBM Java collector framework's message formatter: hands on
 * to java.text.MessageFormat. Not IBM's code.
 */
package com.ibm.jac.utils;

import java.text.MessageFormat;
import java.util.Locale;

public class FixMessageFormat {
	private final MessageFormat format;

	public FixMessageFormat(String pattern, Locale locale) {
		format = new MessageFormat(pattern, locale);
	}

	public String format(Object[] params) {
		return format.format(params);
	}
}
