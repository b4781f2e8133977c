/*
 * Checks ParameterParser on CollectorParameter definitions whose values are given to a ProcessesV1
 * collector. It covers conversion to each value type, defaults when no value is given, sign
 * checks, boolean words, timestamp patterns, environment expansion and reuse of a parser. A
 * successful parse returns a Hashtable from parameter name to a List of converted values. Failures
 * are gathered into one CollectorException whose single ERROR_LOG message holds a row for each bad
 * value.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.jac.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import unix.any.ProcessesV1;

public class ParameterParserTest {

	/**
	 * JUnit makes a new instance for each test method, so values never leak between tests; within
	 * one test a name should appear once, because addParameterValue appends.
	 */
	private final ProcessesV1 collector = new ProcessesV1();

	/**
	 * required and single are passed as 1 or 0; each value is added to the collector before the
	 * definition is built.
	 */
	private CollectorParameter param(String name, int required, int single, int type, Object defaultValue, String... values) {
		for (String value : values) {
			collector.addParameterValue(name, value);
		}
		return new CollectorParameter(name, collector, required, single, type, defaultValue);
	}

	/** Parses and expects a failure; returns the key and first parameter of each error row. */
	private List<String> errors(CollectorParameter... params) {
		try {
			new ParameterParser(collector).parseParameters(params);
			// fail throws AssertionError, which the catch below does not catch; the return only
			// satisfies the compiler.
			fail("a CollectorException was expected");
			return null;
		} catch (CollectorException e) {
			Message[] messages = e.getErrorMessages(collector);
			assertEquals(1, messages.length);
			List<String> found = new ArrayList<>();
			Vector rows = messages[0].getDataVector();
			// Starts at 1 to skip the header; row[3] is the key and row[4] the first parameter,
			// giving entries like "HCVHC0008E REQUIRED".
			for (int i = 1; i < rows.size(); i++) {
				Object[] row = (Object[]) rows.get(i);
				found.add(row[3] + " " + row[4]);
			}
			return found;
		}
	}

	@Test
	public void typesValuesAndFallsBackToDefault() throws Exception {
		ParameterParser parser = new ParameterParser(collector);
		// Hex "0x10" must decode to 16. On the multi-value STRINGS, " a " is trimmed and ""
		// dropped, leaving [a, b]. DEFAULTED has no value and is optional, so its default 3000
		// comes back as a one-element list.
		Hashtable result = parser.parseParameters(new CollectorParameter[] {
				param("INT", 1, 1, CollectorParameter.TYPE_INTEGER, null, "0x10"),
				param("LONG", 1, 1, CollectorParameter.TYPE_LONG, null, "-9000000000"),
				param("DOUBLE", 1, 1, CollectorParameter.TYPE_DOUBLE, null, "2.5"),
				param("STRINGS", 1, 0, CollectorParameter.TYPE_STRING, null, " a ", "", "b"),
				param("BOOL", 1, 1, CollectorParameter.TYPE_BOOLEAN, null, "yes"),
				param("WHEN", 1, 1, CollectorParameter.TYPE_TIMESTAMP, null, "2026-12-11 10:20:30"),
				param("DEFAULTED", 0, 1, CollectorParameter.TYPE_INTEGER_POSITIVE, Integer.valueOf(3000)) });

		assertEquals(Arrays.asList(16), result.get("INT"));
		assertEquals(Arrays.asList(-9000000000L), result.get("LONG"));
		assertEquals(Arrays.asList(2.5), result.get("DOUBLE"));
		assertEquals(Arrays.asList("a", "b"), result.get("STRINGS"));
		assertEquals(Arrays.asList(Boolean.TRUE), result.get("BOOL"));
		// The default pattern is yyyy-MM-dd HH:mm:ss, so the expected Date is parsed the same way
		// in the local zone.
		assertEquals(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-11 10:20:30")), result.get("WHEN"));
		assertEquals(Arrays.asList(3000), result.get("DEFAULTED"));
	}

	@Test
	public void signChecksDropWrongValuesAndFailWhenNoneIsLeft() throws Exception {
		Hashtable result = new ParameterParser(collector).parseParameters(new CollectorParameter[] {
				param("MIXED", 0, 0, CollectorParameter.TYPE_INTEGER_POSITIVE, null, "-1", "7", "x") });
		assertEquals(Arrays.asList(7), result.get("MIXED"));

		// Each bad single value gets its own HCVHC0009E row, in definition order. "0" and "0.0"
		// are rejected by the negative types, so those checks exclude zero.
		assertEquals(Arrays.asList("HCVHC0009E INT_POS", "HCVHC0009E INT_NEG", "HCVHC0009E LONG_POS",
				"HCVHC0009E LONG_NEG", "HCVHC0009E DOUBLE_POS", "HCVHC0009E DOUBLE_NEG"),
				errors(param("INT_POS", 0, 1, CollectorParameter.TYPE_INTEGER_POSITIVE, null, "-1"),
						param("INT_NEG", 0, 1, CollectorParameter.TYPE_INTEGER_NEGATIVE, null, "0"),
						param("LONG_POS", 0, 1, CollectorParameter.TYPE_LONG_POSITIVE, null, "-1"),
						param("LONG_NEG", 0, 1, CollectorParameter.TYPE_LONG_NEGATIVE, null, "0"),
						param("DOUBLE_POS", 0, 1, CollectorParameter.TYPE_DOUBLE_POSITIVE, null, "-0.5"),
						param("DOUBLE_NEG", 0, 1, CollectorParameter.TYPE_DOUBLE_NEGATIVE, null, "0.0")));
	}

	@Test
	public void requiredSingleValueBooleanAndDateErrorsAreGatheredInOneException() {
		// Required with no value gives HCVHC0008E even though a default exists. Two values on a
		// single-value parameter give HCVHC0010E. An unknown boolean word or a date off the
		// default pattern gives HCVHC0030E, with the rejected value as its first parameter.
		assertEquals(Arrays.asList("HCVHC0008E REQUIRED", "HCVHC0010E SINGLE", "HCVHC0030E maybe", "HCVHC0030E 11/12/2026"),
				errors(param("REQUIRED", 1, 1, CollectorParameter.TYPE_STRING, "unused"),
						param("SINGLE", 0, 1, CollectorParameter.TYPE_STRING, null, "a", "b"),
						param("BOOL", 0, 1, CollectorParameter.TYPE_BOOLEAN, null, "maybe"),
						param("WHEN", 0, 1, CollectorParameter.TYPE_TIMESTAMP, null, "11/12/2026")));
	}

	@Test
	public void parserIsReusableAfterAFailedCall() throws Exception {
		ParameterParser parser = new ParameterParser(collector);
		try {
			// The later call on the same parser must not carry over the error gathered here.
			parser.parseParameters(new CollectorParameter[] { param("BAD", 0, 1, CollectorParameter.TYPE_INTEGER, null, "x") });
			fail("a CollectorException was expected");
		} catch (CollectorException expected) {
		}

		Hashtable result = parser.parseParameters(new CollectorParameter[] { param("GOOD", 0, 1, CollectorParameter.TYPE_INTEGER, null, "5") });
		assertEquals(Arrays.asList(5), result.get("GOOD"));
	}

	@Test
	public void booleanWordsAndTimestampFormat() throws Exception {
		// The first four words mean true and the rest false; "TRUE" and "Nie" show that matching
		// ignores case.
		String[] words = {"yes", "1", "TRUE", "tak", "no", "0", "false", "Nie"};
		CollectorParameter[] params = new CollectorParameter[words.length + 1];
		for (int i = 0; i < words.length; i++) {
			params[i] = param("B" + i, 1, 1, CollectorParameter.TYPE_BOOLEAN, null, words[i]);
		}
		params[words.length] = param("WHEN", 1, 1, CollectorParameter.TYPE_TIMESTAMP, null, "11/12/2026");
		ParameterParser parser = new ParameterParser(collector);
		// Replaces the default pattern, so the value format rejected in the test above now parses.
		parser.setTimestampFormat("dd/MM/yyyy");

		Hashtable result = parser.parseParameters(params);

		for (int i = 0; i < words.length; i++) {
			// An index below 4 expects true, following the word order in the array.
			assertEquals(words[i], Arrays.asList(Boolean.valueOf(i < 4)), result.get("B" + i));
		}
		assertEquals(Arrays.asList(new SimpleDateFormat("dd/MM/yyyy").parse("11/12/2026")), result.get("WHEN"));
	}

	@Test
	public void expandsEnvironmentVariables() throws Exception {
		String home = System.getenv("HOME");
		// getEnvVariables exposes the process environment as Properties, checked here through
		// HOME.
		assertEquals(home, ParameterParser.getEnvVariables().getProperty("HOME"));

		Hashtable result = new ParameterParser(collector).parseParameters(new CollectorParameter[] {
				param("DIRS", 1, 0, CollectorParameter.TYPE_STRING | CollectorParameter.TYPE_EXPANDABLE, null,
						"${HOME}/x", "\\${HOME}/y", "a${NO_SUCH_VARIABLE_HERE}b"),
				param("DEFAULT_DIR", 0, 1, CollectorParameter.TYPE_STRING | CollectorParameter.TYPE_EXPANDABLE, "${HOME}") });

		// ${NAME} becomes the variable's value, and a backslash before $ keeps the text literal
		// and drops the backslash. An unknown variable becomes empty, so
		// a${NO_SUCH_VARIABLE_HERE}b gives "ab".
		assertEquals(Arrays.asList(home + "/x", "${HOME}/y", "ab"), result.get("DIRS"));
		// A default value is expanded too, not only given values.
		assertEquals(Arrays.asList(home), result.get("DEFAULT_DIR"));
	}
}
