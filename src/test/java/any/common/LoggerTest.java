/*
 * Checks Logger's output through a collector that records each trace call instead of printing it.
 * It covers the entry block that lists the collector name, each parameter with its values or a
 * placeholder, the platforms and the release number. It also covers the per-table dump of result
 * messages, and copying to standard output, which depends on the collector.debug system property.
 * Each recorded entry looks like "location: LEVEL\t location - text", where location names the
 * calling test method.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unix.any.ProcessesV1;

public class LoggerTest {

	/** ProcessesV1 with the host's trace recorded: each entry is "location: text". */
	private static class TracedCollector extends ProcessesV1 {
		/**
		 * Each entry joins the location and text that Logger passed in; the other arguments are
		 * dropped.
		 */
		final List<String> traces = new ArrayList<>();

		/**
		 * Overrides the host's trace output so nothing goes to stderr and the tests can read every
		 * line back in call order.
		 */
		public void traceMessage(Object type, String text, String location, String className, String methodName) {
			traces.add(location + ": " + text);
		}
	}

	@Test
	public void entryInformationNamesCollectorParametersOsesAndRelease() {
		TracedCollector collector = new TracedCollector();
		// A given parameter is listed with its value, while one never given, such as
		// SOLARIS_ZONES, shows #NO_VALUES_PROVIDED#.
		collector.addParameterValue("CMD_DATA_TRUNC_LEN", "40");

		new Logger(collector).logCollectorEntryInformation();

		// Joined with newlines so that one contains check can span two consecutive trace entries,
		// such as a name and its value.
		String trace = String.join("\n", collector.traces);
		String location = "any.common.LoggerTest.entryInformationNamesCollectorParametersOsesAndRelease(LoggerTest.java:33)";
		assertTrue(trace, trace.startsWith(location + ": DEBUG_MIN\t " + location + " - <<<### ----- Collector entry information BEGINS"));
		assertTrue(trace, trace.contains(" - Collector Name: " + TracedCollector.class.getName() + "\n"));
		assertTrue(trace, trace.contains(" - \tname: CMD_DATA_TRUNC_LEN\n" + location + ": DEBUG_MIN\t " + location + " - \tvalue: 40\n"));
		assertTrue(trace, trace.contains(" - \tname: SOLARIS_ZONES\n" + location + ": DEBUG_MIN\t " + location + " - \tvalue: #NO_VALUES_PROVIDED#\n"));
		assertTrue(trace, trace.contains(" - \tplatform: LINUX\n"));
		assertTrue(trace, trace.contains(" - Collector release number: 7\n"));
	}

	@Test
	public void resultMessagesTraceEachTableHeadersAndRows() {
		TracedCollector collector = new TracedCollector();
		Message message = new Message("T1");
		message.getDataVector().add(new String[] {"A", "B"});
		// The null cell must print as the word null, with cells joined by " | ".
		message.getDataVector().add(new Object[] {Integer.valueOf(1), null});

		new Logger(collector).logResultMessages(new Message[] {message});

		String trace = String.join("\n", collector.traces);
		assertTrue(trace, trace.contains(" - Table: T1\n"));
		assertTrue(trace, trace.contains(" - \tTable headers: A | B\n"));
		assertTrue(trace, trace.contains(" - \t    Table row: 1 | null\n"));
	}

	@Test
	public void appendsToStdoutOnlyWithCollectorDebug() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			Logger logger = new Logger(new TracedCollector());
			logger.setAppendToStdout(true);
			// With collector.debug unset, the earlier setAppendToStdout(true) does not copy, so
			// this line stays off stdout.
			logger.info("not copied");
			System.setProperty("collector.debug", "true");
			// Called again once the property is set; only the warning after this reaches stdout.
			logger.setAppendToStdout(true);
			logger.warn("copied");
		} finally {
			// Restored in finally so later tests see the real stdout and no debug property, even
			// if logging throws.
			System.clearProperty("collector.debug");
			System.setOut(stdout);
		}
		String out = captured.toString();
		// Exactly one captured line shows that the info call was not copied.
		assertEquals(out, 1, out.split("\n").length);
		assertTrue(out, out.startsWith("WARN\t any.common.LoggerTest.appendsToStdoutOnlyWithCollectorDebug(LoggerTest.java:"));
		assertTrue(out, out.endsWith(" - copied\n"));
	}
}
