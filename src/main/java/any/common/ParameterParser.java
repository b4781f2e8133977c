package any.common;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Converts raw collector parameter values into Vectors of typed values. It checks the required,
 * single-value and sign rules, and expands environment references in parameters marked as
 * expandable.
 */
public class ParameterParser {

	public ParameterParser (CollectorV2 coll)
	{
		this.collector = coll;
		// For a collector of class a.b.Foo, the catalog is "a.b.FooMessages".
		COLLECTOR_MESSAGE_CATALOG = collector.getClass().getName()+"Messages";
		dateFormat = "yyyy-MM-dd HH:mm:ss";
	}

	/**
	 * Parses parameter values and converts them to the type indicated in CollectorParameter objects.
	 * Checks whether numeric parameters are within appropriate range.
	 * Checks whether there are multiple values of a parameter which accepts only one value.
	 * Checks whether all required parameters have been provided.
	 * @param collParameters an array of CollectorParameter objects describing parameters
	 * @return a Hashtable mapping parameter names to Vectors of converted values
	 * @throws CollectorException if any parameter was missing or incorrect
	 */
	public Hashtable parseParameters(CollectorParameter[] collParameters) throws CollectorException
	{
		Hashtable output = new Hashtable();
		// A fresh error list per call keeps errors from an earlier call out of this one. Errors
		// are gathered across all parameters and thrown together at the end, so one run reports
		// every bad parameter.
		exceptionTable = new ArrayList();
		boolean shouldGetEnv = false;
		// check if the environment variables will be needed at all
		for (int i = 0 ; i < collParameters.length && shouldGetEnv == false; i++)
			shouldGetEnv = collParameters[i].isEnvExpandable();

		// The environment is listed at most once per call, and only when some parameter expands
		// it. Otherwise envVariables keeps the listing from an earlier call, or stays null.
		if (shouldGetEnv)
			envVariables = getEnvVariables(this.collector, this.COLLECTOR_MESSAGE_CATALOG, this.exceptionTable);

		for (int paramIndex = 0; paramIndex < collParameters.length; paramIndex++)
		{
			CollectorParameter currentParameter = collParameters[paramIndex];
			// The required check comes before the single-value check. A parameter failing either
			// gets no entry in the output.
			if ( (currentParameter.isRequired()) && (currentParameter.getValues().size() == 0) )
			{ // required parameter, but nothing has been given.
				collector.logMessage("HCVHC0008E", COLLECTOR_MESSAGE_CATALOG, "Required parameter {0} is missing.", new Object[]{currentParameter.getParameterName()});
				exceptionTable.add(new CollectorException("HCVHC0008E", COLLECTOR_MESSAGE_CATALOG, "Required parameter {0} is missing.", new Object[]{currentParameter.getParameterName()}));
				log.error("Required parameter "+currentParameter.getParameterName()+" is missing.");
			}
			else
			if ( (currentParameter.singleValue()) && (currentParameter.getValues().size()>1) )
			{ // parameter cannot have more than one value, but more was specified
				collector.logMessage("HCVHC0010E", COLLECTOR_MESSAGE_CATALOG, "Parameter {0} cannot have more than one value.", new Object[]{currentParameter.getParameterName()});
				log.error("Parameter "+currentParameter.getParameterName()+" cannot have more than one value.");
				exceptionTable.add(new CollectorException("HCVHC0010E", COLLECTOR_MESSAGE_CATALOG, "Parameter {0} cannot have more than one value.", new Object[]{currentParameter.getParameterName()}));

			}
			else
			{ // currentParameter will be put into the list. All needed parameter checks must be performed

				// A type not listed here leaves the parameter out of the output without any error.
				switch (currentParameter.getType())
				{
					// integer types
					case CollectorParameter.TYPE_INTEGER:
					case CollectorParameter.TYPE_INTEGER_POSITIVE:
					case CollectorParameter.TYPE_INTEGER_NEGATIVE:
						output.put(currentParameter.getParameterName(), parameterToInteger(currentParameter)); break;
					// long types
					case CollectorParameter.TYPE_LONG:
					case CollectorParameter.TYPE_LONG_POSITIVE:
					case CollectorParameter.TYPE_LONG_NEGATIVE:
						output.put(currentParameter.getParameterName(), parameterToLong(currentParameter)); break;
					// double types
					case CollectorParameter.TYPE_DOUBLE:
					case CollectorParameter.TYPE_DOUBLE_POSITIVE:
					case CollectorParameter.TYPE_DOUBLE_NEGATIVE:
						output.put(currentParameter.getParameterName(), parameterToDouble(currentParameter)); break;
					case CollectorParameter.TYPE_STRING: // string
						output.put(currentParameter.getParameterName(), parameterToString(currentParameter)); break;
					case CollectorParameter.TYPE_BOOLEAN: // boolean
						output.put(currentParameter.getParameterName(), parameterToBoolean(currentParameter)); break;
					case CollectorParameter.TYPE_TIMESTAMP: // date
						output.put(currentParameter.getParameterName(), parameterToDate(currentParameter)); break;
				}
			}
		}
                if ( exceptionTable.size() != 0 )
                {
                        throw new CollectorException(exceptionTable);
                }
		return output;
	}

	/**
	 * Converts parameter values stored in collParameter.values to String
	 * and returns the Vector.
	 * @param collParameter
	 * @return Vector of String
	 */
	private Vector parameterToString(CollectorParameter collParameter)
	{
		Vector output = new Vector();
		if (collParameter.getValues().size() != 0)
		{
			for (Iterator it = collParameter.getValues().iterator(); it.hasNext();)
			{
				String s = (String) it.next();
				if (collParameter.isEnvExpandable())
					s = replaceEnvVars(s, envVariables);
				output.add(s);
			}
			return output;
		}
		// Unlike the other types, the string default is converted with toString and expanded like
		// a given value. Without values or a default, the result is empty and no error is queued.
		if (collParameter.getDefaultValue() != null)
		{
			String defaultValue = collParameter.getDefaultValue().toString();
			if (collParameter.isEnvExpandable())
				defaultValue = replaceEnvVars(defaultValue, envVariables);
			output.add(defaultValue);
		}
		return output;
	}

	/**
	 * Sets the format of date parameters as in java.text.SimpleDateFormat
	 * Example 1: "dd/MM/yyyy"
	 * Example 2: "MM-dd-yyyy"
	 * etc.
	 * @param format
	 */
	public void setTimestampFormat(String format)
	{
		this.dateFormat = format;
	}
	/**
	 * Converts parameter values stored in collParameter.values to Integer
	 * and returns the Vector.<br>
	 * Returns the Vector with default value if no values were specified and default value is not null.<br>
	 * Bad values are logged with HCVHC0030E and skipped; if no correct value remains,
	 * the HCVHC0009E exception is appended to CollectorException
	 * @param collParameter
	 * @return Vector of Integer
	 */
	private Vector parameterToInteger(CollectorParameter collParameter)
	{
		Vector output = new Vector();
		if (collParameter.getValues().size() == 0)
		{
			// The default is added as stored, without parsing, environment expansion or the sign
			// check applied to given values.
			if (collParameter.getDefaultValue() != null)
				output.add(collParameter.getDefaultValue());
			return output;
		}
		for (Iterator it = collParameter.getValues().iterator(); it.hasNext();)
		{
			String element = (String) it.next();
			if (collParameter.isEnvExpandable())
				element = replaceEnvVars(element, envVariables);

			Integer i = null;
			try
			{
				// decode accepts a sign and radix prefixes: "0x10" and "#10" give 16, and "010" is
				// octal and gives 8. Values outside the int range fail here and count as
				// incorrect.
				i = Integer.decode(element);
			}
			catch (NumberFormatException nfe)
			{
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
				continue;
			}
			switch (collParameter.getType())
			{
				case CollectorParameter.TYPE_INTEGER_POSITIVE: // positive integer
					// POSITIVE admits zero, while NEGATIVE below requires a value below zero.
					if (i.intValue()<0)
					{
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
						continue;
					}
					break;
				case CollectorParameter.TYPE_INTEGER_NEGATIVE: // negative integer
					if (i.intValue()>=0)
					{
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
						continue;
					}
					break;
			}
			output.add(i);
		}
		// An error is queued only when every given value was rejected. If any value passes, the
		// bad ones are only logged.
		if (output.size() == 0) // no correct values were found
			exceptionTable.add(new CollectorException("HCVHC0009E", COLLECTOR_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified.", new Object[]{collParameter.getParameterName()}));

		return output;
	}

	/**
	 * Converts parameter values stored in collParameter.values to Long
	 * and returns the Vector.<br>
	 * Returns the Vector with default value if no values were specified and default value is not null.<br>
	 * Bad values are logged with HCVHC0030E and skipped; if no correct value remains,
	 * the HCVHC0009E exception is appended to CollectorException
	 * @param collParameter
	 * @return Vector of Long
	 */
	private Vector parameterToLong(CollectorParameter collParameter)
	{
		Vector output = new Vector();
		if (collParameter.getValues().size() == 0)
		{
			if (collParameter.getDefaultValue() != null)
				output.add(collParameter.getDefaultValue());
			return output;
		}
		for (Iterator it = collParameter.getValues().iterator(); it.hasNext();)
		{
			String element = (String) it.next();
			if (collParameter.isEnvExpandable())
				element = replaceEnvVars(element, envVariables);

			Long longValue = null;
			try
			{
				// This takes the same prefixes as Integer.decode, over the long range.
				longValue = Long.decode(element);
			}
			catch (NumberFormatException nfe)
			{
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
				continue;
			}
			switch (collParameter.getType())
			{
				case CollectorParameter.TYPE_LONG_POSITIVE: // positive long
					if (longValue.longValue() < 0)
					{
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
						continue;
					}
					break;
				case CollectorParameter.TYPE_LONG_NEGATIVE: // negative long
					if (longValue.longValue() >=0)
					{
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
						continue;
					}
					break;
			}
			output.add(longValue);
		}
		if (output.size() == 0) // no correct values were found
			exceptionTable.add(new CollectorException("HCVHC0009E", COLLECTOR_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified.", new Object[]{collParameter.getParameterName()}));

		return output;
	}

	/**
	 * Converts parameter values stored in collParameter.values to Double
	 * and returns the Vector.<br>
	 * Returns the Vector with default value if no values were specified and default value is not null.<br>
	 * Bad values are logged with HCVHC0030E and skipped; if no correct value remains,
	 * the HCVHC0009E exception is appended to CollectorException
	 * @param collParameter
	 * @return Vector of Double
	 */
	private Vector parameterToDouble(CollectorParameter collParameter)
	{
		Vector output = new Vector();
		if (collParameter.getValues().size() == 0)
		{
			if (collParameter.getDefaultValue() != null)
				output.add(collParameter.getDefaultValue());
			return output;
		}
		for (Iterator it = collParameter.getValues().iterator(); it.hasNext();)
		{
			String element = (String) it.next();
			if (collParameter.isEnvExpandable())
				element = replaceEnvVars(element, envVariables);

			Double doubleValue = null;
			try
			{
				 // Unlike the integer types, "010" reads as ten here, not as octal.
				 doubleValue = Double.valueOf(element);
			}
			catch (NumberFormatException nfe)
			{
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
				continue;
			}
			switch (collParameter.getType())
			{
				case CollectorParameter.TYPE_DOUBLE_POSITIVE: // positive double
					if (doubleValue.doubleValue() < 0)
					{
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
						continue;
					}
					break;
				case CollectorParameter.TYPE_DOUBLE_NEGATIVE: // negative double
					if (doubleValue.doubleValue() >=0)
					{
						collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{element, collParameter.getParameterName()});
						continue;
					}
					break;
			}
			output.add(doubleValue);
		}
		if (output.size() == 0) // no correct values were found
			exceptionTable.add(new CollectorException("HCVHC0009E", COLLECTOR_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified.", new Object[]{collParameter.getParameterName()}));

		return output;
	}

	/**
	 * Converts parameter values stored in collParameter.values to Boolean
	 * and returns the Vector.<br>
	 * Only the first value is taken into account.<br>
	 * Returns the Vector with default value if no values were specified and default value is not null.<br>
	 * If the value is incorrect, the HCVHC0030E exception is appended to CollectorException
	 * @param collParameter
	 * @return Vector of Boolean
	 */
	private Vector parameterToBoolean(CollectorParameter collParameter)
	{
		Vector output = new Vector();
		if (collParameter.getValues().size() == 0)
		{
			if (collParameter.getDefaultValue() != null)
				output.add(collParameter.getDefaultValue());
			return output;
		}
		String s = (String) collParameter.getValues().get(0);
		if (collParameter.isEnvExpandable())
			s = replaceEnvVars(s, envVariables);

		Boolean boolValue = null;
		// Only the first value counts. It is trimmed and compared without regard to case against
		// these fixed tokens.
		if ( (s.toLowerCase().trim().equals("yes"))
				|| (s.toLowerCase().trim().equals("1"))
				|| (s.toLowerCase().trim().equals("true"))
				|| (s.toLowerCase().trim().equals("tak"))
			)
			boolValue = new Boolean(true);
		else
		if ( (s.toLowerCase().trim().equals("no"))
				|| (s.toLowerCase().trim().equals("0"))
				|| (s.toLowerCase().trim().equals("false"))
				|| (s.toLowerCase().trim().equals("nie"))
			)
			boolValue = new Boolean(false);
		else
		{
			// The message shows the value as given, before environment expansion.
			collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{collParameter.getValues().get(0), collParameter.getParameterName()});
			exceptionTable.add(new CollectorException("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{collParameter.getValues().get(0), collParameter.getParameterName()}));
		}
		// On a bad value null is still added, so the key exists in the output even though the
		// parse then throws.
		output.add(boolValue);
		return output;
	}

	/**
	 * Converts parameter values stored in collParameter.values to Date
	 * and returns the Vector.<br>
	 * Only the first value is taken into account.<br>
	 * Returns the Vector with default value if no values were
	 * specified and default value is not null.<br>
	 * If the value is incorrect, the HCVHC0030E exception is appended to CollectorException
	 * @param collParameter
	 * @return Vector of Date
	 */
	private Vector parameterToDate(CollectorParameter collParameter)
	{
		Vector output = new Vector();
		if (collParameter.getValues().size() == 0)
		{
			if (collParameter.getDefaultValue() != null)
				output.add(collParameter.getDefaultValue());
			return output;
		}

		String s = (String) collParameter.getValues().get(0);
		if (collParameter.isEnvExpandable())
			s = replaceEnvVars(s, envVariables);

		Date d = null;

		// A new formatter per call picks up whatever pattern setTimestampFormat last set. A
		// malformed pattern throws IllegalArgumentException here, outside the error list. The
		// formatter is lenient by default, so out-of-range fields roll over instead of failing.
		// With the default pattern, a value holding only the date part fails to parse.
		SimpleDateFormat formatter = new SimpleDateFormat(this.dateFormat);
		try
		{
			d = formatter.parse(s);
		}
		 catch (ParseException e)
		{
			collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{collParameter.getValues().get(0), collParameter.getParameterName()});
			exceptionTable.add(new CollectorException("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "An incorrect value {0} for parameter {1} was specified.", new Object[]{collParameter.getValues().get(0), collParameter.getParameterName()}));
		}
		 // When parsing failed, null is added.
		 output.add(d);
		return output;
	}

	private Properties envVariables = null;
	private CollectorV2 collector = null;
	private String dateFormat = null;
	private Logger log = Logger.getLogger(ParameterParser.class);
	private String COLLECTOR_MESSAGE_CATALOG = null;
	private ArrayList exceptionTable = new ArrayList();

	private static final String UNIX_ENV_COMMAND = "env";
	private static final String WIN_ENV_COMMAND = "cmd /C set";
	private static final String WIN_ENV_MARKER_START = "%";
	private static final char WIN_ENV_MARKER_END = '%';
	private static final char WIN_ENV_ESCAPE_CHAR = '^';
	private static final String UNIX_ENV_MARKER_START = "${";
	private static final char UNIX_ENV_MARKER_END = '}';
	private static final char UNIX_ENV_ESCAPE_CHAR = '\\';

	private static String envCommand;
	private static String envMarkerStart;
	private static char envMarkerEnd;
	private static char envEscapeChar;
	private static boolean envWindows;
	static
	{
		String osName = System.getProperty("os.name");

		// An os.name containing "windows" in any case selects the cmd set listing, % markers and ^
		// as escape. Everything else uses env, ${...} markers and backslash. The choice is made
		// once, at class load.
		if (osName.toLowerCase().indexOf("windows") != -1)
		{
			envCommand = WIN_ENV_COMMAND;
			envMarkerStart = WIN_ENV_MARKER_START;
			envMarkerEnd = WIN_ENV_MARKER_END;
			envEscapeChar = WIN_ENV_ESCAPE_CHAR;
			envWindows = true;
		}
		else
		{
			envCommand = UNIX_ENV_COMMAND;
			envMarkerStart = UNIX_ENV_MARKER_START;
			envMarkerEnd = UNIX_ENV_MARKER_END;
			envEscapeChar = UNIX_ENV_ESCAPE_CHAR;
			envWindows = false;
		}
	}

	/**
	 * Lists all environment variables by envCommand
	 * environment variables are all returned as uppercase in Windows and
	 * with case preserved on Unix
	 */
	public static Properties getEnvVariables()
	{
		// No collector or error list is passed, so failures leave no message and the result may be
		// empty or partial.
		return getEnvVariables(null, null, null);
	}
	private static Properties getEnvVariables(CollectorV2 collector, String COLLECTOR_MESSAGE_CATALOG, ArrayList exceptionTable)
	{
		Properties envVariables = new Properties();
		Process process = null;
		BufferedReader outputReader = null;
		try
		{
			try
			{
				process = Runtime.getRuntime().exec(envCommand);

				outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			}
			catch (IOException e)
			{
				// Reporting needs both the collector or list and the catalog. The public
				// no-argument overload therefore records nothing.
				if ( (collector != null) && (COLLECTOR_MESSAGE_CATALOG != null) )
					collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}.", new Object[]{envCommand});
				if ( (exceptionTable != null) && (COLLECTOR_MESSAGE_CATALOG != null) )
					exceptionTable.add(new CollectorException("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}.", new Object[]{envCommand}));
			}
			try
			{
				String line = null;
				int index = 0;
				while ((line = outputReader.readLine()) != null)
				{

					// Splitting at the first '=' keeps any further '=' inside the value. Lines
					// without '=' are skipped.
					index = line.indexOf("=");
					if (index != -1)
					{
						String envValue = line.substring(index + 1);
						String envName = line.substring(0, index);
						// Names are uppercased on Windows only. This matches the uppercased lookup
						// in replaceEnvVars, so lookups there ignore case.
						if (envWindows)
							envName = envName.toUpperCase();
						envVariables.put(envName, envValue);
					}
				}
				return envVariables;
			}
			catch (IOException e)
			{
				if ( (collector != null) && (COLLECTOR_MESSAGE_CATALOG != null) )
					collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}.", new Object[]{envCommand});
				if ( (exceptionTable != null) && (COLLECTOR_MESSAGE_CATALOG != null) )
					exceptionTable.add(new CollectorException("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}.", new Object[]{envCommand}));
				return envVariables;
			}
		} catch (Exception e)
		{
			if ( (collector != null) && (COLLECTOR_MESSAGE_CATALOG != null) )
				collector.logMessage("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}. The following exception was not handled: {1}", new Object[]{envCommand, e.getClass().getName()});
			if ( (exceptionTable != null) && (COLLECTOR_MESSAGE_CATALOG != null) )
				exceptionTable.add(new CollectorException("HCVHC0030E", COLLECTOR_MESSAGE_CATALOG, "Error occured during environment variables listing: {0}. The following exception was not handled: {1}", new Object[]{envCommand, e.getClass().getName()}));
			return envVariables;
		} finally {
			// This runs on every return path: the reader is closed quietly and the child process
			// destroyed.
			try {
				if (outputReader != null)
					outputReader.close();
			} catch (Exception e) {};
			if (process != null)
				process.destroy();
		}
	}

	/**
	 * Applies environment variable expansion to the line.
	 * @param line
	 * @param envVariables
	 * @return a String with substituted environment variables with their values
	 */
	public static String replaceEnvVars(String line, Properties envVariables)
	{
		StringBuffer buf = new StringBuffer();
		if (line == null)
			return null;
		boolean escapeMode = false; // escape char encountered
		// iterating through chars of the line
		for (int i = 0; i < line.length(); i++ ) {
			char c = line.charAt(i);
			// An escape character is held until the next character is seen. Before the first
			// character of the start marker or before the end marker it is dropped; before
			// anything else it is kept. On Unix "\$" gives "$" and "\n" stays "\n". A second
			// escape character in a row replaces the first, and one at the end of the line is
			// dropped.
			if (c == envEscapeChar) {
				escapeMode = true;
			} else
			if (escapeMode) {
				if ( (c == envMarkerStart.charAt(0)) || (c == envMarkerEnd) )
				{ // escape char has escaped the marker, so now it's not the marker
					escapeMode = false;
					buf.append(c);
				} else
				{ // escape char has escaped non-marker char, so the escape char should be stored
					escapeMode = false;
					buf.append(envEscapeChar);
					buf.append(c);
				}
			} else { //not escape mode

				// checking if the tested string starts with the declared envMarkerStart
				boolean startMatched = line.substring(i).startsWith(envMarkerStart);

				if (startMatched)
				{ // start of an envVar in the line occured
					boolean endingEscaped = false;
					boolean endingFound = false;
					// searching for the envMarkerEnd
					int j = i + envMarkerStart.length();
					// The search skips the character after an escape character, so an escaped end
					// marker does not close the name. With no end marker, the start character is
					// copied as-is and scanning resumes after it, so "${HOME" stays unchanged.
					for (; j < line.length(); j++)
					{
						if (endingEscaped)
						{
							endingEscaped = false;
							continue; // skipping the char following the escape char
						}
						if (line.charAt(j) == envEscapeChar)
							endingEscaped = true;
						if (line.charAt(j) == envMarkerEnd)
						{
							endingFound = true;
							break;
						}
					}
					if (endingFound)
					{
						// The name between the markers loses every escape character, so on Unix
						// "${A\}B}" looks up the variable "A}B".
						String envVariable = removeEscapeChars(line.substring(i + envMarkerStart.length(), j));
						String envVariableBackup = envVariable;
						// envVariable is the String defined between envMarkerStart and envMarkerEnd

						// if the added environment variable is Window's one,
						// then upper-case must be also put here and always changed (when adding and getting)
						if (envWindows)
							envVariable = envVariable.toUpperCase();

						// getting the value of envVariable
						String envValue = envVariables.getProperty(envVariable);

						// An unset variable vanishes on Unix, so "${NOPE}/x" gives "/x". On
						// Windows it stays with its markers and original case, so "%nope%" stays
						// "%nope%".
						if (envValue != null)
						{ // the envVariable value has been found
							buf.append(envValue);
						} else
						{ // the envVariable value has NOT been found,
							// so in Windows the envVariable and its markers
							// must be stored in the output
							if (envWindows) {
								buf.append(envMarkerStart + envVariableBackup + envMarkerEnd);
							}
							// and in Unix nothing has to be stored
						}

						// Setting i to the end marker lets the loop's i++ step past it, so the
						// marker is never copied. With HOME=/home/u on Unix, "${HOME}/x" becomes
						// "/home/u/x".
						i = j; // envMarkerEnd is ommited in this way
					} else {
						buf.append(c);
					}
					continue;
				} else {
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}

	private static String removeEscapeChars(String str)
	{
		StringBuffer buf = new StringBuffer(str);
		for (int i = 0; i < buf.length(); i++)
		{
			char c = buf.charAt(i);
			if (c == envEscapeChar)
			{
				// The i-- makes the character now shifted into this slot be checked too, so
				// consecutive escape characters are all removed.
				buf.replace(i, i + 1, "");
				i--;
			}
		}
		return buf.toString();
	}

}
