/*
 * Checks how CollectorException turns into ERROR_LOG messages for a ProcessesV1 collector. It
 * covers a single keyed error with a cause, a composite built from a list of errors, a composite
 * that mixes plain errors with keyed ones, and a foreign exception wrapped as HCVHC0000E. Each
 * data row is read as {text, collector class, catalog, key, params...}. The text is the formatted
 * message followed by numbered trace parts such as "|(0) " and "|(1) at ".
 */
package any.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import unix.any.ProcessesV1;

public class CollectorExceptionTest {

	/**
	 * Serves only as the source whose class name lands in column 1 of every row; it is never
	 * executed in these tests.
	 */
	private final ProcessesV1 collector = new ProcessesV1();

	/**
	 * Row 0 of a data vector is the header, so index 1 is the first data row.
	 */
	private static Object[] row(Message m, int index) {
		return (Object[]) m.getDataVector().get(index);
	}

	@Test
	public void oneErrorBecomesErrorLogRowCappedAtFieldLengthWithExtraMessages() {
		CollectorException e = new CollectorException("HCVHC0004E", "cat", "The {0} command returned: {1}",
				new Object[] {"/bin/ps", "boom"}, new IOException("broken pipe"));
		Message extra = new Message("EXTRA");
		e.addErrorMessage(extra);

		// The built ERROR_LOG message comes first and added messages follow it, so extra is
		// expected at index 1.
		Message[] messages = e.getErrorMessages(collector);

		assertEquals(2, messages.length);
		assertSame(extra, messages[1]);
		assertEquals("ERROR_LOG", messages[0].getTable());
		assertEquals(2, messages[0].getDataVector().size());
		Object[] row = row(messages[0], 1);
		String text = (String) row[0];
		// The formatted pattern, a space, then the exception class and its stack lines; only the
		// start is pinned because the stack text varies.
		assertTrue(text, text.startsWith("The /bin/ps command returned: boom |(0) any.common.CollectorException|(1) at "));
		// The whole text must stay under 500 characters even though stack lines are appended after
		// the message.
		assertTrue(text, text.length() < 500);
		// The columns after the text are the collector class, the catalog, the key and then the
		// two format parameters in order.
		assertArrayEquals(new Object[] {"unix.any.ProcessesV1", "cat", "HCVHC0004E", "/bin/ps", "boom"},
				Arrays.copyOfRange(row, 1, row.length));
	}

	@Test
	public void compositeErrorHasARowForEachError() {
		ArrayList errors = new ArrayList();
		errors.add(new CollectorException("HCVHC0008E", "cat", "Required parameter {0} is missing.", new Object[] {"A"}));
		errors.add(new CollectorException("HCVHC0030E", "cat", "An incorrect value {0} for parameter {1} was specified.",
				new Object[] {"x", "B"}));

		// A composite yields one ERROR_LOG message with one row per listed error, not one message
		// per error.
		Message[] messages = new CollectorException(errors).getErrorMessages(collector);

		assertEquals(1, messages.length);
		assertEquals(3, messages[0].getDataVector().size());
		// The header is four fixed columns plus as many PARAM columns as the widest row needs;
		// here the two-parameter error makes it six.
		assertEquals(6, ((String[]) messages[0].getDataVector().get(0)).length);
		Object[] first = row(messages[0], 1);
		Object[] second = row(messages[0], 2);
		assertTrue((String) first[0], ((String) first[0]).startsWith("Required parameter A is missing. |(0) any.common.CollectorException"));
		assertArrayEquals(new Object[] {"unix.any.ProcessesV1", "cat", "HCVHC0008E", "A"}, Arrays.copyOfRange(first, 1, first.length));
		assertTrue((String) second[0], ((String) second[0]).startsWith("An incorrect value x for parameter B was specified. |(0) "));
		assertArrayEquals(new Object[] {"unix.any.ProcessesV1", "cat", "HCVHC0030E", "x", "B"}, Arrays.copyOfRange(second, 1, second.length));
	}

	@Test
	public void errorsWithoutParametersOrCausesJoinAComposite() {
		// A message-only exception reports an empty cause array rather than null.
		assertEquals(0, new CollectorException("plain").getErrorCauses().length);

		ArrayList errors = new ArrayList();
		errors.add(new CollectorException("plain"));
		errors.add(new CollectorException("with cause", new IOException("io")));
		errors.add(new CollectorException("HCVHC0008E", "cat", "Required parameter {0} is missing.", new Object[] {"A"}));

		Message[] messages = new CollectorException(errors).getErrorMessages(collector);

		assertEquals(4, messages[0].getDataVector().size());
		// Four fixed columns plus one, since the widest entry here has a single parameter.
		assertEquals(5, ((String[]) messages[0].getDataVector().get(0)).length);
		assertTrue((String) row(messages[0], 1)[0], ((String) row(messages[0], 1)[0]).startsWith("plain |(0) "));
		// The error with only a cause has no key or parameters and gets just the four fixed
		// columns, so rows in one message can differ in length.
		assertEquals(4, row(messages[0], 2).length);
		// Column 4 is the first parameter, which only the keyed error has.
		assertEquals("A", row(messages[0], 3)[4]);
	}

	@Test
	public void unhandledExceptionBecomesHCVHC0000E() {
		// Static path for exceptions that are not CollectorExceptions; the text names the
		// collector class and executeV2 and then lists the exception.
		Message[] messages = CollectorException.createErrorMessagesFromException(collector, new IllegalStateException("bad"));

		assertEquals(1, messages.length);
		Object[] row = row(messages[0], 1);
		// Column 3 is the key.
		assertEquals("HCVHC0000E", row[3]);
		assertTrue((String) row[0], ((String) row[0]).startsWith("The unix.any.ProcessesV1 collector encountered an exception in the executeV2 method."
				+ "  The following exception was not handled: class java.lang.IllegalStateException |(0) java.lang.IllegalStateException: bad|(1) at "));
	}
}
