/*
 * Runs ProcessesV1 on the live host twice. The first run finds the test's own child process and
 * checks that its command is cut to CMD_DATA_TRUNC_LEN. The second passes a negative length and
 * checks that only an error message comes back.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.jac.Message;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class ProcessesV1Test {

	@Test
	public void listsOwnChildWithCommandCutToTruncLength() throws Exception {
		// /proc/self resolves to a directory named after this JVM's pid, which ties the test to
		// hosts with /proc.
		Integer jvmPid = Integer.valueOf(new File("/proc/self").getCanonicalFile().getName());
		// The extra arguments make the command longer than eight characters, so a length of 8
		// leaves exactly "sleep 30".
		Process sleeper = new ProcessBuilder("sleep", "30", "0", "0", "0", "0", "0", "0", "0").start();
		try {
			ProcessesV1 collector = new ProcessesV1();
			collector.addParameterValue("CMD_DATA_TRUNC_LEN", "8");
			Message[] result = collector.executeV2();

			assertEquals(1, result.length);
			assertEquals("UNIX_PROCESSES_V1", result[0].getTable());
			Object[] found = null;
			Vector rows = result[0].getDataVector();
			for (int i = 1; i < rows.size(); i++) {
				Object[] row = (Object[]) rows.get(i);
				// Column 2 is the parent pid and column 8 the bare command name.
				if (jvmPid.equals(row[2]) && "sleep".equals(row[8])) {
					found = row;
				}
			}
			assertNotNull("the test's sleep process is listed", found);
			assertEquals("sleep 30", found[7]);
		} finally {
			sleeper.destroy();
		}
	}

	@Test
	public void negativeTruncLengthGivesOneErrorMessage() {
		ProcessesV1 collector = new ProcessesV1();
		collector.addParameterValue("CMD_DATA_TRUNC_LEN", "-5");
		// No exception escapes; the bad length is returned as one ERROR_LOG message with key
		// HCVHC0009E.
		Message[] result = collector.executeV2();

		assertEquals(1, result.length);
		assertEquals("ERROR_LOG", result[0].getTable());
		assertEquals(2, result[0].getDataVector().size());
		assertEquals("HCVHC0009E", ((Object[]) result[0].getDataVector().get(1))[3]);
	}
}
